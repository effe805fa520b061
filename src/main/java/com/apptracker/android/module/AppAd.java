/*
 * Turns one advertisement's JSON description into a serializable value object that holds display
 * geometry, HTML fragments, video settings and per-event tracking URL lists. The static
 * createWithJsonData is the entry point. It reads the top-level display fields first, then the
 * optional html resource entries and impression URLs, then the optional nested video object. It
 * copies everything into a fresh instance through the setters, and every JSON array of URLs is
 * turned into a string list by jsonArrayToArrayList. A missing required top-level field makes the
 * factory log and return null rather than a partly filled object. The remaining getters, setters
 * and toString only read or replace the stored fields.
 */
package com.apptracker.android.module;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.Triple;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all data used for a single advertisement.
 * This includes information for the video player, the html content,
 * tracking URLs, etc.
 */
public class AppAd implements Serializable {

	public static final int CACHE_DISPLAY_ONLY = 0; // cache used for display
													// only
	public static final int CACHE_CACHE_ONLY = 1; // only cache, no cache use for
													// display
	public static final int CACHE_DISPLAY_OR_CACHE = 2; // cache used for
														// display, or if
														// required, caching
														// allowed (default)

	private static final long serialVersionUID = 6143504164927898177L;

	// JSON property keys
	private static final String expiryKey = "expiry";

	private static final String htmlKey = "html";

	private static final String widthKey = "";
	private static final String heightKey = "";
	private static final String fullScreenKey = "fullScreen";
	private static final String positionXKey = "positionX";
	private static final String positionYKey = "positionY";
	private static final String keepAspectRatioKey = "keepAspectRatio";
	private static final String maskAlphaKey = "maskAlpha";
	private static final String closeDelayKey = "closeDelay";
	private static final String closeSizeKey = "closeSize";
	private static final String closeTrackingUrlsKey = "closeTrackingUrls";
	private static final String clickTrackingUrlsKey = "clickTrackingUrls";
	/**
	 * Lookups for cacheKey, allowSkipKey, autoPlayKey, keepAspectRatioKey, mediaUrlKey, every
	 * media*Key, allowMediaNotifierKey, mediaNotifierPercentKey and the five *HtmlKey names below
	 * are made on the object stored under videoKey, not on the top-level ad object.
	 */
	private static final String videoKey = "video";
	private static final String cacheKey = "cache";
	private static final String allowSkipKey = "allowSkip";
	private static final String autoPlayKey = "autoPlay";

	private static final String mediaUrlKey = "mediaUrl";

	private static final String mediaStartUrlsKey = "mediaStartUrls";
	private static final String mediaEndUrlsKey = "mediaEndUrls";

	private static final String mediaSkipUrlsKey = "mediaSkipUrls";
	private static final String mediaReplayUrlsKey = "mediaReplayUrls";
	private static final String mediaProgress25UrlsKey = "mediaProgress25Urls";
	private static final String mediaProgress50UrlsKey = "mediaProgress50Urls";
	private static final String mediaProgress75UrlsKey = "mediaProgress75Urls";
	private static final String mediaMuteUrlsKey = "mediaMuteUrls";
	private static final String mediaUnmuteUrlsKey = "mediaUnmuteUrls";
	private static final String mediaPauseUrlsKey = "mediaPauseUrls";
	private static final String mediaResumeUrlsKey = "mediaResumeUrls";

	private static final String mediaFullscreenUrlsKey = "mediaFullscreenUrls";
	private static final String mediaExitFullscreenUrlsKey = "mediaExitFullscreenUrls";
	private static final String mediaAcceptInvitationUrlsKey = "mediaAcceptInvitationUrls";

	private static final String allowMediaNotifierKey = "allowMediaNotifier";
	private static final String mediaNotifierPercentKey = "mediaNotifierPercent";

	private static final String mediaIdKey = "mediaId";
	private static final String mediaExpiryKey = "mediaExpiry";

	private static final String backgroundHtmlKey = "backgroundHtml";
	private static final String startingHtmlKey = "startingHtml";
	private static final String overlayHtmlKey = "overlayHtml";
	private static final String endingHtmlKey = "endingHtml";
	private static final String invitationHtmlKey = "invitationHtml";

	/**
	 * These keys and the ones down to htmlResourceUrlsKey are read from the top-level ad object,
	 * each one optional with its own default.
	 */
	private static final String impressionUrlsKey = "impressionUrls";
	private static final String displayOnCompleteKey = "displayOnComplete";
	private static final String orientationKey = "orientation";

	private static final String marketplaceAppIdKey = "marketplaceAppId";
	private static final String clickOpenNativeKey = "clickOpenNative";
	private static final String resourceUrlKey = "resourceUrl";
	
	private static final String appDetectedTrackingUrlKey = "appDetectedTrackingUrl";
	private static final String appDetectedOpenKey = "appDetectedOpen";
	private static final String appDetectedTimeKey = "appDetectedTime";
	
	/**
	 * Names an array of objects; each accepted element becomes one Triple in htmlResourceUrls.
	 */
	private static final String htmlResourceUrlsKey	= "htmlResourceUrls";

	// JSON properties with Defaults
	private boolean fullScreen;
	/**
	 * Kept as the raw integer sent in the video object (default 0), unlike autoPlay and
	 * keepAspectRatio, which become true only when the sent value equals 1.
	 */
	private int allowSkip;
	private boolean autoPlay;
	private int width;
	private int height;
	private int positionX;
	private int positionY;
	private boolean keepAspectRatio;
	/**
	 * Defaults to 0.5 when the JSON value is absent or is not a string that Float.parseFloat
	 * accepts.
	 */
	private float maskAlpha;
	private int closeDelay;
	/**
	 * Defaults to 30 and closeDelay to 0 when their keys are absent.
	 */
	private int closeSize;

