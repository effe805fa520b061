/*
 * Builds a JSON body for each request from createParams plus fields specific to the request. send
 * walks DOMAINS in order and tries each one up to MAX_TRY times through connect. Session, module
 * and native requests run as AppRequestTask on the thread pool. Their AppListener hears back on
 * the main thread with a one-item list, or null on failure. Crash reports block the caller until
 * their own thread finishes. AppTrackTask fires tracking urls as GETs, and AppReTask parses the
 * re-engagement answer for its controller.
 */
package com.apptracker.android.request;

import android.content.Context;
import android.os.AsyncTask;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.re.AppReController;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Talks to the ad server: each request goes to URL_SCHEME + a domain + the type's prefix and url,
 * off the main thread, and its result comes back on the main thread.
 */
public class AppRequest {

    /**
     * Each type pairs a path prefix and a url from AppConstants, which buildUrl appends after the
     * scheme and domain.
     */
    public enum TYPE {
        INSTALL(AppConstants.INSTALL_PREFIX, AppConstants.INSTALL_URL),
        MODULE(AppConstants.MODULE_PREFIX, AppConstants.MODULE_URL),
        CRASH(AppConstants.CRASH_PREFIX, AppConstants.CRASH_URL),
        EVENT(AppConstants.EVENT_PREFIX, AppConstants.EVENT_URL),
        RE(AppConstants.RE_PREFIX, AppConstants.RE_URL);

        public final String prefix;
        public final String url;

        TYPE(String prefix, String url) {
            this.prefix = prefix;
            this.url = url;
        }
    }

    public static String buildUrl(String domain, TYPE type) {
        return AppConstants.URL_SCHEME + domain + type.prefix + type.url;
    }

    public static void requestSession(Context context, TYPE type, JSONObject extra, String apiKey, AppListener listener) {
        // The single empty string only fills executeOnExecutor's varargs, and doInBackground
        // ignores it.
        launchTask(new AppRequestTask(type, createParams(context, extra, apiKey), listener), new String[]{""});
    }

    public static void requestModule(Context context, TYPE type, JSONObject extra, String apiKey, String placementId,
                                     boolean cacheRequest, String assistantId, AppListener listener) {
        JSONObject params = createParams(context, extra, apiKey);
        // With org.json, putting a null value removes the key, so a null placement or assistant id
        // is simply absent. Any other put failure is logged, and the request still goes out.
        try {
            params.put("placement", placementId);
            params.put("cache", cacheRequest ? 1 : 0);
            params.put("assistant", assistantId);
        } catch (Exception e) {
            AppLog.printStackTrace("", e);
        }
        launchTask(new AppRequestTask(type, params, listener), new String[]{""});
    }

    public static void requestNative(Context context, TYPE type, JSONObject extra, String apiKey, ATNativeAdOptions options,
                                     AppListener listener) {
        JSONObject params = createParams(context, extra, apiKey);
        try {
            // native is always set. Without options, only the base params and this flag are sent.
            params.put("native", 1);
            if (options != null) {
                params.put("placement", options.getSid());
                params.put("width", options.getWidth());
                params.put("height", options.getHeight());
                params.put("mediaType", options.getType());
            }
        } catch (Exception e) {
            AppLog.printStackTrace("", e);
        }
        launchTask(new AppRequestTask(type, params, listener), new String[]{""});
    }

