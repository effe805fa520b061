/*
 * Exercises native-ad loading against a local HTTP server that answers the appmodule endpoint with
 * canned JSON, then checks both the request the SDK sent and which tracking URLs it hit. One
 * recorder serves as load listener and app-wide native listener, so its calls list shows the load
 * outcome followed by the click. setUp resets SDK state and sets an api key before each test.
 */
package com.apptracker.android.nativead;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.apptracker.android.Heard;
import com.apptracker.android.StubTest;
import com.apptracker.android.track.AppTracker;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ATNativeAdTest extends StubTest {
    private final Heard heard = new Heard();
    private Application context;

    @Before
    public void setUp() throws Exception {
        Heard.resetSdk();
        context = RuntimeEnvironment.getApplication();
        AppTracker.setApiKey("key-5");
    }

    @Test
    public void loadedAdsFireTheirUrlsAndTheClickReachesTheListener() throws Exception {
        String ad = "{\"textTitle\":\"T\",\"clickUrl\":\"" + server.url("landing") + "\",\"impressionUrls\":[\""
                + server.url("seen") + "\"],\"clickTrackingUrls\":[\"" + server.url("clicked") + "\"],\"mediaType\":\"Video\","
                + "\"video\":{\"mediaStartUrls\":[\"" + server.url("started") + "\"]}}";
        // the ads' list is under a hidden (blank) key
        answer("appmodule.json", "{\"\":[" + ad + "]}");
        ATNativeAdOptions options = new ATNativeAdOptions();
        options.setSid("n1");
        AppTracker.setNativeListener(heard);
        ATNativeAd.loadAds(context, heard, options);
        // Loading is asynchronous, so the test polls until the listener has heard something before
        // it reads the recorded request.
        waitFor(() -> !heard.calls.isEmpty());

        // A recorded request is the path, a space, then the body; dropping the "appmodule " prefix
        // leaves the JSON.
        JSONObject body = new JSONObject(server.requestsTo("appmodule").get(0).substring("appmodule ".length()));
        assertEquals("n1", body.getString("placement"));
        assertEquals(1, body.getInt("native"));
        // The options set only the sid, so "Image" is what is sent when no media type is chosen,
        // even though the ad served back is a Video.
        assertEquals("Image", body.getString("mediaType"));
        ATNativeAd loaded = heard.ads.getAds().get(0);
        heard.ads.doAllImpressions();
        // Firing impressions twice is deliberate: the single "seen" request asserted below shows
        // the repeat does not refire the URL.
        heard.ads.doAllImpressions();
        loaded.doClick(context);
        // The start event fires the entry in the video's mediaStartUrls, the "started" path
        // awaited next.
        loaded.doTrackEvent(ATNativeAd.ATNativeAdTrackStart);
        waitFor(() -> !server.requestsTo("seen").isEmpty() && !server.requestsTo("clicked").isEmpty()
                && !server.requestsTo("started").isEmpty());

        assertEquals(1, server.requestsTo("seen").size());
        assertEquals(server.url("landing"), shadowOf(context).getNextStartedActivity().getDataString());
        // Impressions and the start event add no callbacks: only the load count and the click with
        // the ad's title are heard.
        assertEquals(Arrays.asList("ads 1", "ad clicked T"), heard.calls);
    }

    @Test
    public void failedLoadsTellTheReason() throws Exception {
        // no answer (404, then a domain that refuses), bad JSON, no ads' list, only an ad without a title
        String[] answers = {null, "oops", "{}", "{\"\":[{\"textDescription\":\"untitled\"}]}"};
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] != null) {
                answer("appmodule.json", answers[i]);
            }
            // Each round adds one callback, so waiting for i + 1 makes sure the last failure was
            // reported before the next answer is staged.
            final int heardSoFar = i + 1;
            // Null options are accepted by loadAds.
            ATNativeAd.loadAds(context, heard, null);
            waitFor(() -> heard.calls.size() == heardSoFar);
        }
        assertEquals(Arrays.asList("ads failed network error", "ads failed data error", "ads failed no fill",
                "ads failed no fill"), heard.calls);
    }
}
