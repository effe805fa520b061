/*
 * Checks the SDK's uncaught-exception handler: it posts the crash message and stack trace to the
 * crash endpoint, and saves a file in the crash folder when the post fails or no network is
 * active. In each case the throwable is then passed on to the handler that was the default before
 * sync. setUp installs a recording handler as that previous default and then starts a session so
 * the SDK's handler wraps it.
 */
package com.apptracker.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.apptracker.android.Heard;
import com.apptracker.android.StubTest;
import com.apptracker.android.track.AppTracker;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppExceptionHandlerTest extends StubTest {
    private final Heard platform = new Heard();
    private Application context;
    private Thread.UncaughtExceptionHandler handler;
    private File crashFolder;

    @Before
    public void startSession() throws Exception {
        Heard.resetSdk();
        context = RuntimeEnvironment.getApplication();
        // Set before sync so the SDK captures it as the handler to chain to; the "crash boom"
        // entries come from here.
        Thread.setDefaultUncaughtExceptionHandler(platform);
        AppTracker.setApiKey("key-10");
        AppTracker.sync(context);
        // Read after sync, this is the SDK's own handler.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        crashFolder = new File(context.getFilesDir(), AppConstants.STOREPATH + AppConstants.CRASHFILENAME);
    }

    private void crash() {
        // Called directly on the test thread, so the reported stack trace names this helper.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    }

    @Test
    public void crashIsReported() throws Exception {
        answer("crash.json", "{}");
        crash();

        JSONObject body = new JSONObject(server.requestsTo("crash").get(0).substring("crash ".length()));
        assertEquals("key-10", body.getString("apikey"));
        assertEquals("boom", body.getString("function"));
        assertTrue(body.getString("stackTrace").contains("AppExceptionHandlerTest.crash"));
        // A crash that was delivered leaves no file behind.
        assertFalse(crashFolder.exists());
        assertEquals(Arrays.asList("crash boom"), platform.calls);
    }

    @Test
    public void crashIsSavedWhenNotSent() throws Exception {
        // no answer: 404, then a domain that refuses
        crash();
        // A failed post is tried once against the test server, then the file is written.
        assertEquals(1, server.requestsTo("crash").size());
        File[] saved = crashFolder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith(AppConstants.CRASHFILENAME));
        // its AES key is hidden (blank), so encryption fails and the file is empty
        assertEquals(0, saved[0].length());
        // Deleted so the second crash's file is counted alone.
        saved[0].delete();

        // With no active network the post is skipped, leaving the request count at one, yet a file
        // is still saved and the recording handler still hears the crash.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        crash();
        assertEquals(1, server.requestsTo("crash").size());
        assertEquals(1, crashFolder.listFiles().length);
        assertEquals(Arrays.asList("crash boom", "crash boom"), platform.calls);
    }
}
