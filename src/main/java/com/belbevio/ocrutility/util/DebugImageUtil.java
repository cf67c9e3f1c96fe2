/*
 * Saves OCR bitmaps as JPEGs in an external debug folder when the "debug_mode_enabled" preference
 * is on, stamps each file with EXIF metadata (tags, device, app version, local time) and hands it
 * to DebugUploadService. Every hand-off goes through startUpload, which enforces a 5-second window
 * whose last-use time is kept in the default SharedPreferences; a file that arrives too early is
 * queued with WorkManager as a DebugUploadWorker, which calls startUpload again after the
 * interval. Handed-off paths are recorded in a string set in the same preferences, so
 * uploadPendingImages can rescan the folder for this device's unrecorded files, and
 * forceCreateAndCheckUploads clears that record before rescanning.
 */
package com.belbevio.ocrutility.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belbevio.ocrutility.service.DebugUploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for saving images for debugging purposes.
 */
public class DebugImageUtil {
    private static final String TAG = "DebugImageUtil";
    private static final String DEBUG_FOLDER = "debug_images";
    /**
     * The OCR result goes into UserComment and the edited tag into ImageDescription.
     */
    private static final String EXIF_TAG_ORIGINAL = "UserComment";
    private static final String EXIF_TAG_EDITED = "ImageDescription";
    private static final String EXIF_TAG_MAKE = "Make";
    private static final String EXIF_TAG_MODEL = "Model";
    private static final String EXIF_TAG_SOFTWARE = "Software";
    private static final String EXIF_TAG_IMAGE_WIDTH = "ImageWidth";
    private static final String EXIF_TAG_IMAGE_LENGTH = "ImageLength";
    private static final String EXIF_TAG_DATETIME = "DateTime";
    private static final String EXIF_TAG_DATETIME_ORIGINAL = "DateTimeOriginal";
    private static final String EXIF_TAG_DATETIME_DIGITIZED = "DateTimeDigitized";
    private static final String EXIF_TAG_ORIENTATION = "Orientation";
    /**
     * Holds the epoch millis of the last hand-off to the upload service; it is shared by every
     * caller of startUpload.
     */
    private static final String LAST_UPLOAD_TIME_KEY = "last_debug_image_upload_time";
    /**
     * Holds the absolute paths already handed off, compared by exact string.
     */
    private static final String UPLOADED_FILES_KEY = "uploaded_debug_files";
    /**
     * 5000 ms, used both as the minimum gap between hand-offs and as the delay before a retry
     * worker runs.
     */
    private static final long UPLOAD_INTERVAL = TimeUnit.SECONDS.toMillis(5);

