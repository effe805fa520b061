/*
 * Runs a full-screen video ad: it downloads the ad's media file in the background, then builds a
 * black root layout holding an optional background web view, the video view and an overlay layout
 * with the overlay, dialog and close-button views. Playback starts when the overlay page reports
 * it has loaded, and after preparation a poller fires the 25/50/75 percent tracking URLs and the
 * media-notifier callback. Commands from the pages arrive through controlMedia and map to skip,
 * replay, mute, pause, resume and accept actions, each firing its own tracking URL list. One-shot
 * flags, reset in loadingModule, keep those events from firing twice per load. destroyAd tears
 * down the views, cached files and the hosting activity, and a static map shared by all instances
 * records downloads still in flight.
 */
package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppExceptionHandler;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.AppMediaDownloader;
import com.apptracker.android.util.Triple;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppVideoModuleController extends AppModuleControllerBase {

	/**
	 * Created by createVideoView and nulled on the UI thread by releaseViews; stopVideo, replay
	 * and setVideoHidden use it without a null check, so createVideoView must have run first.
	 */
	private AppVideoView videoView;
	/**
	 * rootLayout is tinted black and holds the background page and the video view; overlayLayout
	 * is added to it last so it draws on top, and updateLayout sizes and centres it.
	 */
	private RelativeLayout rootLayout, overlayLayout;
	/**
	 * Set by startPlayback and replay, cleared by stopVideo; pause acts only while it is true, and
	 * updateLayout fires fullscreen tracking only while it is true.
	 */
	private boolean videoPlaying;
	/**
	 * Set by pause and cleared by resume, so resume URLs fire only after a pause that really took
	 * effect.
	 */
	private boolean paused;
	private boolean activityStarted;
	private boolean startTracked;
	private boolean completed;
	private boolean endTracked;
	private boolean finishReported;
	private boolean progress25Tracked;
	private boolean progress50Tracked;
	private boolean progress75Tracked;
	/**
	 * Keeps onMediaFinished to at most one call per load; finishPlayback sets it true
	 * unconditionally, so no notification follows a finished playback.
	 */
	private boolean mediaNotified = false;
	private AppWebView dialogWebView, overlayWebView, backgroundWebView;
	private AppModuleLoaderListener loaderListener;
	/**
	 * True while an ending or invitation page is shown; startPlayback and replay clear it.
	 */
	private boolean endingDisplayed;
	/**
	 * skipRequested, skipAllowed and prepared form a handshake: the skip state is sent once,
	 * either when the skip command arrives after preparation or in onPrepared if the command came
	 * first.
	 */
	private boolean skipRequested;
	private boolean skipAllowed;
	private boolean prepared;
	/**
	 * Copied from the ad in loadingModule; updateLayout and the fallback starting page use them.
	 */
	private int adWidth, adHeight;
	boolean startingHtmlShown = true;
	/**
	 * Filled by pause and pushed back to the overlay by resume; both stay 0 until the first pause.
	 */
	int remainingSeconds;
	int skipRemaining;
	/**
	 * Set by the media player error listener and cleared when the player prepares.
	 */
	private boolean hasError;
	/**
	 * Keyed by placement id, a fixed infix and the ad timestamp; an entry is added when a download
	 * starts and removed in its completion callback.
	 */
	private static HashMap<String, AppAd> pendingDownloads = new HashMap<String, AppAd>();

	public AppVideoModuleController(Context context, AppModuleLoaderListener loaderListener) {
		// Only the loader listener is stored here; the ad and module name come later through
		// loadingModule, and the activity and handler through displayModuleInCurrentActivity.
		super();
		this.loaderListener = loaderListener;
	}

	/**
	 * Add the close button on top, add the button for loading.
	 */
	private void addCloseButton() {
		// add a close button on top
		int width = ad.getCloseSize();
		// The button is square, sized by the ad's close size, with margins of 10 percent of that
		// size from the top and right edges; a size of 45 gives 45 * 10 / 100 = 4 px after integer
		// division.
		int height = ad.getCloseSize();
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(width, height);
		marginParams.setMargins(0, height * 10 / 100, width * 10 / 100, 0);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// A tap runs onCloseClick, which fires the close tracking URLs and then destroyAd.
		final ImageButton buttonView = new ImageButton(activity);
		buttonView.setScaleType(ScaleType.FIT_CENTER);
		buttonView.setPadding(0, 0, 0, 0);
		buttonView.setBackgroundColor(Color.TRANSPARENT);
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseClick(dialogWebView);
			}
		});
		Bitmap closeBitmap = BitmapFactory.decodeFile(AppModuleCache.getResourceFolder() + AppFileEncryption.xorEncode("") + AppModuleCache.CLOSE_IMAGE);
		buttonView.setImageBitmap(closeBitmap);
		// With no delay the button is shown at once and the ready flag is set immediately.
		if (ad.getCloseDelay() == 0) {
			overlayLayout.addView(buttonView, layoutParams);
			ready = true;
		} else {
			// show a spinning loader until the close delay has passed
			Drawable loadImage = Drawable.createFromPath(AppModuleCache.getResourceFolder() + ATNativeAdOptions.unmask("") + AppModuleCache.LOAD_IMAGE);
			final ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setPadding(0, 0, 0, 0);
			imageView.setBackgroundDrawable(loadImage);
			// The spinner turns a full circle about its own centre every 2 seconds at constant
			// speed, repeating until the delayed task clears it.
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(2000);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setRepeatMode(Animation.RESTART);
			imageView.startAnimation(rotate);
			// An attached listener makes the spinner clickable, so taps on it are consumed rather
			// than passed to the page beneath.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			overlayLayout.addView(imageView, layoutParams);

			// After the delay in seconds, such as 5 giving 5000 ms, the spinner is swapped for the
			// button using the same layout params; destroyAd clears the handler first, so this
			// swap cannot run after teardown.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					imageView.clearAnimation();
					overlayLayout.removeView(imageView);
					overlayLayout.addView(buttonView, layoutParams);
					ready = true;
				}
			}, ad.getCloseDelay() * 1000);
		}
	}

	/**
	 * Tracks the media start urls.
	 */
	private void trackStartUrls() {
		ArrayList<String> mediaStartUrls = ad.getMediaStartUrls();
		AppLog.d("", AppFileEncryption.xorEncode("") + mediaStartUrls);
		// Each start URL is tracked in turn, and an exception from one URL is swallowed so the
		// rest still fire.
		if (mediaStartUrls != null && mediaStartUrls.size() > 0) {
			int i = 0;
			while (i < mediaStartUrls.size()) {
				try {
					trackUrl(mediaStartUrls.get(i++));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Checks if a placement video file is currently being downloaded.
	 * 
	 * @param placementId
	 *            the placement id
	 * @return true is a placement video file is currently being downloaded
	 */
	public static boolean isPlacementDownloading(String placementId) {
		for (Map.Entry<String, AppAd> pendingEntry : pendingDownloads.entrySet()) {
			// This is a prefix match on placement id plus infix, so an entry for any timestamp of
			// the placement counts as downloading.
			if (pendingEntry.getKey().indexOf(placementId + AppFileEncryption.xorEncode("")) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a video file is currently being downloaded.
	 * 
	 * @param placementId
	 *            the placement id
	 * @param timeStamp
	 *            the timestamp of the ad
	 * @return true is the video file is currently being downloaded
	 */
	public static boolean isVideoDownloading(String placementId, String timeStamp) {
		for (Map.Entry<String, AppAd> pendingEntry : pendingDownloads.entrySet()) {
			// This is an exact key match, so only the download for this placement and this
			// timestamp counts.
			if (pendingEntry.getKey().equals(placementId + ATNativeAdOptions.unmask("") + timeStamp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The media is downloaded into the folder and file name of the ad's cache file, and the key is
	 * recorded so the two checks above report it while it is in flight. The result is false on
	 * every path, so callers learn the outcome only through the loader callback.
	 */
	public static boolean loadVideoFile(final AppAd ad, final String placementId, final AppModuleLoader loader, final boolean display, final boolean callCompleted) {
		AppMediaDownloader.AppMediaDownloaderListener listener = new AppMediaDownloader.AppMediaDownloaderListener() {

			public void onCompleted(String fileName) {
				// notify the module loader here
				if (pendingDownloads.get(placementId + ATNativeAdOptions.unmask("") + ad.getTimeStamp()) != null) {
					pendingDownloads.remove(placementId + ATNativeAdOptions.unmask("") + ad.getTimeStamp());
				}

				// A null file name means the download failed, and no local path is stored.
				if (fileName == null) {
					AppLog.e("", ATNativeAdOptions.unmask(""));
					if (loader != null) {
						loader.onModuleCompleted("", display, callCompleted);
					}
				} else {
					// The ad is re-saved with its new local path, so a later load from cache finds
					// the video file.
					ad.setMediaLocalPath(fileName);
					// cache ad again!
					AppModuleCache.saveEncryptedAd(AppModuleCache.getFileName(placementId, ad, ""), ad);
					if (loader != null) {
						loader.onModuleCompleted("", display, callCompleted);
					}
				}
			}
		};

		// An ad with timestamp 0 starts no download and records no pending entry, so no callback
		// ever reaches the loader.
		if (ad.getTimeStamp() != 0) {
			File adFile = AppModuleCache.getFileName(placementId, ad, "");
			AppMediaDownloader.getInstance().downloadFileInBackground(ad.getMediaUrl(), adFile.getParent(), adFile.getName(), listener);
			pendingDownloads.put(placementId + ATNativeAdOptions.unmask("") + ad.getTimeStamp(), ad);
		}

		return false;

	}

	void releaseViews() {
		try {
			// The children are detached on the calling thread, and an exception here is logged so
			// the web views and player are still released below.
			if (overlayLayout != null) {
				overlayLayout.removeAllViews();
			}
			if (rootLayout != null) {
				rootLayout.removeAllViews();
			}
		} catch (Exception e) {
			AppLog.e("", AppFileEncryption.xorEncode("") + e.getMessage());
		}
		try {
			// The pages are destroyed and playback stopped on the UI thread; each field is nulled
			// so later releases and the progress poller skip it.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (dialogWebView != null) {
						dialogWebView.destroy();
						dialogWebView = null;
					}
					if (backgroundWebView != null) {
						backgroundWebView.destroy();
						backgroundWebView = null;
					}
					if (overlayWebView != null) {
						overlayWebView.destroy();
						overlayWebView = null;
					}
					if (videoView != null) {
						videoView.stopPlayback();
						videoView = null;
					}
				}
			});
		} catch (Exception e) {
			AppLog.e("", ATNativeAdOptions.unmask("") + e.getMessage());
		}
	}

	/**
	 * Stop the video and hide it in it's view for leaving it as black screen.
	 */
	void stopVideo() {
		// The stored paused position is reset to 0, and startPlayback and onPrepared subtract it
		// from the duration when they compute the seconds left.
		videoView.setLastPausedPosition(0);
		// setVideoHidden also hides the overlay page, so a stopped video leaves a black screen.
		setVideoHidden(true);
		videoView.stopPlayback();
		videoPlaying = false;
	}

	/**
	 * Shows or hides the overlay web view.
	 * 
	 * @param value
	 *            true to hide the overlay
	 */
	void setOverlayHidden(boolean value) {
		Log.d(ATNativeAdOptions.unmask(""), AppFileEncryption.xorEncode("") + value);
		// GONE rather than INVISIBLE frees the space as well; with no overlay page the call does
		// nothing.
		int visibility = value ? View.GONE : View.VISIBLE;
		if (overlayWebView != null) {
			overlayWebView.setVisibility(visibility);
		}
	}

	boolean launchActivity(Context context) {
		AppModuleActivity.startActivity(context, this, ad);
		// destroyAd finishes the activity only when this flag shows that this controller launched
		// it.
		activityStarted = true;
		return true;
	}

	boolean showBackground() {
		String html = ad.getBackgroundHtml();
		// With no background HTML the black, alpha-tinted root stays visible and false is
		// returned.
		if (html == null || html.length() == 0) {
			return false;
		}
		if (backgroundWebView == null) {
			backgroundWebView = new AppWebView(activity, this);
			backgroundWebView.setVisibilityControl(false);

		}
		// A reused page may still be attached, and a view can have only one parent, so it is
		// detached before being added again.
		ViewGroup viewParent = (ViewGroup) backgroundWebView.getParent();
		if (viewParent != null) {
			viewParent.removeView(backgroundWebView);
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// It is added to rootLayout before the video view, so it draws behind the video.
		rootLayout.addView(backgroundWebView, layoutParams);
		backgroundWebView.setLoadingURL(null);
		loadHtml(backgroundWebView, html);
		return true;
	}

	boolean showOverlay() {
		String html = ad.getOverlayHtml();
		if (html == null || html.length() == 0) {
			return false;
		}
		if (overlayWebView == null) {
			overlayWebView = new AppWebView(activity, this);
			overlayWebView.setVisibilityControl(false);
			// A transparent background lets the video show through the overlay page.
			overlayWebView.setBackgroundColor(Color.TRANSPARENT);
		}
		ViewGroup viewParent = (ViewGroup) overlayWebView.getParent();
		if (viewParent != null) {
			viewParent.removeView(overlayWebView);
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		overlayLayout.addView(overlayWebView, layoutParams);
		overlayWebView.setLoadingURL(null);
		loadHtml(overlayWebView, html);
		// The overlay is loaded hidden; when onAppModuleLoaded receives it, playback starts.
		setOverlayHidden(true);
		return true;
	}

	/**
	 * Start the playback of the video and send signals back for the playtime
	 * and/or the skip possibility if any is existing.
	 * 
	 * @return
	 */
	boolean startPlayback() {
		// Start URLs fire on every call, including the one that follows each overlay reload.
		trackStartUrls();
		videoView.start();
		videoPlaying = true;
		endingDisplayed = false;
		// send playtime remaining
		sendPlaybackRemaining((videoView.getDuration() - videoView.getLastPausedPosition()) / 1000);
		// seconds left until skipping is allowed
		int timeToSkip = (videoView.getSkipAllowTime() * 1000 - videoView.getLastPausedPosition()) / 1000;
		if (timeToSkip >= 0) {
			sendSkipRemaining(timeToSkip);
		}
		return true;
	}

	/**
	 * Set the audio volume.
	 * 
	 * @param value
	 *            mute true or unmute not
	 * @return true if the audio mute being changed
	 */
	boolean setMuted(boolean value) {
		boolean succeeded = false;
		if (videoView != null) {
			MediaPlayer mediaPlayer = videoView.getMediaPlayer();
			if (mediaPlayer != null) {
				// Muting sets both channels to 0 and unmuting sets both to 1.
				float volume = value ? 0 : 1;
				try {
					mediaPlayer.setVolume(volume, volume);
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.printStackTrace("", e);
				}
				// Success is reported even if setVolume threw; false comes back only when there is
				// no video view or no stored media player.
				succeeded = true;
				if (value) {
					ArrayList<String> mediaMuteUrls = ad.getMediaMuteUrls();
					AppLog.d("", ATNativeAdOptions.unmask("") + mediaMuteUrls);
					if (mediaMuteUrls != null && mediaMuteUrls.size() > 0) {
						int i = 0;
						while (i < mediaMuteUrls.size()) {
							trackUrl(mediaMuteUrls.get(i++));
						}
					}
				} else {
					ArrayList<String> mediaUnmuteUrls = ad.getMediaUnmuteUrls();
					AppLog.d("", AppFileEncryption.xorEncode("") + mediaUnmuteUrls);
					if (mediaUnmuteUrls != null && mediaUnmuteUrls.size() > 0) {
						int i = 0;
						while (i < mediaUnmuteUrls.size()) {
							trackUrl(mediaUnmuteUrls.get(i++));
						}
					}
				}
			}
		}
		return succeeded;
	}

	boolean showInvitation() {
		// The old dialog page is detached and dropped, so a new one is built on every call that
		// has invitation HTML.
		if (dialogWebView != null) {
			overlayLayout.removeView(dialogWebView);
			dialogWebView = null;
		}
		boolean loaded = false;
		String html = ad.getInvitationHtml();
		
		// With no invitation HTML nothing is shown and false is returned; acceptInvitation then
		// treats this as a click and destroys the ad.
		if (html == null || "".equals(html)) {
			loaded = false;
		} else {
			loaded = true;
			if (dialogWebView == null) {
				dialogWebView = new AppWebView(activity, this);
				dialogWebView.setBackgroundColor(Color.TRANSPARENT);
				dialogWebView.setVisibilityControl(false);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				ViewGroup viewParent = (ViewGroup) dialogWebView.getParent();
				if (viewParent != null) {
					viewParent.removeView(dialogWebView);
				}
				overlayLayout.addView(dialogWebView, layoutParams);
				dialogWebView.requestFocus();
			}
			setInvitationHidden(false);
			dialogWebView.setLoadingURL(null);
			loadHtml(dialogWebView, html);
		}
		if (loaded) {
			// Showing the invitation counts as the ending state, and the overlay page is blanked.
			endingDisplayed = true;
			if (overlayWebView != null)
				overlayWebView.clearView();
		}
		return loaded;
	}

	@SuppressLint("NewApi")
	void createVideoView() {
		videoView = new AppVideoView(activity, ad);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AppLog.w("", Triple.unscramble("") + what + ATNativeAdCollection.unmask("") + extra);
				// The player is kept so setMuted can still reach it; returning false makes the
				// media player call the completion listener next, which ends playback as if it had
				// finished normally.
				videoView.setMediaPlayer(mp);
				hasError = true;
				return false;
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				AppLog.d("", AppDeviceParamaters.decodeStringXor(""));
				// The prepared player is stored for setMuted, and any earlier error is cleared.
				videoView.setMediaPlayer(mp);
				hasError = false;
				prepared = true;
				// A skip command that arrived before preparation is answered here with the ad's
				// skip setting and the duration in whole seconds.
				if (skipRequested && !skipAllowed) {
					skipAllowed = true;
					int allowSkip = ad.getAllowSkip();
					int videoDuration = videoView.getDuration() / 1000;
					sendSkipState(allowSkip, videoDuration);
				}
				// send playtime remaining
				sendPlaybackRemaining((videoView.getDuration() - videoView.getLastPausedPosition()) / 1000);
				// seconds left until skipping is allowed
				int timeToSkip = (videoView.getSkipAllowTime() * 1000 - videoView.getLastPausedPosition()) / 1000;
				if (timeToSkip >= 0) {
					sendSkipRemaining(timeToSkip);
				}
				// poll the playback progress to send the progress tracking urls
				videoView.post(new Runnable() {

					@Override
					public void run() {
						if (videoView != null) {
							// Example: a 30000 ms video at position 7600 gives 0.253, which passes
							// the 25 percent mark.
							float currentPercent = (float) videoView.getCurrentPosition() / videoView.getDuration();
							// With notifier percent 80 on a 30000 ms video the callback fires at
							// the first poll at or past 24000 ms; notifiers set to 100 are handled
							// by finishPlayback instead.
							if (!mediaNotified && ad.getAllowMediaNotifier() == 1 && currentPercent * 100 >= ad.getMediaNotifierPercent()) {
								mediaNotified = true;
								if (moduleListener != null) {
									moduleListener.onMediaFinished(true);
								}
								AppLog.ui(BuildConfig.unscramble(""));
							}
							if (!progress25Tracked && currentPercent >= 0.25f) {
								AppLog.i("", AppWakeLock.unmask(""));
								progress25Tracked = true;
								ArrayList<String> mediaProgress25Urls = ad.getMediaProgress25Urls();
								if (mediaProgress25Urls != null && mediaProgress25Urls.size() > 0) {
									int i = 0;
									while (i < mediaProgress25Urls.size()) {
										try {
											String urlString = mediaProgress25Urls.get(i++);
											AppLog.i("", BuildConfig.unscramble("") + urlString);
											trackUrl(urlString);
										} catch (Exception e) {
											AppLog.e("", AppWakeLock.unmask("") + e.getMessage());
										}
									}
								} else {
									AppLog.i("", BuildConfig.unscramble(""));
								}
							}
							if (!progress50Tracked && currentPercent >= 0.5f) {
								AppLog.i("", AppWakeLock.unmask(""));
								progress50Tracked = true;
								ArrayList<String> mediaProgress50Urls = ad.getMediaProgress50Urls();
								if (mediaProgress50Urls != null && mediaProgress50Urls.size() > 0) {
									int i = 0;
									while (i < mediaProgress50Urls.size()) {
										try {
											String urlString = mediaProgress50Urls.get(i++);
											AppLog.i("", BuildConfig.unscramble("") + urlString);
											trackUrl(urlString);
										} catch (Exception e) {
											AppLog.e("", AppWakeLock.unmask("") + e.getMessage());
										}
									}
								} else {
									AppLog.i("", BuildConfig.unscramble(""));
								}
							}
							if (!progress75Tracked && currentPercent >= 0.75f) {
								AppLog.i("", AppWakeLock.unmask(""));
								progress75Tracked = true;
								ArrayList<String> mediaProgress75Urls = ad.getMediaProgress75Urls();
								if (mediaProgress75Urls != null && mediaProgress75Urls.size() > 0) {
									int i = 0;
									while (i < mediaProgress75Urls.size()) {
										try {
											String urlString = mediaProgress75Urls.get(i++);
											AppLog.i("", BuildConfig.unscramble("") + urlString);
											trackUrl(urlString);
										} catch (Exception e) {

										}
									}
								}
							}

							// Polling continues only while a quartile or an enabled notification
							// is still pending.
							if (!progress25Tracked || !progress50Tracked || !progress75Tracked || (!mediaNotified && ad.getAllowMediaNotifier() == 1)) {
								videoView.postDelayed(this, 500);
							}
						}
					}
				});
			}
		});
		// available only for api levels equal and above 17, avoid it for below
		// versions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// On API 17 and above, info events are logged and returned as not handled.
			videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					AppLog.w("", Triple.unscramble("") + what + AppExceptionHandler.xorDecode("") + extra);
					return false;
				}
			});
		}
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				AppLog.d("", AppWakeLock.unmask(""));
				// Natural completion, or an error passed on by the error listener, ends playback
				// as not skipped, so the end URLs fire.
				completed = true;
				finishPlayback(false);

			}
		});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// When the aspect ratio is kept the view is only centred, leaving its own measuring to fit
		// the video; otherwise it is pinned to all four edges of the root.
		if (ad.isKeepAspectRatio()) {
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		rootLayout.addView(videoView, layoutParams);
		// The path is set only after the listeners and layout are in place, so the prepare and
		// error callbacks reach them.
		videoView.setVideoPath(ad.getMediaLocalPath());
	}

	void setInvitationHidden(boolean value) {
		int visibility = value ? View.GONE : View.VISIBLE;
		// This dereferences dialogWebView directly, so callers need a dialog page to exist.
		dialogWebView.setVisibility(visibility);
	}

	boolean notifyAndLaunch(Context context) {
		// The loader hears that the module is displayed before the activity starts; destroyAd
		// later reports false.
		loaderListener.onModuleDisplayed(true);
		return launchActivity(context);
	}

	@Override
	public void controlMedia(WebView view, String operation) {
		AppLog.i("", ATNativeAdOptions.unmask("") + operation);
		if (operation.equalsIgnoreCase("")) {
			// The dialog is hidden and the overlay reloaded hidden; playback begins when that
			// overlay reports loaded through onAppModuleLoaded.
			setInvitationHidden(true);
			showOverlay();
			setOverlayHidden(true);
		} else if (operation.equalsIgnoreCase("")) {
			// This command finishes playback as skipped, so skip URLs fire instead of end URLs.
			finishPlayback(true);
		} else if (operation.equalsIgnoreCase("")) {
			stopVideo();
		} else if (operation.equalsIgnoreCase("")) {
			setMuted(true);
		} else if (operation.equalsIgnoreCase("")) {
			setMuted(false);
		} else if (operation.equalsIgnoreCase("")) {
			replay();
			setInvitationHidden(true);
		} else if (operation.equalsIgnoreCase("")) {
			// The request is recorded even before preparation; the skipAllowed guard keeps the
			// skip state from being sent twice.
			skipRequested = true;
			if (!skipAllowed && prepared && videoView != null) {
				skipAllowed = true;
				int videoDuration = videoView.getDuration() / 1000;
				int allowSkip = ad.getAllowSkip();
				sendSkipState(allowSkip, videoDuration);
			}
		} else if (operation.equalsIgnoreCase("")) {
			AppLog.d("", AppFileEncryption.xorEncode(""));
			pause();
		} else if (operation.equalsIgnoreCase("")) {
			AppLog.d("", ATNativeAdOptions.unmask(""));
			resume();
		} else if (operation.equalsIgnoreCase("")) {
			// no action
		} else if (operation.equalsIgnoreCase("")) {
			// no action
		} else if (operation.equalsIgnoreCase("")) {
			acceptInvitation();
		}
	}

	@Override
	public boolean deleteModuleLocalCache() {
		boolean deleted = false;
		try {
			// The module name serves as the placement id to locate the cache file; any failure is
			// swallowed and reported as false.
			File adFile = AppModuleCache.getFileName(moduleName, ad, "");
			deleted = AppModuleCache.deleteFilesByTimeStampOfAdFile(adFile);
		} catch (Exception e) {

		}
		return deleted;
	}

	public void destroyAd() {
		if (handler != null) {
			// Pending delayed tasks, such as the close-button swap, are cancelled first so none of
			// them touches the released layouts.
			handler.removeCallbacksAndMessages(null);
		}
		releaseViews();
		deleteModuleLocalCache();
		// Files sharing this ad's timestamp and any invalid videos are deleted, so a closed ad is
		// not replayed from cache.
		AppModuleCache.deleteInvalidVideos();
		if (loaderListener != null) {
			loaderListener.onModuleDisplayed(false);
		}
		if (activity != null && activityStarted) {
			activity.callFinish();
		}
		// The closed callback is sent only when a page has loaded, so a load that never showed
		// anything reports no close.
		if (initialized) {
			onClosed(moduleListener, moduleName);
		}
	}

	@Override
	public void destroyAd(WebView view) {
		AppLog.i("", AppFileEncryption.xorEncode(""));
		destroyAd();
	}

	@Override
	public void destroyModule() {
		// The flag is set before closing, so repeated calls do nothing; closing goes through
		// onCloseClick, so close URLs fire.
		if (!suppressClosedNotice) {
			suppressClosedNotice = true;
			onCloseClick(dialogWebView);
		}
	}

	public boolean displayModuleInCurrentActivity(Activity activity) {
		if (activity != null) {
			// The activity must be an AppModuleActivity or the cast throws; a null argument keeps
			// the activity already set.
			this.activity = (AppModuleActivity) activity;
		}
		// The no-argument Handler binds to the calling thread's looper, so this must run on a
		// looper thread such as the UI thread.
		handler = new Handler();
		rootLayout = new RelativeLayout(this.activity);
		overlayLayout = new RelativeLayout(this.activity);
		rootLayout.setBackgroundColor(Color.BLACK);
		// A mask alpha of 0.6 gives (int) 153 on the 0 to 255 scale.
		int alpha = (int) (ad.getMaskAlpha() * 255);
		rootLayout.getBackground().setAlpha(alpha);
		showBackground();

		// Autoplay loads the overlay so playback starts on its load; otherwise the starting page
		// and close button are shown first and the video waits.
		if (ad.isAutoPlay()) {
			createVideoView();
			showOverlay();
			setOverlayHidden(true);
		} else {
			createVideoView();
			startingHtmlShown = showStateHtml(false);
			if (!startingHtmlShown) {
			}
		}
		// The overlay layout goes in last, so it draws above the video, and before updateLayout,
		// whose parent check needs it attached.
		rootLayout.addView(overlayLayout);
		updateLayout(this.activity.getResources().getConfiguration().orientation);
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.activity.addContentView(rootLayout, adLayoutParams);
		return true;
	}

	void setVideoHidden(boolean value) {
		int visibility = value ? View.GONE : View.VISIBLE;
		videoView.setVisibility(visibility);
		// The overlay is hidden even when the video is shown again, as in replay.
		setOverlayHidden(true);
	}

	/**
	 * Send playback remaining to the received web view.
	 * 
	 * @param time
	 */
	void sendPlaybackRemaining(int time) {
		if (overlayWebView != null) {
			// The remaining seconds are pushed into the overlay page by loading a URL built around
			// the number; without an overlay page the value is dropped.
			overlayWebView.loadUrl(AppFileEncryption.xorEncode("") + time + ATNativeAdOptions.unmask(""));
		}
	}

	/**
	 * Load HTML string content in a certain web view.
	 * 
	 * @param view
	 * @param html
	 */
	void loadHtml(WebView view, String html) {
		// The base URL is built from the cache root and the module name, so relative references in
		// the HTML resolve under that module's folder.
		view.loadDataWithBaseURL(ATNativeAdOptions.unmask("") + AppModuleCache.getCacheRoot() + AppFileEncryption.xorEncode("") + moduleName + ATNativeAdOptions.unmask(""),
				html, AppFileEncryption.xorEncode(""), ATNativeAdOptions.unmask(""), null);
	}

	/**
	 * 
	 * @param skipped
	 *            true if the video is finished because it was skipped, false if
	 *            it's finished by watching
	 */
	void finishPlayback(boolean skipped) {
		// The video is stopped before anything else, so the ending page appears over a black
		// screen.
		stopVideo();
		// check if internet connection is available and if not we show the
		// internet dialog
		if (AppTracker.isInternetAvailable(activity.getApplicationContext())) {
			// With no ending page the finish counts as a click and the ad is destroyed at once;
			// the tracking below still runs afterwards.
			if (!showStateHtml(true)) {
				try {
					onClicked(moduleListener, moduleName, null);
					destroyAd();
				} catch (Exception e) {
					AppLog.printStackTrace("", e);
				}
			}
			if (skipped) {
				ArrayList<String> mediaSkipUrls = ad.getMediaSkipUrls();

				if (mediaSkipUrls != null && mediaSkipUrls.size() > 0) {
					// A skip counts as completed only when the ad has skip URLs to fire.
					completed = true;
					int i = 0;
					while (i < mediaSkipUrls.size()) {
						try {
							String urlString = mediaSkipUrls.get(i++);
							AppLog.i("", AppFileEncryption.xorEncode("") + urlString);
							trackUrl(urlString);
						} catch (Exception e) {

						}
					}

				}
			} else {
				if (moduleListener != null && hasError) {
				}
				ArrayList<String> mediaEndUrls = ad.getMediaEndUrls();
				if (mediaEndUrls != null && mediaEndUrls.size() > 0) {
					endTracked = true;
					int i = 0;
					while (i < mediaEndUrls.size()) {
						try {
							String urlString = mediaEndUrls.get(i++);
							AppLog.i("", ATNativeAdOptions.unmask("") + urlString);
							trackUrl(urlString);
						} catch (Exception e) {

						}
					}
				}
			}
			// Only a notifier threshold of exactly 100 is reported here, since lower thresholds
			// are handled by the poller; a skip reports false.
			if (!finishReported) {
				if (ad.getAllowMediaNotifier() == 1 && ad.getMediaNotifierPercent() == 100 && !mediaNotified) {
					mediaNotified = true;
					if (moduleListener != null) {
						moduleListener.onMediaFinished(!skipped);
					}
					AppLog.ui(AppFileEncryption.xorEncode(""));
				}
			}
			// Both flags are set unconditionally, so any later finish sends no notification.
			finishReported = true;
			mediaNotified = true;
		} else {
			// show the no internet connection dialog.
			AppWebView.showInternetDialog(activity.getApplicationContext());
			destroyModule();
		}
	}

	/**
	 * Sets the skip status for the video.
	 * 
	 * @param playSkipStatus
	 *            the play skip status
	 * @param videoDuration
	 *            the video duration
	 * @return true, if successful
	 */
	boolean sendSkipState(int playSkipStatus, int videoDuration) {
		boolean succeeded = false;
		// A negative status or duration is logged and rejected; true is returned even when there
		// is no overlay page to receive the state.
		if (playSkipStatus >= 0 && videoDuration >= 0) {
			StringBuilder command = new StringBuilder(AppFileEncryption.xorEncode(""));
			command.append(playSkipStatus);
			command.append(ATNativeAdOptions.unmask(""));
			command.append(videoDuration);
			command.append(AppFileEncryption.xorEncode(""));
			succeeded = true;
			if (overlayWebView != null)
				overlayWebView.loadUrl(command.toString());
		} else {
			AppLog.e("", AppFileEncryption.xorEncode("") + playSkipStatus + ATNativeAdOptions.unmask("") + videoDuration);
		}
		return succeeded;
	}

	boolean showAd(Context context) {
		// showAd and launchModule both pass through to notifyAndLaunch and always return true.
		launchModule(context);
		return true;
	}

	boolean launchModule(Context context) {
		notifyAndLaunch(context);
		return true;
	}

	boolean cacheAd(String placementId, AppAd ad) {
		// The ad is saved encrypted under its placement's cache file name.
		return AppModuleCache.saveEncryptedAd(AppModuleCache.getFileName(placementId, ad, ""), ad);
	}

	/**
	 * Send skip remaining number of seconds to the overlay web view.
	 * 
	 * @param time
	 *            the seconds remaining
	 */
	void sendSkipRemaining(int time) {
		if (overlayWebView != null) {
			// A negative count is never sent, because both callers check for one first.
			overlayWebView.loadUrl(ATNativeAdOptions.unmask("") + time + AppFileEncryption.xorEncode(""));
		}
	}

	/**
	 * Loads to the web view the starting or the ending html code.
	 * 
	 * @param state
	 *            - the ending state
	 * @return true if the html was loaded
	 */
	boolean showStateHtml(boolean state) {
		boolean loaded = false;
		AppLog.d("", AppFileEncryption.xorEncode("") + state);
		// The old dialog page is detached and dropped, so every call that gets past the ending
		// check builds a fresh one.
		if (dialogWebView != null) {
			overlayLayout.removeView(dialogWebView);
			dialogWebView = null;
		}
		String html;
		if (state) {
			html = ad.getEndingHtml();
			// With no ending HTML, false is returned after the old dialog has been removed and
			// nothing new is shown.
			if (html == null || "".equals(html)) {
				return loaded;
			} else {
				loaded = true;
			}
		} else {
			html = ad.getStartingHtml();
			if (html == null || "".equals(html)) {
				// With no starting HTML a fallback page is formatted from the ad height and then
				// the width; it is still shown, but false is returned.
				html = String.format(ATNativeAdOptions.unmask(""), adHeight, adWidth);
				loaded = false;
			} else {
				loaded = true;
			}
		}
		AppLog.d("", AppFileEncryption.xorEncode(""));
		if (dialogWebView == null) {
			dialogWebView = new AppWebView(activity, this);
			dialogWebView.setBackgroundColor(Color.TRANSPARENT);
			dialogWebView.setVisibilityControl(false);
			dialogWebView.setOpenNative(ad.isOpenNative());

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			ViewGroup viewParent = (ViewGroup) dialogWebView.getParent();
			if (viewParent != null) {
				viewParent.removeView(dialogWebView);
			}
			overlayLayout.addView(dialogWebView, layoutParams);
			dialogWebView.requestFocus();
		}
		setInvitationHidden(false);
		// A close button is added on every call that shows a page, starting or ending.
		addCloseButton();
		dialogWebView.setLoadingURL(null);
		loadHtml(dialogWebView, html);
		// Only the ending state marks the ending as displayed and blanks the overlay page.
		if (state) {
			endingDisplayed = true;
			AppLog.d("", ATNativeAdOptions.unmask(""));
			if (overlayWebView != null)
				overlayWebView.clearView();
		}
		return loaded;
	}

	@Override
	public void hideElements(WebView view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		// The given page and the whole overlay layout are hidden together; showElements reverses
		// both.
		overlayLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean isDisplayOnComplete() {
		return ad.isDisplayOnComplete();
	}

	/**
	 * Returns true if the ending or invitation html web page is displayed.
	 * 
	 * @return
	 */
	public boolean isEndingInterstitialDisplayed() {
		return endingDisplayed;
	}

	@Override
	public boolean isModuleLoaded() {
		// This is set by the first page load in onAppModuleLoaded and cleared by loadingModule.
		return initialized;
	}

	/**
	 * Returns true while the video is playing.
	 * 
	 * @return
	 */
	public boolean isVideoPlaying() {
		return videoPlaying;
	}

	/**
	 * Restarts the video from the beginning and tracks the replay urls.
	 * 
	 * @return
	 */
	boolean replay() {
		setVideoHidden(false);
		// The video restarts from 0 without being stopped or prepared again.
		videoView.seekTo(0);
		videoView.start();
		// The skip handshake is reset, so a skip command after a replay waits for the next
		// onPrepared.
		skipRequested = false;
		skipAllowed = false;
		prepared = false;
		// The overlay is reloaded so its counters start again, and its load leads back through
		// onAppModuleLoaded to startPlayback.
		if (overlayWebView != null) {
			String overlayHtml = ad.getOverlayHtml();
			if (overlayHtml != null && overlayHtml.length() > 0) {
				overlayWebView.setLoadingURL(null);
				loadHtml(overlayWebView, overlayHtml);
			}
		}
		videoPlaying = true;
		endingDisplayed = false;
		// The quartile flags are cleared so their URLs can fire again, but mediaNotified is not,
		// so the notifier is not repeated.
		progress25Tracked = false;
		progress50Tracked = false;
		progress75Tracked = false;
		ArrayList<String> mediaReplayUrls = ad.getMediaReplayUrls();
		AppLog.d("", ATNativeAdOptions.unmask("") + mediaReplayUrls);
		if (mediaReplayUrls != null && mediaReplayUrls.size() > 0) {
			int i = 0;
			while (i < mediaReplayUrls.size()) {
				AppLog.d("", AppFileEncryption.xorEncode("") + mediaReplayUrls.get(i++));
				// The index was already advanced inside the log call above, so i - 1 tracks the
				// URL that was just logged.
				trackUrl(mediaReplayUrls.get(i - 1));

			}
		}
		return true;
	}

	@Override
	public void loadingModule(Context context, String moduleName, AppAd ad) {
		// The per-load flags are reset so a reused controller fires every one-shot event again for
		// the new ad.
		failed = false;
		initialized = false;
		closed = false;
		this.moduleName = moduleName;
		videoPlaying = false;
		paused = false;
		activityStarted = false;
		startTracked = false;
		completed = false;
		endTracked = false;
		finishReported = false;
		progress25Tracked = false;
		progress50Tracked = false;
		progress75Tracked = false;
		mediaNotified = false;
		endingDisplayed = false;
		if (suppressClosedNotice) {
			AppLog.d("", ATNativeAdOptions.unmask(""));
		}
		// The ad is stored even when it is null; with any null input the call only logs and shows
		// nothing.
		this.ad = ad;
		if (context == null || moduleName == null || ad == null) {
			AppLog.e("", AppFileEncryption.xorEncode(""));
		} else {
			// The dimensions are copied before showAd, because the layout and fallback page built
			// during display read them.
			adHeight = this.ad.getHeight();
			adWidth = this.ad.getWidth();
			showAd(context);
		}
	}

	void acceptInvitation() {
		AppLog.d("", ATNativeAdOptions.unmask(""));
		// The video is stopped before the invitation, and offline handling matches finishPlayback.
		stopVideo();
		// check if internet connection is available and if not we show the
		// internet dialog
		if (AppTracker.isInternetAvailable(activity.getApplicationContext())) {
			// With no invitation page the acceptance counts as a click and the ad is destroyed;
			// the accept URLs still fire below.
			if (!showInvitation()) {
				try {
					onClicked(moduleListener, moduleName, null);
					destroyAd();
				} catch (Exception e) {
					AppLog.printStackTrace("", e);
				}
			}
			ArrayList<String> mediaAcceptInvitationUrls = ad.getMediaAcceptInvitationUrls();
			AppLog.d("", AppFileEncryption.xorEncode("") + mediaAcceptInvitationUrls);
			if (mediaAcceptInvitationUrls != null && mediaAcceptInvitationUrls.size() > 0) {
				completed = true;
				int i = 0;
				while (i < mediaAcceptInvitationUrls.size()) {
					try {
						String urlString = mediaAcceptInvitationUrls.get(i++);
						AppLog.i("", ATNativeAdOptions.unmask("") + urlString);
						trackUrl(urlString);
					} catch (Exception e) {
					}

				}
			}
		} else {
			AppWebView.showInternetDialog(activity.getApplicationContext());
			destroyModule();
		}
	}

	@Override
	public void onAppModuleLoaded(WebView view) {
		// The first loaded page of any kind marks the module loaded, tells the loader, fires the
		// impression URLs and sends onLoaded, all once per load.
		if (!initialized) {
			initialized = true;
			loaderListener.onModuleCompleted("", moduleToCacheRequest, false);
			if (ad.getImpressionUrls() != null && ad.getImpressionUrls().size() > 0) {
				for (String url : ad.getImpressionUrls()) {
					trackUrl(url);
				}
			}
			onLoaded(moduleListener, moduleName);
		}
		// Each load of the overlay page, including reloads, starts playback.
		if (view == overlayWebView) {
			AppLog.d("", AppFileEncryption.xorEncode(""));
			startPlayback();
		}
	}

	@Override
	public void onCloseClick(WebView view) {
		AppLog.d("", ATNativeAdOptions.unmask(""));
		ArrayList<String> closeTrackingUrls = ad.getCloseTrackingUrls();

		AppLog.d("", AppFileEncryption.xorEncode("") + closeTrackingUrls);
		if (closeTrackingUrls != null && closeTrackingUrls.size() > 0) {
			int i = 0;
			while (i < closeTrackingUrls.size()) {
				try {
					AppLog.d("", ATNativeAdOptions.unmask("") + closeTrackingUrls.get(i));
					// The index advances inside the call, so a failing trackUrl still moves on to
					// the next URL.
					trackUrl(closeTrackingUrls.get(i++));
				} catch (Exception e) {

				}

			}
		}
		destroyAd();
	}

	@Override
	public void onLinkClick(WebView view, String url) {
		AppLog.d("", ATNativeAdOptions.unmask("") + url);
		ArrayList<String> clickTrackingUrls = ad.getClickTrackingUrls();
		AppLog.d("", AppFileEncryption.xorEncode("") + clickTrackingUrls);
		if (clickTrackingUrls != null && clickTrackingUrls.size() > 0) {
			int i = 0;
			while (i < clickTrackingUrls.size()) {
				try {
					AppLog.d("", ATNativeAdOptions.unmask("") + clickTrackingUrls.get(i));
					trackUrl(clickTrackingUrls.get(i++));
				} catch (Exception e) {

				}

			}
		}
		// A click on the overlay pauses the video and reports the click only when a listener is
		// set; a click on the dialog reports it and starts the tracker service; clicks on other
		// pages only fire the tracking URLs.
		if (view == overlayWebView) {
			pause();
			if (moduleListener != null) {
				onClicked(moduleListener, moduleName, url);
			}
		} else if (view == dialogWebView) {
			onClicked(moduleListener, moduleName, url);
			startTrackerService();
		}
	}

	@Override
	public void pause() {
		if (videoView != null && videoPlaying) {
			paused = true;
			videoView.onPause();
			// remember the remaining playback and skip time
			remainingSeconds = Math.round((videoView.getDuration() - videoView.getCurrentPosition()) / 1000f);
			int skipPoint = videoView.getSkipAllowTime() * 1000;
			// With a 5 s skip point the same pause gives -7.4, which rounds to -7, so resume sends
			// no skip count.
			skipRemaining = Math.round((skipPoint - videoView.getCurrentPosition()) / 1000f);
			AppLog.d("", ATNativeAdOptions.unmask("") + remainingSeconds);
			ArrayList<String> mediaPauseUrls = ad.getMediaPauseUrls();
			AppLog.d("", AppFileEncryption.xorEncode("") + mediaPauseUrls);
			if (mediaPauseUrls != null && mediaPauseUrls.size() > 0) {
				int i = 0;
				while (i < mediaPauseUrls.size()) {
					try {
						trackUrl(mediaPauseUrls.get(i++));
					} catch (Exception e) {
					}
				}
			}
		}
	}

	@Override
	public void resume() {
		if (videoView != null && paused) {
			paused = false;
			videoView.onResume();
			ArrayList<String> mediaResumeUrls = ad.getMediaResumeUrls();
			AppLog.d("", AppFileEncryption.xorEncode("") + mediaResumeUrls);
			if (mediaResumeUrls != null && mediaResumeUrls.size() > 0) {
				int i = 0;
				while (i < mediaResumeUrls.size()) {
					try {
						trackUrl(mediaResumeUrls.get(i++));
					} catch (Exception e) {
					}
				}
			}
		}
		// These values are pushed on every call, even without a pause, using the last paused
		// values or 0.
		sendPlaybackRemaining(remainingSeconds);
		if (skipRemaining >= 0) {
			sendSkipRemaining(skipRemaining);
		}
	}

	@Override
	public void setListener(AppModuleListener listener) {
		this.moduleListener = listener;
	}

	@Override
	public void setLoading(WebView view, boolean loading) {
	}

	@Override
	public void showElements(WebView view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		overlayLayout.setVisibility(View.VISIBLE);
	}

	public void updateLayout(int orientation) {
		try {
			int[] dimensions = AppDeviceParamaters.getScreenWidthHeight(activity);
			int screenWidth = dimensions[0];
			int screenHeight = dimensions[1];
			// ignore the update layout if the view has not been added to rootLayout
			if ((orientation == Configuration.ORIENTATION_PORTRAIT && adWidth > adHeight) || (orientation == Configuration.ORIENTATION_LANDSCAPE && adWidth < adHeight)) {
				// the ad does not fit the orientation, so swap its dimensions
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(adHeight, adWidth);
				marginParams.setMargins((screenWidth - adHeight) / 2, (screenHeight - adWidth) / 2, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
				// Layout params are applied only once the overlay is attached to the root;
				// otherwise the call leaves the layout unchanged.
				if (overlayLayout.getParent() == rootLayout) {
					rootLayout.updateViewLayout(overlayLayout, layoutParams);
				}
			} else {
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(adWidth, adHeight);
				// Left and top margins centre the box; a 320x480 ad on a 1080x1920 screen sits at
				// 380 and 720.
				marginParams.setMargins((screenWidth - adWidth) / 2, (screenHeight - adHeight) / 2, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
				if (overlayLayout.getParent() == rootLayout) {
					rootLayout.updateViewLayout(overlayLayout, layoutParams);
				}

			}
			// While playing, portrait fires the exit-fullscreen URLs and any other orientation
			// fires the fullscreen URLs.
			if (videoPlaying) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					ArrayList<String> mediaExitFullscreenUrls = ad.getMediaExitFullscreenUrls();
					AppLog.d("", ATNativeAdOptions.unmask("") + mediaExitFullscreenUrls);
					if (mediaExitFullscreenUrls != null && mediaExitFullscreenUrls.size() > 0) {
						int i = 0;
						while (i < mediaExitFullscreenUrls.size()) {
							AppLog.d("", AppFileEncryption.xorEncode("") + mediaExitFullscreenUrls.get(i++));
							trackUrl(mediaExitFullscreenUrls.get(i - 1));
						}
					}
				} else {
					ArrayList<String> mediaFullscreenUrls = ad.getMediaFullscreenUrls();
					AppLog.d("", ATNativeAdOptions.unmask("") + mediaFullscreenUrls);
					if (mediaFullscreenUrls != null && mediaFullscreenUrls.size() > 0) {
						for (int i = 0; i < mediaFullscreenUrls.size(); i++) {
							AppLog.d("", AppFileEncryption.xorEncode("") + mediaFullscreenUrls.get(i));
							trackUrl(mediaFullscreenUrls.get(i));
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure, such as a missing activity, is logged and leaves the current layout as
			// it was.
			AppLog.printStackTrace("", e);
		}
	}
}
