/*
 * Loads ad modules for a placement, serving a cached ad or, for cache requests, fetching and
 * parsing a JSON response from the server into ads. After parsing, it downloads a shared resource
 * archive and per-ad HTML resources, then either starts a display controller for one ad or stores
 * the ads in the module cache. Static state is shared by every loader: a gate allowing one display
 * load at a time, the visibility flag, in-flight cache requests per placement, the last assigned
 * ad timestamp and one Handler for timeouts and delays. loadModule must run first because it sets
 * the context and placement id that every later step reads.
 */
package com.apptracker.android.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.listener.AppListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppExceptionHandler;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.AppMediaDownloader;
import com.apptracker.android.util.Triple;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controllers and video downloads created here receive this loader as their listener, so
 * completion and display events come back through onModuleCompleted and onModuleDisplayed.
 */
public class AppModuleLoader implements AppModuleLoaderListener {
    private final boolean enabled;
    /**
     * Static gate for display loads: loadModule clears it when a display load starts, and onFailed
     * or onModuleCompleted set it back, so a second display load anywhere in the process is
     * refused until then.
     */
    private static boolean loadingAllowed = true;
    private static boolean moduleVisible = false;

    /**
     * Ads from the most recent server response; replaced on each sync and read later by
     * downloadAdResources and displayAds.
     */
    private List<AppAd> ads;
    private AppModuleListener listener;
    private Context context;
    private String placementId;
    /**
     * One Handler for all instances, bound to the looper of the thread that first loads this
     * class; loadModule clears all its callbacks, which also cancels timeouts and delayed
     * completions posted by other loaders.
     */
    private static Handler handler = new Handler();

    /**
     * Placement ids with a cache request in flight, used as a set (key and value are the same id),
     * so a placement is fetched at most once at a time.
     */
    private static HashMap<String, String> pendingRequests = new HashMap<String, String>();
    /**
     * Read from the response by parseAds; when a cache request yields only video ads, a nonzero
     * value delays the completion report by this many seconds.
     */
    private int cacheDelaySeconds;

    /**
     * Last timestamp handed out by prepareAd, shared across instances so consecutive ads never get
     * the same value.
     */
    static long lastTimeStamp = 0;
    /**
     * Number of HTML resource downloads still outstanding; displayAds runs when it falls back to
     * zero.
     */
    private int pendingDownloads = 0;

    /**
     * Controller for the ad currently being displayed; pause, resume and destroyModule forward to
     * it and do nothing while it is null.
     */
    private AppModuleControllerBase controller;

    /**
     * context and placementId stay null until loadModule runs, so no other method may be called
     * before it.
     */
    public AppModuleLoader() {
        enabled = false;
        cacheDelaySeconds = 0;
    }

    /**
     * Fallback used when the response has no ad array: builds a single ad from a nested object and
     * takes its HTML from a top-level field. A failed lookup is logged and leaves that piece null,
     * and if no ad can be built the returned list is empty.
     */
    private List<AppAd> createSingleAdList(JSONObject jsonObject) {
        Rect rect = getScreenRect();
        int height = rect.height();
        int width = rect.width();

        JSONObject dataObject = null;
        try {
            dataObject = jsonObject.getJSONObject("");
        } catch (Exception exception) {
            AppLog.e("", BuildConfig.decode("") + exception);
        }

        String html = null;
        try {
            AppLog.d("", AppEncryption.decode("") + jsonObject.toString());
            html = (String) jsonObject.get("");
        } catch (Exception exception) {
            AppLog.e("", BuildConfig.decode(""));
        }

        List<AppAd> adList = new ArrayList<AppAd>();
        AppAd ad = AppAd.createWithJsonData(dataObject);
        if (ad != null) {
            // A zero dimension means the ad did not give one, so the screen size is used; on a
            // 1080x1920 screen an ad with width 0 and height 250 becomes 1080x250.
            if (ad.getHeight() == 0)
                ad.setHeight(height);
            if (ad.getWidth() == 0)
                ad.setWidth(width);
            ad.setHtml(html);
        }
        if (ad != null)
            adList.add(ad);
        return adList;
    }

