/*
 * Represents one native ad built from a JSON object, and holds the static flow that requests and
 * parses native ads. loadAds sends the request. Its callback passes the response to parseAds,
 * which may stop early after install tracking, then logs, processes install tracking, and builds
 * an ATNativeAd for each array entry. Ads whose title is null after parsing are dropped. The
 * resulting list is reported to the listener as loaded, or as failed when it is null or empty.
 * Each ad then fires its own impression, click and video-event tracking URLs through AppRequest
 * tasks.
 */
package com.apptracker.android.nativead;

import android.content.Context;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.module.AppAd;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATNativeAd {
    final static String CLICK_TRACKING_URLS_KEY = "clickTrackingUrls";
    final static String CLICK_URL_KEY = "clickUrl";
    final static String DURATION_KEY = "duration";
    final static String ICON_URL_KEY = "iconUrl";
    final static String IMAGE_URL_LANDSCAPE_KEY = "imageUrlLandscape";
    final static String IMAGE_URL_PORTRAIT_KEY = "imageUrlPortrait";
    final static String IMPRESSION_URLS_KEY = "impressionUrls";
    final static String MARKETPLACE_APP_ID_KEY = "marketplaceAppId";
    final static String MEDIA_ACCEPT_INVITATION_URLS_KEY = "mediaAcceptInvitationUrls";
    final static String MEDIA_EXIT_FULLSCREEN_URLS_KEY = "mediaExitFullscreenUrls";
    final static String MEDIA_END_URLS_KEY = "mediaEndUrls";
    final static String MEDIA_FULLSCREEN_URLS_KEY = "mediaFullscreenUrls";
    final static String MEDIA_MUTE_URLS_KEY = "mediaMuteUrls";
    final static String MEDIA_PAUSE_URLS_KEY = "mediaPauseUrls";
    final static String MEDIA_PROGRESS_25_URLS_KEY = "mediaProgress25Urls";
    final static String MEDIA_PROGRESS_50_URLS_KEY = "mediaProgress50Urls";
    final static String MEDIA_PROGRESS_75_URLS_KEY = "mediaProgress75Urls";
    final static String MEDIA_REPLAY_URLS_KEY = "mediaReplayUrls";
    final static String MEDIA_RESUME_URLS_KEY = "mediaResumeUrls";
    final static String MEDIA_SKIP_URLS_KEY = "mediaSkipUrls";
    final static String MEDIA_START_URLS_KEY = "mediaStartUrls";
    final static String MEDIA_TYPE_KEY = "mediaType";
    final static String MEDIA_UNMUTE_URLS_KEY = "mediaUnmuteUrls";
    final static String MEDIA_URL_KEY = "mediaUrl";
    final static String TEXT_CALL_TO_ACTION_KEY = "textCallToAction";
    final static String TEXT_DESCRIPTION_KEY = "textDescription";
    final static String TEXT_TITLE_KEY = "textTitle";
    final static String VIDEO_KEY = "video";
    
    /**
     * Event codes 0 to 13 accepted by doTrackEvent. Each code selects one list of media tracking
     * URLs.
     */
    public static int ATNativeAdTrackAcceptInvitation = 12;
    public static int ATNativeAdTrackEnd = 4;
    public static int ATNativeAdTrackExitFullscreen = 11;
    public static int ATNativeAdTrackFullscreen = 10;
    public static int ATNativeAdTrackMute = 5;
    public static int ATNativeAdTrackPause = 7;
    public static int ATNativeAdTrackProgress25 = 1;
    public static int ATNativeAdTrackProgress50 = 2;
    public static int ATNativeAdTrackProgress75 = 3;
    public static int ATNativeAdTrackReplay = 9;
    public static int ATNativeAdTrackResume = 8;
    public static int ATNativeAdTrackSkip = 13;
    public static int ATNativeAdTrackStart = 0;
    public static int ATNativeAdTrackUnmute = 6;
    
    String callToAction;
    List<String> clickTrackingUrls;
    String clickUrl;
    String description;
    int duration;
    List<String> mediaAcceptInvitationUrls;
    List<String> mediaEndUrls;
    List<String> mediaExitFullscreenUrls;
    List<String> mediaFullscreenUrls;
    List<String> mediaMuteUrls;
    List<String> mediaPauseUrls;
    List<String> mediaProgress25Urls;
    List<String> mediaProgress50Urls;
    List<String> mediaProgress75Urls;
    List<String> mediaReplayUrls;
    List<String> mediaResumeUrls;
    List<String> mediaSkipUrls;
    List<String> mediaStartUrls;
    List<String> mediaUnmuteUrls;
    String iconUrl;
    String imageUrlLandscape;
    String imageUrlPortrait;
    List<String> impressionUrls;
    /**
     * Set by doImpression so its impression URLs are fired at most once per ad object.
     */
    boolean impressionTracked = false;
    String marketplaceAppId;
    String mediaType;
    String mediaUrl;
    String title;
    
	/**
	 * Copies each key that is present into its field, leaving absent keys null, or 0 for duration.
	 * If any read throws JSONException, the fields already set are kept and title is set to null,
	 * which makes parseAds drop the ad.
	 */
	public ATNativeAd(JSONObject json) {
        try {
            if (json.has(TEXT_TITLE_KEY)) {
                this.title = json.getString(TEXT_TITLE_KEY);
            }
            if (json.has(TEXT_DESCRIPTION_KEY)) {
                this.description = json.getString(TEXT_DESCRIPTION_KEY);
            }
            if (json.has(TEXT_CALL_TO_ACTION_KEY)) {
                this.callToAction = json.getString(TEXT_CALL_TO_ACTION_KEY);
            }
            if (json.has(MEDIA_TYPE_KEY)) {
                this.mediaType = json.getString(MEDIA_TYPE_KEY);
                // Duration, images and media tracking lists are read only when the media type
                // equals ATNativeAdOptions.MEDIA_TYPE_VIDEO and a video object is present.
                // Otherwise those lists stay null, and doTrackEvent fires nothing for them.
                if(ATNativeAdOptions.MEDIA_TYPE_VIDEO.equals(mediaType) && json.has(VIDEO_KEY)){
                    JSONObject videoJson = json.getJSONObject(VIDEO_KEY);
                    if (videoJson.has(DURATION_KEY)) {
                        this.duration = videoJson.getInt(DURATION_KEY);
                    }
                    if (videoJson.has(IMAGE_URL_LANDSCAPE_KEY)) {
                        this.imageUrlLandscape = videoJson.getString(IMAGE_URL_LANDSCAPE_KEY);
                    }
                    if (videoJson.has(IMAGE_URL_PORTRAIT_KEY)) {
                        this.imageUrlPortrait = videoJson.getString(IMAGE_URL_PORTRAIT_KEY);
                    }
                    if (videoJson.has(MEDIA_START_URLS_KEY)) {
                        this.mediaStartUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_START_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_PROGRESS_25_URLS_KEY)) {
                        this.mediaProgress25Urls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_PROGRESS_25_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_PROGRESS_50_URLS_KEY)) {
                        this.mediaProgress50Urls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_PROGRESS_50_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_PROGRESS_75_URLS_KEY)) {
                        this.mediaProgress75Urls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_PROGRESS_75_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_END_URLS_KEY)) {
                        this.mediaEndUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_END_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_MUTE_URLS_KEY)) {
                        this.mediaMuteUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_MUTE_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_UNMUTE_URLS_KEY)) {
                        this.mediaUnmuteUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_UNMUTE_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_PAUSE_URLS_KEY)) {
                        this.mediaPauseUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_PAUSE_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_RESUME_URLS_KEY)) {
                        this.mediaResumeUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_RESUME_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_REPLAY_URLS_KEY)) {
                        this.mediaReplayUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_REPLAY_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_FULLSCREEN_URLS_KEY)) {
                        this.mediaFullscreenUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_FULLSCREEN_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_EXIT_FULLSCREEN_URLS_KEY)) {
                        this.mediaExitFullscreenUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_EXIT_FULLSCREEN_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_ACCEPT_INVITATION_URLS_KEY)) {
                        this.mediaAcceptInvitationUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_ACCEPT_INVITATION_URLS_KEY));
                    }
                    if (videoJson.has(MEDIA_SKIP_URLS_KEY)) {
                        this.mediaSkipUrls = AppAd.jsonArrayToArrayList(videoJson.getJSONArray(MEDIA_SKIP_URLS_KEY));
                    }
                }
            }
            if (json.has(MEDIA_URL_KEY)) {
                this.mediaUrl = json.getString(MEDIA_URL_KEY);
            }
            if (json.has(ICON_URL_KEY)) {
                this.iconUrl = json.getString(ICON_URL_KEY);
            }
            if (json.has(MARKETPLACE_APP_ID_KEY)) {
                this.marketplaceAppId = json.getString(MARKETPLACE_APP_ID_KEY);
            }
            if (json.has(CLICK_URL_KEY)) {
                this.clickUrl = json.getString(CLICK_URL_KEY);
            }
            if (json.has(IMPRESSION_URLS_KEY)) {
                this.impressionUrls = AppAd.jsonArrayToArrayList(json.getJSONArray(IMPRESSION_URLS_KEY));
            }
            if (json.has(CLICK_TRACKING_URLS_KEY)) {
                this.clickTrackingUrls = AppAd.jsonArrayToArrayList(json.getJSONArray(CLICK_TRACKING_URLS_KEY));
            }
        } catch (JSONException e) {
        	AppLog.e("", ATNativeAdCollection.unmask("") + e);
        	title = null;// display nothing for this ad
        }
	}
	
	//track install
	private static void processInstallTracking(Context context, JSONObject installJsonObj){
		// If the response carries a store object, its string value is handed to
		// AppTracker.setSessionStore. A failure here is only logged and does not stop the
		// install-URL step below.
		if (installJsonObj.has(ATNativeAdCollection.unmask(""))){
			JSONObject storeJsonObj;
			try {
				storeJsonObj = installJsonObj.getJSONObject(AppFileEncryption.xorEncode(""));
				String sessionStore = storeJsonObj.getString(ATNativeAdCollection.unmask(""));
				if(sessionStore != null){
					AppTracker.setSessionStore(sessionStore);
				}
			} catch (Exception e) {
				AppLog.e("", AppFileEncryption.xorEncode("") + e);
			}
		}
		// Each entry gives an app name, a tracking URL and a marketplace app id. The URL is fired
		// once if the package is installed or, failing that, if the app name opens as a deeplink.
		// An exception on one entry ends the loop, so later entries are skipped.
		if (installJsonObj.has(ATNativeAdCollection.unmask(""))){
			try {
				JSONArray installUrlsJsonArray = installJsonObj.getJSONArray(AppFileEncryption.xorEncode(""));
				for(int i = 0; i < installUrlsJsonArray.length(); i++){
					JSONObject installJsObj = installUrlsJsonArray.getJSONObject(i);
					String appName = installJsObj.getString(ATNativeAdCollection.unmask(""));
					String url = installJsObj.getString(AppFileEncryption.xorEncode(""));
					if(AppDeviceParamaters.isPackageInstalled(context, installJsObj.getString(MARKETPLACE_APP_ID_KEY))){
						AppModuleLoader.trackAppInstall(url);
					}else if(AppModuleLoader.canOpenDeeplink(context, appName)){
						AppModuleLoader.trackAppInstall(url);
					}
				}
			} catch (Exception e) {
				AppLog.e("", ATNativeAdCollection.unmask("") + e);
			}
		}
	}
	
	/**
	 * Returns an empty list after the early install check, null when the ad array cannot be read,
	 * and otherwise the parsed ads with null titles removed.
	 */
	private static List<ATNativeAd> parseAds(Context context, JSONObject json){
		AppLog.i("", ATNativeAdCollection.unmask(""));
		// This branch uses only the first element of its array. If a deeplink opens or the package
		// is installed, install tracking fires and an empty list is returned, which loadAds
		// reports as no fill. Any exception falls through to normal parsing.
		if (json.has(AppFileEncryption.xorEncode(""))){
			try {
				JSONObject errorJsonObj = json.getJSONArray(ATNativeAdCollection.unmask("")).getJSONObject(0);
				String details = errorJsonObj.getString(AppFileEncryption.xorEncode(""));
				AppLog.i("", ATNativeAdCollection.unmask("") + details);
				String url = errorJsonObj.getString(AppFileEncryption.xorEncode(""));
				String appName = errorJsonObj.getString(MARKETPLACE_APP_ID_KEY);
				if(AppModuleLoader.canOpenDeeplink(context, details)){
					AppModuleLoader.trackAppInstall(url);
					return new ArrayList<ATNativeAd>();
				}else if(AppDeviceParamaters.isPackageInstalled(context, appName)){
					AppModuleLoader.trackAppInstall(url);
					return new ArrayList<ATNativeAd>();
				}
			} catch (Exception e) {
				
			}
		}
		// Logging and install tracking run before the ads are parsed, so both happen even if
		// parsing later fails.
		logAdResponse(context, json);//log content of current response
		processInstallTracking(context, json);//track app install from current response 
		List<ATNativeAd> ads = new ArrayList<ATNativeAd>();
		try {
			JSONArray jsonArray = json.getJSONArray(ATNativeAdCollection.unmask(""));
			int length = jsonArray.length();
			for(int i = 0; i < length; i++){
				JSONObject objectJson = jsonArray.getJSONObject(i);
				ATNativeAd ad = new ATNativeAd(objectJson);
				AppLog.d("", AppFileEncryption.xorEncode("") + ad.toString());
				// A null title marks an ad whose constructor hit a JSON error, so it is left out.
				// For example, with three entries and one bad one, two ads are returned.
				if(ad != null && ad.title != null){
					ads.add(ad);
				}
			}
		} catch (JSONException e) {
			AppLog.e("", ATNativeAdCollection.unmask(""));
			// A missing or malformed ad array gives null rather than an empty list, though loadAds
			// reports both as no fill.
			ads = null;
		}
		return ads;
	}
	/**
	 * Launches one tracking task for each URL. A null collection is skipped, so events with no
	 * URLs configured do nothing.
	 */
	private void fireTrackUrls(Collection<String> trackUrls){
    	if(trackUrls != null){
    		for(String url : trackUrls){
    			AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{url});
    		}
    	}
    }
	/**
	 * Shows the message from an optional log object in the response through AppLog.ui. Any error
	 * in reading it is ignored.
	 */
	private static void logAdResponse(Context context, JSONObject json){
		if (json.has(AppFileEncryption.xorEncode(""))){
			try {
				JSONObject masterLogJsonObj = json.getJSONObject(ATNativeAdCollection.unmask(""));
					String msg = masterLogJsonObj.getString(AppFileEncryption.xorEncode(""));
					if(msg != null){
						AppLog.ui(msg);
					}
			} catch (Exception e) {
				
			}
		}
	}
	/**
	 * Requests native ads with the tracker's API key, and reports the result to the listener
	 * asynchronously in onServerSync. Only the first element of the returned data is parsed.
	 */
	public static void loadAds(final Context context, final ATNativeListener listener, ATNativeAdOptions options){
		AppLog.ui(AppFileEncryption.xorEncode(""));
		AppRequest.requestNative(context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), options, new AppListener() {
			@Override
			public void onServerSync(ArrayList<String> data) {
				//get ad array
				String adData = null;
				JSONObject json = null;
				// A null data list is treated as a network failure. An empty first string is
				// treated as no fill.
				if(data != null){
					adData = data.get(0);
					if(adData.length() > 0){
						//parse data
						try {
	                		json = new JSONObject(adData);
	                		List<ATNativeAd> adList = parseAds(context, json);
	                		// A null list from parseAds (unreadable ad array) and an empty list
	                		// (all ads filtered out or early install return) both report no fill.
	                		// Only a non-empty list is wrapped in an ATNativeAdCollection.
	                		if (adList == null){
		                		onAdsFailed(listener, AppConstants.MODULE_ERROR_NO_FILL);//no fill for all
		                	}else if (adList.size() == 0){
		                		onAdsFailed(listener, AppConstants.MODULE_ERROR_NO_FILL);//no fill for all after filter
		                	}else{
		                		ATNativeAdCollection ads = new ATNativeAdCollection();
		                		ads.setAds(adList);
		                		onAdsLoaded(listener, ads);
		                	}
	                	} catch (Exception e) {
	                		AppLog.e("", Triple.decodeString("") + e.getMessage());
		                	AppLog.printStackTrace("", e);
		                	// Any exception from building the JSON or parsing is reported as a
		                	// data error rather than no fill.
		                	onAdsFailed(listener, AppConstants.MODULE_ERROR_DATA);
	                	}
	                }else{
	                	AppLog.e("", ATNativeAdOptions.unmask(""));
	    				onAdsFailed(listener, AppConstants.MODULE_ERROR_NO_FILL);
	                }
	        	}else{
					AppLog.e("", Triple.decodeString(""));
					AppLog.ue(ATNativeAdOptions.unmask(""));
					onAdsFailed(listener, AppConstants.MODULE_ERROR_NETWORK);
				}
			}
		});
	}
	
	/**
	 * Logs the click and forwards it to the listener when one is set.
	 */
	public static void onAdClicked(ATNativeListener listener, ATNativeAd ad){
		AppLog.ui(ATNativeAdCollection.unmask(""));
		if(listener != null){
			listener.onAdClicked(ad);
		}
	}
	/**
	 * Logs the reason and forwards it to the listener if present. A null listener only logs.
	 */
	public static void onAdsFailed(ATNativeListener listener, String reason){
		AppLog.ui(AppFileEncryption.xorEncode("") + reason);
		if(listener != null){
			listener.onAdsFailed(reason);
		}
	}
	/**
	 * Logs the load and hands the collection to the listener if present.
	 */
	public static void onAdsLoaded(ATNativeListener listener, ATNativeAdCollection ads){
		AppLog.ui(AppFileEncryption.xorEncode(""));
		if(listener != null){
			listener.onAdsLoaded(ads);
		}
	}
	
	/**
	 * Fires the click tracking URLs first, then opens the click URL externally, then notifies the
	 * listener registered with AppTracker.
	 */
	public void doClick(Context context){
		fireTrackUrls(clickTrackingUrls);
		//open external browser with click url
		AppModuleLoader.openExternalURL(context, clickUrl);
		onAdClicked(AppTracker.getNativeListener(), this);
	}
	/**
	 * Does nothing if the ad has no impression URLs. Otherwise the flag is set before the URLs are
	 * fired, so repeated calls never send them again.
	 */
	public void doImpression(){
        if (impressionUrls != null) {
            if(!this.impressionTracked){
                this.impressionTracked = true;
                for(String urlString : impressionUrls) {
                    AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{urlString});
                }
            }
        }
    }
	/**
	 * Maps an event code to its URL list and fires it. For example, 2 fires mediaProgress50Urls.
	 * Codes outside 0 to 13 match no branch and do nothing.
	 */
	public void doTrackEvent(int event){
		if(event == ATNativeAdTrackStart){
			fireTrackUrls(mediaStartUrls);
		}else if(event == ATNativeAdTrackProgress25){
			fireTrackUrls(mediaProgress25Urls);
		}else if(event == ATNativeAdTrackProgress50){
			fireTrackUrls(mediaProgress50Urls);
		}else if(event == ATNativeAdTrackProgress75){
			fireTrackUrls(mediaProgress75Urls);
		}else if(event == ATNativeAdTrackEnd){
			fireTrackUrls(mediaEndUrls);
		}else if(event == ATNativeAdTrackMute){
			fireTrackUrls(mediaMuteUrls);
		}else if(event == ATNativeAdTrackUnmute){
			fireTrackUrls(mediaUnmuteUrls);
		}else if(event == ATNativeAdTrackPause){
			fireTrackUrls(mediaPauseUrls);
		}else if(event == ATNativeAdTrackResume){
			fireTrackUrls(mediaResumeUrls);
		}else if(event == ATNativeAdTrackReplay){
			fireTrackUrls(mediaReplayUrls);
		}else if(event == ATNativeAdTrackFullscreen){
			fireTrackUrls(mediaFullscreenUrls);
		}else if(event == ATNativeAdTrackExitFullscreen){
			fireTrackUrls(mediaExitFullscreenUrls);
		}else if(event == ATNativeAdTrackAcceptInvitation){
			fireTrackUrls(mediaAcceptInvitationUrls);
		}else if(event == ATNativeAdTrackSkip){
			fireTrackUrls(mediaSkipUrls);
		}
	}
	public String getCallToAction() {
		return callToAction;
	}
	public List<String> getClickTrackingUrls() {
		return clickTrackingUrls;
	}
	public String getDescription() {
		return description;
	}
	/**
	 * Set only for video ads that carry a duration, and 0 otherwise.
	 */
	public int getDuration() {
		return duration;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getImageUrlLandscape() {
		return imageUrlLandscape;
	}
	public String getImageUrlPortrait() {
		return imageUrlPortrait;
	}
	public String getMediaType() {
		return mediaType;
	}
	public String getMediaUrl() {
		return mediaUrl;
	}

	/**
	 * Never null for ads returned by parseAds, because ads with a null title are filtered out
	 * there.
	 */
	public String getTitle() {
		return title;
	}
}
