/*
 * Declares what a module controller answers to: queries about its state, page and click events
 * from its web views and ad page, and display, layout and close requests from AppModuleActivity.
 */
package com.apptracker.android.listener;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

/**
 * What a module controller hears from its activity, its web views and the ad's page.
 */
public interface AppModuleControllerListener {
    void autoCacheModule(Context context);

    boolean isModuleFailed();

    boolean isModuleLoaded();

    boolean isDisplayOnComplete();

    void onAppModuleFailed(Context context, String cause);

    /**
     * AppWebView calls this after each page finishes loading, once showElements has run.
     */
    void onAppModuleLoaded(WebView webView);

    /**
     * This is called by AppWebView, by the page's close call, and by AppModuleActivity's back
     * press, which passes null.
     */
    void onCloseClick(WebView webView);

    void onLinkClick(WebView webView, String url);

    void controlMedia(WebView webView, String mediaCommand);

    void destroyAd(WebView webView);

    void hideElements(WebView webView);

    void showElements(WebView webView);

    /**
     * AppWebView passes true when a page starts and false when it finishes.
     */
    void setLoading(WebView webView, boolean isLoading);

    boolean displayModuleInCurrentActivity(Activity activity);

    void updateLayout(int orientation);
}
