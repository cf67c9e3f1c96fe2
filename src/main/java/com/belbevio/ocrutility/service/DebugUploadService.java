/*
 * Takes upload requests as service starts and sends each named JPEG as the raw body of an HTTP
 * POST to the server path that VersionChecker.serverUrl builds from "/upload/" and the file name.
 * onStartCommand only reads the path on the main thread and queues a task. The static upload
 * method does the transfer and needs no service instance. The executor has one thread, so uploads
 * run one after another in arrival order.
 */
package com.belbevio.ocrutility.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.belbevio.ocrutility.util.VersionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the debug image that DebugImageUtil names in each start to the app's server, one at a
 * time off the main thread, and stops itself after each upload.
 */
public class DebugUploadService extends Service {
    private static final String TAG = "DebugUploadService";
    public static final String ACTION_UPLOAD = "com.belbevio.ocrutility.action.UPLOAD";
    public static final String EXTRA_FILE_PATH = "com.belbevio.ocrutility.extra.FILE_PATH";

    /**
     * One worker thread shared by every queued task for the service's lifetime; onDestroy shuts it
     * down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action gives a null path, and the task then only stops the
        // service.
        String filePath = intent != null && ACTION_UPLOAD.equals(intent.getAction())
                ? intent.getStringExtra(EXTRA_FILE_PATH) : null;
        executor.execute(() -> {
            if (filePath != null) {
                upload(new File(filePath));
            }
            // Stops only once the latest start is handled, so a later start keeps the service up.
            stopSelf(startId);
        });
        // Not sticky: the system does not bring the service back just to restart it after the
        // process dies.
        return START_NOT_STICKY;
    }

    /**
     * Also called on the caller's thread by DebugImageUtil where the service cannot be started.
     */
    public static void upload(File file) {
        // A missing file or a directory is logged and skipped before any connection opens.
        if (!file.isFile()) {
            Log.e(TAG, "Debug image not found: " + file.getAbsolutePath());
            return;
        }

        HttpURLConnection connection = null;
        try {
            // Uri.encode escapes the file name so spaces or slashes stay inside one path segment.
            URL url = new URL(VersionChecker.serverUrl("/upload/" + Uri.encode(file.getName())));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            // The body is streamed with a Content-Length equal to the file size, so exactly
            // file.length() bytes must be written.
            connection.setFixedLengthStreamingMode(file.length());

            try (InputStream in = new FileInputStream(file);
                 OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }

            // Only 200 counts as success; 201 or 500 alike are logged as failures, and nothing is
            // retried here.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "Uploaded debug image: " + file.getName());
            } else {
                Log.e(TAG, "Upload of " + file.getName() + " failed, HTTP " + responseCode);
            }
        } catch (IOException e) {
            // IOException from connecting, reading the file or reading the response is logged and
            // swallowed, so callers never learn the outcome.
            Log.e(TAG, "Error uploading debug image: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service is only started, never bound.
        return null;
    }
}
