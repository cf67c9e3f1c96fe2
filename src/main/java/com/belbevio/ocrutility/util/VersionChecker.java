/*
 * Checks a server for a newer version of the running app and reports the result through
 * VersionCheckCallback. checkForUpdates does the work on the instance's single-thread executor,
 * and checkForUpdatesSync does it on the caller's thread. Both read the installed versionName, GET
 * the versions document and hand the body to processVersionResponse. That method parses the JSON,
 * compares versions with isNewerVersion and makes the callback. Network errors, non-200 status,
 * malformed JSON and missing keys are all reported through onError. The server base can be
 * overridden through a system property that is read on every request.
 */
package com.belbevio.ocrutility.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class VersionChecker {
    private static final String TAG = "VersionChecker";
    private static final String VERSION_CHECK_URL = "https://www.downloads.example/versions";
    /**
     * Top-level JSON key holding this app's entry. A response without it is reported as an invalid
     * format.
     */
    private static final String APP_KEY = "ocr";
    /**
     * System property that points the version check and the debug upload at another server than
     * the one in VERSION_CHECK_URL, such as the stand-in in stubs/.
     */
    public static final String SERVER_PROPERTY = "ocrutility.server";
    
    private final Context context;
    private final Executor executor;
    private final Gson gson;
    
    /**
     * When a check is started through checkForUpdates, these methods run on the executor's
     * background thread, not the main thread.
     */
    public interface VersionCheckCallback {
        void onUpdateAvailable(String currentVersion, String newVersion, String downloadUrl);
        void onNoUpdateAvailable(String currentVersion);
        void onError(String error);
    }
    
    /**
     * Each instance creates its own single-thread executor. Checks started on one instance
     * therefore run one after another, while separate instances run independently.
     */
    public VersionChecker(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        this.gson = new Gson();
    }
    
    public void checkForUpdates(VersionCheckCallback callback) {
        executor.execute(() -> {
            try {
                String currentVersion = getCurrentVersion();
                Log.d(TAG, "Vérification des mises à jour - Version actuelle: " + currentVersion);
                
                String response = fetchVersionInfo();
                if (response != null) {
                    processVersionResponse(response, currentVersion, callback);
                } else {
                    callback.onError("Impossible de récupérer les informations de version");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Erreur lors de la vérification des mises à jour", e);
                callback.onError("Erreur: " + e.getMessage());
            }
        });
    }
    
    /**
     * Address of a path on the app's server.
     */
    public static String serverUrl(String path) {
        // Cuts VERSION_CHECK_URL at its last slash, so with the property unset,
        // serverUrl("/versions") rebuilds exactly that constant.
        String defaultServer = VERSION_CHECK_URL.substring(0, VERSION_CHECK_URL.lastIndexOf('/'));
        // The property is read on each call, so changing it takes effect on the next request
        // without a new instance.
        return System.getProperty(SERVER_PROPERTY, defaultServer) + path;
    }

    /**
     * Falls back to "unknown" if the package lookup fails. isNewerVersion then cannot parse that
     * value and reports no update.
     */
    private String getCurrentVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Impossible de récupérer la version de l'application", e);
            return "unknown";
        }
    }
    
    /**
     * Returns the body only for HTTP 200 and null otherwise; callers turn null into onError.
     * IOExceptions also yield null, while other runtime exceptions propagate to the caller's
     * catch.
     */
    private String fetchVersionInfo() {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        
        try {
            URL url = new URL(serverUrl("/versions"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000); // 10 secondes
            connection.setReadTimeout(15000);    // 15 secondes
            // getCurrentVersion runs a second time here just to build this header.
            connection.setRequestProperty("User-Agent", "OCRUtility/" + getCurrentVersion());
            
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "Réponse du serveur: " + responseCode);
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Decodes with the platform default charset. readLine drops line breaks, so the
                // returned text is the lines joined with nothing between them, which JSON parsing
                // tolerates.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                
                Log.d(TAG, "Réponse reçue: " + response.toString());
                return response.toString();
            } else {
                Log.e(TAG, "Erreur HTTP: " + responseCode);
                return null;
            }
            
        } catch (IOException e) {
            Log.e(TAG, "Erreur lors de la requête HTTP", e);
            return null;
        } finally {
            // Runs on every path, including the non-200 null return, so the stream and the
            // connection are always released.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Erreur lors de la fermeture du reader", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    /**
     * Expects a shape like {"ocr": {"version": "1.3", "download_url": "..."}}. download_url is
     * optional and is passed on as null when absent.
     */
    private void processVersionResponse(String response, String currentVersion, VersionCheckCallback callback) {
        // Set just before the success callback, so the catch below can tell a parsing failure from
        // a failure raised inside the callback.
        boolean answered = false;
        try {
            // Throws when the body is not valid JSON or not an object; both cases land in the
            // catch and become onError.
            JsonObject jsonResponse = JsonParser.parseString(response).getAsJsonObject();
            
            if (!jsonResponse.has(APP_KEY)) {
                Log.w(TAG, "Clé '" + APP_KEY + "' non trouvée dans la réponse");
                callback.onError("Format de réponse invalide: clé '" + APP_KEY + "' manquante");
                return;
            }
            
            JsonObject appInfo = jsonResponse.getAsJsonObject(APP_KEY);
            
            if (!appInfo.has("version")) {
                callback.onError("Informations de version manquantes");
                return;
            }
            
            // getAsString also throws if version is an object or an array, which again ends in
            // onError.
            String newVersion = appInfo.get("version").getAsString();
            String downloadUrl = null;
            
            if (appInfo.has("download_url")) {
                downloadUrl = appInfo.get("download_url").getAsString();
            }
            
            Log.d(TAG, "Version serveur: " + newVersion + ", URL: " + downloadUrl);
            
            // Comparer les versions
            if (isNewerVersion(currentVersion, newVersion)) {
                Log.i(TAG, "Nouvelle version disponible: " + newVersion + " (actuelle: " + currentVersion + ")");
                answered = true;
                callback.onUpdateAvailable(currentVersion, newVersion, downloadUrl);
            } else {
                Log.d(TAG, "Aucune mise à jour disponible (actuelle: " + currentVersion + ", serveur: " + newVersion + ")");
                answered = true;
                callback.onNoUpdateAvailable(currentVersion);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors du traitement de la réponse JSON", e);
            // An exception thrown by the caller's own callback gets no second callback.
            if (!answered) {
                callback.onError("Erreur lors du traitement de la réponse: " + e.getMessage());
            }
        }
    }
    
    /**
     * Compares dot-separated numeric parts from left to right. For example, current 1.9 against
     * new 1.10 compares 9 with 10 and returns true, because the parts are numbers, not text.
     */
    private boolean isNewerVersion(String currentVersion, String newVersion) {
        try {
            // A null versionName throws NullPointerException here. This method does not catch it,
            // so processVersionResponse reports it through onError.
            String[] currentParts = currentVersion.split("\\.");
            String[] newParts = newVersion.split("\\.");
            
            int maxLength = Math.max(currentParts.length, newParts.length);
            
            for (int i = 0; i < maxLength; i++) {
                // Missing parts count as 0. For example, 1.2 against 1.2.1 compares 0 with 1 at
                // the third part and returns true, while 1.2 against 1.2.0 is equal and returns
                // false.
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                int newPart = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
                
                if (newPart > currentPart) {
                    return true;
                } else if (newPart < currentPart) {
                    return false;
                }
            }
            
            return false; // Versions égales
            
        } catch (NumberFormatException e) {
            Log.e(TAG, "Erreur lors de la comparaison des versions", e);
            return false;
        }
    }
    
    /**
     * Same steps as checkForUpdates, but on the calling thread, which the network request blocks,
     * so it belongs off the main thread. Callbacks run on that same thread.
     */
    public void checkForUpdatesSync(VersionCheckCallback callback) {
        try {
            String currentVersion = getCurrentVersion();
            Log.d(TAG, "Vérification synchrone des mises à jour - Version actuelle: " + currentVersion);
            
            String response = fetchVersionInfo();
            if (response != null) {
                processVersionResponse(response, currentVersion, callback);
            } else {
                callback.onError("Impossible de récupérer les informations de version");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de la vérification synchrone des mises à jour", e);
            callback.onError("Erreur: " + e.getMessage());
        }
    }
}
