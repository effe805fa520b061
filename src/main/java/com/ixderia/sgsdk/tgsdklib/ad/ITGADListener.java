package com.ixderia.sgsdk.tgsdklib.ad;

// Hears how the ad of a scene is shown.
public interface ITGADListener {
	void onShowSuccess(String scene);

	void onShowFailed(String scene, String error);

	void onADClick(String scene);

	void onADClose(String scene);
}
