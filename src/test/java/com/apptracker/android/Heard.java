/*
 * Records each module, native-ad and uncaught-exception callback as one text line and keeps the
 * last native ad collection, so a test can compare the lines in order. resetSdk clears state in
 * two ways: it restores AppTracker and AppLog through their setters, and it uses reflection for
 * private statics that have no setter. AppModuleLoaderTest calls it before each test.
 */
package com.apptracker.android;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.module.AppVideoModuleController;
import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the app's listeners hear, one line a call; and clears the SDK's static state,
 * which outlives a test in Robolectric's sandbox.
 */
public class Heard implements AppModuleListener, ATNativeListener, Thread.UncaughtExceptionHandler {
    /**
     * Synchronized so that adds from any thread don't race with the test's reads; tests wait for
     * the expected size before comparing.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public ATNativeAdCollection ads;

    public void onModuleCached(String placement) { calls.add("cached " + placement); }
    public void onModuleLoaded(String placement) { calls.add("loaded " + placement); }
    /**
     * The error sits in brackets so an empty one still shows, as in "failed p1 [] true".
     */
    public void onModuleFailed(String placement, String error, boolean cached) {
        calls.add("failed " + placement + " [" + error + "] " + cached);
    }
    public void onModuleClicked(String placement) { calls.add("clicked " + placement); }
    public void onModuleClosed(String placement) { calls.add("closed " + placement); }
    public void onMediaFinished(boolean videoViewed) { calls.add("media " + videoViewed); }
    /**
     * Keeps the collection for later checks and records only its ad count.
     */
    public void onAdsLoaded(ATNativeAdCollection ads) { this.ads = ads; calls.add("ads " + ads.getAds().size()); }
    public void onAdsFailed(String reason) { calls.add("ads failed " + reason); }
    public void onAdClicked(ATNativeAd ad) { calls.add("ad clicked " + ad.getTitle()); }
    /**
     * Installed as a thread's handler, a crash becomes a line to assert on instead of ending the
     * run.
     */
    public void uncaughtException(Thread t, Throwable e) { calls.add("crash " + e.getMessage()); }

    /**
     * A static that a test changes but this method misses keeps its value into the next test in
     * the same sandbox.
     */
    public static void resetSdk() throws Exception {
        AppTracker.setApiKey(null);
        AppTracker.setModuleListener(null);
        AppTracker.setNativeListener(null);
        AppTracker.enableAutoCache(false);
        AppTracker.setSessionStore(null);
        AppLog.enableLog(false);
        AppLog.enableUserLog(true);
        AppLog.setPreText("");
        // A renamed or removed field makes getDeclaredField throw NoSuchFieldException, failing
        // the reset instead of skipping it.
        setStatic(AppModuleLoader.class, "loadingAllowed", true);
        ((Map<?, ?>) getStatic(AppModuleLoader.class, "pendingRequests")).clear();
        ((Map<?, ?>) getStatic(AppVideoModuleController.class, "pendingDownloads")).clear();
    }

    /**
     * The null instance argument works only for static fields; setAccessible lets private ones be
     * read.
     */
    public static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Like getStatic, but writes; a value of the wrong type makes Field.set throw
     * IllegalArgumentException.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
