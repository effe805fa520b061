package com.apptracker.android.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apptracker.android.StubTest;
import com.apptracker.android.util.AppExceptionHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTrackerTest extends StubTest {

    @Test
    public void syncSendsTheSessionRequest() throws Exception {
        answer("install.json", "{}");
        Context context = RuntimeEnvironment.getApplication();
        AppTracker.setApiKey("key-1");
        AppTracker.sync(context);
        waitFor(() -> !server.requestsTo("install").isEmpty());

        JSONObject body = new JSONObject(server.requestsTo("install").get(0).substring("install ".length()));
        assertEquals("key-1", body.getString("apikey"));
        // the window service's name is hidden (blank), so the device parameters can't be read
        assertFalse(body.has("device"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppExceptionHandler);
    }
}
