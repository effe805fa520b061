package com.apptracker.android.advert;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.apptracker.android.listener.AppModuleControllerListener;

/**
 * The ad page's bridge to its controller: the page closes the ad, reports a click
 * and sends media commands. Each call is handed to the controller on the main thread.
 */
public class AppJSInterface {
    public static final String NAME = "AppTracker";

    private final WebView webView;
    private final AppModuleControllerListener controller;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AppJSInterface(WebView webView, AppModuleControllerListener controller) {
        this.webView = webView;
        this.controller = controller;
    }

    @JavascriptInterface
    public void controlMedia(final String command) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                controller.controlMedia(webView, command);
            }
        });
    }

    @JavascriptInterface
    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                controller.onCloseClick(webView);
            }
        });
    }

    @JavascriptInterface
    public void click(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                controller.onLinkClick(webView, url);
            }
        });
    }

    // hidden strings are kept as they are given
    public static String unmask(String str) {
        return str;
    }

    public static String decode(String str) {
        return str;
    }

    public static String decodeString(String str) {
        return str;
    }
}
