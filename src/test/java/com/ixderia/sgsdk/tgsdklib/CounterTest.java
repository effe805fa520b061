/*
 * Tests how counters, payment counters, session and heartbeat timers, and account calls travel
 * from the static TGSDK methods to the local test server and back to the SDK's listeners and
 * callbacks. Each test starts from a fresh SDK with the server's country set to US. The server
 * records every request body, and the tests check those bodies with counter() and count(). Most
 * tests call initialize() first; the account test does not.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixderia.sgsdk.tgsdklib.counter.CounterQueue;
import com.ixderia.sgsdk.tgsdklib.event.CounterEvent;
import com.ixderia.sgsdk.tgsdklib.event.PaymentEvent;
import com.ixderia.sgsdk.tgsdklib.event.TGEvent;
import com.ixderia.sgsdk.tgsdklib.event.TimerEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CounterTest extends TGSDKTestBase {

	@Test
	public void countersGoToTheServerAndToTheListeners() throws Exception {
		initialize();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("level", "3");
		TGSDK.SendCounter("level_up", params);
		TGSDK.PaymentCounter("gem", "card", "t1", "USD", 0.99f, 2, 1.98f, 20);
		TGSDK.SendCounter("tutorial", new JSONObject().put("step", 1), false);
		// events.get(0) is the InitEvent, so the three counters are dispatched as events 1 to 3:
		// level_up at index 1, payment at index 2.
		waitFor(() -> tg.bodies("counter").size() == 3);

		JSONObject level = counter("level_up");
		assertEquals("3", level.getJSONObject("params").getString("level"));
		// The "US" value is not from the caller's params; it is the country_id the init answer
		// handed out.
		assertEquals("US", level.getJSONObject("params").getString("country_id"));
		assertTrue(level.getBoolean("immediate"));
		JSONObject payment = counter("payment").getJSONObject("params");
		assertEquals("t1", payment.getString("transactionId"));
		// The payment's userid is the tgid the init answer gave.
		assertEquals(TGSDK.getInstance().tgid, payment.getString("userid"));
		// The false third argument to SendCounter is sent as immediate=false; the two-argument
		// form sends true.
		assertFalse(counter("tutorial").getBoolean("immediate"));
		assertEquals(context.getPackageName(), counter("tutorial").getJSONObject("params").getString("bundle_id"));

		CounterEvent levelEvent = (CounterEvent) events.get(1);
		assertEquals("level_up", levelEvent.eventName);
		PaymentEvent paymentEvent = (PaymentEvent) events.get(2);
		// The float and int arguments arrive as strings: 1.98f becomes "1.98", 2 becomes "2" and
		// 20 becomes "20". The unit price 0.99 is not among these fields.
		assertEquals(Arrays.asList("gem", "card", "1.98", "2", "20"), Arrays.asList(paymentEvent.productId,
				paymentEvent.paymentMethod, paymentEvent.paymentAmount, paymentEvent.quantity, paymentEvent.goodsAmount));
	}

	@Test
	public void aFailedCounterWaitsUntilCheckCounterSendsItAgain() throws Exception {
		initialize();
		// With failStatus 500 the server still records the request but answers with no body, so
		// the first try counts as 1.
		tg.failStatus = 500;
		TGSDK.SendCounter("level_up");
		waitFor(() -> count("level_up") == 1);
		tg.failStatus = 0;
		// checkCounter finds nothing until the failure has come back
		waitFor(() -> {
			TGSDK.checkCounter();
			return count("level_up") == 2;
		});
		assertEquals(2, count("level_up"));
		// The resent counter carries a new seq rather than repeating the failed one.
		assertNotEquals(tg.bodies("counter").get(0).getInt("seq"), tg.bodies("counter").get(1).getInt("seq"));
		// After the resend succeeds, nothing is left in the queue.
		assertNull(CounterQueue.getInstance().nextCounter());
	}

	@Test
	public void resumeSendsTheSessionAndStartsTimersPauseStopsThem() throws Exception {
		// This is set before initialize so that the init answer's config carries a heartbeat
		// interval of 1.
		tg.config.put("heartbeatInterval", "1");
		initialize();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TGSDK.onStart(activity);
		TGSDK.onResume(activity);
		// The events are copied first because the synchronized list may grow from other threads
		// while the stream walks it.
		waitFor(() -> count("session") == 1 && count("heartbeat") >= 1 && new ArrayList<TGEvent>(events).stream().anyMatch(e -> e instanceof TimerEvent));
		assertEquals(1, count("session"));
		assertFalse(counter("heartbeat").getBoolean("immediate"));

		TGSDK.onPause(activity);
		TGSDK.onStop(activity);
		TGSDK.onDestroy(activity);
		// The first sleep lets any beat already in flight land. Counts taken 1.2 s apart must then
		// match, showing that the pause stopped the timer.
		Thread.sleep(100);
		int beats = count("heartbeat");
		Thread.sleep(1200);
		assertEquals(beats, count("heartbeat"));
	}

	@Test
	public void accountCallsReachTheServerAndTheirCallbacks() throws Exception {
		// No initialize() is called here: account calls reach the server without an initialized
		// SDK.
		TGSDK.userPartnerLogin("u1", "t1", null, callback("partnerLogin"));
		TGSDK.userPartnerBind("u1", "t1", Collections.singletonMap("server", "s1"), callback("partnerBind"));
		TGSDK.userPartnerRegister("u1", "t1", null, callback("partnerRegister"));
		TGSDK.userPlatformLogin("u2", "t2", null, callback("platformLogin"));
		// The empty token makes the server answer 403 with {"error":"empty token"}, which reaches
		// onFailure as "HTTP 403" plus the body.
		TGSDK.userPlatformRegister("u2", "", null, callback("platformRegister"));
		waitFor(() -> heard.size() == 5);

		// containsAll is used because the five answers may arrive in any order.
		assertTrue(heard.containsAll(Arrays.asList("partnerLogin ok u1", "partnerBind ok u1", "partnerRegister ok u1",
				"platformLogin ok u2", "platformRegister failed HTTP 403 {\"error\":\"empty token\"}")));
		assertEquals("s1", tg.bodies("partner/bind").get(0).getJSONObject("extra").getString("server"));
		assertEquals("t2", tg.bodies("platform/login").get(0).getString("token"));
		// Each callback is removed from serviceCallbacks once its answer has arrived.
		assertTrue(TGSDK.getInstance().serviceCallbacks.isEmpty());
	}
}
