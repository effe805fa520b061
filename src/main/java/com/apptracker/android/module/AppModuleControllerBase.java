/*
 * Base for ad module controllers that keeps per-instance display state (failed, closed, the
 * hosting activity and a handler) and reports module lifecycle events to listeners. The static
 * maps record when each module name was last cached and loaded, and getLastCacheToDisplayTime
 * compares the two. The module name and module listener are static, so every controller shares
 * them and the last writer wins. On a click, a delayed task opens the URL externally unless
 * onClosed runs first; onClosed sets closed and cancels that task.
 */
package com.apptracker.android.module;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.listener.AppModuleControllerListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.track.AppTrackerService;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppLog;

import java.util.HashMap;

public abstract class AppModuleControllerBase implements AppModuleControllerListener{
	protected static String moduleName;
	protected static AppModuleListener moduleListener = null;
	/**
	 * Returns whole seconds from the last cache to the last load of the named module, using
	 * integer division. For example, a cache at 10000 ms and a load at 25500 ms give 15500 / 1000
	 * = 15. It returns 0 if either timestamp is missing or the load is not later than the cache.
	 */
	public static long getLastCacheToDisplayTime(String moduleName){
		Long cacheTime = cacheTimestamps.get(moduleName);
		Long loadTime = loadTimestamps.get(moduleName);
		if(cacheTime != null && loadTime != null){
			if(loadTime > cacheTime){
				return (loadTime - cacheTime) / 1000;
			}
		}
		return 0;
	}
	
	//record the time stamp when a module is cached
	public static void onCached(AppModuleListener listener, String moduleName, boolean silent){
		AppModuleControllerBase.cacheTimestamps.put(moduleName, System.currentTimeMillis());
		AppLog.ui(AppDeviceParamaters.decode("") + moduleName + AppWakeLock.unmask(""));
		if (listener != null && !silent){
			listener.onModuleCached(moduleName);
		}
	}
	
	//record the time stamp when a module is loaded
	public static void onLoaded(AppModuleListener listener, String moduleName){
		AppModuleControllerBase.loadTimestamps.put(moduleName, System.currentTimeMillis());
		AppLog.ui(AppDeviceParamaters.decode("") + moduleName + AppWakeLock.unmask(""));
		if (listener != null){
			listener.onModuleLoaded(moduleName);
		}
	}
	
