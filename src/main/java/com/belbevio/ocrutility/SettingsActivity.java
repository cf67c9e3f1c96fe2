/*
 * Shows the settings screen: the activity hosts a preference fragment built from the settings XML
 * and wires its entries to the tag/CIN mapping store through TagCinMappingManager. A CSV picked in
 * the system file picker comes back through an activity-result launcher and goes to importFromCsv,
 * and the database-info summary is rebuilt after each successful import or clear. Three quick taps
 * on the database-info entry open a dialog that lists every stored mapping and can copy the list
 * to the clipboard. The fragment's click counter and last-click time are the only state kept
 * between those taps.
 */
package com.belbevio.ocrutility;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.belbevio.ocrutility.model.TagCinMapping;
import com.belbevio.ocrutility.util.TagCinMappingManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Activity for application settings.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        // The fragment is added only on a fresh start; after recreation the FragmentManager
        // restores the existing fragment, and adding another would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_container, new SettingsFragment())
                .commit();
        }
        
        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the Up arrow and
        // title are set only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Settings");
        }
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is treated the same as Back, and returning true tells the framework the
        // event was handled.
        onBackPressed();
        return true;
    }
    
    /**
     * Fragment for displaying and managing application preferences.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        
        /**
         * csvFileLauncher carries picker results into importCsvFile; debugClickCount and
         * lastClickTime drive the three-tap detection in handleDatabaseInfoClick.
         */
        private static final String TAG = "SettingsFragment";
        private ActivityResultLauncher<Intent> csvFileLauncher;
        private int debugClickCount = 0;
        private long lastClickTime = 0;
        /**
         * Maximum gap in milliseconds allowed between one tap and the next, not across the whole
         * sequence of three.
         */
        private static final long CLICK_TIMEOUT = 2000; // 2 seconds timeout for triple click

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            // The launcher is registered here because the Activity Result API must have it
            // registered before the fragment reaches the started state, and registering later
            // throws an IllegalStateException.
            super.onCreate(savedInstanceState);
            
            // Initialize file picker launcher
            csvFileLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled picker or one that returns no Intent or no Uri is ignored
                        // without any message.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Uri selectedFileUri = result.getData().getData();
                            if (selectedFileUri != null) {
                                importCsvFile(selectedFileUri);
                            }
                        }
                    });
        }
        
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Every findPreference below may return null if the key is missing from the XML, so
            // each listener is attached only when its preference exists.
            setPreferencesFromResource(R.xml.settings, rootKey);
            
            // Set up debug mode preference
            SwitchPreferenceCompat debugModePref = findPreference("debug_mode_enabled");
            if (debugModePref != null) {
                debugModePref.setOnPreferenceChangeListener((preference, newValue) -> {
                    // The permission prompt appears only when turning the switch on and only if
                    // WRITE_EXTERNAL_STORAGE is not yet granted.
                    boolean enabled = (Boolean) newValue;
                    
                    // If enabling debug mode, ensure we have necessary permissions
                    if (enabled) {
                        if (ContextCompat.checkSelfPermission(requireContext(), 
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                                != PackageManager.PERMISSION_GRANTED) {
                            // Request permission
                            requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 1001);
                        }
                    }
                    
                    // Returning true lets the switch save its new value at once, before any answer
                    // to the permission prompt, so debug mode stays on even if the permission is
                    // refused.
                    return true;
                });
            }
            
            // Set up CSV import preference
            Preference importCsvPref = findPreference("import_csv_file");
            if (importCsvPref != null) {
                importCsvPref.setOnPreferenceClickListener(preference -> {
                    openCsvFilePicker();
                    return true;
                });
            }
            
            // Update database info
            updateDatabaseInfo();
            
            // Set up database info preference for triple-click debug functionality
            Preference databaseInfoPref = findPreference("tag_cin_database_info");
            if (databaseInfoPref != null) {
                databaseInfoPref.setOnPreferenceClickListener(preference -> {
                    handleDatabaseInfoClick();
                    return true;
                });
            }
            
            // Set up clear database preference
            Preference clearDatabasePref = findPreference("clear_tag_cin_database");
            if (clearDatabasePref != null) {
                clearDatabasePref.setOnPreferenceClickListener(preference -> {
                    showClearDatabaseConfirmation();
                    return true;
                });
            }
        }
        
        /**
         * Open file picker for CSV files
         */
        private void openCsvFilePicker() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // setType gives the main MIME type, and EXTRA_MIME_TYPES widens the picker to the
            // other two common CSV types. CATEGORY_OPENABLE limits results to files that can be
            // opened as a stream.
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "text/csv", 
                    "text/comma-separated-values", 
                    "application/csv"
            });
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            
            try {
                // If no app can handle the chooser, the error is logged and shown as a short toast
                // instead of escaping the click listener.
                csvFileLauncher.launch(Intent.createChooser(intent, getString(R.string.import_csv_file)));
            } catch (Exception e) {
                Log.e(TAG, "Error opening file picker: " + e.getMessage());
                Toast.makeText(getContext(), "Error opening file picker", Toast.LENGTH_SHORT).show();
            }
        }
        
        /**
         * Import CSV file into the tag/CIN mapping store
         */
        private void importCsvFile(Uri csvFileUri) {
            try {
                // Runs synchronously on the calling thread, which is the main thread when it comes
                // from the launcher callback.
                TagCinMappingManager.ImportResult result = TagCinMappingManager.importFromCsv(
                        requireContext(), csvFileUri);
                
                // runOnUiThread keeps the toasts and the summary refresh on the main thread
                // whichever thread calls this method. When the caller is already on the main
                // thread it runs immediately.
                requireActivity().runOnUiThread(() -> {
                    if (result.isSuccess()) {
                        // The saved count from the result is placed into the success string, and
                        // the summary is refreshed only on success.
                        String message = getString(R.string.csv_import_success, result.getSavedCount());
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        updateDatabaseInfo(); // Refresh database info
                    } else {
                        // On failure the result's message is shown and the summary is left
                        // unchanged.
                        String message = getString(R.string.csv_import_error, result.getMessage());
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
                
            } catch (Exception e) {
                Log.e(TAG, "Error importing CSV: " + e.getMessage());
                requireActivity().runOnUiThread(() -> 
                        Toast.makeText(getContext(), "Error importing CSV: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }
        
        /**
         * Update database information summary
         */
        private void updateDatabaseInfo() {
            Preference databaseInfoPref = findPreference("tag_cin_database_info");
            if (databaseInfoPref != null) {
                try {
                    // Both reads come from TagCinMappingManager. If either throws, the catch below
                    // replaces the summary with a fixed error text.
                    int mappingCount = TagCinMappingManager.getMappingCount(requireContext());
                    Date lastImportDate = TagCinMappingManager.getLastImportDate(requireContext());
                    
                    String summary;
                    // With, say, 42 mappings and a known import date, the summary has two lines:
                    // the count line and the localized last-import date. A count of 0 shows the
                    // no-mappings text even if a last-import date is stored.
                    if (mappingCount > 0) {
                        summary = getString(R.string.database_info, mappingCount);
                        if (lastImportDate != null) {
                            // android.text.format.DateFormat gives the date-only format from the
                            // user's locale settings. It is written out in full because
                            // java.text.DateFormat is already imported.
                            DateFormat dateFormat = android.text.format.DateFormat
                                    .getDateFormat(requireContext());
                            summary += "\n" + getString(R.string.last_import, 
                                    dateFormat.format(lastImportDate));
                        }
                    } else {
                        summary = getString(R.string.no_mappings);
                    }
                    
                    databaseInfoPref.setSummary(summary);
                } catch (Exception e) {
                    Log.e(TAG, "Error updating database info: " + e.getMessage());
                    databaseInfoPref.setSummary("Error loading database info");
                }
            }
        }
        
        /**
         * Show confirmation dialog before clearing database
         */
        private void showClearDatabaseConfirmation() {
            // The count is read again here rather than taken from the summary, so the dialog
            // reflects what is stored at the moment of the click.
            int mappingCount = TagCinMappingManager.getMappingCount(requireContext());
            
            // With nothing stored, a toast replaces the dialog, so clearAllMappings is never
            // reached for an empty store.
            if (mappingCount == 0) {
                Toast.makeText(getContext(), R.string.no_mappings, Toast.LENGTH_SHORT).show();
                return;
            }
            
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.clear_database)
                    .setMessage(getString(R.string.clear_database_confirm) + "\n\n" + 
                               getString(R.string.database_info, mappingCount))
                    .setPositiveButton(R.string.clear_database, (dialog, which) -> clearDatabase())
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        
        /**
         * Clear all mappings from database
         */
        private void clearDatabase() {
            try {
                TagCinMappingManager.clearAllMappings(requireContext());
                Toast.makeText(getContext(), R.string.database_cleared, Toast.LENGTH_SHORT).show();
                // The summary is refreshed so it falls back to the no-mappings text after a
                // successful clear.
                updateDatabaseInfo(); // Refresh database info
            } catch (Exception e) {
                Log.e(TAG, "Error clearing database: " + e.getMessage());
                Toast.makeText(getContext(), "Error clearing database: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        
        /**
         * Handle triple-click on database info for debug records view
         */
        private void handleDatabaseInfoClick() {
            long currentTime = System.currentTimeMillis();
            
            // Example: taps at 0 ms, 1500 ms and 3000 ms have gaps of 1500 ms each, within 2000,
            // so the count reaches 3 and the dialog opens. A tap 2500 ms after the previous one
            // resets the count to 0 before it is incremented to 1. The very first tap also resets,
            // because lastClickTime starts at 0.
            if (currentTime - lastClickTime > CLICK_TIMEOUT) {
                debugClickCount = 0; // Reset if too much time has passed
            }
            
            debugClickCount++;
            lastClickTime = currentTime;
            
            Log.d(TAG, "Database info clicked: " + debugClickCount + " times");
            
            // The counter is cleared before the dialog opens, so a fourth quick tap starts a new
            // sequence instead of reopening the dialog.
            if (debugClickCount >= 3) {
                debugClickCount = 0; // Reset counter
                showDebugRecordsDialog();
            }
        }
        
        /**
         * Show all stored database records in a dialog
         */
        private void showDebugRecordsDialog() {
            try {
                Map<String, TagCinMapping> allMappings = 
                        TagCinMappingManager.loadMappingsAsMap(requireContext());
                
                StringBuilder content = new StringBuilder();
                content.append("=== DEBUG: ALL STORED RECORDS ===").append("\n\n");
                // The total is taken from the map size, and records are numbered from 1 in
                // whatever order the returned map iterates.
                content.append("Total Records: ").append(allMappings.size()).append("\n\n");
                
                if (allMappings.isEmpty()) {
                    content.append("No records found in database!");
                } else {
                    int recordNumber = 1;
                    for (Map.Entry<String, TagCinMapping> entry : allMappings.entrySet()) {
                        TagCinMapping mapping = entry.getValue();
                        content.append("Record ").append(recordNumber).append(":").append("\n");
                        // Each value is wrapped in single quotes so that leading or trailing
                        // spaces and empty strings show up in the listing.
                        content.append("  Key: '").append(entry.getKey()).append("'").append("\n");
                        content.append("  Tag ID: '").append(mapping.getTagId()).append("'").append("\n");
                        content.append("  CIN: '").append(mapping.getCin()).append("'").append("\n");
                        content.append("  Last Name: '").append(mapping.getLastName()).append("'").append("\n");
                        content.append("  First Name: '").append(mapping.getFirstName()).append("'").append("\n");
                        content.append("  Import Date: ").append(mapping.getImportDate()).append("\n");
                        content.append("\n");
                        recordNumber++;
                    }
                }
                
                // Create scrollable text view for the content
                ScrollView scrollView = new ScrollView(requireContext());
                TextView textView = new TextView(requireContext());
                textView.setText(content.toString());
                // The size is in scaled pixels (sp), the default unit of setTextSize. The padding
                // on the next lines is in raw pixels.
                textView.setTextSize(12); // Small monospace font
                textView.setTypeface(android.graphics.Typeface.MONOSPACE);
                textView.setPadding(32, 32, 32, 32);
                scrollView.addView(textView);
                
                // Show dialog
                AlertDialog dialog = new AlertDialog.Builder(requireContext())
                        .setTitle("Debug: Database Records")
                        .setView(scrollView)
                        .setPositiveButton("Copy to Clipboard", (dialogInterface, which) -> {
                            // The same StringBuilder that filled the view is copied, so the
                            // clipboard text matches the displayed text exactly.
                            copyToClipboard(content.toString());
                        })
                        .setNegativeButton("Close", null)
                        .setIcon(android.R.drawable.ic_menu_info_details)
                        .create();
                
                dialog.show();
                
                Log.d(TAG, "Debug dialog shown with " + allMappings.size() + " records");
                
            } catch (Exception e) {
                // Any failure while loading or building the list ends in a log entry and a short
                // toast, and no dialog is shown.
                Log.e(TAG, "Error showing debug records: " + e.getMessage(), e);
                Toast.makeText(getContext(), "Error loading debug info: " + e.getMessage(), 
                              Toast.LENGTH_SHORT).show();
            }
        }
        
        /**
         * Copy debug content to clipboard
         */
        private void copyToClipboard(String content) {
            try {
                android.content.ClipboardManager clipboard = 
                    (android.content.ClipboardManager) requireContext().getSystemService(
                        android.content.Context.CLIPBOARD_SERVICE);
                
                // The label "Debug Records" describes the clip to the system. The pasted content
                // is only the plain text.
                android.content.ClipData clip = android.content.ClipData.newPlainText(
                    "Debug Records", content);
                clipboard.setPrimaryClip(clip);
                
                Toast.makeText(getContext(), "Debug info copied to clipboard", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Failures, such as a missing clipboard service causing a NullPointerException on
                // the next call, are caught here and reported with a toast.
                Log.e(TAG, "Error copying to clipboard: " + e.getMessage());
                Toast.makeText(getContext(), "Error copying to clipboard", Toast.LENGTH_SHORT).show();
            }
        }
        
    }
}
