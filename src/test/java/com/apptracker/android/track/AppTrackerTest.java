/*
 * Covers the tracker's session start and its install-referrer receivers. sync posts an install
 * request whose JSON body is checked, and along the way sets the SDK's uncaught-exception handler,
 * creates the module cache folder, stores the api key in shared preferences and starts the
 * re-engagement service. One receiver stores the referrer string; the other uses it as the api key
 * for a session run by AppAutoService. The last test checks that the demographic setters keep only
 * the blank value and warn on every other one.
 */
package com.apptracker.android.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.apptracker.android.Heard;
import com.apptracker.android.StubTest;
import com.apptracker.android.module.AppModuleCache;
import com.apptracker.android.re.AppReEngagementService;
import com.apptracker.android.util.AppExceptionHandler;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTrackerTest extends StubTest {
    private Application context;

    @Before
    public void setUp() throws Exception {
        Heard.resetSdk();
        context = RuntimeEnvironment.getApplication();
    }

    private JSONObject installBody(int index) throws Exception {
        // Drops the "install " prefix of the chosen recorded request to parse its JSON body.
        return new JSONObject(server.requestsTo("install").get(index).substring("install ".length()));
    }

    @Test
    public void syncSendsTheSessionRequest() throws Exception {
        answer("install.json", "{}");
        AppTracker.setApiKey("key-1");
        AppTracker.sync(context);
        // sync returns before the request goes out, so the test polls for it.
        waitFor(() -> !server.requestsTo("install").isEmpty());

        JSONObject body = installBody(0);
        assertEquals("key-1", body.getString("apikey"));
        // the window service's name is hidden (blank), so the device parameters can't be read
        assertFalse(body.has("device"));
        // After sync, crashes anywhere in the process reach the SDK's handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppExceptionHandler);
        assertTrue(new File(AppModuleCache.getCacheRoot()).isDirectory());
        // the api key, kept for the re-engagement controller under hidden (blank) names
        assertEquals("key-1", context.getSharedPreferences("", Context.MODE_PRIVATE).getString("", null));
        // re-engagement starts: its receiver hears the broadcast and starts its service
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(AppReEngagementService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void referrerIsStored() {
        AppTrackerReceiver receiver = new AppTrackerReceiver();
        // the extra's and the preference's names are hidden (blank)
        receiver.onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("", "utm_source=ad"));
        assertEquals("utm_source=ad", context.getSharedPreferences("", Context.MODE_PRIVATE).getString("", null));
        // Only the visible "referrer" key is set, so the blank-keyed extra is absent and an empty
        // string replaces the earlier stored value.
        receiver.onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "x"));
        assertEquals("", context.getSharedPreferences("", Context.MODE_PRIVATE).getString("", null));
    }

    @Test
    public void referrerStartsASessionWithItsValueAsTheApiKey() throws Exception {
        answer("install.json", "{}");
        new AppAutoReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("", "key-8"));
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(AppAutoService.class.getName(), started.getComponent().getClassName());
        // The receiver only starts the service; running it here is what sends the install request
        // carrying the referrer as the api key.
        Robolectric.buildService(AppAutoService.class, started).create().startCommand(0, 1);
        waitFor(() -> !server.requestsTo("install").isEmpty());

        assertEquals("key-8", installBody(0).getString("apikey"));
    }

    @Test
    public void ageRangeGenderAndFrameworkTakeOnlyTheAllowedBlankValue() {
        AppTracker.setAgeRange("18-24");
        AppTracker.setGender("f");
        AppTracker.setFramework("unity");
        // Each setter rejects its value and leaves it empty, so the three getters join to "", with
        // one warning each.
        assertEquals("", AppTracker.getAgeRange() + AppTracker.getGender() + AppTracker.getFramework());
        assertEquals(3, ShadowLog.getLogsForTag("AppTracker").stream().filter(log -> log.type == Log.WARN).count());
        AppTracker.setGender("");
        // Setting the blank value is accepted without a log, so the count stays at three.
        assertEquals(3, ShadowLog.getLogsForTag("AppTracker").size());
    }
}
