package com.ixderia.sgsdk.tgsdklib.ad;

// Hears whether the video ad of a scene was watched to the end, so the player earns the reward.
public interface ITGRewardVideoADListener {
	void onADAwardSuccess(String scene);

	void onADAwardFailed(String scene, String error);
}
