/*
 * Shows a cached HTML ad as an overlay inside an AppModuleActivity and reports its lifecycle to
 * listeners. loadingModule stores the ad and starts the activity, and
 * displayModuleInCurrentActivity then copies the ad's geometry and tracking lists into static
 * fields, builds an AppWebView and loads the HTML. showLayout stacks an optional dimming mask, the
 * web view and a delayed close button in a RelativeLayout added to the activity's content. Closing
 * fires close-tracking URLs, then destroyAd tears down the views, deletes cached files and
 * finishes the activity. Most ad state is static, so every instance shares it and the last
 * displayed ad wins.
 */
package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.Triple;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class AppModuleController extends AppModuleControllerBase {
	static final int REQUEST_CODE = 10001;
	private RelativeLayout layout;
	private View maskView = null;
	/**
	 * Shared by all instances and set to null by removeAdView, so each use after teardown must
	 * allow for null.
	 */
	private static AppWebView webView;
	private static int orientation;
	private static int screenWidth;
	private static int screenHeight;
	private static int adWidth;
	private static int adHeight;
	private static int positionX;
	private static int positionY;
	/**
	 * Replaced by displayModuleInCurrentActivity from the current ad, so until then it holds the
	 * previous ad's value or the default true.
	 */
	private static boolean fullScreen = true;
	private static float maskAlpha = .50f;
	private static boolean adLoaded = false;
	private static boolean adDestroyed = false;
	private static boolean onAdLoaded = false;
	
	/**
	 * True only when startActivity did not throw; destroyAd finishes the activity only in that
	 * case.
	 */
	private boolean activityStarted;
	private AppModuleLoaderListener loaderListener;
	private static String html = "";
	
	/**
	 * Static copies taken at display time; onCloseClick reads the ad's list directly, while
	 * onLinkClick uses clickTrackingUrls.
	 */
	private static ArrayList<String> closeTrackingUrls;
	private static ArrayList<String> clickTrackingUrls;

	public AppModuleController(Context context, AppModuleLoaderListener loaderListener) {
		this.loaderListener = loaderListener;
	}
	
	@Override
	public void controlMedia(WebView webView, String mediaCommand) {
	}

	/**
	 * Returns false both when AppModuleCache reports nothing deleted and when any step throws,
	 * since the exception is only logged.
	 */
	@Override
	public boolean deleteModuleLocalCache() {
		boolean returnValue = false;
		try {
			AppLog.v("", Triple.decode("") + moduleName);
			File adFile = AppModuleCache.getFileName(moduleName, ad, "");
			AppLog.v("", AppFileEncryption.xorEncode("") + adFile.getAbsolutePath());
			returnValue = AppModuleCache.deleteFilesByTimeStampOfAdFile(adFile);
		} catch (Exception ex) {
			AppLog.printStackTrace("", ex);
		}
		return returnValue;
	}

	@Override
	public void destroyAd(WebView webView) {
		AppLog.i("", Triple.decode(""));

		adDestroyed = true;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		
		stopAd();		

		deleteModuleLocalCache();
		
		// Pairs with the onModuleDisplayed(true) sent by loadHtml.
		loaderListener.onModuleDisplayed(false);

		if (activityStarted && activity != null) {
			activity.callFinish();
		}

		if (initialized) {
			onClosed(moduleListener, moduleName);
		}
	}

	@Override
	public void destroyModule() {
		// if onClose has not been suppressed (meaning the onCloseClick was executed)
		// call the onCloseClick method to clean up our references and notify listener
		if (!suppressClosedNotice) {
			// The flag is set before the call so a second destroyModule does nothing.
			suppressClosedNotice = true;
			onCloseClick(webView);
		}
	}

	/**
	 * A null argument keeps the previously assigned activity; a non-null one must be an
	 * AppModuleActivity or the cast throws. Reads ad and moduleName, so loadingModule must have
	 * run first, and always returns true.
	 */
	public boolean displayModuleInCurrentActivity(Activity currentActivity) {
		AppLog.d("", Triple.decode(""));
		if (currentActivity != null) {
			activity = (AppModuleActivity)currentActivity;
		}
		
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, in practice the UI thread.
		handler = new Handler();
		
		webView = new AppWebView(activity, this);
		webView.setOpenNative(ad.isOpenNative());
		
		AppLog.d("", AppFileEncryption.xorEncode(""));

		DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();

		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		adHeight = ad.getHeight();
		adWidth = ad.getWidth();
		orientation = ad.getOrientation();
		positionX = ad.getPositionX();
		positionY = ad.getPositionY();
		closeTrackingUrls = ad.getCloseTrackingUrls();
		clickTrackingUrls = ad.getClickTrackingUrls();
		fullScreen = ad.isFullScreen();
		maskAlpha = ad.getMaskAlpha();
		html = ad.getHtml();

		loadHtml(html);
		return true;
	}
	
	/**
	 * Returns whatever saveEncryptedAd reports after writing the ad to its cache file.
	 */
	boolean isAdCached(String moduleName, AppAd ad) {
		return AppModuleCache.saveEncryptedAd(AppModuleCache.getFileName(moduleName, ad, ""), ad);
	}
	
	public boolean getAdDestroyed() {
		return adDestroyed;
	}
	
	public boolean getAdLoaded() {
		return adLoaded;
	}
	
	public boolean getOnAdLoaded() {
		return onAdLoaded;
	}
	
	@Override
	public void hideElements(WebView webView) {
		// Any exception, such as a null web view or layout after teardown, is swallowed.
		try {
			AppModuleController.webView.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
		} catch(Exception ex) {}
	}

	@Override
	public boolean isDisplayOnComplete() {
		return ad.isDisplayOnComplete();
	}
	
	@Override
	public boolean isModuleLoaded() {
		return initialized;
	}

	@Override
	public void loadingModule(Context context, String moduleName, AppAd ad) {
		// Resetting these flags lets the same controller be reused for a new ad.
		closed = false;
		initialized = false;
		failed = false;

		if (suppressClosedNotice) {
			AppLog.d("", AppFileEncryption.xorEncode(""));
		}

		this.ad = ad;
		activityStarted = false;
		this.moduleName = moduleName;
		if (fullScreen) {
		
		}

		// Start activity
		try {
			// If no activity can be resolved the exception is logged, activityStarted stays false
			// and nothing is displayed.
			AppModuleActivity.startActivity(context, this, ad);
			activityStarted = true;
		} catch (ActivityNotFoundException ex) {
			AppLog.ue(Triple.decode(""));
		}		
	}
	
	private void removeMaskView() {
		AppLog.d("", Triple.decode(""));

		try {
			// Clearing the reference after removal lets showElements skip the mask once it is
			// gone; failures are logged.
			layout.removeView(maskView);
			maskView = null;
		} catch(Exception ex) {
			AppLog.e("", AppFileEncryption.xorEncode("") + ex.getMessage());
		}
	}
	
	private void stopAd() {
		try {
			// Stopping the load is best effort; a null or destroyed web view throws and is
			// ignored.
			AppModuleController.webView.setLoadingURL(null);
			AppModuleController.webView.stopLoading();
		} catch(Exception ex) {}
		
		AppLog.i("", Triple.decode(""));
		
		adDestroyed = true;
		adLoaded = false;
		onAdLoaded = false;
		
		try {
			// View removal is posted to the UI thread, and the null check runs there because the
			// static web view may be cleared before the runnable executes; a null activity throws
			// and is logged.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (webView != null) {
						removeAdView(webView);
					}
				}
			});
		} catch(Exception ex) {
			AppLog.e("", AppFileEncryption.xorEncode("") + ex.getMessage());
		}
	}

	@Override
	public void onAppModuleLoaded(WebView webView) {
		// Setting initialized here is what lets destroyAd send onClosed later.
		initialized = true;
		adLoaded = true;
		loaderListener.onModuleCompleted("", moduleToCacheRequest, false);
		if (ad.getImpressionUrls() != null && ad.getImpressionUrls().size() > 0) {
			// Each impression URL is tracked once per load callback; a null or empty list skips
			// tracking.
			for (String impressionUrl: ad.getImpressionUrls()) {
				trackUrl(impressionUrl);
			}
		}
		onLoaded(moduleListener, moduleName);
	}
	
	private void addCloseButton() {
		// The button is a square of closeSize pixels, placed 10% of that size from the web view's
		// top and right edges; closeSize 50 gives margins of 5.
		int width = ad.getCloseSize();
		int height = ad.getCloseSize();
		int padding = width * 10 / 100;
		MarginLayoutParams relParams = new ViewGroup.MarginLayoutParams(width, height);
		relParams.setMargins(0, height * 10 / 100, padding, 0);
		
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(relParams);
		
		// RelativeLayout rules refer to views by id, so the web view needs one before the button
		// can be aligned to its top-right corner.
		webView.setId(88888888);
		buttonParams.addRule(RelativeLayout.ALIGN_TOP, webView.getId());
		buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
		
		ImageButton closeButton = new ImageButton(activity);
		closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		
	    closeButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	onCloseClick(webView);
	        }
	    });
		
		String fullPath = AppModuleCache.getResourceFolder() + AppFileEncryption.xorEncode("") + AppModuleCache.CLOSE_IMAGE;
		// decodeFile returns null when the image is missing, leaving a transparent button with no
		// picture.
		Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
		closeButton.setImageBitmap(bitmap);
		// With no delay the button is added at once and ready is set; otherwise a spinner holds
		// the same spot until the delay ends.
		if (ad.getCloseDelay() == 0) {
			ready = true;
			layout.addView(closeButton, buttonParams);
		} else {
			String loadFullPath = AppModuleCache.getResourceFolder() + Triple.decode("") + AppModuleCache.LOAD_IMAGE;
			Drawable drawable = Drawable.createFromPath(loadFullPath);
			final ImageView loadingImageView = new ImageView(activity);
			loadingImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			loadingImageView.setPadding(0, 0, 0, 0);
			loadingImageView.setBackgroundDrawable(drawable);
			// Spins about its own centre, one full turn every 2000 ms, repeating forever.
			RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		    anim.setDuration(2000);
		    anim.setInterpolator(new LinearInterpolator());
		    anim.setRepeatCount(Animation.INFINITE);
		    anim.setRepeatMode(Animation.RESTART);
		    loadingImageView.startAnimation(anim);
	        // An empty click listener makes the spinner clickable, so taps on it do not reach
	        // views beneath.
	        loadingImageView.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        	}
	        });
			layout.addView(loadingImageView, buttonParams);
			// The delay is in seconds, so closeDelay 5 posts after 5000 ms; destroyAd clears this
			// callback if the ad closes first.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadingImageView.clearAnimation();
					layout.removeView(loadingImageView);
					layout.addView(closeButton, buttonParams);
					ready = true;
				}
			}, ad.getCloseDelay() * 1000);
		}
	}
	
	/**
	 * Hides the given view, then removes, destroys and clears the static web view. If the layout
	 * has no parent, getParent returns null and the exception is logged.
	 */
	private void removeAdView(View webView) {
		webView.setVisibility(View.GONE);
		layout.removeView(AppModuleController.webView);
		AppModuleController.webView.destroy();
		AppModuleController.webView = null;
		removeMaskView();
		try {
			ViewGroup appWrapper = (ViewGroup)layout.getParent();
			appWrapper.removeView(layout);
		} catch(Exception ex) {
			AppLog.e("", AppFileEncryption.xorEncode("") + ex.getMessage());
		}
	}
	
	private void loadHtml(String html) {
		// The base URL puts the module's cache folder in scope, so relative resources in the HTML
		// resolve against the cached files.
		String baseUrl = AppFileEncryption.xorEncode("") + AppModuleCache.getCacheRoot() + Triple.decode("") + moduleName + AppFileEncryption.xorEncode("");
		// With null HTML nothing is shown and the loader is not told the module is displayed.
		if (html == null) {
			AppLog.d("", Triple.decode(""));
		} else {
			loaderListener.onModuleDisplayed(true);
			AppLog.d("", AppFileEncryption.xorEncode("") + html);
			webView.setLoadingURL(null);
			webView.loadDataWithBaseURL(baseUrl, html, Triple.decode(""), AppFileEncryption.xorEncode(""), null);
			this.showLayout();
		}
	}
	
	private static ViewGroup parentView;
	
	/**
	 * Reuses a layout supplied by setLayout or an earlier call.
	 */
	private void showLayout() {
		AppLog.d("", Triple.decode(""));

		if (this.layout == null) {
			AppLog.d("", AppFileEncryption.xorEncode(""));
			this.layout = new RelativeLayout(activity);
		}
		
		AppLog.d("", Triple.decode("") + screenWidth + AppFileEncryption.xorEncode("") + screenHeight);
		
		try {
			if (fullScreen) {
				AppLog.d("", Triple.decode(""));
				
				// Create the mask view
				this.maskView = new View(activity);
				this.maskView.setMinimumHeight(LayoutParams.FILL_PARENT);
				this.maskView.setMinimumWidth(LayoutParams.FILL_PARENT);
				this.maskView.setBackgroundColor(Color.BLACK);
				// maskAlpha 0.5 gives 127, because the cast truncates 127.5.
				int alpha = (int)(maskAlpha * 255);
				this.maskView.getBackground().setAlpha(alpha);
				// Kept invisible until showElements reveals it, and its empty click listener
				// absorbs taps so the app beneath cannot be touched.
				this.maskView.setVisibility(View.INVISIBLE);
				this.maskView.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        	}
		        });

				MarginLayoutParams relParams = new ViewGroup.MarginLayoutParams(screenWidth, screenHeight);
				relParams.setMargins(0, 0, 0, 0);
				android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(relParams);
				layout.addView(maskView, params);
				AppLog.d("", AppFileEncryption.xorEncode(""));
			}
		} catch(Exception ex) {
			AppLog.e("", ex.getMessage());
		}
		
		if (webView != null) {
			AppLog.d("", Triple.decode(""));

			// Make sure the webview is detached from any existing parent
			parentView = (ViewGroup)webView.getParent();
			// A view can have only one parent, and addView throws if the web view is still
			// attached elsewhere.
			if (parentView == null) {
				AppLog.d("", AppFileEncryption.xorEncode(""));
			} else {
				parentView.removeView(webView);
			}

			// Add the webview to the layout
			MarginLayoutParams relParams = new ViewGroup.MarginLayoutParams(adWidth, adHeight);
			// These position margins are provisional; updateLayout below replaces them with
			// centred ones.
			relParams.setMargins(positionX, positionY, 0, 0);
			android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(relParams);
			layout.addView(webView, params);

			AppLog.d("", Triple.decode(""));
			
			webView.setBackgroundColor((Color.TRANSPARENT));
			webView.requestFocus();
		}
		
		// Runs after the web view is in the layout because the button's rules align to the web
		// view's id.
		addCloseButton();

		// Always set the orientation to match current activity's orientation
		updateLayout(activity.getResources().getConfiguration().orientation);
		
		// Layout params for the encapsulating relative layout
		LayoutParams modalLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		modalLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		try {
			// If adding fails, for example because the layout still has a parent, it is detached
			// and added again; a second failure propagates.
			activity.addContentView(layout, modalLayoutParams);
		} catch (Exception ex) {
			// Something went wrong. Retry
			AppLog.d("", AppFileEncryption.xorEncode(""));
			try {
				ViewGroup appWrapper = (ViewGroup)layout.getParent();
				appWrapper.removeView(layout);
			} catch(Exception exs) {
				AppLog.printStackTrace("", exs);
				AppLog.e("", Triple.decode("") + exs.getMessage());
			}

			activity.addContentView(layout, modalLayoutParams);
		}

		AppLog.d("", AppFileEncryption.xorEncode(""));
	}

	@Override
	public void onCloseClick(WebView webView) {
		AppLog.d("", Triple.decode(""));

		// Uses the ad's own list; each URL is tried separately so one failure does not stop the
		// rest.
		ArrayList<String> closeTrackingUrls = ad.getCloseTrackingUrls();
		AppLog.d("", AppFileEncryption.xorEncode("") + closeTrackingUrls);
		if (closeTrackingUrls != null && closeTrackingUrls.size() > 0) {
			for (int x = 0; x < closeTrackingUrls.size(); x++) {
				try {
					AppLog.d("", Triple.decode("") + closeTrackingUrls.get(x));
					trackUrl(closeTrackingUrls.get(x));
				} catch (Exception ex) {
				}
			}
		}
		
		// Always tears down the static web view, whatever view was passed in.
		destroyAd(AppModuleController.webView);
	}

	public void onDestroy() {
	}
	
	@Override
	public void onLinkClick(WebView webView, String link) {
		AppLog.d("", AppFileEncryption.xorEncode("") + link);
		// The listener and tracker service fire only for the current static web view, but
		// click-tracking URLs fire for any caller.
		if (webView == AppModuleController.webView) {
			onClicked(moduleListener, moduleName, link);

			startTrackerService();
		}

		AppLog.d("", Triple.decode("") + clickTrackingUrls);
		if (clickTrackingUrls != null && clickTrackingUrls.size() > 0) {
			for (int x = 0; x < clickTrackingUrls.size(); x++) {
				try {
					AppLog.d("", AppFileEncryption.xorEncode("") + clickTrackingUrls.get(x));
					trackUrl(clickTrackingUrls.get(x));
				} catch (Exception ex) {
				}
			}
		}
	}
	
	public void setAdDestroyed(boolean value) {
		adDestroyed = value;
	}
	
	public void setAdLoaded(boolean value) {
		adLoaded = value;
	}
	
	public void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public void setListener(AppModuleListener appModuleListener) {
		moduleListener = appModuleListener;
	}

	@Override
	public void setLoading(WebView webView, boolean isLoading) {
	}

	@Override
	public void showElements(WebView webView) {
		try {
			// The mask is shown only in full-screen mode and only while it still exists.
			if (fullScreen && maskView != null) {
				maskView.setVisibility(View.VISIBLE);
			}
			AppModuleController.webView.setVisibility(View.VISIBLE);
			AppModuleController.webView.requestFocus();
			layout.setVisibility(View.VISIBLE);
		} catch(Exception ex) {}
	}
	
	@SuppressLint("RtlHardcoded")
	public void updateLayout(int updateOrientation) {
		AppLog.d("", Triple.decode(""));
        int[] metrics = AppDeviceParamaters.getScreenWidthHeight(activity);
		int left = metrics[0];
		int top = metrics[1];

		// Resize the webView as necessary
		if (webView != null) {
			if ((orientation == 0 && updateOrientation == Configuration.ORIENTATION_PORTRAIT && adWidth > adHeight) || 
				(updateOrientation == Configuration.ORIENTATION_LANDSCAPE && adWidth < adHeight)) {
				MarginLayoutParams relParams = new ViewGroup.MarginLayoutParams(adHeight, adWidth);
				// An ad larger than the screen gives negative margins, pushing it past the left or
				// top edge.
				relParams.setMargins((left - adHeight)/2, (top - adWidth)/2, 0, 0);
				android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(relParams);
				layout.updateViewLayout(webView, params);
			} else {
				MarginLayoutParams relParams = new ViewGroup.MarginLayoutParams(adWidth, adHeight);
				relParams.setMargins((left - adWidth)/2, (top - adHeight)/2, 0, 0);
				android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(relParams);
				layout.updateViewLayout(webView, params);
			}
		}
		
		// The mask is resized to the full available area so it still covers the screen after
		// rotation.
		if (fullScreen) {
			MarginLayoutParams relParams = new ViewGroup.MarginLayoutParams(left, top);
			relParams.setMargins(0, 0, 0, 0);
			android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(relParams);
			layout.updateViewLayout(maskView, params);
		}		
	}
}
