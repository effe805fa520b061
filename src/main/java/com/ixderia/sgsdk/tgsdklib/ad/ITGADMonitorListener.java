package com.ixderia.sgsdk.tgsdklib.ad;

// Hears each ad report the SDK sends as a counter: the event name and the scene or CP ad id.
public interface ITGADMonitorListener {
	void onADMonitor(String event, String id);
}