    /**
     * Sends a crash report and waits for it: the calling thread may be the main thread,
     * where Android allows no network, so the report goes out on a thread of its own.
     * @throws IllegalStateException when no domain took the report
     */
    public static void sendCrash(Context context, String apiKey, String stackTrace, String functionFailed) {
        final JSONObject params = createParams(context, null, apiKey);
        try {
            params.put("stackTrace", stackTrace);
            params.put("function", functionFailed);
        } catch (Exception e) {
            AppLog.printStackTrace("", e);
        }
        // The one-element array lets the anonymous Runnable store the result, which this thread
        // reads after join.
        final String[] response = new String[1];
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                response[0] = send(TYPE.CRASH, params);
            }
        });
        sender.start();
        try {
            // The caller waits through every domain and every try. In the worst case that is the
            // number of domains times MAX_TRY connects, each bounded by the timeouts.
            sender.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored. response[0] may still be null at that point, and the
            // call then throws.
            Thread.currentThread().interrupt();
        }
        if (response[0] == null) {
            throw new IllegalStateException(AppConstants.MODULE_ERROR_NETWORK);
        }
    }

    public static <Params> void launchTask(AsyncTask<Params, ?, ?> task, Params[] params) {
        // The shared thread pool lets several requests run at once instead of through AsyncTask's
        // serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    private static JSONObject createParams(Context context, JSONObject extra, String apiKey) {
        JSONObject params = new JSONObject();
        try {
            // The base fields go in first, so extra's keys, copied after them, overwrite any with
            // the same name. For example, an extra "level" replaces SDK_LEVEL.
            params.put("apikey", apiKey);
            params.put("sdk", AppConstants.SDK_VERSION);
            params.put("level", AppConstants.SDK_LEVEL);
            params.put("store", AppTracker.getSessionStore());
            if (extra != null) {
                for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, extra.get(key));
                }
            }
        } catch (Exception e) {
            AppLog.printStackTrace("", e);
        }
        // This has its own try, so a failure to get device parameters is logged and the base
        // params are still returned without "device".
        try {
            params.put("device", AppDeviceParamaters.appDeviceParamaters(context));
        } catch (Exception e) {
            AppLog.e("", "device parameters " + e);
        }
        return params;
    }

    /**
     * Posts the parameters to each domain in turn, with up to MAX_TRY tries each.
     * @return the first successful response, or null
     */
    static String send(TYPE type, JSONObject params) {
        // The body is built once and reused for every try on every domain.
        byte[] body = params.toString().getBytes();
        for (String domain : AppConstants.DOMAINS) {
            // For example, with two domains and a MAX_TRY of 3, there are up to six connects:
            // three to the first domain before any to the second.
            for (int tries = 0; tries < AppConstants.MAX_TRY; tries++) {
                StringBuilder response = new StringBuilder();
                int status = connect(buildUrl(domain, type), body, response);
                AppLog.d("", type + " " + domain + " status " + status);
                // Any status other than success just moves on to the next try. The failure kinds
                // are logged but not told apart here.
                if (status == AppConstants.CONN_STATUS_SUCCESS) {
                    return response.toString();
                }
            }
        }
        return null;
    }

    /**
     * Sends one request, a POST when there is a body and a GET otherwise.
     * @return one of AppConstants' connection statuses
     */
    static int connect(String url, byte[] body, StringBuilder response) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(AppConstants.TIMEOUT_CONNECTION);
            connection.setReadTimeout(AppConstants.TIMEOUT_SOCKET);
            // A null body means a GET with no output, which is how AppTrackTask fires its urls.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Any code other than 200 counts as ERROR1, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return AppConstants.CONN_STATUS_ERROR1;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The whole body is collected before decoding, so a multi-byte UTF-8 character split
            // across reads is still decoded correctly.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            response.append(bytes.toString("UTF-8"));
            return AppConstants.CONN_STATUS_SUCCESS;
        } catch (SocketTimeoutException e) {
            return AppConstants.CONN_STATUS_ERROR2;
        } catch (MalformedURLException e) {
            return AppConstants.CONN_STATUS_ERROR4;
        } catch (Exception e) {
            AppLog.d("", url + " " + e);
            return AppConstants.CONN_STATUS_ERROR3;
        } finally {
            // The connection is closed on every return path, including after failures.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a request and hands its response to the listener on the main thread.
     */
    static class AppRequestTask extends AsyncTask<String, Void, String> {
        private final TYPE type;
        private final JSONObject params;
        private final AppListener listener;

        AppRequestTask(TYPE type, JSONObject params, AppListener listener) {
            this.type = type;
            this.params = params;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... unused) {
            return send(type, params);
        }

        @Override
        protected void onPostExecute(String response) {
            // A null listener makes the request fire-and-forget.
            if (listener != null) {
                ArrayList<String> data = null;
                // Success gives the listener a one-item list; failure gives it null.
                if (response != null) {
                    data = new ArrayList<String>();
                    data.add(response);
                }
                listener.onServerSync(data);
            }
        }
    }

    /**
     * Fires a tracking url.
     */
    public static class AppTrackTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... urls) {
            // With no urls, the result is ERROR4. With several urls, only the last url's final
            // status is returned.
            int status = AppConstants.CONN_STATUS_ERROR4;
            for (String url : urls) {
                // break only ends the tries for this url, so the next url is still fired.
                for (int tries = 0; tries < AppConstants.MAX_TRY; tries++) {
                    status = connect(url, null, new StringBuilder());
                    if (status == AppConstants.CONN_STATUS_SUCCESS) {
                        break;
                    }
                }
            }
            return status;
        }
    }

    /**
     * Fetches the re-engagement configuration and hands it to the controller.
     */
    public static class AppReTask extends AsyncTask<String, Void, JSONObject> {
        private final AppReController controller;
        private final JSONObject params;

        public AppReTask(AppReController controller, Context context, String appKey) {
            this.controller = controller;
            this.params = createParams(context, null, appKey);
        }

        @Override
        protected JSONObject doInBackground(String... unused) {
            // A network failure and an unparsable answer both give the controller null.
            String response = send(TYPE.RE, params);
            try {
                return response == null ? null : new JSONObject(response);
            } catch (Exception e) {
                AppLog.e("", AppConstants.MODULE_ERROR_DATA + " " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Both calls run even when the result is null.
            controller.setResults(result);
            controller.reEngagementInitialized();
        }
    }
}
