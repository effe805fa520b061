package com.ixderia.sgsdk.tgsdklib;

import java.util.Map;

// What the game hears back from init and the account calls. The tag is the request that was
// answered (null for init), the result the server's answer as string pairs (null for init).
public interface TGSDKServiceResultCallBack {
	void onSuccess(Object tag, Map<String, String> result);

	void onFailure(Object tag, String error);
}
