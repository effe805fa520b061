/*
 * Wraps an event name and its parameters as JSON for the dispatcher's listeners; a string map is
 * first converted into a JSONObject.
 */
package com.ixderia.sgsdk.tgsdklib.event;

import java.util.HashMap;

import org.json.JSONObject;

public class CounterEvent extends TGEvent {
	public final String eventName;
	public final JSONObject params;

	public CounterEvent(String eventName, JSONObject params) {
		this.eventName = eventName;
		this.params = params;
	}

	public CounterEvent(String eventName, HashMap<String, String> params) {
		this(eventName, new JSONObject(params));
	}
}
