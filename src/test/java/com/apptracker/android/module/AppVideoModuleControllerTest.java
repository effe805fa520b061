/*
 * Tests AppVideoModuleController on ads with a video. loadVideoFile downloads the media from the
 * test server and reports to a loader whose onModuleCompleted records "completed" with its cache
 * flag. show builds a controller and the activity it starts. The tests then drive the starting,
 * overlay and ending pages, the video view's prepared and completion listeners, the activity's
 * pause and resume, mute and skip. They check tracking hits, the video view's state, and the order
 * of the listener's lines.
 */
package com.apptracker.android.module;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Robolectric supplies the shadows for web views, the video view and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AppVideoModuleControllerTest extends AdDisplayBase {
    /** the loader as loadVideoFile and the controller report to it */
    final AppModuleLoader loader = new AppModuleLoader() {
        @Override
        public void onModuleCompleted(String error, boolean cacheRequest, boolean nrda) {
            // Only the cache flag is kept, so a failed download and a good one give the same line.
            heard.add("completed " + cacheRequest);
        }
    };

    /**
     * Set by show, so tests can call setMuted and finishPlayback on the controller behind the
     * activity.
     */
    AppVideoModuleController controller;

    /**
     * Each call makes a new controller; started() builds the activity from the intent that
     * loadingModule just started.
     */
    ActivityController<AppModuleActivity> show(String placement, AppAd ad) {
        controller = new AppVideoModuleController(app, loader);
        controller.setListener(listener);
        controller.loadingModule(app, placement, ad);
        return started();
    }

    /**
     * Robolectric's web view never finishes a page by itself, so this calls onPageFinished and
     * returns the page for chaining.
     */
    static AppWebView loaded(AppWebView page) {
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        return page;
    }

    /**
     * The html last loaded into the page, as the controller passed it.
     */
    static String data(AppWebView page) {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void downloadsThenPlaysAtThePagesCommandAndTracksStartAndEnd() throws Exception {
        answer("v.mp4", "video");
        AppAd ad = ad("'video':{'mediaUrl':'" + server.url("v.mp4") + "','autoPlay':0,'startingHtml':'start',"
                + "'overlayHtml':'overlay','endingHtml':'end','allowMediaNotifier':1,"
                + "'mediaStartUrls':[" + t("start") + "],'mediaEndUrls':[" + t("end") + "]}");
        // Without a timestamp, loadVideoFile fetches nothing (see the next test); the timestamp
        // also takes part in the cached file's name.
        ad.setTimeStamp(1000);
        // The first boolean comes back as the cache flag in the completed line, and the second is
        // false in every call here.
        AppVideoModuleController.loadVideoFile(ad, "p2", loader, false, false);
        // Completion is heard only once the download has ended, so the request count below is
        // final.
        waitFor(() -> !heard.isEmpty());
        assertEquals(1, server.requestsTo("v.mp4").size());
        // the video's and the ad's file types are hidden (blank): the video lands in the ad's file, saved over then
        assertEquals(AppModuleCache.getFileName("p2", ad, "").getPath(), ad.getMediaLocalPath());

        // The ad now has a local media path, which the activity's video view is given.
        ActivityController<AppModuleActivity> activity = show("p2", ad);
        AppVideoView video = find(activity, AppVideoView.class).get(0);
        assertEquals(ad.getMediaLocalPath(), shadowOf(video).getVideoPath());
        // The first web view is the starting page, which carries startingHtml.
        AppWebView starting = loaded(find(activity, AppWebView.class).get(0));
        assertEquals("start", data(starting));

        // the commands are compared with hidden (blank) names: a named one does nothing, the blank one plays
        AppJSInterface page = (AppJSInterface) shadowOf(starting).getJavascriptInterface(AppJSInterface.NAME);
        page.controlMedia("pause");
        shadowOf(Looper.getMainLooper()).idle();
        // Still one web view after this command, so no overlay page was added.
        assertEquals(1, find(activity, AppWebView.class).size());
        page.controlMedia("");
        shadowOf(Looper.getMainLooper()).idle();
        // After this command the starting page is hidden and the overlay becomes the second web
        // view.
        assertEquals(View.GONE, starting.getVisibility());
        AppWebView overlay = loaded(find(activity, AppWebView.class).get(1));
        assertEquals("overlay", data(overlay));
        waitFor(() -> hit("start"));
        // Playback start fires the start trackers and leaves the view in START.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Completion stops the video, fires the end trackers, reports media true and shows the
        // ending page.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        waitFor(() -> hit("end"));
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        List<AppWebView> pages = find(activity, AppWebView.class);
        // The ending page is the last web view added.
        AppWebView ending = pages.get(pages.size() - 1);
        assertEquals("end", data(ending));
        // A link whose path is afclose is overridden and closes the ad, firing the close tracker.
        assertTrue(shadowOf(ending).getWebViewClient().shouldOverrideUrlLoading(ending, "https://ad.example/afclose"));
        waitFor(() -> hit("close"));
        assertTrue(activity.get().isFinishing());
        // completed false appears twice, once from loadVideoFile and once from the controller, as
        // the progress test shows with show alone.
        assertEquals(asList("completed false", "completed false", "loaded p2", "media true", "closed p2"), heard);
    }

    @Test
    public void aFailedDownloadStillCompletesAndAnAdWithoutTimeStampIsNotFetched() throws Exception {
        AppAd ad = ad("'video':{'mediaUrl':'" + server.url("missing.mp4") + "'}");
        AppVideoModuleController.loadVideoFile(ad, "p3", loader, true, false);
        // With no timestamp the download never starts, so the placement isn't marked as
        // downloading.
        assertFalse(AppVideoModuleController.isPlacementDownloading("p3"));

        ad.setTimeStamp(5);
        AppVideoModuleController.loadVideoFile(ad, "p3", loader, true, false);
        // Timestamp 5 lets the download start, and it is tracked by placement and by the
        // timestamp's text until it ends.
        assertTrue(AppVideoModuleController.isVideoDownloading("p3", "5"));
        waitFor(() -> !heard.isEmpty());
        assertFalse(AppVideoModuleController.isPlacementDownloading("p3"));
        // The server has no missing.mp4, so the fetch fails and no local path is set, yet
        // completion is still reported with cache true.
        assertNull(ad.getMediaLocalPath());
        assertEquals(1, server.requestsTo("missing.mp4").size());
        assertEquals(asList("completed true"), heard);
    }

    @Test
    public void tracksProgressAt25And50And75PercentAndNotifiesAtItsPercent() throws Exception {
        // mediaNotifierPercent 50 makes the listener hear media true once playback passes half the
        // duration.
        ActivityController<AppModuleActivity> activity = show("p4", ad("'video':{'mediaUrl':'v','overlayHtml':'o',"
                + "'allowMediaNotifier':1,'mediaNotifierPercent':50,'mediaProgress25Urls':[" + t("25")
                + "],'mediaProgress50Urls':[" + t("50") + "],'mediaProgress75Urls':[" + t("75") + "]}")).visible();
        loaded(find(activity, AppWebView.class).get(0));
        AppVideoView video = find(activity, AppVideoView.class).get(0);
        shadowOf(video).setDuration(4000);
        video.seekTo(1000);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // A duration of 4000 ms at position 1000 ms is 25 %, so the 25 % tracker fires after
        // onPrepared.
        waitFor(() -> hit("25"));
        // No media line yet at 25 %, since the notifier waits for 50 %.
        assertEquals(asList("completed false", "loaded p4"), heard);

        video.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 2000 of 4000 ms is 50 %; half a second of looper time lets the progress check run.
        waitFor(() -> hit("50"));
        assertEquals("media true", heard.get(2));
        // The 50 % hit came with media true, but the 75 % tracker hasn't fired.
        assertFalse(hit("75"));

        // 3000 of 4000 ms is 75 %.
        video.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> hit("75"));
    }

    @Test
    public void pausesResumesMutesAndSkipsWithTheirUrls() throws Exception {
        // No notifier percent is set here, and skipping later reports media false.
        ActivityController<AppModuleActivity> activity = show("p5", ad("'video':{'mediaUrl':'v','overlayHtml':'o',"
                + "'allowMediaNotifier':1,'mediaPauseUrls':[" + t("pause") + "],'mediaResumeUrls':[" + t("resume")
                + "],'mediaMuteUrls':[" + t("mute") + "],'mediaUnmuteUrls':[" + t("unmute") + "],'mediaSkipUrls':[" + t("skip") + "]}"));
        loaded(find(activity, AppWebView.class).get(0));
        AppVideoView video = find(activity, AppVideoView.class).get(0);
        // no close button while the video plays
        activity.get().onBackPressed();
        assertFalse(activity.get().isFinishing());

        video.seekTo(1500);
        activity.pause();
        waitFor(() -> hit("pause"));
        // Pausing the activity at 1500 ms pauses the video and fires the pause trackers.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        video.seekTo(0);
        activity.resume();
        waitFor(() -> hit("resume"));
        // The seek to 0 made while paused is undone on resume, which brings back the 1500 ms
        // position the controller kept.
        assertEquals(1500, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(controller.setMuted(true));
        assertTrue(controller.setMuted(false));
        // With the player prepared again, each mute call returns true and fires its own trackers.
        waitFor(() -> hit("mute") && hit("unmute"));

        // skipped, with no ending page: reported as a click, then the ad closes
        controller.finishPlayback(true);
        waitFor(() -> hit("skip"));
        assertTrue(activity.get().isFinishing());
        // Order matters: clicked and closed are heard before media false.
        assertEquals(asList("completed false", "loaded p5", "clicked p5", "closed p5", "media false"), heard);
    }

    @Test
    public void notifiesAtAPercentPast75() throws Exception {
        // The notifier is set to 90 %, beyond the last tracked quarter.
        ActivityController<AppModuleActivity> activity = show("p8", ad("'video':{'mediaUrl':'v','overlayHtml':'o',"
                + "'allowMediaNotifier':1,'mediaNotifierPercent':90}")).visible();
        loaded(find(activity, AppWebView.class).get(0));
        AppVideoView video = find(activity, AppVideoView.class).get(0);
        shadowOf(video).setDuration(4000);
        video.seekTo(3000);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 3000 of 4000 ms is 75 %, below 90, so there is no media line yet.
        assertEquals(asList("completed false", "loaded p8"), heard);
        video.seekTo(3600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 3600 of 4000 ms is 90 %, which reaches the percent, so media true is heard once.
        assertEquals(asList("completed false", "loaded p8", "media true"), heard);
    }
}
