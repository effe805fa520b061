package com.apptracker.android.nativead;

/**
 * The app's listener for native ads.
 */
public interface ATNativeListener {
    void onAdsLoaded(ATNativeAdCollection ads);

    void onAdsFailed(String reason);

    void onAdClicked(ATNativeAd ad);
}
