package com.apptracker.android.module;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.track.AppTrackerService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppModuleControllerTest extends AdDisplayBase {

    @Test
    public void showsThePlacementsAdAndItsPageClicksAndCloses() throws Exception {
        AppModuleLoader loader = new AppModuleLoader();
        loader.setListener(listener);
        // the cache's name delimiter is hidden (blank): no cached ad is ever found for the placement
        loader.loadingModule(app, "p1", null);
        assertEquals(asList("failed p1 false"), heard);

        AppModuleController controller = new AppModuleController(app, loader);
        controller.setListener(listener);
        controller.loadingModule(app, "p1", ad("'html':'<p>ad</p>','impressionUrls':[" + t("imp")
                + "],'marketplaceAppId':'com.advertiser','appDetectedTrackingUrl':" + t("detected")));
        ActivityController<AppModuleActivity> activity = started();
        AppWebView page = find(activity, AppWebView.class).get(0);
        assertEquals("<p>ad</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);

        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        waitFor(() -> hit("imp"));
        // the loader hears the blank error "" from the controller, which it takes as a failure
        assertEquals(asList("failed p1 false", "failed p1 false", "loaded p1"), heard);

        AppJSInterface bridge = (AppJSInterface) shadowOf(page).getJavascriptInterface(AppJSInterface.NAME);
        bridge.click("https://advertiser.example/");
        waitFor(() -> hit("click"));
        assertEquals("clicked p1", heard.get(3));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppTrackerService.class.getName(), service.getComponent().getClassName());

        bridge.close();
        waitFor(() -> hit("close"));
        assertEquals(asList("failed p1 false", "failed p1 false", "loaded p1", "clicked p1", "closed p1"), heard);
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void backPressClosesOnlyOnceTheCloseDelayHasPassed() throws Exception {
        AppModuleController controller = new AppModuleController(app, new AppModuleLoader());
        controller.setListener(listener);
        controller.loadingModule(app, "p1", ad("'html':'<p>ad</p>','closeDelay':2"));
        ActivityController<AppModuleActivity> activity = started();
        AppWebView page = find(activity, AppWebView.class).get(0);
        shadowOf(page).getWebViewClient().onPageFinished(page, null);

        activity.get().onBackPressed();
        assertFalse(activity.get().isFinishing());
        assertTrue(find(activity, ImageButton.class).isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, find(activity, ImageButton.class).size());
        activity.get().onBackPressed();
        waitFor(() -> hit("close"));
        assertTrue(activity.get().isFinishing());
        assertEquals(asList("loaded p1", "closed p1"), heard);
    }

    @Test
    public void aClickedLinkOpensAndTheAdClosesUnnoticedUnlessClosedIn15s() throws Exception {
        AppModuleController controller = new AppModuleController(app, new AppModuleLoader());
        controller.setListener(listener);
        controller.loadingModule(app, "p1", ad("'html':'<p>ad</p>','clickOpenNative':1"));
        ActivityController<AppModuleActivity> activity = started();
        AppWebView page = find(activity, AppWebView.class).get(0);
        shadowOf(page).getWebViewClient().onPageFinished(page, null);

        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, (String) null));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://advertiser.example/"));
        waitFor(() -> hit("click"));
        // opened at once in the app that handles it, and no tracker service: the ad names no app
        assertEquals("https://advertiser.example/", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("https://advertiser.example/", shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> hit("close"));
        assertTrue(activity.get().isFinishing());
        assertEquals(asList("loaded p1", "clicked p1"), heard);
    }
}
