/*
 * A request to the public host's counter path. The body carries the event name, the seq and
 * immediate values as they stand when send runs, and the parameters as JSON.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CounterRequest extends BaseRequest {
	public int seq = 0;
	public boolean immediate = true;
	private final String eventname;
	private final JSONObject params;

	public CounterRequest(String eventname, JSONObject params) {
		super("tgPublicHost", "counter");
		this.eventname = eventname;
		this.params = params;
	}

	public CounterRequest(String eventname, HashMap<String, String> params) {
		this(eventname, new JSONObject(params));
	}

	@Override
	protected void fill(JSONObject body) throws JSONException {
		body.put("event", eventname);
		body.put("seq", seq);
		body.put("immediate", immediate);
		body.put("params", params);
	}
}