	// tracking urls
	private ArrayList<String> closeTrackingUrls;
	private ArrayList<String> clickTrackingUrls;

	// communicated properties
	private int cache;

	/**
	 * The factory sets this list and the other media URL lists from jsonArrayToArrayList, so they
	 * are empty rather than null when the video object or its key is missing.
	 */
	private ArrayList<String> mediaStartUrls;
	private ArrayList<String> mediaEndUrls;
	private ArrayList<String> mediaSkipUrls;
	private ArrayList<String> mediaReplayUrls;
	private ArrayList<String> mediaProgress25Urls;
	private ArrayList<String> mediaProgress50Urls;
	private ArrayList<String> mediaProgress75Urls;
	private ArrayList<String> mediaMuteUrls;
	private ArrayList<String> mediaUnmuteUrls;
	private ArrayList<String> mediaPauseUrls;
	private ArrayList<String> mediaResumeUrls;

	private ArrayList<String> mediaFullscreenUrls;
	private ArrayList<String> mediaExitFullscreenUrls;
	private ArrayList<String> mediaAcceptInvitationUrls;
	/**
	 * Stays null when the JSON has no impressionUrlsKey, unlike the ArrayList fields above, which
	 * the factory always fills.
	 */
	private List<String> impressionUrls;

	private int allowMediaNotifier;
	/**
	 * Default 100; like allowMediaNotifier (default 0), it is stored exactly as sent, with no
	 * range check.
	 */
	private int mediaNotifierPercent;

	/**
	 * Set by the factory only when the sent integer equals 1; any other value, or a missing key,
	 * leaves it false.
	 */
	private boolean displayOnComplete = false;

	private int orientation;
	private String marketplaceAppId;
	/**
	 * True only when the sent clickOpenNative value equals 1.
	 */
	private boolean openNative = false;
	private String resourceUrl;
	
	private String appDetectedTrackingUrl;
	private boolean appDetectedAutoOpen;
	/**
	 * The factory's default is the product 60*60*24*30 = 2,592,000 when the key is absent.
	 */
	private int appDetectedTimeWindow;
	
	/**
	 * Marked transient, so Java serialization skips it and a deserialized instance holds null here
	 * whatever the parsed ad had.
	 */
	private transient List<Triple<URL, String, String>> htmlResourceUrls;

	// tracking properties
	private long timeStamp;

	// cache properties
	private long cacheExpiry = AppConstants.CACHE_EXPIRY;

	// main html
	private String html;

	// main video url
	private String mediaLocalPath;
	/**
	 * Its presence in the video object is the only thing the factory uses to set video, and it is
	 * the input for the fallback mediaId.
	 */
	private String mediaUrl;
	private String backgroundHtml;
	private String startingHtml;
	private String overlayHtml;
	private String endingHtml;
	private String invitationHtml;

	/**
	 * Either sent explicitly or derived from mediaUrl in the factory; it stays null when neither
	 * is present.
	 */
	private String mediaId;
	/**
	 * Read with getInt and widened to long; it stays 0 when the video object lacks the key.
	 */
	private long mediaExpiry;
	/**
	 * Not tied to mediaUrl after construction, so later calls to setMediaUrl or setVideo can make
	 * the two disagree.
	 */
	private boolean video;

