package com.apptracker.android.re;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.apptracker.android.Heard;
import com.apptracker.android.StubTest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppReEngagementTest extends StubTest {
    private Application context;

    @Before
    public void setUp() throws Exception {
        Heard.resetSdk();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void alarmStartsTheServiceWhoseFlagStopsTheController() throws Exception {
        AppLog.enableLog(true);
        new AppReEngagement().onReceive(context, new Intent());
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(AppReEngagementService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AppReEngagementService.class, started).create().startCommand(0, 1);

        // the service's flag and the controller's api key share one blank key: the controller's
        // getString meets a boolean, and the service logs the ClassCastException
        assertEquals(true, context.getSharedPreferences("", Context.MODE_PRIVATE).getAll().get(""));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("ClassCastException") && log.msg.contains("loadReEngagement")));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void controllerFetchesTheConfigWithTheSessionsApiKey() throws Exception {
        answer("install.json", "{}");
        AppTracker.setApiKey("key-6");
        AppTracker.sync(context);
        // the re-engagement url is blank (the server's root); its config sits under blank keys
        answer("index.json", "{\"\":{\"\":30}}");
        new AppReController(context).loadReEngagement();

        // the config is read; no alarm is set, as the alarm service's name is hidden (blank); then the
        // "show" flag is read as a boolean under the blank key that holds the api key
        assertThrows(ClassCastException.class, () -> waitFor(() -> false));
        JSONObject body = new JSONObject(server.requestsTo("").get(0).substring(1));
        assertEquals("key-6", body.getString("apikey"));
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
