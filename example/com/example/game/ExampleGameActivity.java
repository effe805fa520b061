package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.track.AppTracker;

/**
 * A game's activity: it starts an ad session, caches an ad for its placement, shows it,
 * loads native ads, and prints each callback it gets.
 */
public class ExampleGameActivity extends Activity {
    public static final String API_KEY = "example-api-key";
    public static final String PLACEMENT = "level_end";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.setModuleListener(new AppModuleListener() {
            public void onModuleCached(String placement) { print("ad cached: " + placement); }
            public void onModuleLoaded(String placement) { print("ad loaded: " + placement); }
            public void onModuleFailed(String placement, String error, boolean cached) {
                print("ad failed: " + placement + " error=\"" + error + "\" cache request=" + cached);
            }
            public void onModuleClicked(String placement) { print("ad clicked: " + placement); }
            public void onModuleClosed(String placement) { print("ad closed: " + placement); }
            public void onMediaFinished(boolean viewed) { print("video finished, viewed=" + viewed); }
        });
        AppTracker.setNativeListener(new ATNativeListener() {
            public void onAdsLoaded(ATNativeAdCollection ads) {
                print("native ads loaded: " + ads.getAds().size());
                for (ATNativeAd ad : ads.getAds()) {
                    print("  native ad: " + ad.getTitle() + " / " + ad.getDescription());
                }
                ads.doAllImpressions();
            }
            public void onAdsFailed(String reason) { print("native ads failed: " + reason); }
            public void onAdClicked(ATNativeAd ad) { print("native ad clicked: " + ad.getTitle()); }
        });
        AppTracker.setApiKey(API_KEY);
        AppTracker.sync(this);
        print("session started");
        AppTracker.loadModuleToCache(this, PLACEMENT, null, false);
    }

    /** the game's level ended: show the placement's ad */
    public void onLevelEnd() {
        AppModuleLoader loader = new AppModuleLoader();
        loader.setListener(AppTracker.getModuleListener());
        loader.loadingModule(this, PLACEMENT, null);
    }

    /** the game's menu: load native ads for it */
    public void onMenu() {
        ATNativeAdOptions options = new ATNativeAdOptions();
        options.setSid(PLACEMENT);
        ATNativeAd.loadAds(this, AppTracker.getNativeListener(), options);
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
