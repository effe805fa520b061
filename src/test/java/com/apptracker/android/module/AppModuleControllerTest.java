/*
 * Drives AppModuleController through its activity. The controller gets the test's layout,
 * loadingModule starts the activity, and create is expected to throw inside getScreenWidthHeight.
 * The web view already placed in the layout is then told by hand that its page finished. Each test
 * then acts through the page's JavaScript bridge, back presses, link handling or the main looper's
 * fake clock. It checks the listener's lines, which tracking urls reached the server, and whether
 * the activity is finishing.
 */
package com.apptracker.android.module;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.track.AppTrackerService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric supplies the Android classes, their shadows and a main looper that the test advances
 * by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class AppModuleControllerTest extends AdDisplayBase {
    /** where the controller lays the ad out: onCreate throws before the activity gets it */
    final RelativeLayout layout = new RelativeLayout(app);
    /**
     * Set by show, so tests can back-press the activity and check that it is finishing even though
     * its create threw.
     */
    ActivityController<AppModuleActivity> activity;

    /** the window service's name is hidden (blank): updateLayout's NPE leaves onCreate; then the page loads */
    AppWebView show(AppModuleLoader loader, String more) throws Exception {
        // Every ad shown this way has the same html body, so the page's data is always
        // "<p>ad</p>".
        return show(loader, ad("'html':'<p>ad</p>'," + more));
    }

    AppWebView show(AppModuleLoader loader, AppAd ad) throws Exception {
        // A fresh controller for each show; the loader passed in is the one that hears the
        // controller's completion.
        AppModuleController controller = new AppModuleController(app, loader);
        controller.setListener(listener);
        // Set before loadingModule so the web view lands in a layout the test holds and can
        // search, even though create fails.
        controller.setLayout(layout);
        controller.loadingModule(app, "p1", ad);
        // getNextStartedActivity takes the intent that loadingModule started off the queue, so it
        // is read once, here.
        activity = Robolectric.buildActivity(AppModuleActivity.class, shadowOf(app).getNextStartedActivity());
        // The top stack frame must be getScreenWidthHeight; a throw from anywhere else in create
        // fails the test.
        NullPointerException thrown = assertThrows(NullPointerException.class, activity::create);
        assertEquals("getScreenWidthHeight", thrown.getStackTrace()[0].getMethodName());
        AppWebView page = find(layout, AppWebView.class).get(0);
        // Robolectric's web view never finishes a page by itself, so onPageFinished is called
        // directly.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        return page;
    }

    @Test
    public void theActivityFailsOnceThePageHasTheAdWhichStillLoadsClicksAndCloses() throws Exception {
        AppModuleLoader loader = new AppModuleLoader();
        loader.setListener(listener);
        // the cache's name delimiter is hidden (blank): no cached ad is ever found for the placement
        loader.loadingModule(app, "p1", null);
        // Heard at once after loadingModule with a null ad: one failure, with cached false.
        assertEquals(asList("failed p1 false"), heard);
        AppWebView page = show(loader, "'impressionUrls':[" + t("imp")
                + "],'marketplaceAppId':'com.advertiser','appDetectedTrackingUrl':" + t("detected"));
        // The controller loads the ad's html into the page with a base url.
        assertEquals("<p>ad</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // waitFor keeps idling the main looper until the server has recorded the impression
        // request.
        waitFor(() -> hit("imp"));
        // the loader hears the blank error "" from the controller, which it takes as a failure
        assertEquals(asList("failed p1 false", "failed p1 false", "loaded p1"), heard);

        // The bridge is the object registered on the page under AppJSInterface.NAME, the one page
        // scripts would call.
        AppJSInterface bridge = (AppJSInterface) shadowOf(page).getJavascriptInterface(AppJSInterface.NAME);
        bridge.click("https://advertiser.example/");
        waitFor(() -> hit("click"));
        // With a marketplace app id set, a click starts AppTrackerService; in the clickOpenNative
        // test no app is named and no service starts.
        assertEquals(AppTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        bridge.close();
        waitFor(() -> hit("close"));
        assertEquals(asList("failed p1 false", "failed p1 false", "loaded p1", "clicked p1", "closed p1"), heard);
        // Close fires the close tracker, reports closed and finishes the activity.
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void backPressClosesOnlyOnceTheCloseDelayHasPassed() throws Exception {
        // With closeDelay 2 the close button appears only after the looper's clock has moved on 2
        // seconds.
        show(new AppModuleLoader(), "'closeDelay':2");
        activity.get().onBackPressed();
        assertFalse(activity.get().isFinishing());
        // Before the delay there is no ImageButton, and a back press neither finishes the activity
        // nor reports anything.
        assertTrue(find(layout, ImageButton.class).isEmpty());

        // idleFor moves the fake clock on 2 seconds and runs whatever became due, which adds the
        // close button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, find(layout, ImageButton.class).size());
        activity.get().onBackPressed();
        waitFor(() -> hit("close"));
        assertTrue(activity.get().isFinishing());
        // Only one closed line, since the early back press reported nothing.
        assertEquals(asList("loaded p1", "closed p1"), heard);
    }

    @Test
    public void aClickedLinkOpensAndTheAdClosesUnnoticedUnlessClosedIn15s() throws Exception {
        AppWebView page = show(new AppModuleLoader(), "'clickOpenNative':1");
        // A null url isn't overridden, which leaves it to the web view.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, (String) null));
        // With clickOpenNative set to 1, a link is overridden: it opens in an activity at once and
        // the click tracker fires.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://advertiser.example/"));
        waitFor(() -> hit("click"));
        // opened at once in the app that handles it, and no tracker service: the ad names no app
        assertEquals("https://advertiser.example/", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        // After 15 seconds on the fake clock an activity for the same url starts again and the ad
        // closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("https://advertiser.example/", shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> hit("close"));
        assertTrue(activity.get().isFinishing());
        // The close tracker fired, yet the listener hears clicked but never closed.
        assertEquals(asList("loaded p1", "clicked p1"), heard);
    }

    @Test
    public void anAdWithAnEmptyVideoLoadsAndClosesTwiceWhileAutoCaching() throws Exception {
        AppAd ad = ad("'html':'<p>ad</p>','video':{}");
        // An empty video object doesn't make the ad a video, so the plain controller shows it.
        assertFalse(ad.isVideo());
        AppJSInterface bridge = (AppJSInterface) shadowOf(show(new AppModuleLoader(), ad)).getJavascriptInterface(AppJSInterface.NAME);
        // Auto-caching is static, so it is switched on only around the closes and switched off in
        // finally, or it would outlive the test.
        AppTracker.enableAutoCache(true);
        try {
            bridge.close();
            // The second close isn't ignored: each one gives its own closed line.
            bridge.close();
            // Runs whatever the closes posted to the main looper before the checks.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            AppTracker.enableAutoCache(false);
        }
        assertTrue(activity.get().isFinishing());
        assertEquals(asList("loaded p1", "closed p1", "closed p1"), heard);
    }

    @Test
    public void layoutParamsKeepTheirOffsetAsMargins() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                new AppModuleController(app, new AppModuleLoader()).createLayoutParams(320, 50, 10, 20);
        // createLayoutParams(320, 50, 10, 20) gives width 320, height 50, and the offsets 10 and
        // 20 as the left and top margins.
        assertEquals(asList(320, 50, 10, 20), asList(params.width, params.height, params.leftMargin, params.topMargin));
    }
}
