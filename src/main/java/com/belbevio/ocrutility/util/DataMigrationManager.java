/*
 * Runs upgrade work at startup by comparing the app's version code with the one saved in its own
 * preferences file. On an upgrade, it runs version-gated steps, reloads the history, logs the
 * history and debug image folders, and checks preferences, folders and history before saving the
 * new version code. Separately, createDataBackup copies each preferences XML file and the history
 * images into a backup folder in internal storage. The history preferences name and key are
 * written here as literals and must match those used by BovineHistoryManager.
 */
package com.belbevio.ocrutility.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Manager for handling data migration and preservation during app updates
 */
public class DataMigrationManager {
    private static final String TAG = "DataMigrationManager";
    private static final String MIGRATION_PREFS = "migration_prefs";
    private static final String KEY_LAST_VERSION_CODE = "last_version_code";
    private static final String KEY_MIGRATION_COMPLETED = "migration_completed_";

    /**
     * Perform migration if needed when app starts
     */
    public static void performMigrationIfNeeded(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            // getLongVersionCode exists from API 28; older releases only have the int versionCode
            // field.
            long currentVersionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                currentVersionCode = packageInfo.getLongVersionCode();
            } else {
                currentVersionCode = packageInfo.versionCode;
            }

            SharedPreferences migrationPrefs = context.getSharedPreferences(MIGRATION_PREFS, Context.MODE_PRIVATE);
            // 0 is the default when nothing is stored, and it is treated as a first install.
            long lastVersionCode = migrationPrefs.getLong(KEY_LAST_VERSION_CODE, 0);

            Log.d(TAG, "Current version: " + currentVersionCode + ", Last version: " + lastVersionCode);

