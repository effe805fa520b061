/*
 * Integration tests for the TGSDK facade over the AppTracker engine. After initialize, preloadAd
 * asks the ad server for each configured scene, and the engine's module callbacks are turned into
 * calls on the facade's listeners. Show, reject, click and close are reported as counters. One
 * inner class implements all four listener interfaces and appends a readable line to the shared
 * heard list for each callback, so the tests assert on those strings. Before a successful
 * initialize, scenes are unknown and preload and show fail with a message.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.apptracker.android.Heard;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdTest extends TGSDKTestBase {
	private Activity activity;
	/**
	 * A single object is registered as ad, reward, monitor and preload listener, so every callback
	 * lands in one list.
	 */
	private final Listeners listeners = new Listeners();

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void scenesArePreloadedShownAndReported() throws Exception {
		initialize();
		TGSDK.setADListener(listeners);
		TGSDK.setRewardVideoADListener(listeners);
		TGSDK.setADMonitorListener(listeners);
		TGSDK.preloadAd(listeners);
		// the ad server's stand-in has no ad for them: the engine says so
		waitFor(() -> heard.contains("preload failed scene1 ") && heard.contains("preload failed scene2 "));
		assertTrue(server.requestsTo("appmodule").get(0).contains("\"placement\":\"scene"));
		assertFalse(TGSDK.couldShowAd("scene1"));

		// The engine is the static instance, read by reflection; calling its callbacks directly
		// acts as the tracker reporting a cached ad, a click, a close and a finished video.
		AppModuleListener engine = (AppModuleListener) Heard.getStatic(TGSDKAD.class, "instance");
		engine.onModuleCached("scene1");
		// Once the engine reports scene1 cached, couldShowAd turns true.
		assertTrue(TGSDK.couldShowAd("scene1"));
		TGSDK.showAdScene("scene1");
		// Here the show still fails with an empty error, as "show failed scene1 " in the assertion
		// shows.
		TGSDK.showAd(activity, "scene1", "menu");
		TGSDK.reportAdRejected("scene2");
		engine.onModuleClicked("scene1");
		engine.onModuleClosed("scene1");
		// A finished video reaches the reward listener as "award scene1".
		engine.onMediaFinished(true);
		// Counters are posted in the background, so the test waits for both.
		waitFor(() -> counter("ad_preshow") != null && counter("ad_rejected") != null);
		assertEquals("scene1", counter("ad_preshow").getJSONObject("params").getString("scene"));
		assertTrue(heard.containsAll(Arrays.asList("preload ok scene1", "monitor ad_preshow scene1", "show failed scene1 ",
				"monitor ad_rejected scene2", "click scene1", "close scene1", "award scene1")));
	}

	@Test
	public void scenesOutcomesReachThePreloadListenerNotTheGamesAdListener() throws Exception {
		initialize();
		Heard game = new Heard();
		AppTracker.setModuleListener(game);
		TGSDK.preloadAd(listeners);
		// Three lines are "init ok" and the two scene failures; the game's module listener set on
		// AppTracker hears none of them.
		waitFor(() -> heard.size() == 3);
		assertTrue(heard.containsAll(Arrays.asList("preload failed scene1 ", "preload failed scene2 ")));
		assertTrue(game.calls.isEmpty());
	}

	@Test
	public void cpAdImageIsDownloadedShownClickedAndClosed() throws Exception {
		answer("appmodule.json", "{\"\": [{\"textTitle\": \"Play\", \"mediaType\": \"Image\", \"mediaUrl\": \"" + server.url("cp.png")
				+ "\", \"impressionUrls\": [\"" + server.url("seen") + "\"], \"clickTrackingUrls\": [\"" + server.url("clicked") + "\"]}]}");
		answer("cp.png", "PNG");
		initialize();
		// Null right after initialize, as the image is still downloading in the background.
		assertNull(TGSDK.getCPImagePath("cp1"));
		waitFor(() -> TGSDK.getCPImagePath("cp1") != null);
		assertEquals("PNG", new String(Files.readAllBytes(Paths.get(TGSDK.getCPImagePath("cp1"))), "UTF-8"));
		assertTrue(server.requestsTo("appmodule").get(0).contains("\"placement\":\"cp1\""));

		// Showing fires the impression URL and clicking fires the click-tracking URL; all three
		// calls also post a cp_ counter carrying the ad id.
		TGSDK.showCPView("cp1");
		TGSDK.reportCPClick("cp1");
		TGSDK.reportCPClose("cp1");
		waitFor(() -> server.requestsTo("seen").size() == 1 && server.requestsTo("clicked").size() == 1
				&& counter("cp_show") != null && counter("cp_click") != null && counter("cp_close") != null);
		assertEquals("cp1", counter("cp_close").getJSONObject("params").getString("adid"));
		// The click URL is hit exactly once.
		assertEquals(1, server.requestsTo("clicked").size());
	}

	@Test
	public void settings() throws Exception {
		TGSDK.setDebugModel(true);
		assertTrue(TGSDK.getInstance().enableLog && TGSDK.getInstance().debugEnv);
		// The test-server switch replaces both hosts with the example names asserted next.
		TGSDK.enableTestServer();
		assertEquals("publichost.example", TGSDK.getSDKConfig("tgPublicHost"));
		assertEquals("socialhost.example", TGSDK.getSDKConfig("tgSocialHost"));
		// The public host is pointed back at the local server so initialize can succeed.
		TGSDK.setSDKConfig("tgPublicHost", tg.host());
		initialize();
		// Robolectric's network is mobile data
		assertEquals(0, TGSDK.isWIFI());
		connectWIFI();
		assertEquals(1, TGSDK.isWIFI());
	}

	@Test
	public void preloadOnlyWIFIRefusesMobileData() throws Exception {
		initialize();
		TGSDK.preloadAdOnlyWIFI(listeners);
		// On mobile data the call fails at once, with an empty scene and "NOWIFI", before any
		// request.
		assertEquals(Arrays.asList("init ok", "preload failed  NOWIFI"), heard);
		connectWIFI();
		TGSDK.preloadAdOnlyWIFI(listeners);
		// Four lines: the two from before and one outcome per scene once Wi-Fi is up.
		waitFor(() -> heard.size() == 4);
		// Two appmodule requests, one per scene; the refused call sent none.
		assertEquals(2, server.requestsTo("appmodule").size());
	}

	@Test
	public void callsBeforeInitSucceededAndUnknownScenesAreRefused() throws Exception {
		// A 500 status makes initialize fail.
		tg.failStatus = 500;
		TGSDK.initialize(context, "app1", "42", callback("init"));
		waitFor(() -> heard.contains("init failed TGSDK init failed"));
		TGSDK.setADListener(listeners);
		TGSDK.onResume(activity);
		assertFalse(TGSDK.couldShowAd("scene1"));
		TGSDK.preloadAd(listeners);
		TGSDK.showAd(activity, "scene1", null);
		waitFor(() -> heard.size() == 3);
		// the preload is posted to the main thread, the show runs at once on it
		assertEquals(Arrays.asList("init failed TGSDK init failed", "show failed scene1 Unknown scene scene1",
				"preload failed  No scenes: TGSDK is not initialized"), heard);
		// Only the failed init call reached that server; the calls after it did not.
		assertEquals(1, tg.received.size());

		tg.failStatus = 0;
		initialize();
		TGSDK.showAd(activity, "scene9", null);
		// An unknown scene after a good initialize fails the same way.
		assertEquals("show failed scene9 Unknown scene scene9", heard.get(4));
		assertFalse(TGSDK.couldShowAd("scene9"));
	}

	private void connectWIFI() {
		// A connected Wi-Fi NetworkInfo, registered below so isWIFI and the Wi-Fi-only preload see
		// Wi-Fi.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	/**
	 * Each callback appends its kind, scene or id, and error, e.g. "preload failed scene1 " when
	 * the error is empty.
	 */
	private class Listeners implements ITGADListener, ITGPreloadListener, ITGADMonitorListener, ITGRewardVideoADListener {
		public void onShowSuccess(String scene) { heard.add("shown " + scene); }
		public void onShowFailed(String scene, String error) { heard.add("show failed " + scene + " " + error); }
		public void onADClick(String scene) { heard.add("click " + scene); }
		public void onADClose(String scene) { heard.add("close " + scene); }
		public void onPreloadSuccess(String scene) { heard.add("preload ok " + scene); }
		public void onPreloadFailed(String scene, String error) { heard.add("preload failed " + scene + " " + error); }
		public void onCPADLoaded(String adid, String imagePath) { heard.add("cp loaded " + adid); }
		public void onADMonitor(String event, String id) { heard.add("monitor " + event + " " + id); }
		public void onADAwardSuccess(String scene) { heard.add("award " + scene); }
		public void onADAwardFailed(String scene, String error) { heard.add("no award " + scene + " " + error); }
	}
}
