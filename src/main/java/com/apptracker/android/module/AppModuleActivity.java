/*
 * Hosts one controller's ad. startActivity parks the controller in a static field, and onCreate
 * takes it and clears the field. From then on the activity forwards pause, resume, back presses
 * and configuration changes to that controller.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

/**
 * The activity in which a module controller shows its ad.
 */
public class AppModuleActivity extends Activity {
    /**
     * The controller is handed over through a static field because the Intent does not carry it.
     * The field holds at most one controller, so a second startActivity before onCreate replaces
     * the first.
     */
    private static AppModuleControllerBase pendingController = null;

    private AppModuleControllerBase controller;

    /**
     * Starts the activity that shows the controller's ad.
     */
    public static void startActivity(Context context, AppModuleControllerBase controller, AppAd ad) {
        pendingController = controller;
        Intent intent = new Intent(context, AppModuleActivity.class);
        // NEW_TASK lets the start succeed when the context is not itself an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        controller = pendingController;
        // Clearing the field means a later creation of this activity, such as one made by the
        // system, gets no controller and finishes at once.
        pendingController = null;
        if (controller == null) {
            finish();
            return;
        }
        controller.displayModuleInCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (controller != null) {
            controller.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) {
            controller.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // the ad closes once its close button is shown
        if (controller == null) {
            super.onBackPressed();
        } else if (controller.ready) {
            controller.onCloseClick(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (controller != null) {
            controller.updateLayout(newConfig.orientation);
        }
    }

    /**
     * The controller calls this to close the activity.
     */
    public void callFinish() {
        finish();
    }
}
