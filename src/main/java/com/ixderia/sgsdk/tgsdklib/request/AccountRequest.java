/*
 * Base for player-account requests: each subclass supplies only its path, and fill adds the user
 * id, the token and the extra object after JSONObject.wrap has converted it.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import org.json.JSONException;
import org.json.JSONObject;

// A player account request, sent to tgSocialHost.
public abstract class AccountRequest extends BaseRequest {
	public String userId = null;
	public String token = null;
	public Object extra = null;

	protected AccountRequest(String path) {
		super("tgSocialHost", path);
	}

	@Override
	protected void fill(JSONObject body) throws JSONException {
		body.put("userid", userId);
		body.put("token", token);
		body.put("extra", JSONObject.wrap(extra));
	}
}