	/**
	 * Builds an AppAd from the server JSON, or returns null when the input is null or a required
	 * field cannot be read. Required top-level keys are positionX, positionY, fullScreen,
	 * closeTrackingUrls and clickTrackingUrls. Every other key has a default. A JSONException from
	 * a required read is caught, logged and turned into null. Exceptions of other types are not
	 * caught here.
	 */
	public static AppAd createWithJsonData(JSONObject jsonObject) {
		// A null input is logged and rejected before any lookup.
		if (jsonObject == null) {
			AppLog.e("", AppJSInterface.decode(""));
			return null;
		} else {
			// Expiry is fully optional: any exception from getLong, such as a missing key or a
			// non-numeric value, keeps AppConstants.CACHE_EXPIRY.
			long cacheExpiry = AppConstants.CACHE_EXPIRY;
			try {
				cacheExpiry = jsonObject.getLong(expiryKey);
			} catch (Exception e) {

			}

			// html properties
			try {
				// The value is cast to String, so the html entry is expected to be a JSON string;
				// a missing key gives an empty string, not null.
				String html = jsonObject.has(htmlKey) ? (String) (jsonObject
						.get(htmlKey)) : "";

				int width = jsonObject.has(widthKey) ? jsonObject
						.getInt(widthKey) : 0;

				int height = jsonObject.has(heightKey) ? jsonObject
						.getInt(heightKey) : 0;

				// Integer flags become booleans by comparing with 1, so 2 or -1 count as false.
				boolean displayOnComplete = jsonObject
						.has(displayOnCompleteKey) ? jsonObject
						.getInt(displayOnCompleteKey) == 1 : false;

				int orientation = jsonObject.has(orientationKey) ? jsonObject
						.getInt(orientationKey) : 0;

				// These getInt and getJSONArray calls have no has() guard, so a missing or
				// mistyped value throws JSONException and the outer catch returns null.
				int positionX = jsonObject.getInt(positionXKey);

				int positionY = jsonObject.getInt(positionYKey);

				JSONArray closeTrackingJsonArray = jsonObject
						.getJSONArray(closeTrackingUrlsKey);

				JSONArray clickTrackingJsonArray = jsonObject
						.getJSONArray(clickTrackingUrlsKey);

				// fullScreen is required and is true only for the integer 1.
				boolean fullScreen = jsonObject.getInt(fullScreenKey) == 1;

				// Only a string value is parsed: "0.8" gives 0.8f, while a bare JSON number fails
				// the String cast, is caught below and leaves 0.5f.
				float maskAlpha = 0.5f;
				try {
					String maskAlphaString = (String) jsonObject
							.get(maskAlphaKey);
					maskAlpha = Float.parseFloat(maskAlphaString);
				} catch (Exception e) {
					// this is an optional value.
				}

				String resourceUrl = jsonObject.has(resourceUrlKey) ? jsonObject.getString(resourceUrlKey) : null;

				boolean openNative = jsonObject.has(clickOpenNativeKey) ? jsonObject
						.getInt(clickOpenNativeKey) == 1 : false;

				int closeDelay = jsonObject.has(closeDelayKey) ? jsonObject.getInt(closeDelayKey) : 0;

				// closeSize falls back to 30 when the key is absent.
				int closeSize = jsonObject.has(closeSizeKey) ? jsonObject.getInt(closeSizeKey) : 30;

				String marketplaceAppId = jsonObject.has(marketplaceAppIdKey) ? jsonObject.getString(marketplaceAppIdKey) : null;

				String appDetectedTrackingUrl = jsonObject.has(appDetectedTrackingUrlKey) ? jsonObject.getString(appDetectedTrackingUrlKey) : "";
 
				boolean appDetectedAutoOpen = jsonObject.has(appDetectedOpenKey) ? jsonObject.getInt(appDetectedOpenKey) == 1 : false;
	 
				// appDetectedTimeWindow falls back to 2,592,000, the value of 60*60*24*30.
				int appDetectedTimeWindow = jsonObject.has(appDetectedTimeKey) ? jsonObject.getInt(appDetectedTimeKey) : 60*60*24*30;
 
				// load resources urls
				List<Triple<URL, String, String>> htmlResourceUrls = null;
				
				// The list is created only when the key exists, so an absent key leaves
				// htmlResourceUrls null, while a present but empty array gives an empty list.
				if (jsonObject.has(htmlResourceUrlsKey)) {
					JSONArray htmlResourceUrlsArray = jsonObject.getJSONArray(htmlResourceUrlsKey);
					
					htmlResourceUrls = new ArrayList<Triple<URL, String, String>>();
					
					// getJSONObject is outside the per-entry try, so an element that is not an
					// object throws JSONException to the outer catch and the whole ad is rejected.
					for (int i = 0; i < htmlResourceUrlsArray.length(); i ++) {
						JSONObject htmlResourcePairObject = htmlResourceUrlsArray.getJSONObject(i);
						
						try {
							// Each entry is matched against one of two field layouts; in either
							// branch a URL and two strings are read and wrapped in a Triple.
							// Entries matching neither branch are silently left out. A malformed
							// URL or a missing field throws inside this try and drops only that
							// entry.
							if (AppWakeLock.unmask("").equals(htmlResourcePairObject.getString(AppJSInterface.decode("")))) {
								htmlResourceUrls.add(new Triple<URL, String, String>(new URL(htmlResourcePairObject.getString(AppWakeLock.unmask(""))), htmlResourcePairObject.getString(AppJSInterface.decode("")), htmlResourcePairObject.getString(AppWakeLock.unmask(""))));
							} else if (AppJSInterface.decode("").equals(htmlResourcePairObject.getString(AppWakeLock.unmask("")))) {
								htmlResourceUrls.add(new Triple<URL, String, String>(new URL(htmlResourcePairObject.getString(AppJSInterface.decode(""))), htmlResourcePairObject.getString(AppWakeLock.unmask("")), htmlResourcePairObject.getString(AppJSInterface.decode(""))));
							}
						} catch (Exception e) {
							// invalid entries are skipped
						}
					}
				}
				
				// protocol urls
				List<String> impressionArray = null;

				// Impression URLs are optional; when present they pass through
				// jsonArrayToArrayList, which drops elements it cannot read as strings.
				if (jsonObject.has(impressionUrlsKey)) {
					impressionArray = jsonArrayToArrayList(jsonObject
							.getJSONArray(impressionUrlsKey));
				}

				// video objects
				try {
					// Defaults used when the video object or any of its keys is absent: cache mode
					// CACHE_DISPLAY_OR_CACHE, no skip, autoplay and aspect ratio on, notifier off
					// at 100 percent.
					int cache = CACHE_DISPLAY_OR_CACHE;
					int allowSkip = 0;
					boolean autoPlay = true;
					boolean keepAspectRatio = true;

					String mediaUrl = null;

					String backgroundHtml = null;
					String startingHtml = null;
					String overlayHtml = null;
					String endingHtml = null;
					String invitationHtml = null;

					JSONArray mediaStartUrlsJsonArray = null;
					JSONArray mediaEndUrlsJsonArray = null;
					JSONArray mediaSkipUrlsJsonArray = null;
					JSONArray mediaReplayUrlsJsonArray = null;
					JSONArray mediaProgress25UrlsJsonArray = null;
					JSONArray mediaProgress50UrlsJsonArray = null;
					JSONArray mediaProgress75UrlsJsonArray = null;
					JSONArray mediaMuteUrlsJsonArray = null;
					JSONArray mediaUnmuteUrlsJsonArray = null;
					JSONArray mediaPauseUrlsJsonArray = null;
					JSONArray mediaResumeUrlsJsonArray = null;

					JSONArray mediaFullscreenUrlsJsonArray = null;
					JSONArray mediaExitFullscreenUrlsJsonArray = null;
					JSONArray mediaAcceptInvitationUrlsJsonArray = null;

					int allowMediaNotifier = 0;
					int mediaNotifierPercent = 100;

					String mediaId = null;
					long mediaExpiry = 0;

					// Each video field is read only if present, so a partial video object keeps
					// the defaults above for the rest; a present key with the wrong type still
					// throws JSONException to the inner catch.
					if (jsonObject.has(videoKey)) {
						JSONObject videoJsonObject = jsonObject
								.getJSONObject(videoKey);
						if (videoJsonObject.has(cacheKey)) {
							cache = videoJsonObject.getInt(cacheKey);
						}

						if (videoJsonObject.has(allowSkipKey)) {
							allowSkip = videoJsonObject.getInt(allowSkipKey);
						}

						if (videoJsonObject.has(autoPlayKey)) {
							autoPlay = videoJsonObject.getInt(autoPlayKey) == 1;
						}

						if (videoJsonObject.has(keepAspectRatioKey)) {
							keepAspectRatio = videoJsonObject
									.getInt(keepAspectRatioKey) == 1;
						}

						if (videoJsonObject.has(mediaStartUrlsKey)) {
							mediaStartUrlsJsonArray = videoJsonObject.getJSONArray(mediaStartUrlsKey);
						}

						if (videoJsonObject.has(mediaEndUrlsKey)) {
							mediaEndUrlsJsonArray = videoJsonObject.getJSONArray(mediaEndUrlsKey);
						}

						if (videoJsonObject.has(mediaSkipUrlsKey)) {
							mediaSkipUrlsJsonArray = videoJsonObject.getJSONArray(mediaSkipUrlsKey);
						}

						if (videoJsonObject.has(mediaReplayUrlsKey)) {
							mediaReplayUrlsJsonArray = videoJsonObject.getJSONArray(mediaReplayUrlsKey);
						}

						if (videoJsonObject.has(mediaUrlKey)) {
							mediaUrl = videoJsonObject.getString(mediaUrlKey);
						}

						if (videoJsonObject.has(backgroundHtmlKey)) {
							backgroundHtml = videoJsonObject
									.getString(backgroundHtmlKey);
						}

						if (videoJsonObject.has(startingHtmlKey)) {
							startingHtml = videoJsonObject
									.getString(startingHtmlKey);
						}

						if (videoJsonObject.has(overlayHtmlKey)) {
							overlayHtml = videoJsonObject
									.getString(overlayHtmlKey);
						}

						if (videoJsonObject.has(endingHtmlKey)) {
							endingHtml = videoJsonObject.getString(endingHtmlKey);
						}

						if (videoJsonObject.has(invitationHtmlKey)) {
							invitationHtml = videoJsonObject
									.getString(invitationHtmlKey);
						}

						if (videoJsonObject.has(mediaProgress25UrlsKey)) {
							mediaProgress25UrlsJsonArray = videoJsonObject.getJSONArray(mediaProgress25UrlsKey);
						}

						if (videoJsonObject.has(mediaProgress50UrlsKey)) {
							mediaProgress50UrlsJsonArray = videoJsonObject.getJSONArray(mediaProgress50UrlsKey);
						}

						if (videoJsonObject.has(mediaProgress75UrlsKey)) {
							mediaProgress75UrlsJsonArray = videoJsonObject.getJSONArray(mediaProgress75UrlsKey);
						}

						if (videoJsonObject.has(allowMediaNotifierKey)) {
							allowMediaNotifier = videoJsonObject.getInt(allowMediaNotifierKey);
						}

						if (videoJsonObject.has(mediaNotifierPercentKey)) {
							mediaNotifierPercent = videoJsonObject.getInt(mediaNotifierPercentKey);
						}

						if (videoJsonObject.has(mediaMuteUrlsKey)) {
							mediaMuteUrlsJsonArray = videoJsonObject.getJSONArray(mediaMuteUrlsKey);
						}

						if (videoJsonObject.has(mediaUnmuteUrlsKey)) {
							mediaUnmuteUrlsJsonArray = videoJsonObject.getJSONArray(mediaUnmuteUrlsKey);
						}

						if (videoJsonObject.has(mediaPauseUrlsKey)) {
							mediaPauseUrlsJsonArray = videoJsonObject.getJSONArray(mediaPauseUrlsKey);
						}

						if (videoJsonObject.has(mediaResumeUrlsKey)) {
							mediaResumeUrlsJsonArray = videoJsonObject.getJSONArray(mediaResumeUrlsKey);
						}

						if (videoJsonObject.has(mediaFullscreenUrlsKey)) {
							mediaFullscreenUrlsJsonArray = videoJsonObject.getJSONArray(mediaFullscreenUrlsKey);
						}

						if (videoJsonObject.has(mediaExitFullscreenUrlsKey)) {
							mediaExitFullscreenUrlsJsonArray = videoJsonObject.getJSONArray(mediaExitFullscreenUrlsKey);
						}

						if (videoJsonObject.has(mediaAcceptInvitationUrlsKey)) {
							mediaAcceptInvitationUrlsJsonArray = videoJsonObject.getJSONArray(mediaAcceptInvitationUrlsKey);
						}

						// An explicit mediaId wins; otherwise the id is derived from mediaUrl's
						// bytes through AppEncryption.sha1, so the same URL always yields the same
						// id. getBytes uses the platform default charset.
						if (videoJsonObject.has(mediaIdKey)) {
							mediaId = videoJsonObject.getString(mediaIdKey);
						} else if (mediaUrl != null) {
							mediaId = AppEncryption.sha1(mediaUrl.getBytes());
						}

						// mediaExpiry is read with getInt, so it keeps the 0 default when absent.
						if (videoJsonObject.has(mediaExpiryKey)) {
							mediaExpiry = videoJsonObject.getInt(mediaExpiryKey);
						}

						// Debug log of the three progress arrays, which print as null when their
						// keys were missing.
						AppLog.d("",
								AppJSInterface.decode("")
										+ mediaProgress25UrlsJsonArray
										+ AppWakeLock.unmask("")
										+ mediaProgress50UrlsJsonArray
										+ AppJSInterface.decode("")
										+ mediaProgress75UrlsJsonArray);
					}
					// From here the parsed locals are copied into a new instance; nothing below
					// reads the JSON again.
					AppAd appAd = new AppAd();

					// An ad counts as video exactly when the video object supplied mediaUrl; a
					// video object without mediaUrl still sets cache, skip and HTML fields but
					// leaves video false.
					boolean isVideo = mediaUrl != null;

					appAd.setWidth(width);
					appAd.setHeight(height);
					appAd.setFullScreen(fullScreen);
					appAd.setPositionX(positionX);
					appAd.setPositionY(positionY);
					appAd.setMaskAlpha(maskAlpha);
					// jsonArrayToArrayList turns a null array into an empty list, so every list
					// setter below receives a non-null list.
					appAd.setCloseTrackingUrls(jsonArrayToArrayList(closeTrackingJsonArray));
					appAd.setClickTrackingUrls(jsonArrayToArrayList(clickTrackingJsonArray));
					appAd.setHtml(html);
					appAd.setVideo(isVideo);
					appAd.setCache(cache);
					appAd.setCacheExpiry(cacheExpiry);
					appAd.setAllowSkip(allowSkip);
					appAd.setAutoPlay(autoPlay);
					appAd.setKeepAspectRatio(keepAspectRatio);
					appAd.setOrientation(orientation);

					appAd.setMediaUrl(mediaUrl);
					// The local path always starts null, and the timestamp below starts at 0.
					appAd.setMediaLocalPath(null);
					appAd.setBackgroundHtml(backgroundHtml);
					appAd.setStartingHtml(startingHtml);
					appAd.setOverlayHtml(overlayHtml);
					appAd.setEndingHtml(endingHtml);
					appAd.setInvitationHtml(invitationHtml);

					appAd.setTimeStamp(0);

					// Arrays left null because their keys were absent become empty lists here.
					appAd.setMediaStartUrls(jsonArrayToArrayList(mediaStartUrlsJsonArray));
					appAd.setMediaEndUrls(jsonArrayToArrayList(mediaEndUrlsJsonArray));
					appAd.setMediaSkipUrls(jsonArrayToArrayList(mediaSkipUrlsJsonArray));
					appAd.setMediaReplayUrls(jsonArrayToArrayList(mediaReplayUrlsJsonArray));

					appAd.setMediaMuteUrls(jsonArrayToArrayList(mediaMuteUrlsJsonArray));
					appAd.setMediaUnmuteUrls(jsonArrayToArrayList(mediaUnmuteUrlsJsonArray));
					appAd.setMediaPauseUrls(jsonArrayToArrayList(mediaPauseUrlsJsonArray));
					appAd.setMediaResumeUrls(jsonArrayToArrayList(mediaResumeUrlsJsonArray));

					appAd.setMediaFullscreenUrls(jsonArrayToArrayList(mediaFullscreenUrlsJsonArray));
					appAd.setMediaExitFullscreenUrls(jsonArrayToArrayList(mediaExitFullscreenUrlsJsonArray));
					appAd.setMediaAcceptInvitationUrls(jsonArrayToArrayList(mediaAcceptInvitationUrlsJsonArray));

					appAd.setMediaProgress25Urls(jsonArrayToArrayList(mediaProgress25UrlsJsonArray));
					appAd.setMediaProgress50Urls(jsonArrayToArrayList(mediaProgress50UrlsJsonArray));
					appAd.setMediaProgress75Urls(jsonArrayToArrayList(mediaProgress75UrlsJsonArray));

					appAd.setAllowMediaNotifier(allowMediaNotifier);
					appAd.setMediaNotifierPercent(mediaNotifierPercent);
					appAd.setMediaId(mediaId);
					appAd.setMediaExpiry(mediaExpiry);

					appAd.setDisplayOnComplete(displayOnComplete);
					appAd.setMarketplaceAppId(marketplaceAppId);
					appAd.setOpenNative(openNative);
					appAd.setResourceUrl(resourceUrl);
					
					appAd.setCloseDelay(closeDelay);
					appAd.setCloseSize(closeSize);

					appAd.setAppDetectedAutoOpen(appDetectedAutoOpen);
					appAd.setAppDetectedTimeWindow(appDetectedTimeWindow);
					appAd.setAppDetectedTrackingUrl(appDetectedTrackingUrl);
					
					// Passed through as built: null when the key was absent, possibly empty when
					// every entry was skipped.
					appAd.setHtmlResourceUrls(htmlResourceUrls);
					appAd.setImpressionUrls(impressionArray);

					return appAd;
				} catch (JSONException e) {
					// A type mismatch inside the video object rejects the whole ad, not just the
					// video part.
					AppLog.e("", AppWakeLock.unmask("") + e);
					return null;
				}
			} catch (JSONException e) {
				// Reached when a required top-level field is missing or mistyped, or when an
				// htmlResourceUrls element is not an object; control then falls to the null return
				// below.
				AppLog.e("", AppWakeLock.unmask("") + e);
			}
			return null;
		}

	}

