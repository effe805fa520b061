/*
 * Runnable that passes its listener to the ad service's preload, fetching the TGSDK singleton only
 * when it runs.
 */
package com.ixderia.sgsdk.tgsdklib;

import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;

public class PreloadAdAction implements Runnable {
	private final ITGPreloadListener listener;

	public PreloadAdAction(ITGPreloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		TGSDK.getInstance().adService.preload(listener);
	}
}
