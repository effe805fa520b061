/*
 * Runs when the re-engagement receiver starts it. On each start command it sets a stored boolean
 * flag to true, then creates a new AppReController and asks it to load the configuration. The
 * finally block releases the receiver's wake lock even when the intent is null or the work throws.
 * It returns START_STICKY.
 */
package com.apptracker.android.re;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.apptracker.android.module.AppAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.util.AppLog;

public class AppReEngagementService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void handleIntent( Intent intent ) {
		try {
			// A sticky restart can deliver a null intent. In that case nothing is loaded, and only
			// the wake lock is released.
			if (intent != null){
				try {
                    AppLog.d("", AppAd.unscramble(""));
	              								
					SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(ATNativeAdCollection.unmask(""), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = appPrefs.edit();
		        	             	              	
                    editor.putBoolean(AppAd.unscramble(""), true);
                    editor.commit();
	              	              	          
					// The controller is new on each start, so its task field begins null and
					// loadReEngagement starts a request every time.
					AppReController reController = new AppReController(getApplicationContext());
					reController.loadReEngagement();
				} catch (Exception ex) {
                    AppLog.printStackTrace("", ex);
				}
			}
		} finally {
            AppWakeLock.release();
		}
	}
	
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        handleIntent(intent);
        return Service.START_STICKY;
    }
}
