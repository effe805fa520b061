/*
 * A request to the public host's init path that adds the app's package name and the client's
 * location text; org.json drops the locale key when location is null.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import com.ixderia.sgsdk.tgsdklib.TGSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class InitRequest extends BaseRequest {
	public InitRequest() {
		super("tgPublicHost", "init");
	}

	@Override
	protected void fill(JSONObject body) throws JSONException {
		TGSDK client = TGSDK.getInstance();
		body.put("bundle_id", client.getContext().getPackageName());
		body.put("locale", client.location == null ? null : client.location.toString());
	}
}