	protected AppAd ad;
	protected AppModuleActivity activity = null;
	protected Handler handler;
	protected boolean moduleToCacheRequest = false;
	protected boolean initialized = false;
	protected boolean failed = false;
	protected boolean closed = false;
	protected boolean ready = false; 
	protected boolean suppressClosedNotice = false;
	/**
	 * Sends one tracking request for the URL through a launched AppRequest task.
	 */
	public static void trackUrl(String url){
		AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{url});
	}
	
	/**
	 * Also overwrites the static module name that every controller shares, before the subclass
	 * clears its local cache.
	 */
	public void abortLoadModule(Context context, String moduleName, AppAd ad){
		AppModuleControllerBase.moduleName = moduleName;
		this.ad = ad;
		deleteModuleLocalCache();
	}

	/**
	 * Reloads into the cache only when auto-cache is on, using the shared static module name.
	 */
	@Override
	public void autoCacheModule(Context context){
		if (AppTracker.autoCacheEnabled()){
			AppTracker.loadModuleToCache(context, moduleName, null, AppTracker.autoCacheEnabled());
		}
	}
	
	/**
	 * x and y become the left and top margins. The right and bottom margins are 0.
	 */
	public ViewGroup.LayoutParams createLayoutParams(int width, int height, int x, int y){
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(width, height);
		marginParams.setMargins(x, y, 0, 0);
		return marginParams;
	}
	
	public abstract boolean deleteModuleLocalCache();
	public abstract void destroyModule();
	//start the tracker service for the ad's app and tracking url
	protected void startTrackerService(){
		// The service starts only when both the marketplace app id and the app-detected tracking
		// URL are non-null and non-empty. It uses activity as the context, so activity must still
		// be set when this runs.
		if(ad.getMarketplaceAppId() != null && !"".equals(ad.getMarketplaceAppId())){
				if(ad.getAppDetectedTrackingUrl() != null && !"".equals(ad.getAppDetectedTrackingUrl())){
					Intent intent = new Intent(activity, AppTrackerService.class);
					intent.putExtra(AppDeviceParamaters.decode(""), ad.getMarketplaceAppId());
					intent.putExtra(AppWakeLock.unmask(""), System.currentTimeMillis());
					intent.putExtra(AppDeviceParamaters.decode(""), ad.getAppDetectedTimeWindow());
					intent.putExtra(AppWakeLock.unmask(""), ad.getAppDetectedTrackingUrl());
					intent.putExtra(AppDeviceParamaters.decode(""), ad.isAppDetectedAutoOpen());
					activity.startService(intent);
				}
		}
	}

	@Override
	public boolean isModuleFailed(){
		return failed;
	}
	
	public abstract void loadingModule(Context context, String moduleName, AppAd ad);

	@Override
	public void onAppModuleFailed(Context context, String cause) {
		// Marks the failure before notifying, so isModuleFailed is already true when the shared
		// static listener hears of it.
		failed = true;
		AppModuleLoader.onFailed(AppModuleControllerBase.moduleListener, moduleName, cause, false, false);
	}

	/**
	 * Notifies the listener at once. When the activity, handler and URL are all present, it also
	 * schedules the URL to open externally and the module to be destroyed after
	 * AppConstants.TIMEOUT_MODULE_CLICK, unless the module is closed by then.
	 */
	public void onClicked(AppModuleListener listener, String moduleName, final String url){
		AppLog.ui(AppDeviceParamaters.decode("") + moduleName + AppWakeLock.unmask(""));
		//if the reference to activity is null, don't launch url
		if(activity != null && handler != null && url != null){
			//open the url externally if the module has not been closed after 15 seconds
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					AppLog.i("", AppJSInterface.decode("") + closed);
					// closed is read when the delayed task runs, not when the task is posted, so a
					// close in the meantime stops the external open.
					if(!closed){
						AppModuleLoader.openExternalURL(activity, url);
						destroyModule();
					}
				}
			}, AppConstants.TIMEOUT_MODULE_CLICK);
		}
		if (listener != null){
			listener.onModuleClicked(moduleName);
		}
	}
	
	public void onClosed(AppModuleListener listener, String moduleName){
		// Setting closed and clearing the handler's queue stops any pending click task from
		// opening the URL after a close.
		closed = true;
		if(activity != null && handler != null){
			handler.removeCallbacksAndMessages(null);
		}
		AppLog.ui(AppDeviceParamaters.decode("") + moduleName + AppWakeLock.unmask(""));
		//auto cache a new module once the current module is closed
		if (AppTracker.autoCacheEnabled() && activity != null){
			// This has to run before activity is cleared, because the application context comes
			// from the activity.
			AppTracker.loadModuleToCache(activity.getApplicationContext(), moduleName, null, AppTracker.autoCacheEnabled());
		}
		if (activity != null){
			activity = null;
		}
		// suppressClosedNotice lets a subclass hide the closed callback while the cleanup above
		// still runs.
		if (listener != null && !suppressClosedNotice){
			listener.onModuleClosed(moduleName);
		}
	}
	
    public void pause(){}

    public void resume(){}
    
    public abstract void setListener(AppModuleListener listener);
    
    public void setModuleToCacheRequest(boolean moduleToCacheRequest) {
        this.moduleToCacheRequest = moduleToCacheRequest;
    }


    /**
     * Maps a module name to its last cache or load time in milliseconds. Both maps are static, so
     * they hold entries for every module across all controller instances.
     */
    protected static HashMap<String, Long> cacheTimestamps = new HashMap<String, Long>();
    protected static HashMap<String, Long> loadTimestamps = new HashMap<String, Long>();
}
