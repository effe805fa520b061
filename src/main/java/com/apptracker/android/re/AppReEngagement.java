/*
 * Receives the re-engagement alarms set by AppReController. It acquires the shared wake lock, then
 * starts AppReEngagementService, which does the work and releases the lock.
 */
package com.apptracker.android.re;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.util.AppLog;

public class AppReEngagement extends BroadcastReceiver {
	NotificationManager notificationManager;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		AppWakeLock.acquire(context);
		
		AppLog.i("", ATNativeAdCollection.unmask(""));
		
		context.startService(new Intent(context, AppReEngagementService.class));
	}
}
