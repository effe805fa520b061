/*
 * Takes a string from its start intent, sets it as the AppTracker API key, runs AppTracker.sync
 * with the application context and then stops itself. The legacy onStart and onStartCommand both
 * route to the same handler, and onBind returns null, so no client gets a binding interface.
 */
package com.apptracker.android.track;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.apptracker.android.module.AppAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.util.AppLog;

public class AppAutoService extends Service {

    /**
     * The key is set before sync, so sync runs with it. stopSelf ends the service once sync
     * returns, since nothing else is done here.
     */
    private void handleStartIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        AppTracker.setApiKey(bundle.getString(AppAd.unscramble("")));
        AppTracker.sync(getApplicationContext());
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("", AppAd.unscramble(""));

        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        AppLog.enableLog(true);
        Log.d("", ATNativeAdCollection.unmask(""));

        handleStartIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.enableLog(true);
        Log.d("", ATNativeAdCollection.unmask(""));

        handleStartIntent(intent);

        // START_REDELIVER_INTENT makes the system restart the service with the same intent if it
        // is killed before stopSelf.
        return Service.START_REDELIVER_INTENT;
    }

}
