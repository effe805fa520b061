package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppMediaDownloader;
import com.ixderia.sgsdk.tgsdklib.TGSDK;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

// The SDK's ad service over the AppTracker ad engine: each scene the init response names is one
// of the engine's placements, and a CP ad is one of its native ads, the CP ad id its placement.
public class TGSDKAD implements AppModuleListener {
	private static TGSDKAD instance = null;

	private Context context = null;
	private String countryId = null;
	private final List<String> scenes = new CopyOnWriteArrayList<String>();
	// the scenes whose ad the engine has cached
	private final Set<String> ready = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, ATNativeAd> cpAds = new ConcurrentHashMap<String, ATNativeAd>();
	private final Map<String, String> cpImages = new ConcurrentHashMap<String, String>();
	// the CP ads asked for: loading, loaded, or failed until the next preload
	private final Set<String> cpRequested = Collections.synchronizedSet(new HashSet<String>());
	private AppModuleLoader loader = null;
	private String showing = null;

	private ITGADListener adListener = null;
	private ITGRewardVideoADListener rewardVideoListener = null;
	private ITGADMonitorListener monitorListener = null;
	private ITGPreloadListener preloadListener = null;

	// One ad service for the app: a later init attempt keeps the listeners already set.
	public static TGSDKAD setup(Context ctx) {
		if (instance == null)
			instance = new TGSDKAD();
		instance.context = ctx.getApplicationContext();
		return instance;
	}

	// From the init response: the scenes that exist and the country the server named. The ad
	// engine's session starts here, with the game's appid as its key.
	public void onInit(JSONArray sceneIds, String country) {
		countryId = country;
		scenes.clear();
		for (int i = 0; sceneIds != null && i < sceneIds.length(); i++)
			scenes.add(sceneIds.optString(i));
		AppTracker.setApiKey(TGSDK.getSDKConfig("appid"));
		AppTracker.sync(context);
	}

	public String getCountryId() {
		return countryId;
	}

	public void preload(ITGPreloadListener listener) {
		preloadListener = listener;
		cpRequested.retainAll(cpImages.keySet());
		if (scenes.isEmpty()) {
			if (listener != null)
				listener.onPreloadFailed("", "No scenes: TGSDK is not initialized");
			return;
		}
		for (String scene : scenes) {
			AppModuleLoader cacheLoader = new AppModuleLoader();
			cacheLoader.setListener(this);
			cacheLoader.loadingModuleToCache(context, scene, null, false);
		}
	}

	public boolean couldShow(String scene, String menu) {
		return scenes.contains(scene) && ready.contains(scene);
	}

	// The engine shows the cached ad of the scene, or tells why it could not.
	public void showAd(Activity activity, String scene, String menu) {
		if (!scenes.contains(scene)) {
			if (adListener != null)
				adListener.onShowFailed(scene, "Unknown scene " + scene);
			return;
		}
		showing = scene;
		ready.remove(scene);
		loader = new AppModuleLoader();
		loader.setListener(this);
		loader.loadingModule(activity, scene, null);
	}

	public void reportADPreShow(String scene) {
		report("ad_preshow", "scene", scene);
	}

	public void reportADRejected(String scene) {
		report("ad_rejected", "scene", scene);
	}

	// The path of the CP ad's downloaded image, or null while it is not there. The first call
	// starts the download, the preload listener hears its outcome, and one that failed is tried
	// again after the next preload.
	public String getCPImagePath(String adid) {
		String path = cpImages.get(adid);
		if (path == null && cpRequested.add(adid))
			loadCP(adid);
		return path;
	}

	public void showCPView(String adid) {
		ATNativeAd ad = cpAds.get(adid);
		if (ad != null)
			ad.doImpression();
		report("cp_show", "adid", adid);
	}

	public void reportCPClick(String adid) {
		ATNativeAd ad = cpAds.get(adid);
		if (ad != null)
			ad.doClick(context);
		report("cp_click", "adid", adid);
	}

	public void reportCPClose(String adid) {
		report("cp_close", "adid", adid);
	}

	private void loadCP(final String adid) {
		ATNativeAdOptions options = new ATNativeAdOptions();
		options.setSid(adid);
		ATNativeAd.loadAds(context, new ATNativeListener() {
			@Override
			public void onAdsLoaded(ATNativeAdCollection ads) {
				ATNativeAd ad = ads.getAds().get(0);
				cpAds.put(adid, ad);
				// an image ad, as the options ask by default: its media is the image
				String url = ad.getMediaUrl() != null ? ad.getMediaUrl() : ad.getIconUrl();
				AppMediaDownloader.getInstance().downloadFileInBackground(url, context.getCacheDir().getPath(), "tgsdk_cp_" + adid,
						new AppMediaDownloader.AppMediaDownloaderListener() {
							@Override
							public void onCompleted(String path) {
								if (path == null) {
									cpFailed(adid, "CP image download failed");
									return;
								}
								cpImages.put(adid, path);
								if (preloadListener != null)
									preloadListener.onCPADLoaded(adid, path);
							}
						});
			}

			@Override
			public void onAdsFailed(String reason) {
				cpFailed(adid, reason);
			}

			@Override
			public void onAdClicked(ATNativeAd ad) {
			}
		}, options);
	}

	private void cpFailed(String adid, String error) {
		if (preloadListener != null)
			preloadListener.onPreloadFailed(adid, error);
	}

	private void report(String event, String key, String id) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(key, id);
		TGSDK.SendCounter(event, params);
		if (monitorListener != null)
			monitorListener.onADMonitor(event, id);
	}

	//! the ad engine's callbacks
	@Override
	public void onModuleCached(String placement) {
		ready.add(placement);
		if (preloadListener != null)
			preloadListener.onPreloadSuccess(placement);
	}

	@Override
	public void onModuleLoaded(String placement) {
		if (adListener != null)
			adListener.onShowSuccess(placement);
	}

	@Override
	public void onModuleFailed(String placement, String error, boolean cached) {
		if (cached) {
			ready.remove(placement);
			if (preloadListener != null)
				preloadListener.onPreloadFailed(placement, error);
		} else if (adListener != null) {
			adListener.onShowFailed(placement, error);
		}
	}

	@Override
	public void onModuleClicked(String placement) {
		if (adListener != null)
			adListener.onADClick(placement);
	}

	@Override
	public void onModuleClosed(String placement) {
		if (adListener != null)
			adListener.onADClose(placement);
	}

	@Override
	public void onMediaFinished(boolean videoViewed) {
		if (rewardVideoListener == null)
			return;
		if (videoViewed)
			rewardVideoListener.onADAwardSuccess(showing);
		else
			rewardVideoListener.onADAwardFailed(showing, "The video was not watched to the end");
	}

	//! the activity's lifecycle: the engine's loader only takes pause, resume and destroy
	public void onPause(Activity activity) {
		if (loader != null)
			loader.pause();
	}

	public void onResume(Activity activity) {
		if (loader != null)
			loader.resume();
	}

	public void onDestroy(Activity activity) {
		if (loader != null) {
			loader.destroyModule();
			loader = null;
		}
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
	}

	public void setADListener(ITGADListener listener) {
		adListener = listener;
	}

	public void setRewardVideoADListener(ITGRewardVideoADListener listener) {
		rewardVideoListener = listener;
	}

	public void setMonitorListener(ITGADMonitorListener listener) {
		monitorListener = listener;
	}
}
