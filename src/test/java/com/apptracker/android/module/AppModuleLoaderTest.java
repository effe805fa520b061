package com.apptracker.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.apptracker.android.Heard;
import com.apptracker.android.StubTest;
import com.apptracker.android.track.AppTracker;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppModuleLoaderTest extends StubTest {
    private final Heard heard = new Heard();
    private Context context;

    @Before
    public void startSession() throws Exception {
        Heard.resetSdk();
        context = RuntimeEnvironment.getApplication();
        answer("install.json", "{}");
        AppTracker.setApiKey("key-2");
        AppTracker.sync(context);
        AppTracker.setModuleListener(heard);
    }

    private String videoAd(String file) {
        return "{\"positionX\":0,\"positionY\":0,\"fullScreen\":1,\"closeTrackingUrls\":[],\"clickTrackingUrls\":[],"
                + "\"resourceUrl\":\"" + server.url("res.zip") + "\",\"video\":{\"mediaUrl\":\"" + server.url(file) + "\"}}";
    }

    @Test
    public void cachingAVideoAdDownloadsItsVideo() throws Exception {
        // the ads' list is under a hidden (blank) key; its first ad lacks what an ad needs and is skipped
        answer("appmodule.json", "{\"\":[{\"positionX\":0}," + videoAd("clip.mp4") + "]}");
        answer("clip.mp4", "video-bytes");
        answer("res.zip", "zip");
        AppTracker.loadModuleToCache(context, "p1", null, false);
        waitFor(() -> !heard.calls.isEmpty());

        JSONObject body = new JSONObject(server.requestsTo("appmodule").get(0).substring("appmodule ".length()));
        assertEquals("p1", body.getString("placement"));
        assertEquals(1, body.getInt("cache"));
        assertEquals("key-2", body.getString("apikey"));
        // the resources' zip is fetched, but its file name is hidden (blank): it can't be written, and the ad goes on
        assertEquals(1, server.requestsTo("res.zip").size());
        assertEquals(1, server.requestsTo("clip.mp4").size());
        // the video lands in the cache; the ad itself can't be saved (its cipher's name is hidden), so caching fails
        File[] cached = new File(AppModuleCache.getCacheRoot()).listFiles((dir, name) -> name.startsWith("p1"));
        assertEquals(1, cached.length);
        assertEquals("video-bytes", new String(Files.readAllBytes(cached[0].toPath()), "UTF-8"));
        assertEquals(Arrays.asList("failed p1 [] true"), heard.calls);
    }

    @Test
    public void failedCacheRequestsReachTheListener() throws Exception {
        // no answer (404, then a domain that refuses), bad JSON, no fill, an empty list
        String[] answers = {null, "not json", "{}", "{\"\":[]}"};
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] != null) {
                answer("appmodule.json", answers[i]);
            }
            final int heardSoFar = i + 1;
            AppTracker.loadModuleToCache(context, "f" + i, null, false);
            waitFor(() -> heard.calls.size() == heardSoFar);
            assertEquals("failed f" + i + " [] true", heard.calls.get(i));
        }
        // the placement is no longer pending, so it can be asked again; a no-response (nrda) request stays silent
        Map<?, ?> pending = (Map<?, ?>) Heard.getStatic(AppModuleLoader.class, "pendingRequests");
        AppTracker.loadModuleToCache(context, "f0", null, true);
        waitFor(pending::isEmpty);
        assertEquals(5, server.requestsTo("appmodule").size());
        assertEquals(4, heard.calls.size());
    }

    @Test
    public void pendingOrOfflinePlacementsSendNothing() throws Exception {
        answer("appmodule.json", "{}");
        AppTracker.loadModuleToCache(context, "q1", null, false);
        AppTracker.loadModuleToCache(context, "q1", null, false);
        waitFor(() -> !heard.calls.isEmpty());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppTracker.loadModuleToCache(context, "q2", null, false);

        assertEquals(1, server.requestsTo("appmodule").size());
        assertEquals(Arrays.asList("failed q1 [] true", "failed q2 [] true"), heard.calls);
    }
}
