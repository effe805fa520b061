/*
 * Runs on a Timer and, each time, has the given TGSDK instance send a heartbeat.
 */
package com.ixderia.sgsdk.tgsdklib;

import java.util.TimerTask;

public class HeartbeatTimerTask extends TimerTask {
	private final TGSDK tgsdk;

	public HeartbeatTimerTask(TGSDK tgsdk) {
		this.tgsdk = tgsdk;
	}

	@Override
	public void run() {
		tgsdk.sendHeartbeat();
	}
}
