package com.ixderia.sgsdk.tgsdklib;

import com.ixderia.sgsdk.tgsdklib.event.EventDispatcher;
import com.ixderia.sgsdk.tgsdklib.event.InitEvent;
import com.ixderia.sgsdk.tgsdklib.event.InitFailedEvent;
import com.ixderia.sgsdk.tgsdklib.event.TGEvent;

// Carries the init callback from the site test through the init request to its outcome.
public class BestSiteCallback implements EventDispatcher.Listener {
	private final TGSDKServiceResultCallBack callback;

	public BestSiteCallback(TGSDKServiceResultCallBack callback) {
		this.callback = callback;
	}

	// site is the chosen TGSDK server, or null when none answered
	void onBestSite(String site) {
		EventDispatcher.getInstance().addListener(this);
		TGSDK client = TGSDK.getInstance();
		if (site != null) {
			// the tgid of an earlier run goes with the init request
			client.tgid = client.loadTgid();
			client.sendInitRequest();
		} else {
			TGSDKUtil.warning("No TGSDK server answered, TGSDK could not init!!!");
			RequestResultHandler.initFailed(client);
		}
	}

	@Override
	public void onEvent(TGEvent event) {
		if (!(event instanceof InitEvent) && !(event instanceof InitFailedEvent))
			return;
		EventDispatcher.getInstance().removeListener(this);
		if (callback == null)
			return;
		if (event instanceof InitEvent)
			callback.onSuccess(null, null);
		else
			callback.onFailure(null, "TGSDK init failed");
	}
}
