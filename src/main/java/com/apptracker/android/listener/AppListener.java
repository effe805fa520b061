package com.apptracker.android.listener;

import java.util.ArrayList;

/**
 * Hears the ad server's answer to a request: the responses, or null when the request failed.
 */
public interface AppListener {
    void onServerSync(ArrayList<String> data);
}
