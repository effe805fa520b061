package com.apptracker.android.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.apptracker.android.StubTest;
import com.apptracker.android.listener.AppModuleListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the display tests share: the app's listener, ads from JSON, the started activity, its views. */
abstract class AdDisplayBase extends StubTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> heard = new ArrayList<String>();
    final AppModuleListener listener = new AppModuleListener() {
        public void onModuleCached(String p) { heard.add("cached " + p); }
        public void onModuleLoaded(String p) { heard.add("loaded " + p); }
        public void onModuleFailed(String p, String error, boolean cached) { heard.add("failed " + p + " " + cached); }
        public void onModuleClicked(String p) { heard.add("clicked " + p); }
        public void onModuleClosed(String p) { heard.add("closed " + p); }
        public void onMediaFinished(boolean viewed) { heard.add("media " + viewed); }
    };

    @Before
    public void initCache() {
        AppModuleCache.init(app);
    }

    /** a tracking url on the stand-in */
    String t(String name) {
        return "'" + server.url("t/" + name) + "'";
    }

    boolean hit(String name) {
        return !server.requestsTo("t/" + name).isEmpty();
    }

    /** an ad as the loader makes it from the server's JSON, 300 x 300, closing and clicking to the stand-in */
    AppAd ad(String more) throws Exception {
        return AppAd.createWithJsonData(new JSONObject(("{'':300,'fullScreen':1,'positionX':0,'positionY':0,"
                + "'closeTrackingUrls':[" + t("close") + "],'clickTrackingUrls':[" + t("click") + "]," + more + "}")));
    }

    /** the activity the controller started, resumed but not yet drawn (drawing runs the loading spinner's clock) */
    ActivityController<AppModuleActivity> started() {
        return Robolectric.buildActivity(AppModuleActivity.class, shadowOf(app).getNextStartedActivity()).create().start().resume();
    }

    static <T> List<T> find(ActivityController<AppModuleActivity> activity, Class<T> type) {
        return find(activity.get().getWindow().getDecorView(), type);
    }

    static <T> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
