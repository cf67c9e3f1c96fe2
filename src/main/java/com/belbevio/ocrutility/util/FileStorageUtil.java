/*
 * Stores and reads JPEG bitmaps under an app folder on the device's shared external storage, in a
 * history subfolder and a debug subfolder that only getExternalDebugDirectory creates. The methods
 * that build a folder path first check that storage is mounted, then join the external root with
 * fixed folder names. saveBitmapToFile writes an image with up to three attempts and returns its
 * absolute path, and loadBitmapFromFile turns such a path back into a Bitmap.
 * verifyImageFileIntegrity and cleanupImageFiles scan the history folder to report, or delete,
 * empty, unreadable or undecodable files. Failures are logged and reported as null, false or a
 * count.
 */
package com.belbevio.ocrutility.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility for consistent file storage operations across the app
 */
public class FileStorageUtil {
    private static final String TAG = "FileStorageUtil";
    /**
     * Folder names joined under the external storage root: APP_FOLDER directly beneath it, then
     * DEBUG_FOLDER or HISTORY_FOLDER beneath APP_FOLDER.
     */
    private static final String APP_FOLDER = "OCRUtility";
    private static final String DEBUG_FOLDER = "debug_images";
    private static final String HISTORY_FOLDER = "history_images";
    /**
     * Passed to Bitmap.compress as the JPEG quality (0 to 100) for every file saveBitmapToFile
     * writes.
     */
    private static final int JPEG_QUALITY = 70; // JPEG quality for saved images
    /**
     * Number of passes saveBitmapToFile makes; each pass builds a fresh file name, so a retry
     * never reuses the name of a file deleted by the previous pass.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    
    /**
     * Get the external app directory
     */
    static File getAppExternalDirectory(Context context) {
        // Resolves against the shared external storage root rather than a per-app directory;
        // nothing is created here, so callers must run mkdirs before writing.
        File externalDir = Environment.getExternalStorageDirectory();
        return new File(externalDir, APP_FOLDER);
    }
    
    /**
     * Check if external storage is available
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount or any other state makes every caller
        // give up.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Get the debug images directory
     */
    public static File getExternalDebugDirectory(Context context) {
        // Returns null when storage is not mounted or the folder cannot be created, so callers
        // must null-check before building file paths.
        if (!isExternalStorageWritable()) {
            return null;
        }
        
        File appFolder = getAppExternalDirectory(context);
        File debugDir = new File(appFolder, DEBUG_FOLDER);
        
        // Create directory if it doesn't exist
        if (!debugDir.exists()) {
            // mkdirs also creates the missing OCRUtility parent folder in the same call.
            boolean created = debugDir.mkdirs();
            if (!created) {
                Log.e(TAG, "Failed to create debug directory");
                return null;
            }
        }
        
        return debugDir;
    }
    
    /**
     * Get the history images directory
     */
    public static File getExternalHistoryDirectory(Context context) {
        // Same contract as getExternalDebugDirectory, for the folder that saveBitmapToFile writes
        // into and that the two scans read.
        if (!isExternalStorageWritable()) {
            return null;
        }
        
        File appFolder = getAppExternalDirectory(context);
        File historyDir = new File(appFolder, HISTORY_FOLDER);
        
        // Create directory if it doesn't exist
        if (!historyDir.exists()) {
            boolean created = historyDir.mkdirs();
            if (!created) {
                Log.e(TAG, "Failed to create history directory");
                return null;
            }
        }
        
        return historyDir;
    }
    
    /**
     * Save bitmap to file with consistent naming and resilient error handling
     */
    public static String saveBitmapToFile(Context context, Bitmap bitmap, String prefix, Date timestamp) {
        // A null or recycled bitmap is rejected before any file is touched; the method returns
        // null in that case, when storage is not mounted, or when all three attempts fail.
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e(TAG, "Cannot save null or recycled bitmap");
            return null;
        }
        
        if (!isExternalStorageWritable()) {
            Log.e(TAG, "External storage is not writable");
            return null;
        }
        
