/*
 * Shows the update-related alert dialogs and, from the update dialog's download button, tries to
 * open a download page in a browser. The update dialog stores an opt-out flag in the default
 * shared preferences, and areUpdateNotificationsDisabled reads that flag back. Nothing in this
 * class checks the flag before showing a dialog, so callers have to. Opening the page falls
 * through three steps in order: an ACTION_VIEW intent with a new-task flag, then a plain
 * ACTION_VIEW intent, then copying the address to the clipboard, with a toast at each outcome. The
 * manual-check dialog starts a VersionChecker and passes it the callback the caller supplies.
 */
package com.belbevio.ocrutility.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.belbevio.ocrutility.R;

public class UpdateDialogManager {
    private static final String TAG = "UpdateDialogManager";
    /**
     * Used both as the target of the download button and as the fallback when downloadUpdate
     * receives no address.
     */
    private static final String BELBEVIO_DOWNLOAD_PAGE = "https://www.downloads.example";

    /**
     * Preference key shared by the check below and by both buttons of the update dialog. Only true
     * is ever written here, so once the flag is set it stays set unless other code clears it.
     */
    private static final String PREF_DISABLE_UPDATE_NOTIFICATIONS = "disable_update_notifications";

    /**
     * Defaults to false, so an install with no stored value still shows update notices.
     */
    public static boolean areUpdateNotificationsDisabled(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getBoolean(PREF_DISABLE_UPDATE_NOTIFICATIONS, false);
    }

    /**
     * Inflates views and shows a dialog, so it has to be called on the main thread. The download
     * button hands downloadUpdate the class's download-page constant.
     */
    public static void showUpdateAvailableDialog(Activity activity, String currentVersion, String newVersion, String downloadUrl) {
        Log.d(TAG, "Affichage du dialogue de mise à jour - Version actuelle: " + currentVersion + ", Nouvelle: " + newVersion);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with a null parent because the dialog supplies its own container. The layout
        // must contain disable_notifications_checkbox, or the button lambdas below dereference
        // null.
        View dialogView = inflater.inflate(R.layout.dialog_update_available, null);
        CheckBox disableNotificationsCheckbox = dialogView.findViewById(R.id.disable_notifications_checkbox);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is made non-cancelable further down, so back presses and outside taps do not
        // close it and the user has to pick a button.
        builder.setTitle(activity.getString(R.string.update_available))
               .setView(dialogView)
               .setMessage(activity.getString(R.string.update_available_message, currentVersion, newVersion))
               .setPositiveButton(activity.getString(R.string.download), (dialog, which) -> {
                   // The checkbox is read when a button is pressed, not when it is toggled, so the
                   // opt-out is saved only through one of the two buttons.
                   if (disableNotificationsCheckbox.isChecked()) {
                       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                       prefs.edit().putBoolean(PREF_DISABLE_UPDATE_NOTIFICATIONS, true).apply();
                       Log.d(TAG, "Update notifications disabled by user");
                   }
                   downloadUpdate(activity, BELBEVIO_DOWNLOAD_PAGE);
               })
               .setNegativeButton(activity.getString(R.string.later), (dialog, which) -> {
                   // Same write as the download button, so opting out works whichever button the
                   // user picks.
                   if (disableNotificationsCheckbox.isChecked()) {
                       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                       prefs.edit().putBoolean(PREF_DISABLE_UPDATE_NOTIFICATIONS, true).apply();
                       Log.d(TAG, "Update notifications disabled by user");
                   }
                   Log.d(TAG, "L'utilisateur a choisi de reporter la mise à jour");
                   dialog.dismiss();
               })
               .setCancelable(false)
               .show();
    }

