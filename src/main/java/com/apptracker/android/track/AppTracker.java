/*
 * Keeps the ad engine's settings and listeners in static fields with getters, so one set of values
 * serves the whole process. setApiKey should come before sync, because sync sends the key it holds
 * at that moment. sync stores the application context, sets up the module cache, installs the
 * crash handler if it is not already in place, saves the api key to preferences and sends the
 * install session request. saveFileWithContent cannot write until sync has stored that context.
 * The age range, gender and framework setters keep a value only when it is in the matching
 * AppConstants list; otherwise they log a warning and keep the old value.
 */
package com.apptracker.android.track;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.listener.AppListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.module.AppModuleCache;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.re.AppReEngagement;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppExceptionHandler;
import com.apptracker.android.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SDK's entry: the app sets its api key, starts a session with {@link #sync(Context)},
 * then caches and shows the ads of its placements.
 */
public class AppTracker {
    private static String apiKey = null;
    /**
     * Set by sync to the application context, so the static field never keeps a caller's activity
     * alive; it stays null until sync runs, and saveFileWithContent returns false while it is
     * null.
     */
    private static Context context = null;
    private static AppModuleListener moduleListener = null;
    private static ATNativeListener nativeListener = null;
    private static boolean autoCache = false;
    private static String sessionStore = null;
    private static int adOrientation = 0;
    /**
     * These three stay empty until their setter accepts a value from its allowed list.
     */
    private static String ageRange = "";
    private static String gender = "";
    private static String framework = "";

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Starts a session: sets up the ad cache, installs the crash handler, sends the
     * session request with the device parameters and starts re-engagement.
     */
    public static void sync(Context ctx) {
        // The application context is stored instead of ctx because this static field outlives any
        // activity passed in.
        context = ctx.getApplicationContext();
        AppModuleCache.init(context);
        // The instanceof check stops repeated sync calls from installing a second crash handler; a
        // default handler of any other type is replaced.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof AppExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(context, AppConstants.CRASHFILENAME));
        }
        // the re-engagement controller reads the api key from these preferences
        context.getSharedPreferences(AppJSInterface.unmask(""), Context.MODE_PRIVATE).edit()
                .putString(AppEncryption.unmask(""), apiKey).commit();
        // The request uses the api key held right now; the listener only logs, treating non-null
        // data as success and null as a network error.
        AppRequest.requestSession(context, AppRequest.TYPE.INSTALL, null, apiKey, new AppListener() {
            @Override
            public void onServerSync(ArrayList<String> data) {
                if (data != null) {
                    AppLog.ui(AppConstants.MODULE_WELCOME);
                } else {
                    AppLog.ue(AppConstants.MODULE_ERROR_NETWORK);
                }
            }
        });
        // re-engagement starts as its alarm starts it
        context.sendBroadcast(new Intent(context, AppReEngagement.class));
    }

    /**
     * Caches an ad for the placement; the listener set with {@link #setModuleListener} hears the outcome.
     */
    public static void loadModuleToCache(Context ctx, String placement, String assistantId, boolean nrda) {
        // Each call creates a new loader with the listener set at this moment, so a listener set
        // later does not reach loaders already started.
        AppModuleLoader loader = new AppModuleLoader();
        loader.setListener(moduleListener);
        loader.loadingModuleToCache(ctx, placement, assistantId, nrda);
    }

    public static void setModuleListener(AppModuleListener listener) {
        moduleListener = listener;
    }

    public static AppModuleListener getModuleListener() {
        return moduleListener;
    }

    public static void enableAutoCache(boolean enabled) {
        autoCache = enabled;
    }

    public static boolean autoCacheEnabled() {
        return autoCache;
    }

    public static void setNativeListener(ATNativeListener listener) {
        nativeListener = listener;
    }

    public static ATNativeListener getNativeListener() {
        return nativeListener;
    }

    public static void setSessionStore(String store) {
        sessionStore = store;
    }

    public static String getSessionStore() {
        return sessionStore;
    }

    public static boolean isInternetAvailable(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getActiveNetworkInfo returns null when no network is active; that case and a missing
        // service both count as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends a crash report to the ad server, on the calling thread.
     * @throws RuntimeException when the report could not be sent
     */
    public static void crashReport(Context ctx, String stackTrace, String functionFailed) {
        // When offline, nothing is sent and the caller gets an IllegalStateException with the
        // network error text.
        if (!isInternetAvailable(ctx)) {
            throw new IllegalStateException(AppConstants.MODULE_ERROR_NETWORK);
        }
        AppRequest.sendCrash(ctx, apiKey, stackTrace, functionFailed);
    }

    /**
     * Saves the content to a file in the folder, under the SDK's store path.
     * @return true if the file was written
     */
    public static boolean saveFileWithContent(String fileName, String folder, String content) {
        if (context == null) {
            return false;
        }
        try {
            // The path is built by plain string joining of the files dir, STOREPATH and folder, so
            // STOREPATH and folder must bring their own separators.
            File dir = new File(context.getFilesDir() + AppConstants.STOREPATH + folder);
            // An existing directory is used as it is; otherwise mkdirs creates it with any missing
            // parents, and if that fails the method returns false before opening a file.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            // The file is created or overwritten from the start, and close runs in finally so the
            // handle is released even when write throws.
            FileOutputStream out = new FileOutputStream(new File(dir, fileName));
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            AppLog.printStackTrace("", e);
            return false;
        }
    }

    public static void setAdOrientation(int orientation) {
        adOrientation = orientation;
    }

    public static int getAdOrientation() {
        return adOrientation;
    }

    public static void setAgeRange(String range) {
        // For example, a range not in ALLOWED_AGE_RANGE leaves ageRange unchanged, so a rejected
        // value never clears one accepted earlier.
        if (isAllowed(AppConstants.ALLOWED_AGE_RANGE, range)) {
            ageRange = range;
        }
    }

    public static String getAgeRange() {
        return ageRange;
    }

    public static void setGender(String value) {
        if (isAllowed(AppConstants.ALLOWED_GENDER, value)) {
            gender = value;
        }
    }

    public static String getGender() {
        return gender;
    }

    public static void setFramework(String value) {
        if (isAllowed(AppConstants.ALLOWED_FRAMEWORKS, value)) {
            framework = value;
        }
    }

    public static String getFramework() {
        return framework;
    }

    private static boolean isAllowed(String[] allowed, String value) {
        // The match is exact and case-sensitive through List.contains; null is treated like any
        // other value.
        if (Arrays.asList(allowed).contains(value)) {
            return true;
        }
        AppLog.uw(value + " is not one of " + Arrays.toString(allowed));
        return false;
    }
}
