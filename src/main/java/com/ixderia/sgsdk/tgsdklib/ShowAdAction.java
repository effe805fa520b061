/*
 * Runnable that keeps an activity, scene and menu and hands them to the ad service's showAd,
 * fetching the TGSDK singleton only when it runs.
 */
package com.ixderia.sgsdk.tgsdklib;

import android.app.Activity;

public class ShowAdAction implements Runnable {
	private final Activity activity;
	private final String scene;
	private final String menu;

	public ShowAdAction(Activity activity, String scene, String menu) {
		this.activity = activity;
		this.scene = scene;
		this.menu = menu;
	}

	@Override
	public void run() {
		TGSDK.getInstance().adService.showAd(activity, scene, menu);
	}
}
