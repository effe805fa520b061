/*
 * Runs the example activity under Robolectric against local servers built from AdServerStub and
 * TGSDKServerStub. Answers are written into a temporary folder that the ad server serves, and
 * AppTracker's domains are pointed at it before the activity exists. Each game step is followed by
 * loop, which idles the main looper so posted results and callbacks can run. TGSDK's hosts are set
 * only after the AppTracker steps and before startTGSDK. At the end, the requests each server
 * received are printed and both servers are stopped.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServerStub;
import tgsdk.TGSDKServerStub;

import com.apptracker.android.util.AppConstants;
import com.ixderia.sgsdk.tgsdklib.TGSDK;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example game under Robolectric (the Android host here) against the stand-in
 * servers, and runs the main loop while the callbacks come in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void run() throws Exception {
        File answers = Files.createTempDirectory("answers").toFile();
        AdServerStub adServer = new AdServerStub(answers);
        // The first two domain entries both point at the local server, so AppRequest.send's walk
        // over the domains reaches this server for each of those entries.
        AppConstants.DOMAINS[0] = adServer.domain();
        AppConstants.DOMAINS[1] = adServer.domain();
        // The install request is answered with an empty JSON object.
        write(answers, "install.json", "{}");
        // the ad server's answer for the placement, for interstitial and native requests alike
        write(answers, "appmodule.json", "{\"\": [{"
                + "\"html\": \"<html><body>Play our other game!</body></html>\","
                + "\"positionX\": 0, \"positionY\": 0, \"fullScreen\": 1,"
                + "\"closeTrackingUrls\": [], \"clickTrackingUrls\": [\"" + adServer.url("track/click") + "\"],"
                + "\"impressionUrls\": [\"" + adServer.url("track/impression") + "\"],"
                + "\"textTitle\": \"Other game\", \"textDescription\": \"A puzzle game\","
                + "\"clickUrl\": \"" + adServer.url("store") + "\"}]}");
        // The tracking urls named in the ad's answer get answers of their own.
        write(answers, "track/impression", "ok");
        write(answers, "track/click", "ok");

        // setup() drives the activity through onCreate, so the sync and cache requests start here.
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // Each loop waits the given wall-clock milliseconds, here 3000, while results arrive.
        loop(3000);
        game.onLevelEnd();
        loop(1000);
        game.onMenu();
        loop(3000);

        TGSDKServerStub tgServer = new TGSDKServerStub("DE", ExampleGameActivity.SCENE);
        // Both hosts must be set before startTGSDK, so that initialization and later calls go to
        // the local server.
        TGSDK.setSDKConfig("tgPublicHost", tgServer.host());
        TGSDK.setSDKConfig("tgSocialHost", tgServer.host());
        game.startTGSDK("example-app", "10035");
        loop(3000);
        game.onMenuScene();
        loop(1000);
        ExampleGameActivity.print("requests the TGSDK server got: " + tgServer.received.size());
        for (Object request : tgServer.received) {
            ExampleGameActivity.print("  " + request);
        }
        tgServer.stop();
        ExampleGameActivity.print("requests the ad server got: " + adServer.requests.size());
        for (String request : adServer.requests) {
            // Only the text before the first space of each recorded request is printed.
            ExampleGameActivity.print("  /" + request.split(" ")[0]);
        }
        adServer.stop();
    }

    private static void write(File folder, String name, String content) throws Exception {
        File file = new File(folder, name);
        // mkdirs creates subfolders for names that contain a slash, such as "track/impression".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    private static void loop(long millis) throws InterruptedException {
        // Roughly every 20 ms the main looper is idled until the time is up. Work posted to the
        // main thread, such as AsyncTask results and AppJSInterface's handler posts, runs only
        // during these idles.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