	/**
	 * Reverses nothing and keeps the length: it walks the string from its last character backward,
	 * XOR-ing characters alternately with 0x5e and 0x3a. The last character always uses 0x5e, so
	 * for a three-character string indices 2 and 0 use 0x5e and index 1 uses 0x3a. Applying it
	 * twice returns the input, because XOR with the same mask undoes itself. A null argument
	 * throws NullPointerException at str.length().
	 */
	public static String unscramble(String str) {
		char[] c = new char[str.length()];
		int j = c.length;
		for (;;) {
			j--;
			if (j < 0)
				break;
			// The pre-decrement of j before each write lets an odd length stop after a 0x5e step
			// and an even length stop after a 0x3a step, with no index going below 0.
			c[j] = (char) (str.charAt(j) ^ 0x5e);
			if (--j < 0)
				break;
			c[j] = (char) (str.charAt(j) ^ 0x3a);
		}
		return new String(c);
	}

	/**
	 * Converts a JSON array to a new ArrayList of strings and never returns null. A null or empty
	 * array gives an empty list, which is what lets callers dereference the media lists without
	 * null checks.
	 */
	public static ArrayList<String> jsonArrayToArrayList(JSONArray jsonArray) {
		ArrayList<String> arrayList = new ArrayList<String>();
		if (jsonArray != null && jsonArray.length() != 0) {
			for (int index = 0; index < jsonArray.length(); index++) {
				try {
					// An element that getString rejects is skipped, so the result can be shorter
					// than the array and the remaining elements keep their order.
					arrayList.add(jsonArray.getString(index));
				} catch (Exception e) {

				}
			}
		}
		return arrayList;
	}

