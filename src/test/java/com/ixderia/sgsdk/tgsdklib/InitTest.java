/*
 * Tests the ways TGSDK initializes: with an appid and channel given in code, from manifest
 * metadata, or from a config plist, and with a list of hosts of which only some answer. It also
 * checks that the SDK refuses empty arguments and repeat calls, and that it allows a retry after a
 * failure. freshSDK() drops the singletons between runs but keeps SharedPreferences and the
 * server's log, so later bodies are read at index 1.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.ixderia.sgsdk.tgsdklib.event.InitEvent;
import com.ixderia.sgsdk.tgsdklib.event.InitFailedEvent;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends TGSDKTestBase {

	@Test
	public void initializeSavesTheTgidAndRegisterDateTheServerGives() throws Exception {
		initialize();
		TGSDK sdk = TGSDK.getInstance();
		JSONObject sent = tg.bodies("init").get(0);
		assertEquals("app1", sent.getString("appid"));
		assertEquals("42", sent.getString("channelid"));
		assertEquals(context.getPackageName(), sent.getString("bundle_id"));
		SharedPreferences prefs = context.getSharedPreferences("com.ixderia.tgsdk", 0);
		// No tgid was sent, so the server made one as "tg" plus the hex hash of appid/udid.
		assertTrue(sdk.tgid.startsWith("tg"));
		assertEquals(sdk.tgid, prefs.getString("tgid", null));
		// The register date saved is the server's LocalDate.now() string from the init answer.
		assertEquals(tg.registerDate, prefs.getString("userRegisterDate", null));
		assertFalse(sdk.initializing);
		assertTrue(events.get(0) instanceof InitEvent);
		assertEquals("US", sdk.adService.getCountryId());

		// the next run of the app tells the server the tgid it has
		String tgid = sdk.tgid;
		// SharedPreferences survive freshSDK, so the second init sends the saved tgid, which the
		// server echoes back.
		freshSDK();
		initialize();
		assertEquals(tgid, tg.bodies("init").get(1).getString("tgid"));
	}

	@Test
	public void initializeTakesAppidAndChannelFromTheManifest() throws Exception {
		// With no TGSDK_APPID metadata, the callback gets a failure message; this differs from the
		// empty-argument case below, which gets no callback at all.
		TGSDK.initialize(context, callback("none"));
		assertEquals(Collections.singletonList("none failed TGSDK_APPID not found in AndroidManifest"), heard);
		// the failed init refuses a counter, as any failed init does
		TGSDK.SendCounter("refused");
		assertTrue(tg.received.isEmpty());

		Bundle meta = new Bundle();
		meta.putString("TGSDK_APPID", "app2");
		meta.putInt("TGSDK_CHANNELID", 7);
		// The channel metadata is stored as the int 7 and arrives in the body as the string "7".
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = meta;
		TGSDK.initialize(context, callback("init"));
		waitFor(() -> heard.contains("init ok"));
		assertEquals("app2", tg.bodies("init").get(0).getString("appid"));
		assertEquals("7", tg.bodies("init").get(0).getString("channelid"));
	}

	@Test
	public void emptyAppidOrChannelStopsInitQuietly() throws Exception {
		TGSDK.initialize(context, "", "42", callback("init"));
		TGSDK.SendCounter("refused");
		// freshSDK is needed here so the second call is not refused as a repeat.
		freshSDK();
		TGSDK.initialize(context, "app1", "", callback("init"));
		TGSDK.SendCounter("refused");
		// both stop before any work is posted or sent
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
		assertTrue(tg.received.isEmpty());

		// a later call with good arguments still initializes; without a channel the default one is used
		TGSDK.initialize(context, "app1", callback("init"));
		waitFor(() -> heard.contains("init ok"));
		assertEquals("10035", tg.bodies("init").get(0).getString("channelid"));
	}

	@Test
	public void repeatInitializeIsRefused() throws Exception {
		TGSDK.initialize(context, "app1", "42", callback("first"));
		// A call made while the first is still in flight gets no callback. A call made after
		// success gets "ok" without a second init request.
		TGSDK.initialize(context, "app1", "42", callback("while"));
		waitFor(() -> heard.contains("first ok"));
		TGSDK.initialize(context, "app1", "42", callback("after"));
		assertEquals(Arrays.asList("first ok", "after ok"), heard);
		assertEquals(1, tg.bodies("init").size());
	}

	@Test
	public void failedInitMayBeTriedAgain() throws Exception {
		// The 500 answer gives the failure message "TGSDK init failed", dispatches InitFailedEvent
		// first and leaves initialized false.
		tg.failStatus = 500;
		TGSDK.initialize(context, "app1", "42", callback("init"));
		waitFor(() -> !heard.isEmpty());
		assertEquals("init failed TGSDK init failed", heard.get(0));
		assertTrue(events.get(0) instanceof InitFailedEvent);
		assertFalse(TGSDK.getInstance().initialized);

		tg.failStatus = 0;
		// A failed init does not count as a repeat, so this retry succeeds.
		initialize();
	}

	@Test
	public void theSiteThatAnswersIsTakenAndNoneFailsInit() throws Exception {
		// Hosts are comma-separated and may have spaces around them; port 1 does not answer, so
		// the reachable host is kept as the only tgPublicHost.
		TGSDK.setSDKConfig("tgPublicHost", "127.0.0.1:1, " + tg.host());
		initialize();
		assertEquals(tg.host(), TGSDK.getSDKConfig("tgPublicHost"));

		freshSDK();
		TGSDK.setSDKConfig("tgPublicHost", "127.0.0.1:1,127.0.0.1:2");
		TGSDK.initialize(context, "app1", "42", callback("none"));
		waitFor(() -> !heard.isEmpty());
		assertEquals("none failed TGSDK init failed", heard.get(0));
		// This is still 1 because the count includes the first run's body: the server's log is
		// never cleared, and neither host in this run answered.
		assertEquals(1, tg.bodies("init").size());
	}

	@Test
	public void initSDKFallsBackToTheDefaultConfigPlist() throws Exception {
		// missing.plist does not exist, so the default config file supplies appid plistapp and
		// channel 9.
		TGSDK.initSDK(context, "missing.plist", callback("init"));
		waitFor(() -> heard.contains("init ok"));
		assertEquals("plistapp", tg.bodies("init").get(0).getString("appid"));
		assertEquals("9", tg.bodies("init").get(0).getString("channelid"));

		// an argument given overrides the file
		freshSDK();
		// Only the channel is given, so 77 overrides the file while the null appid keeps plistapp.
		TGSDK.initSDK(context, null, null, "77", false, null, callback("old"));
		waitFor(() -> heard.contains("old ok"));
		assertEquals("plistapp", tg.bodies("init").get(1).getString("appid"));
		assertEquals("77", tg.bodies("init").get(1).getString("channelid"));
	}
}
