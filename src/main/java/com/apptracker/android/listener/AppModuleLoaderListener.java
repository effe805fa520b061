package com.apptracker.android.listener;

/**
 * Hears from a module controller how the loading and the display of its ad went.
 */
public interface AppModuleLoaderListener {
    void onModuleCompleted(String error, boolean cacheRequest, boolean nrda);

    void onModuleDisplayed(boolean isDisplayed);
}