    /**
     * Returns true when at least one activity resolves an intent with this URL as its data; a null
     * or empty URL returns false without querying the package manager.
     */
    public static boolean canOpenDeeplink(Context context, String deeplinkUrl) {
        boolean canOpen = false;
        AppLog.i("", AppEncryption.decode("") + deeplinkUrl);
        if (deeplinkUrl != null && !deeplinkUrl.isEmpty() && deeplinkUrl.length() > 0) {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(BuildConfig.decode(""));
            intent.setData(Uri.parse(deeplinkUrl));
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            AppLog.i("", AppEncryption.decode("") + list);
            if (list.size() > 0)
                canOpen = true;
        }
        return canOpen;
    }

    /**
     * Rectangle at the origin sized to the display in pixels; it needs the context that loadModule
     * sets.
     */
    private Rect getScreenRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Rect dialogBounds = new Rect(0, 0, width, height);
        return dialogBounds;
    }

    /**
     * Video ads get the video controller and all other ads the standard one; both report back to
     * this loader.
     */
    private AppModuleControllerBase createController(AppAd ad) {
        return ad.isVideo() ? new AppVideoModuleController(context, this) :
                new AppModuleController(context, this);
    }

    private String readAssetText(boolean magicJS) {
        InputStream is = null;
        try {
            is = !magicJS ? context.getAssets().open(BuildConfig.decode("")) :
                    context.getAssets().open(AppEncryption.decode(""));
        } catch (IOException e) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder out = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            reader.close();
            return out.toString();
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Logs any error message the server sends to the UI log, then parses the ad array. If the
     * first ad's marketplace app is installed, or the first advertiser's action opens as a
     * deeplink, it fires that advertiser's install pixel and returns an empty list, which
     * loadModule reports as a failure. Otherwise it records the session store and fires install
     * pixels for each listed app already on the device. A response without the array key falls
     * back to createSingleAdList.
     */
    private List<AppAd> parseAdsFromResponse(JSONObject jsonObject) {
        List<AppAd> adList;
        if (jsonObject.has(AppEncryption.decode(""))) {
            try {
                JSONObject errorObject = jsonObject.getJSONObject(BuildConfig.decode(""));
                String uiMessage = errorObject.getString(AppEncryption.decode(""));
                if (uiMessage != null)
                    AppLog.ui(uiMessage);
            } catch (Exception exception) {
            }
        }
        if (jsonObject.has(BuildConfig.decode(""))) {
            adList = parseAds(jsonObject);
            // False when parsing failed or found no ads; only the first ad is checked.
            boolean advertiserInstalled = adList != null && adList.size() > 0 && AppDeviceParamaters.isPackageInstalled(context, adList.get(0).getMarketplaceAppId());
            AppLog.i("", AppEncryption.decode(""));
            try {
                // Only the first advertiser entry is checked; a missing key or empty array throws,
                // skipping the install check and continuing with the session and launch steps.
                JSONArray advertiserArray = jsonObject.getJSONArray(BuildConfig.decode(""));
                JSONObject advertiserObject = advertiserArray.getJSONObject(0);
                String action = advertiserObject.getString(AppEncryption.decode(""));
                AppLog.i("", BuildConfig.decode("") + action);
                // an openable deeplink counts as an installed advertiser app
                if (canOpenDeeplink(context, action)) {
                    AppLog.d("", AppEncryption.decode("") + action + BuildConfig.decode(""));
                    advertiserInstalled = true;
                }
                if (advertiserInstalled) {
                    String pixelUrl = advertiserObject.getString(AppEncryption.decode(""));
                    trackAppInstall(pixelUrl);
                    // Returning no ads makes loadModule report a failure instead of displaying an
                    // ad for an app the user already has.
                    return new ArrayList<AppAd>();
                }

            } catch (Exception exception) {
            }
            if (jsonObject.has(BuildConfig.decode(""))) {
                try {
                    JSONObject sessionObject = jsonObject.getJSONObject(AppEncryption.decode(""));
                    String storeId = sessionObject.getString(BuildConfig.decode(""));
                    if (storeId != null)
                        AppTracker.setSessionStore(storeId);
                } catch (Exception e) {
                    AppLog.e("", AppEncryption.decode("") + e);
                }
            }

            // Each entry is checked on its own, but an exception stops the loop at that entry;
            // pixels fired for earlier entries stay fired.
            if (jsonObject.has(BuildConfig.decode(""))) {
                try {
                    JSONArray appArray = jsonObject.getJSONArray(AppEncryption.decode(""));
                    for (int i = 0; i < appArray.length(); i++) {
                        JSONObject launchObject = appArray.getJSONObject(i);
                        String action = launchObject.getString(BuildConfig.decode(""));
                        String pixelUrl = launchObject.getString(AppEncryption.decode(""));
                        String packageName = launchObject.getString("");
                        if (canOpenDeeplink(context, action) ||
                                AppDeviceParamaters.isPackageInstalled(context, packageName))
                            trackAppInstall(pixelUrl);
                    }
                } catch (Exception exception) {
                }
            }
        } else {
            adList = createSingleAdList(jsonObject);
        }

        return adList;
    }

    public static boolean isModuleVisible() {
        return moduleVisible;
    }

    /**
     * Static so callbacks can call it with any listener. A display failure reopens the loading
     * gate; nrda suppresses only the listener callback, while logging and the gate reset still
     * happen.
     */
    public static void onFailed(AppModuleListener listener, String placementId, String error, boolean cache, boolean nrda) {
        if (!cache)
            loadingAllowed = true;
        if (cache)
            AppLog.ui(BuildConfig.decode("") + placementId + AppEncryption.decode("") + error);
        else
            AppLog.ui(BuildConfig.decode("") + placementId + AppEncryption.decode("") + error);
        // A null listener, or nrda set, means the failure is only logged.
        if (listener != null && !nrda) {
            listener.onModuleFailed(placementId, error, cache);
        }
    }

    /**
     * Opens the URL in a new task that keeps no history entry; a null URL is ignored and any
     * exception from starting the activity is swallowed.
     */
    public static void openExternalURL(Context context, String pixelUrl) {
        AppLog.d("", AppEncryption.decode("") + pixelUrl);
        try {
            if (pixelUrl != null) {
                Intent intent = new Intent(BuildConfig.decode(""),
                        Uri.parse(pixelUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(intent);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Sends the URL through a background track task; a null or empty URL is ignored and exceptions
     * are logged rather than thrown.
     */
    public static void trackAppInstall(String marketplaceUrl) {
        try {
            if (marketplaceUrl != null && !marketplaceUrl.isEmpty() && marketplaceUrl.length() > 0) {
                AppLog.d("", AppEncryption.decode("") + marketplaceUrl);
                AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{marketplaceUrl});
            }

        } catch (Exception e) {
            AppLog.e("", BuildConfig.decode("") + e.getMessage());
        }
    }

    public void destroyModule() {
        if (controller != null)
            controller.destroyModule();
    }

    /**
     * Only the first response is used; the list must not be empty, or get(0) throws
     * IndexOutOfBoundsException.
     */
    public String getContentFromResponse(List<String> responses) {
        return responses.get(0);
    }

    /**
     * Display entry point: a display load only succeeds when the placement already has a cached
     * ad.
     */
    public void loadingModule(Context context, String placementId, String assistantId) {
        loadModule(context, placementId, false, assistantId, false);
    }

    /**
     * Cache entry point: fetches from the server when nothing is cached; nrda is passed through so
     * the listener can be left out of the failure report.
     */
    public void loadingModuleToCache(Context context, String placementId, String assistantId, boolean nrda) {
        loadModule(context, placementId, true, assistantId, nrda);
    }

    /**
     * Stores context and placement for the later steps, applies the display gate, then takes one
     * of three routes: a cached ad goes straight to startAdController, a cache request fetches
     * from the server, and a display request with nothing cached fails.
     */
    private void loadModule(Context context, final String placementId, final boolean cacheRequest, final String assistantId, final boolean nrda) {
        this.context = context;
        this.placementId = placementId;

        if(!cacheRequest)
        {
            // A refused display load returns without calling the listener and leaves the gate
            // closed.
            if (!loadingAllowed) {
                AppLog.w("", AppEncryption.decode(""));
                AppLog.uw(BuildConfig.decode(""));
                return;
            } else {
                AppLog.w("", AppEncryption.decode(""));
                loadingAllowed = false;
            }
        }

        // Cancels every pending runnable on the shared handler, including a previous load's
        // timeout check and any delayed cache completion.
        handler.removeCallbacksAndMessages(null);

        // Without network the load fails at once, even if an ad for the placement is already
        // cached.
        if (!AppTracker.isInternetAvailable(this.context)) {
            AppLog.ue(BuildConfig.decode(""));
            onFailed(listener, placementId, "", cacheRequest, nrda);
        } else {
            AppAd ad = AppModuleCache.getAvailableAdFromCache(placementId);
            if (ad != null) {
                startAdController(ad, cacheRequest, nrda);
            } else {
                if (cacheRequest) {
                    // Skips the request while the same placement is already being fetched or its
                    // video is still downloading; the duplicate is only logged.
                    if(pendingRequests.get(placementId) == null && !AppVideoModuleController.isPlacementDownloading(placementId)) {
                        pendingRequests.put(placementId, placementId);
                        AppRequest.requestModule(this.context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), placementId, cacheRequest, assistantId, new AppListener() {
                            @Override
                            public void onServerSync(ArrayList<String> responses) {
                                if (responses != null) {
                                    String content = getContentFromResponse(responses);
                                    if (content.length() > 0) {
                                        try {
                                            // A null list (bad ad array) and an empty list
                                            // (installed advertiser or no usable ads) are both
                                            // reported as failures; anything else moves on to the
                                            // resource downloads.
                                            ads = parseAdsFromResponse(new JSONObject(content));
                                            if (ads == null)
                                                onFailed(listener, placementId, "", cacheRequest, nrda);
                                            else if (ads.size() == 0) {
                                                onFailed(listener, placementId, "", cacheRequest, nrda);
                                            } else
                                                downloadAdResources(cacheRequest, nrda);
                                        } catch (Exception e) {
                                            AppLog.e("", BuildConfig.decode("") + e.getMessage());
                                            AppLog.printStackTrace("", e);
                                            onFailed(listener, placementId, "", cacheRequest, nrda);
                                        }
                                    } else {
                                        AppLog.e("", AppFileEncryption.xorEncode(""));
                                        onFailed(listener, placementId, "", cacheRequest, nrda);
                                    }
                                } else {
                                    AppLog.e("", BuildConfig.decode(""));
                                    AppLog.ue(AppFileEncryption.xorEncode(""));
                                    onFailed(listener, placementId, "", cacheRequest, nrda);
                                }
                                // Runs after each handled outcome so a later cache request for
                                // this placement is no longer blocked.
                                if (pendingRequests.get(placementId) != null)
                                    pendingRequests.remove(placementId);
                            }
                        });
                    } else {
                        AppLog.uw(AppEncryption.decode(""));
                    }
                } else {
                    // Display requests never fetch from the server here; with nothing cached they
                    // fail at once.
                    AppLog.uw(AppEncryption.decode("") + placementId + BuildConfig.decode(""));
                    onFailed(listener, placementId, "", cacheRequest, nrda);
                }
            }
        }
    }

    /**
     * Gives the ad a unique timestamp, then caches it. A non-video ad is saved encrypted with no
     * completion report. A video is saved and reported complete if its file is already downloaded,
     * or handed to the video controller to download; nothing is done while the placement is still
     * downloading.
     */
    private void prepareAd(AppAd ad, boolean placementDownloading, boolean cacheRequest, boolean nrda) {
        long timeStamp = ad.getTimeStamp() == 0 ? System.currentTimeMillis() : ad.getTimeStamp();
        // keep timestamps unique between consecutive ads
        timeStamp += (lastTimeStamp == timeStamp ? 1 : 0);
        lastTimeStamp = timeStamp;
        ad.setTimeStamp(timeStamp);
        if (ad.isVideo()) {
            if (!placementDownloading) {
                if (AppModuleCache.isVideoDownloaded(ad)) {
                    AppModuleCache.saveEncryptedAd(AppModuleCache.getFileName(placementId, ad, ""), ad);
                    onModuleCompleted("", cacheRequest, nrda);
                } else {
                    AppVideoModuleController.loadVideoFile(ad, placementId, this, cacheRequest, nrda);
                }
            }
        } else {
            AppModuleCache.saveEncryptedAd(AppModuleCache.getFileName(placementId, ad, ""), ad);
        }
    }

    /**
     * Uses the first ad's resource URL for the shared resource archive. It downloads and unpacks
     * again only when that URL changed or the resources are missing. Every path, including a
     * failed download, continues to downloadHtmlResources.
     */
    private void downloadAdResources(final boolean cacheRequest, final boolean nrda) {
        if (ads != null && ads.size() > 0) {
            final AppAd ad = ads.get(0);
            if(AppModuleCache.isResourceUrlUpdated(context, ad.getResourceUrl()) || AppModuleCache.isResourceAvailable() == false){
                AppMediaDownloader.getInstance().downloadFileInBackground(ad.getResourceUrl(), AppModuleCache.getResourceFolder(), AppModuleCache.ZIP_NAME, new AppMediaDownloader.AppMediaDownloaderListener() {
                    @Override
                    public void onCompleted(String status) {
                        if(status != null) {
                            // The stored hash is updated only after a successful unpack with
                            // resources present, so a failed unpack triggers another download next
                            // time.
                            if (AppModuleCache.unpackZip(AppModuleCache.getResourceFolder(), AppModuleCache.ZIP_NAME)) {
                                if (AppModuleCache.isResourceAvailable()) {
                                    AppModuleCache.updateResourceHash(context, ad.getResourceUrl());
                                }
                            }
                            downloadHtmlResources(ad, cacheRequest, nrda);
                        }else{
                            downloadHtmlResources(ad, cacheRequest, nrda);
                        }
                    }
                });
            }else{
                downloadHtmlResources(ad, cacheRequest, nrda);
            }
        }

    }

    /**
     * For a cache request it only reports the placement as cached. For a display request it builds
     * a controller and either aborts because the advertised app is installed, or starts loading
     * and schedules a timeout check. Returns false when no ad is given or the load is aborted.
     */
    private boolean startAdController(final AppAd ad, boolean cacheRequest, boolean nrda) {
        if (ad == null) {
            AppLog.e("", BuildConfig.decode(""));
            return false;
        }

        if (cacheRequest)
            AppModuleControllerBase.onCached(listener, placementId, nrda);
        else {
            controller = createController(ad);
            // Always false here, since this branch handles only display requests.
            controller.setModuleToCacheRequest(cacheRequest);

            if (listener != null)
                controller.setListener(listener);

            boolean serveAppInstalled = AppDeviceParamaters.isPackageInstalled(context, ad.getMarketplaceAppId());
            // The ad is not shown for an app already on the device: the controller reports failure
            // and caches a replacement.
            if (serveAppInstalled) {
                controller.abortLoadModule(context, placementId, ad);
                controller.onAppModuleFailed(context, "");
                controller.autoCacheModule(context);
                return false;
            } else {
                controller.loadingModule(context, placementId, ad);
                // fail the module if it has not loaded within 10 seconds
                handler.postDelayed(new Runnable() {
                    public void run() {
                        AppLog.i("", AppExceptionHandler.xorDecode("") + controller.isModuleLoaded());
                        if (!controller.isModuleLoaded()) {
                            if (!controller.isModuleFailed()) {
                                controller.onAppModuleFailed(context, "");
                                controller.destroyModule();
                                controller.autoCacheModule(context);
                            } else {
                                controller.destroyModule();
                            }
                        }
                    }
                }, AppConstants.TIMEOUT_MODULE_LOAD);
            }
        }
        return true;
    }

    /**
     * Reads the optional cache delay, where a bad value is logged and the old one kept, then
     * builds an ad per array element and drops entries that yield no ad. A missing array or a
     * non-object element returns null for the whole response, which loadModule reports as a
     * failure.
     */
    private List<AppAd> parseAds(JSONObject jsonObject) {
        Rect rect = getScreenRect();
        int height = rect.height();
        int width = rect.width();

        String adJSONKey = BuildConfig.decode("");
        List<AppAd> adList = new ArrayList<AppAd>();
        try {
            if (jsonObject.has(AppEncryption.decode(""))) {
                try {
                    cacheDelaySeconds = jsonObject.getInt(BuildConfig.decode(""));
                } catch (JSONException exception) {
                    AppLog.e("", AppEncryption.decode("") + exception);
                }
            }
            JSONArray adArray = jsonObject.getJSONArray(adJSONKey);
            int count = adArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject adObject = adArray.getJSONObject(i);
                AppAd ad = AppAd.createWithJsonData(adObject);
                AppLog.d("", AppEncryption.decode("") + ad);
                if (ad != null) {
                    if (ad.getHeight() == 0)
                        ad.setHeight(height);
                    if (ad.getWidth() == 0)
                        ad.setWidth(width);
                }
                if (ad != null)
                    adList.add(ad);
            }
        } catch (JSONException exception) {
            AppLog.e("", BuildConfig.decode(""));
            return null;
        }
        return adList;
    }

    /**
     * Clears or creates a folder for this placement and downloads the ad's HTML resources into it.
     * Entries matching the first marker whose URL path has the expected suffix are saved under the
     * URL's last path segment, with packPath as the folder to unzip into. Entries matching the
     * other marker with a non-empty packPath are saved under packPath, and all other entries are
     * skipped. displayAds runs once every started download succeeds, or at once if none started.
     */
    private void downloadHtmlResources(final AppAd ad, final boolean cacheRequest, final boolean nrda) {

        if (ad.getHtmlResourceUrls() != null && ad.getHtmlResourceUrls().size() > 0) {
            final File destFolder = new File(AppModuleCache.getCacheRoot() + BuildConfig.decode("") + placementId);
            if (!destFolder.exists()) {
                // mkdir creates only the last folder level, so the cache root must already exist.
                destFolder.mkdir();
            } else {
                AppModuleCache.deleteContents(destFolder);
            }

            // Reset per call, so each call tracks only the downloads it starts.
            pendingDownloads = 0;
            for (Triple<URL, String, String> urlInfo : ad.getHtmlResourceUrls()) {
                URL url = urlInfo.first;
                String filename = urlInfo.second;
                String packPath = urlInfo.third;
                String expectedResponse;
                if (AppEncryption.decode("").equals(filename) && url.getPath().endsWith(BuildConfig.decode(""))) {
                    // Takes the last path segment, so a path of /res/v2/page.bin gives the file
                    // name page.bin.
                    filename = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
                    expectedResponse = packPath;
                } else if (AppEncryption.decode("").equals(filename) && packPath != null && !"".equals(packPath)) {
                    expectedResponse = "";
                    filename = packPath;
                } else
                    continue;

                // Canonical resolution catches names with .. or separators that point outside the
                // placement folder; such entries are skipped and not counted.
                if (!isInsideFolder(destFolder, new File(destFolder, filename)))
                    continue;

                pendingDownloads++;
                final String eResponse = expectedResponse;
                AppMediaDownloader.getInstance().downloadFileInBackground(url.toString(), destFolder.getAbsolutePath(), filename, new AppMediaDownloader.AppMediaDownloaderListener() {
                    @Override
                    public void onCompleted(String status) {
                        boolean success = true;
                        if (status != null) {
                            try {
                                // status is the saved file's path; files with the archive suffix
                                // are unpacked into the subfolder named by the entry's packPath,
                                // and other files stay as downloaded.
                                if (status.endsWith(ATNativeAdOptions.decode(""))) {
                                    File fZip = new File(status);

                                    String unZipPath = destFolder.getAbsolutePath() + ATNativeAdCollection.decode("") + eResponse;
                                    File fFolder = new File(unZipPath);
                                    // The subfolder name comes from the response, so it gets the
                                    // same containment check before anything is written.
                                    if (!isInsideFolder(destFolder, fFolder)) {
                                        success = false;
                                    } else {
                                        if (!fFolder.exists()) {
                                            fFolder.mkdir();
                                        }
                                        success = AppModuleCache.unzipToPath(status, unZipPath);
                                    }
                                    // The archive is deleted after the unpack attempt, whether or
                                    // not it succeeded.
                                    fZip.delete();
                                }
                            } catch(Exception e)
                            {
                                success = false;
                            }
                        } else {
                            success = false;
                        }

                        if (success) {
                            // Only successes count down, so after one failure the count can never
                            // reach zero and later successes do not display the ads.
                            pendingDownloads--;
                            if (pendingDownloads == 0) {
                                displayAds(cacheRequest, nrda);
                            }
                        } else {
                            // Shuts down the shared downloader instance before reporting the
                            // failure, which also affects its other work.
                            AppMediaDownloader.getInstance().shutdown();
                            onFailed(listener, placementId, "", cacheRequest, nrda);
                        }
                    }
                });
            }
            // Downloads are pending, so displayAds is left to the last successful callback.
            if (pendingDownloads > 0)
                return;
        }
        displayAds(cacheRequest, nrda);
    }

    /**
     * Compares canonical paths, which resolves .. and links; the separator in the prefix test
     * keeps /cache/p1x from counting as inside /cache/p1. A path that cannot be resolved counts as
     * outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fails when the shared resources are missing. For a display request it starts at most one ad
     * and prepares the rest for the cache. For a cache request it marks every ad as cached and
     * prepares each one, then reports completion at once if any ad is not a video, after
     * cacheDelaySeconds if all are videos and a delay is set, or otherwise leaves completion to
     * the video downloads.
     */
    private void displayAds(final boolean cacheRequest, final boolean nrda) {
        if (!AppModuleCache.isResourceAvailable()) {
            onFailed(listener, placementId, "", cacheRequest, nrda);
            return;
        }
        boolean resourceDownload = AppVideoModuleController.isPlacementDownloading(placementId);
        boolean started = false;
        if (!cacheRequest) {
            // First choice is the first non-video ad with cache value 0.
            for (AppAd ad : ads)
                if (ad.getCache() == 0 && !ad.isVideo()) {
                    startAdController(ad, cacheRequest, nrda);
                    started = true;
                    break;
                }
            // Example: ads [A video cache 0, B html cache 1, C html cache 2] start nothing in the
            // first pass; here A is skipped, B is prepared for the cache and C is started. Ads
            // with cache value 0 that were not started are neither started nor cached.
            for (AppAd ad : ads) {
                if (ad.getCache() == 0)
                    continue;
                if (ad.getCache() != 1 || started) {
                    if (!started && !ad.isVideo()) {
                        startAdController(ad, cacheRequest, nrda);
                        started = true;
                    } else
                        prepareAd(ad, resourceDownload, cacheRequest, nrda);
                } else {
                    prepareAd(ad, resourceDownload, cacheRequest, nrda);
                }
            }
            // Nothing could be shown directly, so the outcome is reported through
            // onModuleCompleted instead of the controller.
            if (!started)
                onModuleCompleted("", cacheRequest, nrda);
        } else {
            for (AppAd ad : ads) {
                if (!ad.isVideo())
                    started = true;
                ad.setCache(1);
                prepareAd(ad, resourceDownload, cacheRequest, nrda);
            }
            if (started)
                onModuleCompleted("", cacheRequest, nrda);
            else if (cacheDelaySeconds != 0) {
                // Delay in milliseconds: a cacheDelaySeconds of 5 posts the completion after 5000
                // ms; this runnable is cancelled if another load clears the shared handler first.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        onModuleCompleted("", cacheRequest, nrda);
                    }
                }, cacheDelaySeconds * 1000);
            }
        }
    }

    /**
     * Receives results from prepareAd, displayAds and the video controller, and turns the status
     * string into one outcome: a cached report to the listener for cache requests, a logged
     * failure, reopening the display gate, or forwarding the given error to onFailed.
     */
    @Override
    public void onModuleCompleted(String error, boolean cacheRequest, boolean nrda) {

        if (!error.equals("") && !error.equals("")) {
            if (error.equals("")) {
                if (cacheRequest) {
                    AppModuleControllerBase.onCached(listener, placementId, nrda);
                }
            } else if (error.equals("")) {
                AppLog.e("", BuildConfig.decode(""));
                onFailed(listener, placementId, "", cacheRequest, nrda);
            } else if (!cacheRequest) {
                loadingAllowed = true;
            }
        } else {
            onFailed(listener, placementId, error, cacheRequest, nrda);
        }
    }

    @Override
    public void onModuleDisplayed(boolean isDisplayed) {
        // Stored in a static field, so isModuleVisible reports the last display event of any
        // loader.
        moduleVisible = isDisplayed;
    }

    /**
     * Forwards to the current controller; does nothing before a display load has created one.
     */
    public void pause() {
        if (controller != null)
            controller.pause();
    }

    public void resume() {
        if (controller != null)
            controller.resume();
    }

    /**
     * Must be set before loading: callbacks read this field when they fire, and a null listener
     * means results are only logged.
     */
    public void setListener(AppModuleListener listener) {
        this.listener = listener;
    }
}
