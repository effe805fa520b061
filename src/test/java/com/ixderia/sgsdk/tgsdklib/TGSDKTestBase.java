package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apptracker.android.StubTest;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.counter.CounterQueue;
import com.ixderia.sgsdk.tgsdklib.event.EventDispatcher;
import com.ixderia.sgsdk.tgsdklib.event.TGEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import tgsdk.TGSDKServerStub;

// A fresh SDK pointed at the TGSDK server's stand-in (scenes scene1 and scene2, country US), and
// the ad server's stand-in from StubTest behind the ad engine.
public abstract class TGSDKTestBase extends StubTest {
	protected TGSDKServerStub tg;
	protected Context context;
	// what the callbacks and listeners heard, in order
	protected final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	protected final List<TGEvent> events = Collections.synchronizedList(new ArrayList<TGEvent>());

	@Before
	public void startTGServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		tg = new TGSDKServerStub("US", "scene1", "scene2");
		freshSDK();
	}

	@After
	public void stopTGServer() {
		TGSDK.onPause(null);
		tg.stop();
	}

	// as after a restart of the app: the SDK's singletons are dropped
	protected void freshSDK() throws Exception {
		for (Class<?> c : new Class<?>[] {TGSDK.class, TGSDKAD.class, EventDispatcher.class, CounterQueue.class}) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		TGSDK.setSDKConfig("tgPublicHost", tg.host());
		TGSDK.setSDKConfig("tgSocialHost", tg.host());
		heard.clear();
		events.clear();
		EventDispatcher.getInstance().addListener(events::add);
	}

	protected TGSDKServiceResultCallBack callback(final String name) {
		return new TGSDKServiceResultCallBack() {
			@Override
			public void onSuccess(Object tag, Map<String, String> result) {
				heard.add(name + " ok" + (result == null ? "" : " " + result.get("userid")));
			}

			@Override
			public void onFailure(Object tag, String error) {
				heard.add(name + " failed " + error);
			}
		};
	}

	protected void initialize() throws InterruptedException {
		TGSDK.initialize(context, "app1", "42", callback("init"));
		waitFor(() -> heard.contains("init ok"));
		assertTrue(TGSDK.getInstance().initialized);
	}

	// the first counter the server got with this event name, or null
	protected JSONObject counter(String event) {
		for (JSONObject body : tg.bodies("counter"))
			if (body.optString("event").equals(event))
				return body;
		return null;
	}

	protected int count(String event) {
		int n = 0;
		for (JSONObject body : tg.bodies("counter"))
			n += body.optString("event").equals(event) ? 1 : 0;
		return n;
	}
}
