/*
 * Runs on a Timer and, each time, has the given TGSDK instance dispatch its timer event.
 */
package com.ixderia.sgsdk.tgsdklib;

import java.util.TimerTask;

public class SessionTimerTask extends TimerTask {
	private final TGSDK tgsdk;

	public SessionTimerTask(TGSDK tgsdk) {
		this.tgsdk = tgsdk;
	}

	@Override
	public void run() {
		tgsdk.dispatchTimerEvent();
	}
}