    /**
     * Purely informational: currentVersion is formatted into the no_update_message string.
     */
    public static void showNoUpdateDialog(Activity activity, String currentVersion) {
        Log.d(TAG, "Affichage du dialogue 'aucune mise à jour' - Version actuelle: " + currentVersion);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.no_update_available))
               .setMessage(activity.getString(R.string.no_update_message, currentVersion))
               .setPositiveButton("OK", (dialog, which) -> {
                   dialog.dismiss();
               })
               .show();
    }

    /**
     * errorMessage is shown as the argument of the update_check_error_message format string.
     */
    public static void showErrorDialog(Activity activity, String errorMessage) {
        Log.e(TAG, "Affichage du dialogue d'erreur: " + errorMessage);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.update_check_error))
               .setMessage(activity.getString(R.string.update_check_error_message, errorMessage))
               .setPositiveButton("OK", (dialog, which) -> {
                   dialog.dismiss();
               })
               .show();
    }

    /**
     * A null or empty address falls back to the download-page constant, so the intent always gets
     * a URI to parse.
     */
    private static void downloadUpdate(Activity activity, String downloadUrl) {
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            Log.w(TAG, "URL de téléchargement manquante, utilisation de l'URL du site web");
            downloadUrl = BELBEVIO_DOWNLOAD_PAGE;
        }
        
        try {
            Log.d(TAG, "Tentative d'ouverture du navigateur: " + downloadUrl);
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            // If no app resolves this intent, tryAlternativeBrowserIntent retries the same address
            // without this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // A null result means no installed app claims the intent. Checking first avoids the
            // ActivityNotFoundException that startActivity would otherwise throw.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                Toast.makeText(activity, "Ouverture de la page Acme...", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Navigateur ouvert avec succès");
            } else {
                Log.e(TAG, "Aucune application trouvée pour gérer l'URL: " + downloadUrl);
                
                tryAlternativeBrowserIntent(activity, downloadUrl);
            }
            
        } catch (SecurityException e) {
            // SecurityException is caught before the general handler so it gets its own message.
            // Neither handler goes on to the clipboard fallback.
            Log.e(TAG, "Erreur de sécurité lors du lancement du navigateur: " + e.getMessage(), e);
            Toast.makeText(activity, "Erreur de sécurité: Impossible d'ouvrir le navigateur", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors du lancement du navigateur: " + e.getMessage(), e);
            Toast.makeText(activity, "Erreur: Impossible d'ouvrir le navigateur. Veuillez visiter https://www.downloads.example manuellement.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Second attempt, with a bare ACTION_VIEW intent and no flags. Both a null resolve and any
     * exception end in copyUrlToClipboard, so the user still gets the address.
     */
    private static void tryAlternativeBrowserIntent(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                Toast.makeText(activity, "Ouverture de la page Acme...", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Navigateur ouvert avec approche alternative");
            } else {
                copyUrlToClipboard(activity, url);
            }
        } catch (Exception e) {
            Log.e(TAG, "Approche alternative échouée: " + e.getMessage(), e);
            copyUrlToClipboard(activity, url);
        }
    }
    
    private static void copyUrlToClipboard(Activity activity, String url) {
        try {
            // getSystemService can return null, hence the check below. The clip label is only
            // metadata; the URL is the copied text.
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Acme URL", url);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "Aucun navigateur trouvé. URL copiée dans le presse-papiers: " + url, Toast.LENGTH_LONG).show();
                Log.d(TAG, "URL copiée dans le presse-papiers: " + url);
            } else {
                // Without a clipboard, the address is still shown in the toast so the user can
                // type it.
                Toast.makeText(activity, "Impossible d'ouvrir le navigateur. Veuillez visiter manuellement: " + url, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Impossible de copier dans le presse-papiers: " + e.getMessage(), e);
            Toast.makeText(activity, "Veuillez visiter manuellement: " + url, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each press of the check button builds a new VersionChecker, which owns a new single-thread
     * executor. The callback is invoked from that background thread, so a callback that shows one
     * of the dialogs above must switch to the main thread first.
     */
    public static void showManualCheckDialog(Activity activity, VersionChecker.VersionCheckCallback callback) {
        Log.d(TAG, "Affichage du dialogue de vérification manuelle");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.manual_update_check))
               .setMessage(activity.getString(R.string.check_updates_message))
               .setPositiveButton(activity.getString(R.string.check), (dialog, which) -> {
                   Log.d(TAG, "Lancement de la vérification manuelle des mises à jour");
                   VersionChecker versionChecker = new VersionChecker(activity);
                   versionChecker.checkForUpdates(callback);
               })
               .setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> {
                   dialog.dismiss();
               })
               .show();
    }
}
