/*
 * Reads a string extra from the received broadcast and saves it in a private SharedPreferences
 * file. If the extra is absent it saves one fixed value instead, and if reading the extras throws
 * it saves another.
 */
package com.apptracker.android.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.util.AppDeviceParamaters;

/**
 * Stores the string extra of the received broadcast in the shared preferences.
 */

public class AppTrackerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String referrer;

        try {
            referrer = intent.getStringExtra(AppDeviceParamaters.decodeStringXor(""));
            // A missing extra gives null. It is replaced here, so a non-null string is always
            // stored.
            if (referrer == null) {
                referrer = AppWakeLock
                        .unmask("");
            }
        } catch (Exception e) {
            // Any exception while reading the extras, such as a failure unparcelling them, falls
            // back to a fixed value instead of crashing the receiver.
            referrer = AppDeviceParamaters.decodeStringXor("");
        }

        Log.d("", AppWakeLock.unmask("")
                + referrer);

        SharedPreferences prefs = context
                .getSharedPreferences(AppDeviceParamaters.decodeStringXor(""),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppWakeLock.unmask(""), referrer);
        // commit writes synchronously, so the value is on disk before onReceive returns and the
        // process can be killed.
        editor.commit();
    }

}
