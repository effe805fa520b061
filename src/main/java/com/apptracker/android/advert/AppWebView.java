package com.apptracker.android.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.apptracker.android.listener.AppModuleControllerListener;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.util.AppConstants;

/**
 * Shows an ad's html and reports to its controller when the page has loaded,
 * when a link is clicked and when the page asks to close.
 */
public class AppWebView extends WebView {
    private final AppModuleControllerListener controller;
    private boolean openNative = false;
    private boolean visibilityControl = true;
    private String loadingURL = null;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public AppWebView(Context context, AppModuleControllerListener controller) {
        super(context);
        this.controller = controller;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new AppJSInterface(this, controller), AppJSInterface.NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppWebView.this.controller.setLoading(AppWebView.this, true);
                if (visibilityControl) {
                    AppWebView.this.controller.hideElements(AppWebView.this);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                AppWebView.this.controller.setLoading(AppWebView.this, false);
                if (visibilityControl) {
                    AppWebView.this.controller.showElements(AppWebView.this);
                }
                AppWebView.this.controller.onAppModuleLoaded(AppWebView.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openLink(url);
            }
        });
    }

    /**
     * A link that closes the ad closes it, any other is the ad's click.
     * @return false if the web view loads the url itself
     */
    boolean openLink(String url) {
        if (url == null || url.equals(loadingURL)) {
            return false;
        }
        if (url.contains(AppConstants.CLOSEKEYWORD)) {
            controller.onCloseClick(this);
        } else {
            controller.onLinkClick(this, url);
            if (openNative) {
                AppModuleLoader.openExternalURL(getContext(), url);
            }
        }
        return true;
    }

    /**
     * @param openNative true to open clicked links in the app that handles them
     */
    public void setOpenNative(boolean openNative) {
        this.openNative = openNative;
    }

    /**
     * @param url the url the web view loads itself, or null
     */
    public void setLoadingURL(String url) {
        this.loadingURL = url;
    }

    /**
     * @param visibilityControl true to hide the ad's elements while the page loads
     */
    public void setVisibilityControl(boolean visibilityControl) {
        this.visibilityControl = visibilityControl;
    }

    public static void showInternetDialog(Context context) {
        Toast.makeText(context, AppConstants.MODULE_ERROR_NETWORK, Toast.LENGTH_LONG).show();
    }
}
