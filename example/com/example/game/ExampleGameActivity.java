/*
 * Drives two ad SDKs from one activity and prints every callback they make. onCreate registers
 * AppTracker's module and native listeners, then sets the key, syncs and asks for the placement's
 * ad to be cached. onLevelEnd and onMenu later fetch those same listeners back through
 * AppTracker's getters. startTGSDK registers an event listener and starts TGSDK initialization.
 * Only a successful initialization runs afterInit, which sends a counter, a payment and a login
 * and sets up ad listening and preloading. onMenuScene then asks about the scene's ad and shows
 * it, and the preload may have made that ad ready.
 */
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
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKServiceResultCallBack;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.event.CounterEvent;
import com.ixderia.sgsdk.tgsdklib.event.EventDispatcher;
import com.ixderia.sgsdk.tgsdklib.event.PaymentEvent;
import com.ixderia.sgsdk.tgsdklib.event.TGEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * A game's activity: it starts an ad session, caches an ad for its placement, shows it and
 * loads native ads; it initializes TGSDK, sends a counter and a payment, logs a player in,
 * preloads and shows a scene's ad; and it prints each callback it gets.
 */
public class ExampleGameActivity extends Activity {
    public static final String API_KEY = "example-api-key";
    public static final String PLACEMENT = "level_end";
    public static final String SCENE = "main_menu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both listeners are set before setApiKey, sync and the cache request, so any callback
        // those calls trigger already has a listener to reach.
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
                // This runs once per loaded collection, after every ad in it has been printed.
                ads.doAllImpressions();
            }
            public void onAdsFailed(String reason) { print("native ads failed: " + reason); }
            public void onAdClicked(ATNativeAd ad) { print("native ad clicked: " + ad.getTitle()); }
        });
        AppTracker.setApiKey(API_KEY);
        AppTracker.sync(this);
        print("session started");
        // This caches an ad for the same PLACEMENT that onLevelEnd later asks to show.
        AppTracker.loadModuleToCache(this, PLACEMENT, null, false);
    }

    /** the game's level ended: show the placement's ad */
    public void onLevelEnd() {
        AppModuleLoader loader = new AppModuleLoader();
        // The loader gets the listener registered in onCreate, so its outcome is printed by the
        // same callbacks as the cache request.
        loader.setListener(AppTracker.getModuleListener());
        loader.loadingModule(this, PLACEMENT, null);
    }

    /** the game's menu: load native ads for it */
    public void onMenu() {
        ATNativeAdOptions options = new ATNativeAdOptions();
        // Native ads are requested under the same placement id as the interstitial, so one server
        // answer for that placement can serve both kinds of request.
        options.setSid(PLACEMENT);
        ATNativeAd.loadAds(this, AppTracker.getNativeListener(), options);
    }

    /** the game's SDK: initialize, then counters, a payment, a login and a scene's ad */
    public void startTGSDK(String appId, String channel) {
        // The listener is added before initialize, so events raised during initialization or by
        // afterInit are printed too.
        EventDispatcher.getInstance().addListener(new EventDispatcher.Listener() {
            public void onEvent(TGEvent event) {
                // PaymentEvent is tested before CounterEvent. Any other event type falls through
                // and is printed by its simple class name.
                if (event instanceof PaymentEvent) {
                    print("TGSDK payment event: " + ((PaymentEvent) event).productId);
                } else if (event instanceof CounterEvent) {
                    print("TGSDK counter event: " + ((CounterEvent) event).eventName);
                } else {
                    print("TGSDK event: " + event.getClass().getSimpleName());
                }
            }
        });
        TGSDK.initialize(this, appId, channel, new TGSDKServiceResultCallBack() {
            public void onSuccess(Object tag, Map<String, String> result) {
                print("TGSDK initialized, tgid " + TGSDK.getInstance().tgid);
                // A failed initialization only prints its error, so no counter, payment, login or
                // preload is sent.
                afterInit();
            }
            public void onFailure(Object tag, String error) { print("TGSDK init failed: " + error); }
        });
    }

    private void afterInit() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level", "3");
        TGSDK.SendCounter("level_up", params);
        TGSDK.PaymentCounter("gems_100", "card", "tx-1", "EUR", 0.99f, 1, 0.99f, 100);
        TGSDK.userPlatformLogin("player-1", "token-1", null, new TGSDKServiceResultCallBack() {
            public void onSuccess(Object tag, Map<String, String> result) { print("TGSDK login ok: " + result); }
            public void onFailure(Object tag, String error) { print("TGSDK login failed: " + error); }
        });
        // The ad listener is set before preloading, so show results for the scene preloaded below
        // reach it.
        TGSDK.setADListener(new ITGADListener() {
            public void onShowSuccess(String scene) { print("TGSDK ad shown: " + scene); }
            public void onShowFailed(String scene, String error) { print("TGSDK ad show failed: " + scene + " \"" + error + "\""); }
            public void onADClick(String scene) { print("TGSDK ad clicked: " + scene); }
            public void onADClose(String scene) { print("TGSDK ad closed: " + scene); }
        });
        TGSDK.preloadAd(new ITGPreloadListener() {
            public void onPreloadSuccess(String scene) { print("TGSDK preloaded: " + scene); }
            public void onPreloadFailed(String scene, String error) { print("TGSDK preload failed: " + scene + " \"" + error + "\""); }
            public void onCPADLoaded(String adid, String imagePath) { print("TGSDK CP ad loaded: " + adid); }
        });
    }

    /** the player opens the menu: show its scene's ad if one is ready */
    public void onMenuScene() {
        // The result of couldShowAd is only printed. showAdScene and showAd are called whether it
        // is true or not.
        print("TGSDK could show " + SCENE + ": " + TGSDK.couldShowAd(SCENE));
        TGSDK.showAdScene(SCENE);
        TGSDK.showAd(this, SCENE);
    }

    /**
     * Every line gets the "[example] " prefix, including the lines ExampleGameRun prints through
     * this method.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
