/*
 * Drives the settings screen through its preferences: the database summary, CSV import through a
 * chosen file, clearing with confirmation, the records dump opened by three clicks and the debug
 * switch. Each test first empties the tag/CIN storage, and mappings are imported either straight
 * through TagCinMappingManager or through the picker result.
 */
package com.belbevio.ocrutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.belbevio.ocrutility.util.TagCinMappingManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;

    @Before
    public void emptyDatabase() {
        app = RuntimeEnvironment.getApplication();
        // The mapping cache is static; this test's storage starts empty.
        TagCinMappingManager.clearAllMappings(app);
    }

    /**
     * Writes the text as UTF-8 to a new file in the temporary folder and returns a file Uri, the
     * form an import reads from.
     */
    private Uri csv(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /**
     * Checks that the manifest's launcher is SettingsActivity, then sets it up and idles so the
     * fragment's preferences can be looked up.
     */
    private SettingsActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Looks a preference up by key in the fragment held in settings_container; an unknown key
     * gives null.
     */
    private static Preference preference(SettingsActivity activity, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        return fragment.findPreference(key);
    }

    private static void click(Preference preference) {
        // Idling after the click lets posted work, such as a toast, a dialog or a summary refresh,
        // take place before the asserts.
        preference.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void databaseEntryShowsNoMappingsThenCountAndLastImport() throws Exception {
        SettingsActivity activity = launch();
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        assertEquals("No mappings in the database",
                preference(activity, "tag_cin_database_info").getSummary().toString());
        assertNotNull(preference(activity, "debug_mode_enabled"));
        assertNotNull(preference(activity, "import_csv_file"));
        assertNotNull(preference(activity, "clear_tag_cin_database"));

        TagCinMappingManager.importFromCsv(app, csv("TagId,CIN,FirstName,LastName\nFR1,AB1,Ali,Amrani\n"));
        // A fresh launch builds its summary after the import; the expected date uses the device's
        // short date format, so the check holds in any locale.
        String summary = preference(launch(), "tag_cin_database_info").getSummary().toString();
        String today = android.text.format.DateFormat.getDateFormat(app).format(new java.util.Date());
        assertEquals("1 mappings stored\nLast import: " + today, summary);
    }

    @Test
    public void pickedCsvIsImportedAndSummaryRefreshed() throws Exception {
        SettingsActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);

        click(preference(activity, "import_csv_file"));
        // The import opens a chooser for a result; the test answers it directly with RESULT_OK and
        // the file Uri as data.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                csv("TagId,CIN,FirstName,LastName\nFR1,AB1,Ali,Amrani\nfr2 , CD2,Sara,Idrissi\n")));
        ShadowLooper.idleMainLooper();

        assertEquals("2 mappings imported", ShadowToast.getTextOfLatestToast());
        assertTrue(preference(activity, "tag_cin_database_info").getSummary().toString()
                .startsWith("2 mappings stored\nLast import: "));
        assertEquals("CD2", TagCinMappingManager.findCinForTagId(app, "FR2"));

        click(preference(activity, "import_csv_file"));
        picker = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(csv("TagId,CIN,FirstName,LastName\n")));
        ShadowLooper.idleMainLooper();
        assertEquals("CSV import failed: No valid data found in CSV file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearAsksFirstWhenThereAreMappings() throws Exception {
        SettingsActivity activity = launch();
        click(preference(activity, "clear_tag_cin_database"));
        // With an empty database the clear action only shows a toast and opens no dialog.
        assertEquals("No mappings in the database", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        TagCinMappingManager.importFromCsv(app, csv("TagId,CIN\nFR1,AB1\nFR2,CD2\n"));
        click(preference(activity, "clear_tag_cin_database"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The confirmation message ends with the current count, here 2.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .endsWith("2 mappings stored"));
        // Pressing the positive button clears the storage and refreshes the summary in the same
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Database cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TagCinMappingManager.getMappingCount(app));
        assertNull(TagCinMappingManager.findMappingForTagId(app, "FR1"));
        assertEquals("No mappings in the database",
                preference(activity, "tag_cin_database_info").getSummary().toString());
    }

    @Test
    public void threeQuickClicksShowRecordsThatCanBeCopied() throws Exception {
        TagCinMappingManager.importFromCsv(app, csv("TagId,CIN,FirstName,LastName\nFR1,AB1,Ali,Amrani\n"));
        SettingsActivity activity = launch();
        Preference info = preference(activity, "tag_cin_database_info");

        // The clicks come with no clock advance between them, so all three count as quick; two are
        // not enough to open the dialog.
        click(info);
        click(info);
        assertNull(ShadowDialog.getLatestDialog());
        click(info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("Total Records: 1"));
        assertTrue(copied, copied.contains("Tag ID: 'FR1'") && copied.contains("CIN: 'AB1'")
                && copied.contains("Last Name: 'Amrani'") && copied.contains("First Name: 'Ali'"));
    }

    @Test
    public void debugModeSwitchAsksForStorageAndIsStored() {
        SettingsActivity activity = launch();
        // One click turns the switch on; the value is expected to be stored and
        // WRITE_EXTERNAL_STORAGE to be requested.
        click(preference(activity, "debug_mode_enabled"));

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("debug_mode_enabled", false));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
    }
}