    /**
     * Falls back to "unknown_device" when ANDROID_ID is null; the same value builds file names and
     * filters the rescan, so both must agree.
     */
    private static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId != null ? deviceId : "unknown_device";
    }

    /**
     * Any exception is turned into null, so callers only need a null check.
     */
    private static File ensureDebugDirectory(Context context) {
        try {
            // Try to get external debug directory
            File debugDir = FileStorageUtil.getExternalDebugDirectory(context);
            if (debugDir != null) {
                Log.i(TAG, "Debug directory is ready and writable at: " + debugDir.getAbsolutePath());
                return debugDir;
            }
            
            Log.e(TAG, "Failed to create or access external debug directory");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error ensuring debug directory: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Saves an image to the debug directory for debugging purposes.
     * Only saves if debug mode is enabled in settings.
     *
     * @param context The application context
     * @param bitmap The bitmap to save
     * @param originalTag The original tag detected by OCR
     * @param editedTag The edited tag
     */
    public static void saveBovineTagImage(Context context, Bitmap bitmap, String originalTag, String editedTag) {
        // Check if debug mode is enabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is false, so nothing is saved until the preference has been set.
        boolean isDebugEnabled = prefs.getBoolean("debug_mode_enabled", false);
        
        Log.i(TAG, "Debug mode is " + (isDebugEnabled ? "enabled" : "disabled"));
        
        if (!isDebugEnabled) {
            Log.d(TAG, "Debug mode disabled, skipping image save");
            return;
        }
        
        // A tag of exactly "MAR" becomes "MANUAL_ENTRY" in logs and EXIF; a null tag passes
        // through unchanged.
        String actualOriginalTag = originalTag;
        
        // Handle the manual entry case explicitly
        if (originalTag != null && originalTag.equals("MAR")) {
            // Use a special marker for manual entries in the logs and EXIF
            actualOriginalTag = "MANUAL_ENTRY";
            Log.i(TAG, "Manual entry case detected, setting original tag to MANUAL_ENTRY");
        }
        
        // Log the tag values for debugging
        Log.i(TAG, "==== ATTEMPTING TO SAVE DEBUG IMAGE ====");
        Log.i(TAG, "Original Tag: " + actualOriginalTag);
        Log.i(TAG, "Edited Tag: " + editedTag);
        
        try {
            // Get the debug storage directory
            File storageDir = ensureDebugDirectory(context);
            if (storageDir == null) {
                Log.e(TAG, "Failed to create or access debug directory");
                return;
            }

            Log.i(TAG, "Internal storage directory: " + storageDir.getAbsolutePath());

            // Get device ID and create timestamp
            String deviceId = getDeviceId(context);
            // Names have one-second resolution, so two saves in the same second on one device
            // write the same file and the second overwrites the first; with ANDROID_ID "a1b2" the
            // name is "a1b2_BOVINE_", then the 15-character local timestamp, then ".jpg".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            String timeStamp = sdf.format(new Date());
            String filename = deviceId + "_BOVINE_" + timeStamp + ".jpg";
            File imageFile = new File(storageDir, filename);
            
            Log.i(TAG, "Saving image to: " + imageFile.getAbsolutePath());

            // Save bitmap as JPEG
            if (bitmap == null) {
                Log.e(TAG, "Bitmap is null, cannot save image");
                return;
            }
            
            if (bitmap.isRecycled()) {
                Log.e(TAG, "Bitmap is recycled, cannot save image");
                return;
            }
            
            Log.i(TAG, "Bitmap dimensions: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            
            // The stream is closed by try-with-resources before ExifInterface reopens the file;
            // the compress result is only logged.
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                Log.i(TAG, "Bitmap compression result: " + (success ? "SUCCESS" : "FAILED"));
                fos.flush();
            }

            // Verify file was created
            if (!imageFile.exists() || imageFile.length() == 0) {
                Log.e(TAG, "File was not created or is empty");
                return;
            }
            
            Log.i(TAG, "File saved successfully, size: " + imageFile.length() + " bytes");

            // Add EXIF metadata
            try {
                Log.i(TAG, "Adding EXIF metadata");
                // The attributes are written back into the same JPEG; an IOException here is
                // caught locally so the image is still uploaded without metadata.
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                exif.setAttribute(EXIF_TAG_ORIGINAL, actualOriginalTag);
                exif.setAttribute(EXIF_TAG_EDITED, editedTag);
                exif.setAttribute(EXIF_TAG_MAKE, Build.MANUFACTURER);
                exif.setAttribute(EXIF_TAG_MODEL, Build.MODEL);
                exif.setAttribute(EXIF_TAG_SOFTWARE, "OCRUtility-" + getAppVersion(context));
                exif.setAttribute(EXIF_TAG_IMAGE_WIDTH, String.valueOf(bitmap.getWidth()));
                exif.setAttribute(EXIF_TAG_IMAGE_LENGTH, String.valueOf(bitmap.getHeight()));
                
                // Add date/time metadata using the device's local timezone
                SimpleDateFormat exifSdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                exifSdf.setTimeZone(TimeZone.getDefault());
                String dateTimeString = exifSdf.format(new Date());
                exif.setAttribute(EXIF_TAG_DATETIME, dateTimeString);
                exif.setAttribute(EXIF_TAG_DATETIME_ORIGINAL, dateTimeString);
                exif.setAttribute(EXIF_TAG_DATETIME_DIGITIZED, dateTimeString);
                
                // Set orientation (assuming normal orientation for now)
                exif.setAttribute(EXIF_TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                
                exif.saveAttributes();
                Log.i(TAG, "EXIF metadata added successfully");
            } catch (IOException e) {
                Log.e(TAG, "Error adding EXIF metadata: " + e.getMessage(), e);
                // Continue anyway as this is just metadata
            }

            // Start the upload of the saved image
            startUpload(context, imageFile.getAbsolutePath());
        } catch (IOException e) {
            // Failures opening or writing the file land here, and no upload is started.
            Log.e(TAG, "Error saving debug image: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error saving debug image: " + e.getMessage(), e);
        }
    }

    /**
     * Any lookup failure gives "unknown", making the Software tag "OCRUtility-unknown".
     */
    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Returns a mutable copy, because the set returned by getStringSet must not be modified in
     * place.
     */
    private static Set<String> getUploadedFiles(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> uploadedFiles = pref.getStringSet(UPLOADED_FILES_KEY, new HashSet<>());
        return new HashSet<>(uploadedFiles);
    }

    /**
     * Reads the whole set, adds one path and writes the whole set back.
     */
    private static void markFileAsUploaded(Context context, String filePath) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> uploadedFiles = getUploadedFiles(context);
        uploadedFiles.add(filePath);
        pref.edit().putStringSet(UPLOADED_FILES_KEY, uploadedFiles).apply();
    }

    /**
     * Matches by absolute path, so the same file reached through another path counts as not
     * uploaded.
     */
    private static boolean isFileUploaded(Context context, String filePath) {
        return getUploadedFiles(context).contains(filePath);
    }

    public static void uploadPendingImages(Context context) {
        try {
            // Check if debug mode is enabled
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isDebugEnabled = prefs.getBoolean("debug_mode_enabled", false);
            
            Log.i(TAG, "Debug mode is " + (isDebugEnabled ? "enabled" : "disabled"));
            
            if (!isDebugEnabled) {
                Log.d(TAG, "Debug mode disabled, skipping pending uploads check");
                return;
            }
            
            File debugDir = ensureDebugDirectory(context);
            if (debugDir == null) {
                Log.e(TAG, "Failed to create or access debug directory");
                return;
            }
            
            Log.i(TAG, "Checking for pending uploads in: " + debugDir.getAbsolutePath());
            
            // listFiles returns null when the path is not a directory or cannot be read.
            File[] files = debugDir.listFiles();
            if (files != null) {
                Log.i(TAG, "Found " + files.length + " files in debug directory");
                for (File file : files) {
                    // Only regular files carrying this device's prefix and not yet recorded are
                    // sent; with three such files, the first is handed off at once and the other
                    // two get retry workers because the 5-second window is taken.
                    if (file.isFile() && 
                        file.getName().startsWith(getDeviceId(context) + "_BOVINE_") && 
                        !isFileUploaded(context, file.getAbsolutePath())) {
                        Log.i(TAG, "Scheduling upload for file: " + file.getName());
                        startUpload(context, file.getAbsolutePath());
                    }
                }
            } else {
                Log.i(TAG, "No files found in debug directory or cannot list files");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking pending uploads: " + e.getMessage(), e);
        }
    }

    /**
     * Forces the creation of the debug directory and triggers upload checks.
     * 
     * @param context The application context
     */
    public static void forceCreateAndCheckUploads(Context context) {
        try {
            Log.i(TAG, "Forcing debug directory creation and upload check");
            
            // Force debug mode on
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // apply updates the in-memory preferences at once, so the check in uploadPendingImages
            // already sees true.
            prefs.edit().putBoolean("debug_mode_enabled", true).apply();
            
            // Make sure the directory exists
            File debugDir = new File(FileStorageUtil.getAppExternalDirectory(context), DEBUG_FOLDER);
            if (!debugDir.exists()) {
                boolean created = debugDir.mkdirs();
                Log.i(TAG, "Forcing debug directory creation: " + (created ? "SUCCESS" : "FAILED"));
                
                if (!created) {
                    // Try with parent directory explicitly
                    if (debugDir.getParentFile() != null) {
                        // Creates missing parents first, then tries the folder itself once more.
                        debugDir.getParentFile().mkdirs();
                        created = debugDir.mkdirs();
                        Log.i(TAG, "Retry debug directory creation after parent: " + (created ? "SUCCESS" : "FAILED"));
                    }
                }
            }
            
            // Clearing the record makes every matching file in the folder eligible to be sent
            // again.
            prefs.edit().remove(UPLOADED_FILES_KEY).apply();
            
            // Trigger upload process
            uploadPendingImages(context);
        } catch (Exception e) {
            Log.e(TAG, "Error in force create and check: " + e.getMessage(), e);
        }
    }

    /**
     * Either hands the file to the upload service and records it, or defers it by queuing a retry
     * worker.
     */
    private static void startUpload(Context context, String filePath) {
        // Check rate limit first
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Check and update as one step, so retry workers firing together take one window each.
        synchronized (DebugImageUtil.class) {
            // A missing key reads as 0, so the first hand-off always passes; with a last time of
            // 10000 and now 13000 the gap 3000 is under 5000 and the file is deferred, while at
            // 15000 it goes through.
            long lastUploadTime = pref.getLong(LAST_UPLOAD_TIME_KEY, 0);
            long currentTime = System.currentTimeMillis();

            // If not enough time has passed since the last upload, delay
            if (currentTime - lastUploadTime < UPLOAD_INTERVAL) {
                // The retry worker calls this method again, so a deferred file can be deferred
                // repeatedly until it wins a window.
                Log.d(TAG, "Rate limit in effect. Skipping upload for now: " + filePath);
                scheduleRetry(context, filePath);
                return;
            }

            // Update the last upload time
            pref.edit().putLong(LAST_UPLOAD_TIME_KEY, currentTime).apply();
        }
        // Start the upload service
        Intent intent = new Intent(context, DebugUploadService.class);
        // The service receives only the absolute path as an extra.
        intent.setAction(DebugUploadService.ACTION_UPLOAD);
        intent.putExtra(DebugUploadService.EXTRA_FILE_PATH, filePath);
        try {
            // Either path through this block hands the file off; the fallback runs the upload
            // directly on the calling thread.
            context.startService(intent);
        } catch (IllegalStateException e) {
            // Android 8+ starts no service for an app in the background, as when the retry worker
            // runs; upload on this (worker) thread instead.
            DebugUploadService.upload(new File(filePath));
        }
        // The path is recorded as soon as it is handed off, not after the upload finishes; if the
        // fallback call throws, this line is skipped and the path stays unrecorded.
        markFileAsUploaded(context, filePath);
        Log.d(TAG, "Scheduled upload for file: " + filePath);
    }

    /**
     * The delay equals the rate window, and the input key "filePath" must match the one read in
     * doWork.
     */
    private static void scheduleRetry(Context context, String filePath) {
        // Create a work request to retry the upload later
        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(DebugUploadWorker.class)
                .setInputData(new Data.Builder()
                        .putString("filePath", filePath)
                        .build())
                .setInitialDelay(UPLOAD_INTERVAL, TimeUnit.MILLISECONDS)
                .build();

        // Enqueue the work
        WorkManager.getInstance(context).enqueue(uploadWorkRequest);
        Log.d(TAG, "Scheduled retry for file: " + filePath + " after rate limit interval");
    }

    // Worker class for handling debug image uploads with delay
    public static class DebugUploadWorker extends Worker {
        public DebugUploadWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            // A request without a path does nothing and still reports success.
            String filePath = getInputData().getString("filePath");
            if (filePath != null) {
                DebugImageUtil.startUpload(getApplicationContext(), filePath);
            }
            // Success is returned even when startUpload defers again, because deferral enqueues a
            // fresh request rather than relying on WorkManager's own retry.
            return Result.success();
        }
    }
}
