/*
 * Tracks packages named in start intents until each one is installed or times out. Each start
 * merges the intent's parameters into pendingTrackers, keyed by package name. It then cancels any
 * check still queued on the handler and posts a new one after that intent's interval. A check
 * visits every entry: an installed package has its URL passed to AppModuleControllerBase.trackUrl,
 * may be launched, and is removed, while an uninstalled one is removed once its timeout has
 * passed. The check reposts itself while entries remain, and otherwise tries to stop the service
 * with its start id.
 */
package com.apptracker.android.track;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.module.AppModuleControllerBase;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppLog;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppTrackerService extends Service {
    /**
     * This is the IBinder which handles the details of intercommunication
     * between the class which binds to this service and this service
     */
    private final IBinder binder = new MyBinder();
    /**
     * The map is replaced in onCreate, so entries do not carry over to a new service instance even
     * though the field is static.
     */
    private static ConcurrentHashMap<String, Params> pendingTrackers;
    /**
     * Created in onCreate, so it posts to the main thread's looper. Every check therefore runs
     * there, one at a time.
     */
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        handler = new Handler();
        pendingTrackers = new ConcurrentHashMap<String, Params>();
        Log.d(AppJSInterface.unmask(""), ATNativeAdCollection.unmask(""));
    }

    @Override
    public void onDestroy() {
        Log.d(ATNativeAdCollection.unmask(""), AppJSInterface.unmask(""));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.enableLog(true);
        Log.d("", AppJSInterface.unmask(""));

        scheduleTracking(intent, startId);

        // START_NOT_STICKY means a killed process is not restarted, and pending trackers are lost
        // with it.
        return START_NOT_STICKY;
    }

    protected void scheduleTracking(final Intent intent, final int startId) {
        Params params = new Params();
        params.packageName = intent.getStringExtra(ATNativeAdCollection.unmask(""));
        // startTime defaults to now. A caller passing an earlier time shortens the time left
        // before the timeout.
        params.startTime = intent.getLongExtra(AppJSInterface.unmask(""), new Date().getTime());
        // The default timeout is 10 * 60 = 600 seconds.
        params.timeoutSeconds = intent.getIntExtra(ATNativeAdCollection.unmask(""), 10 * 60);
        params.url = intent.getStringExtra(AppJSInterface.unmask(""));
        params.launchApp = intent.getBooleanExtra(ATNativeAdCollection.unmask(""), false);
        // The default interval is 10 seconds, and the first check runs that long after this start.
        params.intervalSeconds = intent.getIntExtra(AppJSInterface.unmask(""), 10);

        // Removing every callback drops the check loop posted by an earlier start, so only one
        // loop runs. The map keeps its entries, so the new loop checks them too.
        if (pendingTrackers.size() > 0) {
            handler.removeCallbacksAndMessages(null);
        }

        // A repeat request for a package overwrites the existing entry in place, which restarts
        // its timeout from the new startTime.
        if (pendingTrackers.containsKey(params.packageName)) {
            Log.d("", ATNativeAdCollection.unmask(""));
            Params existing = pendingTrackers.get(params.packageName);
            existing.startTime = params.startTime;
            existing.timeoutSeconds = params.timeoutSeconds;
            existing.url = params.url;
            existing.launchApp = params.launchApp;
            existing.intervalSeconds = params.intervalSeconds;
        } else {
            pendingTrackers.put(params.packageName, params);
        }

        Log.d("", AppJSInterface.unmask("") + startId + ATNativeAdCollection.unmask("") + pendingTrackers);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removing entries from a ConcurrentHashMap while iterating over it does not
                // throw, because its iterator is weakly consistent.
                for (final Map.Entry<String, Params> tracker : pendingTrackers.entrySet()) {
                    Params val = tracker.getValue();
                    Log.d("", ATNativeAdOptions.unmask("") + val);
                    if (AppDeviceParamaters.isPackageInstalled(AppTrackerService.this, val.packageName)) {
                        Log.d("", ATNativeAdOptions.unmask(""));
                        // The URL is tracked as soon as the package is seen installed, before any
                        // launch.
                        AppModuleControllerBase.trackUrl(val.url);

                        if (val.launchApp) {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(val.packageName);
                            // getLaunchIntentForPackage returns null for a package with no
                            // launcher activity, and then nothing is launched.
                            if (launchIntent != null) {
                                startActivity(launchIntent);
                            }
                        }

                        pendingTrackers.remove(tracker.getKey());
                    } else {
                        long currentMillis = System.currentTimeMillis();
                        long originMillis = val.startTime;
                        // For example, a timeoutSeconds of 600 gives 600000 ms, so an entry
                        // started at t is dropped at the first check after t + 600000.
                        long timeoutMillis = val.timeoutSeconds * 1000L;

                        if (currentMillis > originMillis + timeoutMillis) {
                            Log.d("", ATNativeAdOptions.unmask(""));
                            pendingTrackers.remove(tracker.getKey());
                        }
                    }
                }

                if (pendingTrackers.entrySet().size() > 0) {
                    // The repost uses the interval of the start that posted this loop, not each
                    // entry's own interval.
                    handler.postDelayed(this, params.intervalSeconds * 1000);
                } else {
                    Log.d("", ATNativeAdOptions.unmask("") + startId);
                    // stopSelfResult stops the service only if startId is the most recent start
                    // id. If a newer start arrived, the service keeps running.
                    if (stopSelfResult(startId)) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }
        }, params.intervalSeconds * 1000);
    }

    private class Params {
        String packageName;

        long startTime;

        long timeoutSeconds;

        String url;

        boolean launchApp;

        int intervalSeconds;

        @Override
        public String toString() {
            return packageName + AppDeviceParamaters.decodeStringXor("") + startTime + ATNativeAdCollection.unmask("") + timeoutSeconds + AppDeviceParamaters.decodeStringXor("") + url + ATNativeAdCollection.unmask("") + launchApp + AppDeviceParamaters.decodeStringXor("") + intervalSeconds;
        }
    }

    /**
     * Returned from onBind, so a client bound in the same process can call getService and use this
     * instance directly.
     */
    public class MyBinder extends Binder {
        public AppTrackerService getService() {
            return AppTrackerService.this;
        }
    }
}