            // A first install only records the version and runs no steps. An equal or lower
            // version code does nothing, so after a downgrade the stored higher code remains.
            if (lastVersionCode == 0) {
                // First installation
                Log.d(TAG, "First installation detected");
                migrationPrefs.edit().putLong(KEY_LAST_VERSION_CODE, currentVersionCode).apply();
            } else if (currentVersionCode > lastVersionCode) {
                // App update detected
                Log.d(TAG, "App update detected - performing migration");
                // Example: stored 1 and current 3 runs the version 2 step, then the version 3
                // step, then the general steps. Stored 2 and current 3 runs only the version 3
                // step and the general steps.
                performVersionSpecificMigrations(context, lastVersionCode, currentVersionCode);
                verifyDataIntegrity(context);

                // Mark migration as completed
                migrationPrefs.edit()
                        .putLong(KEY_LAST_VERSION_CODE, currentVersionCode)
                        .putBoolean(KEY_MIGRATION_COMPLETED + currentVersionCode, true)
                        .apply();

                Log.d(TAG, "Migration completed successfully");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during migration: " + e.getMessage(), e);
        }
    }

    /**
     * Perform version-specific migrations
     */
    private static void performVersionSpecificMigrations(Context context, long fromVersion, long toVersion) {
        // Each gated step runs when the stored version is below its number and the current one
        // reaches it, so skipping several updates still runs every step in between, in order.
        if (fromVersion < 2 && toVersion >= 2) {
            migrateToVersion2(context);
        }
        if (fromVersion < 3 && toVersion >= 3) {
            migrateToVersion3(context);
        }

        // General migration steps that apply to all updates
        migrateHistoryData(context);
        // The general steps run on every upgrade, after the gated steps.
        migrateImageFiles(context);
    }

    private static void migrateToVersion2(Context context) {
        Log.d(TAG, "Migrating to version 2");
    }

    private static void migrateToVersion3(Context context) {
        Log.d(TAG, "Migrating to version 3");
    }

    /**
     * Verify that history data can still be loaded
     */
    private static void migrateHistoryData(Context context) {
        Log.d(TAG, "Verifying history data structure");

        try {
            // getHistoryRecords catches JSON errors itself and returns the cache once it is
            // loaded, so this catch only sees exceptions that the method lets through.
            BovineHistoryManager.getHistoryRecords(context);
            Log.d(TAG, "History data structure verified");

        } catch (Exception e) {
            Log.e(TAG, "Error verifying history data: " + e.getMessage());
            recoverHistoryData(context);
        }
    }

    /**
     * Verify image directories in external storage
     */
    private static void migrateImageFiles(Context context) {
        Log.d(TAG, "Verifying image file locations in external storage");

        try {
            // Verificar directorio de imágenes del historial en almacenamiento externo
            File externalHistoryDir = FileStorageUtil.getExternalHistoryDirectory(context);
            if (externalHistoryDir != null) {
                Log.d(TAG, "External history directory ready: " + externalHistoryDir.getAbsolutePath());
            } else {
                Log.w(TAG, "External storage not available for history images");
            }

            // Check for debug images in external storage
            File externalDebugDir = FileStorageUtil.getExternalDebugDirectory(context);
            if (externalDebugDir != null) {
                Log.d(TAG, "External debug directory ready: " + externalDebugDir.getAbsolutePath());
            } else {
                Log.w(TAG, "External storage not available for debug images");
            }

            Log.d(TAG, "Image file locations verified");

        } catch (Exception e) {
            Log.e(TAG, "Error verifying image locations: " + e.getMessage());
        }
    }

    /**
     * Back up the current history data after a loading failure
     */
    private static void recoverHistoryData(Context context) {
        Log.d(TAG, "Attempting to recover history data");

        try {
            // These literals repeat BovineHistoryManager's preference name and key; if either side
            // is renamed, this read finds nothing.
            String currentData = context.getSharedPreferences("bovine_history_prefs", Context.MODE_PRIVATE)
                    .getString("bovine_history", null);

            if (currentData != null) {
                // Create a backup of current data
                SharedPreferences backupPrefs = context.getSharedPreferences("bovine_history_backup", Context.MODE_PRIVATE);
                backupPrefs.edit().putString("bovine_history_backup_" + System.currentTimeMillis(), currentData).apply();

                Log.d(TAG, "Created backup of history data");
            }

            Log.d(TAG, "History data recovery completed");

        } catch (Exception e) {
            Log.e(TAG, "Error during history data recovery: " + e.getMessage());
        }
    }

    /**
     * Verify that all app data is accessible and intact
     */
    private static void verifyDataIntegrity(Context context) {
        Log.d(TAG, "Verifying data integrity");

        try {
            // Check SharedPreferences
            verifySharedPreferences(context);

            // Check file directories
            verifyFileDirectories(context);

            // Check history data
            verifyHistoryData(context);

            Log.d(TAG, "Data integrity verification completed");

        } catch (Exception e) {
            Log.e(TAG, "Data integrity verification failed: " + e.getMessage());
        }
    }

    /**
     * Verify SharedPreferences accessibility
     */
    private static void verifySharedPreferences(Context context) {
        try {
            // Test main preferences
            SharedPreferences appPrefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            // getAll waits until the preferences are loaded, so this read touches each file.
            appPrefs.getAll();

            // Test history preferences
            SharedPreferences historyPrefs = context.getSharedPreferences("bovine_history_prefs", Context.MODE_PRIVATE);
            historyPrefs.getAll();

            Log.d(TAG, "SharedPreferences accessibility verified");

        } catch (Exception e) {
            Log.e(TAG, "SharedPreferences verification failed: " + e.getMessage());
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // block can only raise unchecked exceptions.
            throw e;
        }
    }

    /**
     * Verify file directories accessibility
     */
    private static void verifyFileDirectories(Context context) {
        try {
            File filesDir = context.getFilesDir();
            // The internal files folder must exist and be both readable and writable.
            if (!filesDir.exists() || !filesDir.canRead() || !filesDir.canWrite()) {
                throw new IOException("Internal files directory is not accessible");
            }

            File historyImagesDir = new File(filesDir, "history_images");
            // The internal history_images folder is optional. It fails only if it exists but
            // cannot be read or written. This is not the external folder that FileStorageUtil
            // returns.
            if (historyImagesDir.exists() && (!historyImagesDir.canRead() || !historyImagesDir.canWrite())) {
                throw new IOException("History images directory is not accessible");
            }

            Log.d(TAG, "File directories accessibility verified");

        } catch (Exception e) {
            Log.e(TAG, "File directories verification failed: " + e.getMessage());
            // Wrapping lets the checked IOException leave a method with no throws clause, which
            // also stops the history check that follows.
            throw new RuntimeException(e);
        }
    }

    /**
     * Verify history data loading
     */
    private static void verifyHistoryData(Context context) {
        try {
            // Failures here are logged and swallowed, unlike the two checks before it.
            BovineHistoryManager.getHistoryRecords(context);

            Log.d(TAG, "History data loading verified");

        } catch (Exception e) {
            Log.e(TAG, "History data verification failed: " + e.getMessage());
            // Don't throw here - we can continue with empty history
        }
    }

    /**
     * Create a complete backup of app data
     */
    public static boolean createDataBackup(Context context) {
        Log.d(TAG, "Creating data backup");

        try {
            // Each run overwrites files of the same name from earlier runs, because each copy
            // opens its destination with a new FileOutputStream.
            File backupDir = new File(context.getFilesDir(), "backup");
            if (!backupDir.exists()) {
                boolean created = backupDir.mkdirs();
                // Only a failed mkdirs returns false here. An IOException from the copies below is
                // caught and also returns false, possibly after some files were already copied.
                if (!created) {
                    Log.e(TAG, "Failed to create backup directory");
                    return false;
                }
            }

            // Backup SharedPreferences
            backupSharedPreferences(context, backupDir);

            // Backup image files
            backupImageFiles(context, backupDir);

            Log.d(TAG, "Data backup completed successfully");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Error creating data backup: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Backup SharedPreferences files
     */
    private static void backupSharedPreferences(Context context, File backupDir) throws IOException {
        // SharedPreferences XML files are kept under shared_prefs in the app data folder. If that
        // folder is absent, there is nothing to copy.
        File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        if (!prefsDir.exists()) {
            return;
        }

        File prefsBackupDir = new File(backupDir, "shared_prefs");
        if (!prefsBackupDir.exists()) {
            prefsBackupDir.mkdirs();
        }

        File[] prefsFiles = prefsDir.listFiles();
        if (prefsFiles != null) {
            for (File prefsFile : prefsFiles) {
                // Only regular files ending in .xml are copied, and they keep their names.
                if (prefsFile.isFile() && prefsFile.getName().endsWith(".xml")) {
                    File backupFile = new File(prefsBackupDir, prefsFile.getName());
                    copyFile(prefsFile, backupFile);
                }
            }
        }

        Log.d(TAG, "SharedPreferences backup completed");
    }

    /**
     * Backup the history image files, from the folder where BovineHistoryManager saves them
     */
    private static void backupImageFiles(Context context, File backupDir) throws IOException {
        File historyImagesDir = FileStorageUtil.getExternalHistoryDirectory(context);
        // This is the same folder that cleanupHistoryImages empties. Only regular files at its top
        // level are copied, not subfolders.
        if (historyImagesDir == null || !historyImagesDir.exists()) {
            return;
        }

        File imagesBackupDir = new File(backupDir, "history_images");
        if (!imagesBackupDir.exists()) {
            imagesBackupDir.mkdirs();
        }

        File[] imageFiles = historyImagesDir.listFiles();
        if (imageFiles != null) {
            for (File imageFile : imageFiles) {
                if (imageFile.isFile()) {
                    File backupFile = new File(imagesBackupDir, imageFile.getName());
                    copyFile(imageFile, backupFile);
                }
            }
        }

        Log.d(TAG, "Image files backup completed");
    }

    /**
     * Copy file utility method
     */
    private static void copyFile(File source, File destination) throws IOException {
        // try-with-resources closes the channels and streams in reverse order, even if the
        // transfer throws. The output stream creates or truncates the destination.
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(destination);
             FileChannel sourceChannel = fis.getChannel();
             FileChannel destChannel = fos.getChannel()) {

            // Copies from position 0 up to the source size as read at this moment.
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        }
    }
}
