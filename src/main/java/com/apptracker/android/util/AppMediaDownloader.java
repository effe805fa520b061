/*
 * Runs each download as a task on a pool of two threads, so at most two transfers run at once and
 * the rest wait in order. The resulting path, or null, is posted to the main looper, so the
 * listener is always called on the main thread. One instance is shared through getInstance until
 * shutdown. shutdown marks the instance stopped, so queued tasks skip the network and report null.
 * It also clears the shared reference, so the next getInstance builds a new pool.
 */
package com.apptracker.android.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the ads' media and resources to files, off the main thread.
 */
public class AppMediaDownloader {

    public interface AppMediaDownloaderListener {
        /**
         * @param fileName the path of the downloaded file, or null if the download failed
         */
        void onCompleted(String fileName);
    }

    private static AppMediaDownloader instance = null;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile because shutdown writes it on the caller's thread while pool threads read it.
     */
    private volatile boolean stopped = false;

    public static synchronized AppMediaDownloader getInstance() {
        if (instance == null) {
            instance = new AppMediaDownloader();
        }
        return instance;
    }

    /**
     * Stops the downloads that have not started: their listeners hear null. The next getInstance starts afresh.
     */
    public void shutdown() {
        stopped = true;
        executor.shutdown();
        // Locks the same monitor as the static synchronized getInstance, so this check and clear
        // cannot interleave with creating an instance; the identity check leaves a newer instance
        // in place.
        synchronized (AppMediaDownloader.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public void downloadFileInBackground(final String url, final String folder, final String fileName, final AppMediaDownloaderListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A download already running when shutdown is called still finishes; only tasks
                // that start afterwards see stopped and report null.
                final String path = stopped ? null : download(url, new File(folder, fileName));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCompleted(path);
                        }
                    }
                });
            }
        });
    }

    private static String download(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(AppConstants.TIMEOUT_CONNECTION);
            connection.setReadTimeout(AppConstants.TIMEOUT_SOCKET);
            // Any final status other than 200 returns null before a file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            AppLog.d("", url + " " + e);
            // A partly written file from a failed copy is deleted, so only the path of a fully
            // copied file is ever returned.
            if (file.isFile()) {
                file.delete();
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
