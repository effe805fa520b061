/*
 * Turns each finished request into SDK state or a callback. An init answer stores the tgid and
 * register date, copies the config, starts the ad service, and only then marks the SDK initialized
 * and dispatches the init event. Any failure is logged as a warning first. Per-request callbacks
 * are taken out of TGSDK's serviceCallbacks under the TGSDK class lock, which also guards the init
 * flags.
 */
package com.ixderia.sgsdk.tgsdklib;

import com.ixderia.sgsdk.tgsdklib.counter.CounterQueue;
import com.ixderia.sgsdk.tgsdklib.request.BaseRequest;
import com.ixderia.sgsdk.tgsdklib.request.CounterRequest;
import com.ixderia.sgsdk.tgsdklib.request.InitRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

// Hears every request's result on the main thread: the init result sets up the SDK, a failed
// counter waits in the CounterQueue, an account result goes to the callback kept for it.
public class RequestResultHandler implements BaseRequest.Listener {
	private final TGSDK tgsdk;

	public RequestResultHandler(TGSDK tgsdk) {
		this.tgsdk = tgsdk;
	}

	@Override
	public void onSuccess(BaseRequest request, JSONObject result) {
		if (request instanceof InitRequest) {
			// A missing tgid becomes null and is saved that way, while a missing register_date
			// keeps the current value.
			tgsdk.tgid = result.optString("tgid", null);
			tgsdk.saveTgid(tgsdk.tgid);
			tgsdk.userRegisterDate = result.optString("register_date", tgsdk.userRegisterDate);
			tgsdk.saveUserRegisterDate(tgsdk.userRegisterDate);
			JSONObject config = result.optJSONObject("config");
			if (config != null) {
				for (Map.Entry<String, String> pair : toMap(config).entrySet())
					TGSDK.setSDKConfig(pair.getKey(), pair.getValue());
			}
			tgsdk.adService.onInit(result.optJSONArray("scenes"), result.optString("country_id", null));
			// The flags change before the event is dispatched, so listeners such as
			// BestSiteCallback find the SDK already initialized.
			synchronized (TGSDK.class) {
				tgsdk.initialized = true;
				tgsdk.initializing = false;
			}
			tgsdk.dispatchInitEvent();
		} else {
			TGSDKServiceResultCallBack callback = takeCallback(request);
			if (callback != null)
				callback.onSuccess(request, toMap(result));
		}
	}

	@Override
	public void onFailure(BaseRequest request, String error) {
		TGSDKUtil.warning("[Request failed] " + request.getClass().getSimpleName() + ": " + error);
		if (request instanceof InitRequest) {
			initFailed(tgsdk);
		} else if (request instanceof CounterRequest) {
			CounterQueue.getInstance().add((CounterRequest) request);
		} else {
			TGSDKServiceResultCallBack callback = takeCallback(request);
			if (callback != null)
				callback.onFailure(request, error);
		}
	}

	// init may be tried again once it failed
	static void initFailed(TGSDK tgsdk) {
		synchronized (TGSDK.class) {
			tgsdk.initializing = false;
		}
		tgsdk.dispatchInitFailedEvent();
	}

	private TGSDKServiceResultCallBack takeCallback(BaseRequest request) {
		synchronized (TGSDK.class) {
			// Removing the entry means each callback fires at most once; a request with no entry
			// gets null and is ignored.
			return tgsdk.serviceCallbacks.remove(request);
		}
	}

	private static Map<String, String> toMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// optString turns non-string values, such as numbers or nested objects, into their
			// string form.
			map.put(key, json.optString(key));
		}
		return map;
	}
}
