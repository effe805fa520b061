package com.apptracker.android.track;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.Triple;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Periodically checks whether the requested packages are installed on the device,
 * and stops tracking a package once it is installed or its timeout has passed.
 */
public class AppDetectService extends IntentService {

    private static final String tag = "";

    /**
     * Returns the TAG property of this class
     */
    public static String getTAG() {
        return tag;
    }

    // This is the list of packages that we want to keep tracking of
    private static ConcurrentHashMap<String, Params> pendingApps = new ConcurrentHashMap<String, Params>();
    // These are the timers which track periodically so as to check as to whether the app has been installed or not
    private Timer timer;
    private TimerTask timerTask;

    public AppDetectService() {
        super(tag);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(Triple.unmask(""), BuildConfig.unmask(""));

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(tag, ATNativeAdOptions.unmask("") + pendingApps);

                for (final Map.Entry<String, Params> app : pendingApps.entrySet()) {
                    Params params = app.getValue();
                    if (AppDeviceParamaters.isPackageInstalled(AppDetectService.this, params.packageName)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }).start();

                        pendingApps.remove(app.getKey());
                    } else {
                        long currentMillis = System.currentTimeMillis();
                        long originMillis = params.timestamp;
                        long timeoutMillis = params.timeoutSeconds * 1000L;

                        if (currentMillis > originMillis + timeoutMillis) {
                            pendingApps.remove(app.getKey());
                        }
                    }
                }

                if (pendingApps.entrySet().size() <= 0) {
                    Log.d(tag, ATNativeAdOptions.unmask(""));
                    timer.cancel();
                    this.cancel();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(Triple.unmask(""), BuildConfig.unmask(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(tag, Triple.unmask(""));

        final boolean pending = pendingApps.size() > 0;

        Params params = new Params();
        params.packageName = intent.getStringExtra(BuildConfig.unmask(""));
        params.timestamp = intent.getLongExtra(Triple.unmask(""), new Date().getTime());
        params.timeoutSeconds = intent.getIntExtra(BuildConfig.unmask(""), 10);

        // An already tracked package only gets its timestamp and timeout updated
        if (pendingApps.containsKey(params.packageName)) {
            Params existing = pendingApps.get(params.packageName);
            existing.timestamp = params.timestamp;
            existing.timeoutSeconds = params.timeoutSeconds;
        } else {
            pendingApps.put(params.packageName, params);
        }

        Log.d(tag, Triple.unmask("") + pendingApps);

        // while packages are pending a timer already runs, and it checks the new one too; else a
        // fresh timer runs the check, as the last one may have cancelled itself and its task
        if (!pending) {
            timer.cancel();
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerTask.run();
                }
            }, 10000, 10000);
        }
    }

    @Override
    public boolean stopService(Intent name) {
        timer.cancel();
        timerTask.cancel();

        return super.stopService(name);
    }

    private class Params {
        String packageName;
        long timestamp;
        long timeoutSeconds;

        @Override
        public String toString() {
            return packageName;
        }
    }

}
