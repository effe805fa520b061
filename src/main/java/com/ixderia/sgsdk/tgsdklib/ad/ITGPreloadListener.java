package com.ixderia.sgsdk.tgsdklib.ad;

// Hears the preload of the scenes' ads and of the CP ads' images.
public interface ITGPreloadListener {
	void onPreloadSuccess(String scene);

	// scene is "" when the preload as a whole was refused
	void onPreloadFailed(String scene, String error);

	void onCPADLoaded(String adid, String imagePath);
}
