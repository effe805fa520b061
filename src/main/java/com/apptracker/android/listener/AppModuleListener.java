package com.apptracker.android.listener;

/**
 * The app's listener for the ads of its placements.
 */
public interface AppModuleListener {
    void onModuleCached(String placement);

    void onModuleLoaded(String placement);

    void onModuleFailed(String placement, String error, boolean cached);

    void onModuleClicked(String placement);

    void onModuleClosed(String placement);

    void onMediaFinished(boolean videoViewed);
}
