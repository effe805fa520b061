/*
 * Drives the two package-watching services under Robolectric. AppTrackerService fires a tracking
 * URL once the watched package appears in the package manager, and stops itself when nothing is
 * left pending. AppDetectService keeps a static map of pending packages that its timer task prunes
 * as they install or time out. Time is advanced by idling the main looper, and timeouts are forced
 * by zeroing each entry's start field through reflection instead of waiting. The pending map is
 * static, so setUp clears it to keep an earlier test's entries out of the counts.
 */
package com.apptracker.android.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.apptracker.android.Heard;
import com.apptracker.android.StubTest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppInstallTrackingTest extends StubTest {
    private Application context;

    @Before
    public void setUp() throws Exception {
        Heard.resetSdk();
        context = RuntimeEnvironment.getApplication();
        ((Map<?, ?>) Heard.getStatic(AppDetectService.class, "pendingApps")).clear();
    }

    /**
     * Makes a package name resolvable in Robolectric's package manager, the change both services
     * wait for.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** moves a tracked package's start back to the epoch, so its timeout has passed */
    private static void expire(Map<?, ?> pending, String packageName, String field) throws Exception {
        Object params = pending.get(packageName);
        // The two services' entry classes name their start field differently ("startTime" and
        // "timestamp"), so the caller passes it.
        Field start = params.getClass().getDeclaredField(field);
        start.setAccessible(true);
        start.setLong(params, 0);
    }

    private void tick() {
        // Ten seconds of virtual time let delayed checks posted to the main looper in that span
        // run, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void trackerServiceFiresTheUrlOnceThePackageIsInstalled() throws Exception {
        // the extras' keys are hidden (blank): the one extra is the package and the tracking url alike
        String url = server.url("tracked");
        ServiceController<AppTrackerService> service = Robolectric.buildService(AppTrackerService.class,
                new Intent().putExtra("", url)).create().startCommand(0, 1);
        tick();
        // Before the install the service keeps waiting rather than stopping.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        install(url);
        tick();
        waitFor(() -> !server.requestsTo("tracked").isEmpty());

        // Exactly one request: the URL is fired once, and then the service stops itself.
        assertEquals(1, server.requestsTo("tracked").size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void trackerServiceDropsATimedOutPackage() throws Exception {
        ServiceController<AppTrackerService> service = Robolectric.buildService(AppTrackerService.class,
                new Intent().putExtra("", "com.example.never")).create().startCommand(0, 1);
        // With the start at zero, the next tick treats the entry as timed out and drops it without
        // firing; nothing pending remains, so the service stops.
        expire((Map<?, ?>) Heard.getStatic(AppTrackerService.class, "pendingTrackers"), "com.example.never", "startTime");
        tick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // as the ad controller builds it, the intent's last blank extra is the auto-open flag: no package name
        Intent fromController = new Intent().putExtra("", "com.example.game").putExtra("", true);
        assertThrows(NullPointerException.class,
                () -> Robolectric.buildService(AppTrackerService.class, fromController).create().startCommand(0, 1));
    }

    @Test
    public void detectServiceWatchesEachPackageUntilInstalledOrTimedOut() throws Exception {
        // The first instance's timer task is fetched by reflection and run by hand below, so each
        // check happens at a known moment.
        AppDetectService first = Robolectric.buildService(AppDetectService.class).create().get();
        first.onHandleIntent(new Intent().putExtra("", "com.example.a"));
        first.onHandleIntent(new Intent().putExtra("", "com.example.b"));
        // the next intent often reaches a new instance of the service while the first one's timer runs
        Robolectric.buildService(AppDetectService.class).create().get().onHandleIntent(new Intent().putExtra("", "com.example.c"));
        Map<?, ?> pending = (Map<?, ?>) Heard.getStatic(AppDetectService.class, "pendingApps");
        // Three entries, although c went to a second instance: the map is shared by all instances.
        assertEquals(3, pending.size());

        Field taskField = AppDetectService.class.getDeclaredField("timerTask");
        taskField.setAccessible(true);
        TimerTask check = (TimerTask) taskField.get(first);
        install("com.example.a");
        // Only "a" is installed, so this run removes it alone; b and c stay until their timestamps
        // are zeroed.
        check.run();
        assertEquals(2, pending.size());
        expire(pending, "com.example.b", "timestamp");
        expire(pending, "com.example.c", "timestamp");
        check.run();
        assertTrue(pending.isEmpty());

        // the check cancelled its timer: a later package on the same instance is watched all the same
        first.onHandleIntent(new Intent().putExtra("", "com.example.d"));
        // The new package is tracked again on the instance whose timer was cancelled.
        assertEquals(1, pending.size());
    }
}