	public int getAllowMediaNotifier() {
		return allowMediaNotifier;
	}

	public int getAllowSkip() {
		return allowSkip;
	}

	public String getBackgroundHtml() {
		return backgroundHtml;
	}

	/**
	 * Returns one of CACHE_DISPLAY_ONLY (0), CACHE_CACHE_ONLY (1) or CACHE_DISPLAY_OR_CACHE (2)
	 * when the server sends one of them; the factory stores any integer it receives without
	 * checking the range.
	 */
	public int getCache() {
		return cache;
	}

	/**
	 * Either the sent expiry or AppConstants.CACHE_EXPIRY when the JSON had none or it could not
	 * be read as a long.
	 */
	public long getCacheExpiry() {
		return cacheExpiry;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up in this ad.
	 */
	public ArrayList<String> getClickTrackingUrls() {
		return clickTrackingUrls;
	}

	public int getCloseDelay() {
		return closeDelay;
	}

	public int getCloseSize() {
		return closeSize;
	}

	public ArrayList<String> getCloseTrackingUrls() {
		return closeTrackingUrls;
	}

	public String getEndingHtml() {
		return endingHtml;
	}

	public int getHeight() {
		return height;
	}

	public String getHtml() {
		return html;
	}

	/**
	 * May be null: the key was absent, or the instance came back through deserialization, which
	 * skips this transient field.
	 */
	public List<Triple<URL, String, String>> getHtmlResourceUrls() {
		return htmlResourceUrls;
	}
	
	/**
	 * May be null when the JSON had no impression URLs, so callers must check before iterating.
	 */
	public List<String> getImpressionUrls() {
		return impressionUrls;
	}

	public String getInvitationHtml() {
		return invitationHtml;
	}

	public String getMarketplaceAppId() {
		return marketplaceAppId;
	}

	/**
	 * 0.5 unless the JSON carried a parseable string value.
	 */
	public float getMaskAlpha() {
		return maskAlpha;
	}

	public ArrayList<String> getMediaAcceptInvitationUrls() {
		return mediaAcceptInvitationUrls;
	}

	public ArrayList<String> getMediaEndUrls() {
		return mediaEndUrls;
	}

	public ArrayList<String> getMediaExitFullscreenUrls() {
		return mediaExitFullscreenUrls;
	}

	public long getMediaExpiry() {
		return mediaExpiry;
	}

	public ArrayList<String> getMediaFullscreenUrls() {
		return mediaFullscreenUrls;
	}

	/**
	 * Null only when the video object had neither mediaId nor mediaUrl, or when there was no video
	 * object.
	 */
	public String getMediaId() {
		return mediaId;
	}

	/**
	 * The factory always starts this as null; only setMediaLocalPath gives it a value.
	 */
	public String getMediaLocalPath() {
		return mediaLocalPath;
	}

	public ArrayList<String> getMediaMuteUrls() {
		return mediaMuteUrls;
	}

	public int getMediaNotifierPercent() {
		return mediaNotifierPercent;
	}

	public ArrayList<String> getMediaPauseUrls() {
		return mediaPauseUrls;
	}

	public ArrayList<String> getMediaProgress25Urls() {
		return mediaProgress25Urls;
	}

	public ArrayList<String> getMediaProgress50Urls() {
		return mediaProgress50Urls;
	}

	public ArrayList<String> getMediaProgress75Urls() {
		return mediaProgress75Urls;
	}

	public ArrayList<String> getMediaReplayUrls() {
		return mediaReplayUrls;
	}

	public ArrayList<String> getMediaResumeUrls() {
		return mediaResumeUrls;
	}

	public ArrayList<String> getMediaSkipUrls() {
		return mediaSkipUrls;
	}

	public ArrayList<String> getMediaStartUrls() {
		return mediaStartUrls;
	}

	public ArrayList<String> getMediaUnmuteUrls() {
		return mediaUnmuteUrls;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public int getOrientation() {
		return orientation;
	}

	public String getOverlayHtml() {
		return overlayHtml;
	}

	public int getPositionX() {
		return positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public String getStartingHtml() {
		return startingHtml;
	}

	/**
	 * The factory sets 0; any other value comes from setTimeStamp.
	 */
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public int getWidth() {
		return width;
	}
	
	public boolean isAutoPlay() {
		return autoPlay;
	}

	public boolean isDisplayOnComplete() {
		return displayOnComplete;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	public boolean isOpenNative() {
		return openNative;
	}
	
	/**
	 * Reflects whether mediaUrl was present at parse time, not the current mediaUrl.
	 */
	public boolean isVideo() {
		return video;
	}

	/**
	 * An integer window with a 2,592,000 default from the factory; no unit is applied in this
	 * class.
	 */
	public int getAppDetectedTimeWindow() {
		return appDetectedTimeWindow;
	}

	public String getAppDetectedTrackingUrl() {
		return appDetectedTrackingUrl;
	}

	public boolean isAppDetectedAutoOpen() {
		return appDetectedAutoOpen;
	}

	public void setAllowMediaNotifier(int allowMediaNotifier) {
		this.allowMediaNotifier = allowMediaNotifier;
	}

	public void setAllowSkip(int allowSkip) {
		this.allowSkip = allowSkip;
	}
	
	public void setAppDetectedAutoOpen(boolean appDetectedAutoOpen) {
		this.appDetectedAutoOpen = appDetectedAutoOpen;
	}
	
	public void setAppDetectedTimeWindow(int appDetectedTimeWindow) {
		this.appDetectedTimeWindow = appDetectedTimeWindow;
	}
	
	public void setAppDetectedTrackingUrl(String appDetectedTrackingUrl) {
		this.appDetectedTrackingUrl = appDetectedTrackingUrl;
	}
	
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setBackgroundHtml(String backgroundHtml) {
		this.backgroundHtml = backgroundHtml;
	}

	/**
	 * Accepts any integer; only the three CACHE_* constants have a meaning defined in this class.
	 */
	public void setCache(int cache) {
		this.cache = cache;
	}

	public void setCacheExpiry(long cacheExpiry) {
		this.cacheExpiry = cacheExpiry;
	}

	/**
	 * Stores the caller's list by reference; passing null here breaks the non-null guarantee the
	 * factory otherwise gives.
	 */
	public void setClickTrackingUrls(ArrayList<String> clickTrackingUrls) {
		this.clickTrackingUrls = clickTrackingUrls;
	}

	public void setCloseDelay(int closeDelay) {
		this.closeDelay = closeDelay;
	}

	public void setCloseSize(int closeSize) {
		this.closeSize = closeSize;
	}

	public void setCloseTrackingUrls(ArrayList<String> closeTrackingUrls) {
		this.closeTrackingUrls = closeTrackingUrls;
	}
	
	public void setDisplayOnComplete(boolean displayOnComplete) {
		this.displayOnComplete = displayOnComplete;
	}

	public void setEndingHtml(String endingHtml) {
		this.endingHtml = endingHtml;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Replaces only the main HTML; the background, starting, overlay, ending and invitation
	 * fragments are separate fields.
	 */
	public void setHtml(String html) {
		this.html = html;
	}
	
	/**
	 * The list is held only in memory, since the field is transient and is lost on serialization.
	 */
	public void setHtmlResourceUrls(List<Triple<URL, String, String>> htmlResourceUrls) {
		this.htmlResourceUrls = htmlResourceUrls;
	}
	
	public void setImpressionUrls(List<String> impressionUrls) {
		this.impressionUrls = impressionUrls;
	}
	
	public void setInvitationHtml(String invitationHtml) {
		this.invitationHtml = invitationHtml;
	}
	
	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	public void setMarketplaceAppId(String marketplaceAppId) {
		this.marketplaceAppId = marketplaceAppId;
	}

	public void setMaskAlpha(float maskAlpha) {
		this.maskAlpha = maskAlpha;
	}

	public void setMediaAcceptInvitationUrls(ArrayList<String> mediaAcceptInvitationUrls) {
		this.mediaAcceptInvitationUrls = mediaAcceptInvitationUrls;
	}

	public void setMediaEndUrls(ArrayList<String> mediaEndUrls) {
		this.mediaEndUrls = mediaEndUrls;
	}

	public void setMediaExitFullscreenUrls(ArrayList<String> mediaExitFullscreenUrls) {
		this.mediaExitFullscreenUrls = mediaExitFullscreenUrls;
	}

	public void setMediaExpiry(long mediaExpiry) {
		this.mediaExpiry = mediaExpiry;
	}

	public void setMediaFullscreenUrls(ArrayList<String> mediaFullscreenUrls) {
		this.mediaFullscreenUrls = mediaFullscreenUrls;
	}

	/**
	 * Does not check that the id matches mediaUrl; the factory alone derives one from the other.
	 */
	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	/**
	 * Has no effect on isVideo or mediaUrl.
	 */
	public void setMediaLocalPath(String mediaLocalPath) {
		this.mediaLocalPath = mediaLocalPath;
	}

	public void setMediaMuteUrls(ArrayList<String> mediaMuteUrls) {
		this.mediaMuteUrls = mediaMuteUrls;
	}

	public void setMediaNotifierPercent(int mediaNotifierPercent) {
		this.mediaNotifierPercent = mediaNotifierPercent;
	}

	public void setMediaPauseUrls(ArrayList<String> mediaPauseUrls) {
		this.mediaPauseUrls = mediaPauseUrls;
	}

	public void setMediaProgress25Urls(ArrayList<String> mediaProgress25Urls) {
		this.mediaProgress25Urls = mediaProgress25Urls;
	}

	public void setMediaProgress50Urls(ArrayList<String> mediaProgress50Urls) {
		this.mediaProgress50Urls = mediaProgress50Urls;
	}

	public void setMediaProgress75Urls(ArrayList<String> mediaProgress75Urls) {
		this.mediaProgress75Urls = mediaProgress75Urls;
	}

	public void setMediaReplayUrls(ArrayList<String> mediaReplayUrls) {
		this.mediaReplayUrls = mediaReplayUrls;
	}

	public void setMediaResumeUrls(ArrayList<String> mediaResumeUrls) {
		this.mediaResumeUrls = mediaResumeUrls;
	}

	public void setMediaSkipUrls(ArrayList<String> mediaSkipUrls) {
		this.mediaSkipUrls = mediaSkipUrls;
	}

	public void setMediaStartUrls(ArrayList<String> mediaStartUrls) {
		this.mediaStartUrls = mediaStartUrls;
	}

	public void setMediaUnmuteUrls(ArrayList<String> mediaUnmuteUrls) {
		this.mediaUnmuteUrls = mediaUnmuteUrls;
	}

	/**
	 * Changing the URL here updates neither video nor mediaId, which the factory derived from the
	 * original URL.
	 */
	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}
	
	public void setOpenNative(boolean openNative) {
		this.openNative = openNative;
	}
	
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	
	public void setOverlayHtml(String overlayHtml) {
		this.overlayHtml = overlayHtml;
	}
	
	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}
	
	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}
	
	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}
	
	public void setStartingHtml(String startingHtml) {
		this.startingHtml = startingHtml;
	}		
	
	/**
	 * Any long is accepted and no clock is read here.
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	/**
	 * Sets the flag on its own, with no check against mediaUrl.
	 */
	public void setVideo(boolean video) {
		this.video = video;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * Builds one string by putting the results of AppJSInterface.decode and AppWakeLock.unmask
	 * between field values, in a fixed order.
	 */
	@Override
	public String toString() {
		StringBuilder ad = new StringBuilder();
		ad.append(AppJSInterface.decode(""));
		ad.append(width);
		ad.append(AppWakeLock.unmask(""));
		ad.append(height);
		ad.append(AppJSInterface.decode(""));
		ad.append(positionX);
		ad.append(AppWakeLock.unmask(""));
		ad.append(positionY);
		ad.append(AppJSInterface.decode(""));
		ad.append(fullScreen);
		ad.append(AppWakeLock.unmask(""));
		ad.append(maskAlpha);
		ad.append(AppJSInterface.decode(""));
		ad.append(cacheExpiry);
		ad.append(AppWakeLock.unmask(""));
		ad.append(closeTrackingUrls);
		ad.append(AppJSInterface.decode(""));
		ad.append(clickTrackingUrls);
		ad.append(AppWakeLock.unmask(""));
		ad.append(cacheExpiry);
		ad.append(AppJSInterface.decode(""));
		ad.append(timeStamp);
		ad.append(AppWakeLock.unmask(""));
		ad.append(html);
		ad.append(AppJSInterface.decode(""));
		// The progress, mute, fullscreen, invitation, pause and resume lists are dereferenced with
		// toString, so they must be non-null. Instances from createWithJsonData always have them,
		// because jsonArrayToArrayList never returns null. A bare new AppAd() without the list
		// setters throws NullPointerException here.
		ad.append(mediaProgress25Urls.toString());
		ad.append(AppWakeLock.unmask(""));
		ad.append(mediaProgress50Urls.toString());
		ad.append(AppJSInterface.decode(""));
		ad.append(mediaProgress75Urls.toString());
		ad.append(AppWakeLock.unmask(""));			
		ad.append(mediaMuteUrls.toString());
		ad.append(AppJSInterface.decode(""));
		ad.append(mediaUnmuteUrls.toString());
		ad.append(AppWakeLock.unmask(""));
		ad.append(mediaFullscreenUrls.toString());
		ad.append(AppJSInterface.decode(""));
		ad.append(mediaExitFullscreenUrls.toString());
		ad.append(AppWakeLock.unmask(""));
		ad.append(mediaAcceptInvitationUrls.toString());
		ad.append(AppJSInterface.decode(""));
		ad.append(mediaPauseUrls.toString());
		ad.append(AppWakeLock.unmask(""));
		ad.append(mediaResumeUrls.toString());

		return ad.toString();
	}
}
