package com.apptracker.android.re;

import android.content.Context;
import android.os.PowerManager;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.util.AppLog;

/**
 * This provides a wrapper around Android's PowerManager that allows the Application to keep the Device awake. The Application must call {@link #acquire(Context)} to invoke this behavior.
 * <p> 
 * Any existing WakeLock is released before a new one is acquired.
 * */
public abstract class AppWakeLock {

	private static PowerManager.WakeLock wakeLock;
	
	public static void acquire(final Context context) {
		
		AppLog.d("", BuildConfig.unmask(""));
		
		if ( wakeLock != null ) wakeLock.release();
		
		try {
            AppLog.d("", ATNativeAdCollection.unmask(""));

            PowerManager pm = (PowerManager) context.getSystemService(BuildConfig.unmask(""));
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, ATNativeAdCollection.unmask(""));
			wakeLock.acquire();
		} catch (Exception e) {
            AppLog.e("", BuildConfig.unmask("") + e.getMessage());
            AppLog.printStackTrace("", e);
		}	    
	}
	
	public static String unmask(String str){
        int n = str.length();
        char[] arr = new char[n];

        while (--n >=0) {
            arr[n] = (char) (str.charAt(n) ^ 0x66);
            if (--n >=0) {
                arr[n] = (char) (str.charAt(n) ^ 0x5c);
            }else{
                break;
            }
        }

        return new String(arr);
    } 
	
	public static void release() {
        AppLog.d("", BuildConfig.unmask(""));
		try {
			if ( wakeLock != null ) wakeLock.release();
			wakeLock = null;
		} catch (Exception e) {
            AppLog.e("", ATNativeAdCollection.unmask("") + e.getMessage());
            AppLog.printStackTrace("", e);
			wakeLock = null;
		}
	}
	
}
