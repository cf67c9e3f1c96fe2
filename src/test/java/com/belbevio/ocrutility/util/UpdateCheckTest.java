/*
 * Runs the manual update check end to end against AppServer on a free local port, with the
 * versions file rewritten before each check. The server address reaches VersionChecker through a
 * system property set in startServer and cleared in stopServer. check shows the manual dialog,
 * clicks its button to start the request, waits on outcomes for the callback, then idles the
 * looper so the outcome dialog posted through runOnUiThread is the latest one.
 */
package com.belbevio.ocrutility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belbevio.ocrutility.R;
import com.belbevio.ocrutility.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private Path versions;
    private SettingsActivity activity;
    /**
     * The callback records each outcome here, so the test thread can wait for an answer that
     * arrives off the main thread.
     */
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
    /**
     * The last outcome taken by check, read by the tests after each call.
     */
    private String outcome;

    @Before
    public void startServer() throws Exception {
        versions = folder.getRoot().toPath().resolve("versions.json");
        // Port 0 lets the system pick a free port, read back from the server address on the next
        // line.
        server = AppServer.start(0, versions, folder.newFolder("uploads").toPath());
        System.setProperty(VersionChecker.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        // SettingsActivity gives the dialogs a real activity; its installed version reads as 1.0
        // in these tests.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the property keeps the local address out of other tests.
        System.clearProperty(VersionChecker.SERVER_PROPERTY);
    }

    /** Check in the manual dialog; the callback shows each outcome's dialog on the UI thread, as a caller must. */
    private AlertDialog check(String versionsJson) throws Exception {
        Files.write(versions, versionsJson.getBytes(StandardCharsets.UTF_8));
        UpdateDialogManager.showManualCheckDialog(activity, new VersionChecker.VersionCheckCallback() {
            @Override public void onUpdateAvailable(String current, String newVersion, String downloadUrl) {
                activity.runOnUiThread(() ->
                        UpdateDialogManager.showUpdateAvailableDialog(activity, current, newVersion, downloadUrl));
                outcomes.add("update " + current + " -> " + newVersion);
            }
            @Override public void onNoUpdateAvailable(String current) {
                activity.runOnUiThread(() -> UpdateDialogManager.showNoUpdateDialog(activity, current));
                outcomes.add("none " + current);
            }
            @Override public void onError(String error) {
                activity.runOnUiThread(() -> UpdateDialogManager.showErrorDialog(activity, error));
                outcomes.add("error " + error);
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any work the click posted to the main thread run before waiting.
        ShadowLooper.idleMainLooper();
        // Waits up to 30 seconds; on timeout outcome is null and the assertions fail instead of
        // hanging.
        outcome = outcomes.poll(30, TimeUnit.SECONDS);
        // This second idle runs the runOnUiThread task, so the outcome dialog exists before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newerVersionOffersDownloadAndOptOut() throws Exception {
        AlertDialog dialog = check("{\"ocr\": {\"version\": \"1.10\", \"download_url\": \"http://127.0.0.1/ocr.apk\"}}");
        // 1.10 counts as newer than 1.0; read part by part, that is 10 against 0 in the second
        // part.
        assertEquals("update 1.0 -> 1.10", outcome);
        assertEquals("Installed version: 1.0\nNew version: 1.10", message(dialog));
        assertFalse(UpdateDialogManager.areUpdateNotificationsDisabled(activity));

        ((CheckBox) dialog.findViewById(R.id.disable_notifications_checkbox)).setChecked(true);
        // Confirming with the box checked stores the opt-out and copies a download address to the
        // clipboard; the copied address is a fixed one, not the download_url from the JSON.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(UpdateDialogManager.areUpdateNotificationsDisabled(activity));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.downloads.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sameOrOlderVersionSaysNoUpdate() throws Exception {
        // 1.0.0 is treated as equal to the installed 1.0, and 0.9 as older; both report no update.
        assertEquals("Version 1.0 is the latest.", message(check("{\"ocr\": {\"version\": \"1.0.0\"}}")));
        assertEquals("none 1.0", outcome);
        assertEquals("Version 1.0 is the latest.", message(check("{\"ocr\": {\"version\": \"0.9\"}}")));
        assertEquals("none 1.0", outcome);
    }

    @Test
    public void badAnswerOrServerDownIsAnError() throws Exception {
        // JSON without the ocr key is an error naming that key; text that is not JSON is an error
        // too.
        assertTrue(message(check("{\"other\": {\"version\": \"2.0\"}}")).contains("'ocr'"));
        assertTrue(outcome.startsWith("error "));
        assertTrue(message(check("not json")).startsWith("Could not check for updates: "));
        assertTrue(outcome.startsWith("error "));
        // With the server stopped the request itself fails, and the dialog puts its own prefix
        // before the checker's message.
        server.stop(0);
        assertEquals("Could not check for updates: Impossible de récupérer les informations de version",
                message(check("{\"ocr\": {\"version\": \"2.0\"}}")));
        assertTrue(outcome.startsWith("error "));
    }
}
