/*
 * Receives a broadcast, reads one string extra from its extras bundle and forwards it to
 * AppAutoService in a start intent. The work then runs in a service instead of in the short-lived
 * receiver.
 */
package com.apptracker.android.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.util.AppDeviceParamaters;

public class AppAutoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("", ATNativeAdOptions.unmask(""));

        String referrer = intent.getExtras().getString(AppDeviceParamaters.decodeStringXor(""));

        // Hand the received value over to AppAutoService

        Intent service = new Intent(context, AppAutoService.class);
        service.putExtra(ATNativeAdOptions.unmask(""), referrer);
        // startService returns at once. AppAutoService reads an extra in handleStartIntent and
        // passes it to AppTracker.setApiKey.
        context.startService(service);
    }
}