        // Try multiple times in case of transient I/O issues
        for (int attempt = 1; attempt <= MAX_RETRY_ATTEMPTS; attempt++) {
            try {
                // Get the history directory
                File appFolder = getAppExternalDirectory(context);
                // The directory is rebuilt and checked on every pass, so a folder removed between
                // attempts is created again.
                File historyDir = new File(appFolder, HISTORY_FOLDER);
                
                // Ensure directory exists
                if (!historyDir.exists()) {
                    boolean created = historyDir.mkdirs();
                    if (!created) {
                        Log.e(TAG, "Failed to create history images directory on attempt " + attempt);
                        if (attempt == MAX_RETRY_ATTEMPTS) {
                            // On the last pass the method returns at once instead of continuing,
                            // because the loop has no further attempt to make.
                            return null;
                        }
                        continue;
                    }
                }
                
                // Create timestamp-based filename
                Date fileDate = timestamp != null ? timestamp : new Date();
                // Locale.US keeps the digits in ASCII whatever the device locale is; a null
                // timestamp falls back to the current time.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(fileDate);
                // Example: prefix "scan" gives scan_, then the 15-character yyyyMMdd_HHmmss stamp,
                // an underscore, the nanoTime value and .jpg; a null prefix becomes the literal
                // text null.
                String baseFileName = prefix + "_" + timeStamp + "_" + System.nanoTime() + ".jpg";
                
                // Create file and handle potential conflicts
                File file = new File(historyDir, baseFileName);
                
                // If file exists, create a unique name
                int counter = 1;
                // A clash is unlikely because of the nanoTime part, but if one occurs each retry
                // takes a fresh nanoTime and appends counter 1, 2 and so on until a free name is
                // found.
                while (file.exists()) {
                    baseFileName = prefix + "_" + timeStamp + "_" + System.nanoTime() + "_" + counter + ".jpg";
                    file = new File(historyDir, baseFileName);
                    counter++;
                }
                
                // Write bitmap to file with error handling
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // compress writes through the stream, and false means encoding failed, so the
                    // partial file is deleted before the next pass.
                    boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
                    if (!compressed) {
                        Log.e(TAG, "Failed to compress bitmap on attempt " + attempt);
                        file.delete();
                        if (attempt == MAX_RETRY_ATTEMPTS) {
                            return null;
                        }
                        // continue leaves the try-with-resources block, so the stream is closed
                        // before the next attempt.
                        continue;
                    }
                    
                    fos.flush();
                    // sync pushes the bytes to the storage device before the stream closes, so a
                    // returned path points at data that is already on disk.
                    fos.getFD().sync(); // Force flush to disk
                }
                
                // Verify file was written successfully
                if (file.exists() && file.length() > 0) {
                    String path = file.getAbsolutePath();
                    Log.d(TAG, "Successfully saved image to external storage: " + path + " (Size: " + file.length() + " bytes)");
                    return path;
                } else {
                    Log.e(TAG, "File verification failed on attempt " + attempt);
                    if (file.exists()) {
                        // Clean up invalid file
                        boolean deleted = file.delete();
                        Log.d(TAG, "Deleted invalid file: " + deleted);
                    }
                }
                
            } catch (IOException e) {
                // The stream constructor, the write and the sync can all throw; the exception is
                // logged, and the next pass starts unless this was the last.
                Log.e(TAG, "Error saving bitmap to file on attempt " + attempt + ": " + e.getMessage());
                if (attempt == MAX_RETRY_ATTEMPTS) {
                    return null;
                }
            }
        }
        
        // Reached only when the last pass fails the size check, since every other last-pass
        // failure returns inside the loop.
        return null;
    }
    
    /**
     * Load bitmap from file with error handling
     */
    public static Bitmap loadBitmapFromFile(String filePath) {
        // Existence, file type, readability and non-zero size are checked in that order, so the
        // log names the first reason a path cannot be loaded; each failed check yields null.
        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "File path is null or empty");
            return null;
        }
        
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                Log.e(TAG, "File does not exist: " + filePath);
                return null;
            }
            
            if (!file.isFile()) {
                Log.e(TAG, "Path is not a file: " + filePath);
                return null;
            }
            
            if (!file.canRead()) {
                Log.e(TAG, "File is not readable: " + filePath);
                return null;
            }
            
            if (file.length() == 0) {
                Log.e(TAG, "File is empty: " + filePath);
                return null;
            }
            
            // Load bitmap with error handling
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // decodeFile returns null rather than throwing for data it cannot decode, and that
            // null is passed straight to the caller.
            if (bitmap == null) {
                Log.e(TAG, "Failed to decode bitmap from file: " + filePath);
            } else {
                Log.d(TAG, "Successfully loaded bitmap: " + filePath + " (" + 
                      bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
            }
            return bitmap;
            
        } catch (Exception e) {
            // The broad catch turns any exception raised by the checks or by decoding into a null
            // result.
            Log.e(TAG, "Error loading bitmap from file: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Verify the integrity of all saved image files
     */
    public static boolean verifyImageFileIntegrity(Context context) {
        // Returns true when every .jpg in the history folder is readable and non-empty, and also
        // when the folder is missing or holds no .jpg files, since 0 of 0 counts as valid; files
        // are not decoded here, unlike in cleanupImageFiles.
        try {
            if (!isExternalStorageWritable()) {
                Log.w(TAG, "External storage not available for verification");
                return false;
            }
            
            File appFolder = getAppExternalDirectory(context);
            File historyDir = new File(appFolder, HISTORY_FOLDER);
            
            if (!historyDir.exists()) {
                Log.d(TAG, "History directory does not exist - this is normal for new installations");
                return true; // This is OK for new installations
            }
            
            // listFiles returns null on an I/O error or when the path is not a directory, and that
            // is reported as a failed check.
            File[] files = historyDir.listFiles();
            if (files == null) {
                Log.w(TAG, "Could not list files in history directory");
                return false;
            }
            
            int totalFiles = 0;
            int validFiles = 0;
            
            for (File file : files) {
                // Only regular files whose names end in lowercase .jpg are counted; all other
                // entries are ignored.
                if (file.isFile() && file.getName().endsWith(".jpg")) {
                    totalFiles++;
                    
                    // Verify file is readable and has content
                    if (file.canRead() && file.length() > 0) {
                        validFiles++;
                    } else {
                        Log.w(TAG, "Invalid image file found: " + file.getName());
                    }
                }
            }
            
            Log.d(TAG, "Image file integrity check: " + validFiles + "/" + totalFiles + " files valid");
            // Example: five .jpg files with one of them empty log 4/5 and return false.
            return validFiles == totalFiles;
            
        } catch (Exception e) {
            Log.e(TAG, "Error verifying image file integrity: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Clean up corrupted or invalid image files
     * This can be called to remove any files that cannot be loaded as bitmaps
     */
    public static int cleanupImageFiles(Context context) {
        // Holds only deletions that succeeded; a file that fails a check but cannot be deleted is
        // neither counted nor retried.
        int cleanedFiles = 0;
        
        try {
            if (!isExternalStorageWritable()) {
                Log.w(TAG, "External storage not available for cleanup");
                return 0;
            }
            
            File appFolder = getAppExternalDirectory(context);
            File historyDir = new File(appFolder, HISTORY_FOLDER);
            
            if (!historyDir.exists()) {
                return 0;
            }
            
            File[] files = historyDir.listFiles();
            if (files == null) {
                return 0;
            }
            
            for (File file : files) {
                // Unlike verifyImageFileIntegrity, the empty and unreadable checks apply to every
                // regular file whatever its extension; only .jpg files are decoded.
                if (file.isFile()) {
                    // Check if file is empty
                    if (file.length() == 0) {
                        if (file.delete()) {
                            Log.d(TAG, "Removed empty file: " + file.getName());
                            cleanedFiles++;
                        }
                        continue;
                    }
                    
                    // Check if file is unreadable
                    if (!file.canRead()) {
                        if (file.delete()) {
                            Log.d(TAG, "Removed unreadable file: " + file.getName());
                            cleanedFiles++;
                        }
                        continue;
                    }
                    
                    // Check if file can be loaded as a bitmap
                    if (file.getName().endsWith(".jpg")) {
                        // The whole image is decoded just to test it and then recycled at once,
                        // which frees its pixel memory before the next file.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (bitmap == null) {
                            if (file.delete()) {
                                Log.d(TAG, "Removed corrupted image file: " + file.getName());
                                cleanedFiles++;
                            }
                        } else {
                            bitmap.recycle(); // Clean up the test bitmap
                        }
                    }
                }
            }
            
            Log.d(TAG, "Cleaned up " + cleanedFiles + " corrupted/invalid files");
            
        } catch (Exception e) {
            // An exception stops the scan partway, but files deleted before it remain counted in
            // the returned total.
            Log.e(TAG, "Error during image file cleanup: " + e.getMessage());
        }
        
        return cleanedFiles;
    }
}
