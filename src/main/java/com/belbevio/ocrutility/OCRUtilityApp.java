package com.belbevio.ocrutility;

import android.app.Application;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.belbevio.ocrutility.util.DataMigrationManager;

/**
 * Main application class for OCR Utility.
 * Handles data migration and initialization and configuration of WorkManager.
 */
public class OCRUtilityApp extends Application {
    private static final String TAG = "OCRUtilityApp";
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Perform data migration if needed
        try {
            // Runs before WorkManager is set up, so any data the migration rewrites is already in
            // its new form when scheduled work starts; a failure is logged and startup continues.
            DataMigrationManager.performMigrationIfNeeded(this);
            Log.i(TAG, "Data migration check completed");
        } catch (Exception e) {
            Log.e(TAG, "Error during data migration: " + e.getMessage(), e);
            // Don't crash - continue with normal operation
        }
        
        // Initialize WorkManager
        try {
            Configuration configuration = new Configuration.Builder()
                    .setMinimumLoggingLevel(Log.DEBUG)
                    .build();
            
            // Manual initialization throws if WorkManager has already been initialized, for
            // example by its default startup provider; the catch keeps that from crashing the app.
            WorkManager.initialize(this, configuration);
            Log.i(TAG, "WorkManager initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing WorkManager: " + e.getMessage(), e);
        }
    }
}
