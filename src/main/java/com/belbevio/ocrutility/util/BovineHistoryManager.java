/*
 * Stores the correction history as one JSON string in private SharedPreferences and keeps a
 * process-wide static copy of the loaded list. getHistoryRecords parses the JSON once and then
 * returns that same list object. addRecord inserts into it, and saveHistoryRecords writes it back
 * after copying the previous JSON under a time-stamped key. A private Gson adapter fixes the
 * stored fields and writes the timestamp as milliseconds. clearHistory and
 * validateAndRepairHistoryData also work through the cached list, and clearing deletes the files
 * in the history image folder.
 */
package com.belbevio.ocrutility.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.belbevio.ocrutility.model.BovineHistoryRecord;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BovineHistoryManager {
    private static final String TAG = "BovineHistoryManager";
    private static final String PREF_NAME = "bovine_history_prefs";
    private static final String KEY_HISTORY = "bovine_history";

    // Caché en memoria del historial
    private static List<BovineHistoryRecord> historyRecords = null;

    /**
     * Añade un nuevo registro al historial
     *
     * @param context El contexto de la aplicación
     * @param beforeCorrection Texto antes de corrección
     * @param afterCorrection Texto después de corrección
     * @param image Imagen del caravan (puede ser null)
     */
    public static void addRecord(Context context, String beforeCorrection, String afterCorrection, Bitmap image) {
        if (context == null) return;

        String imagePath = null;
        // A recycled bitmap is skipped, and the record is stored with a null image path.
        if (image != null && !image.isRecycled()) {
            // Guardar la imagen en un archivo
            imagePath = FileStorageUtil.saveBitmapToFile(context, image, "history", null);
        }

        // Crear y guardar el registro
        List<BovineHistoryRecord> records = getHistoryRecords(context);
        // Inserting at index 0 keeps the newest record first. This changes the cached list before
        // the save is tried.
        records.add(0, new BovineHistoryRecord(beforeCorrection, afterCorrection, imagePath));
        saveHistoryRecords(context, records);
    }

    /**
     * Obtiene todos los registros del historial
     */
    public static List<BovineHistoryRecord> getHistoryRecords(Context context) {
        // Returns an immutable empty list rather than the cache, so adding to the result throws.
        if (context == null) return Collections.emptyList();

        // Preferences are read only while the cache is null; later calls never reload them.
        if (historyRecords != null) {
            return historyRecords;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String historyJson = prefs.getString(KEY_HISTORY, null);

        if (historyJson == null) {
            historyRecords = new ArrayList<>();
        } else {
            try {
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(BovineHistoryRecord.class, new BovineHistoryRecordAdapter())
                        .create();
                Type type = new TypeToken<ArrayList<BovineHistoryRecord>>(){}.getType();
                // fromJson gives null for empty input, so the fallback below keeps the cache
                // non-null. A parse error, including one thrown by the adapter's deserialize, also
                // ends in an empty list after it is logged.
                historyRecords = gson.fromJson(historyJson, type);
                if (historyRecords == null) {
                    historyRecords = new ArrayList<>();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading history", e);
                historyRecords = new ArrayList<>();
            }
        }

        return historyRecords;
    }

    /**
     * Guarda los registros en las preferencias con respaldo
     */
    private static void saveHistoryRecords(Context context, List<BovineHistoryRecord> records) {
        if (context == null) return;

        try {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(BovineHistoryRecord.class, new BovineHistoryRecordAdapter())
                    .create();
            String json = gson.toJson(records);

            // Crear backup antes de guardar
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String existingData = prefs.getString(KEY_HISTORY, null);
            if (existingData != null) {
                // Guardar backup con timestamp
                prefs.edit().putString(KEY_HISTORY + "_backup_" + System.currentTimeMillis(), existingData).apply();
                Log.d(TAG, "Created backup of existing history data");
            }

            // Guardar nuevos datos con commit() para asegurar escritura inmediata
            boolean success = prefs.edit().putString(KEY_HISTORY, json).commit();

            if (success) {
                Log.d(TAG, "Successfully saved " + records.size() + " history records");
                // Actualizar caché en memoria
                historyRecords = records;
            } else {
                Log.e(TAG, "Failed to save history records to SharedPreferences");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving history: " + e.getMessage(), e);
        }
    }

    /**
     * Borra todo el historial
     */
    public static void clearHistory(Context context) {
        if (context == null) return;

        try {
            // Crear backup antes de borrar
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String existingData = prefs.getString(KEY_HISTORY, null);
            if (existingData != null) {
                // Uses a separate "_final_backup_" key with the current milliseconds, which the
                // removal below leaves in place because only the main key is removed.
                prefs.edit().putString(KEY_HISTORY + "_final_backup_" + System.currentTimeMillis(), existingData).apply();
                Log.d(TAG, "Created final backup before clearing history");
            }

            // Borrar datos
            prefs.edit().remove(KEY_HISTORY).apply();
            // Resets the cache to an empty list rather than null, so the next read does not reload
            // from preferences.
            historyRecords = new ArrayList<>();

            // También borrar imágenes del historial
            cleanupHistoryImages(context);

            Log.d(TAG, "History cleared successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing history: " + e.getMessage(), e);
        }
    }

    /**
     * Clase adaptadora para manejar la serialización/deserialización de BovineHistoryRecord
     */
    private static class BovineHistoryRecordAdapter
            implements JsonSerializer<BovineHistoryRecord>, JsonDeserializer<BovineHistoryRecord> {

        /**
         * Writes four properties. The Date becomes its epoch milliseconds through getTime(), and
         * deserialize rebuilds it from that same long value.
         */
        @Override
        public JsonElement serialize(BovineHistoryRecord src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("beforeCorrection", src.getBeforeCorrection());
            jsonObject.addProperty("afterCorrection", src.getAfterCorrection());
            jsonObject.addProperty("timestamp", src.getTimestamp().getTime());
            jsonObject.addProperty("imagePath", src.getImagePath());
            return jsonObject;
        }

        @Override
        public BovineHistoryRecord deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            // These three properties are required. If one is absent, get returns null and the
            // getAs call throws, which getHistoryRecords turns into an empty history.
            String beforeCorrection = jsonObject.get("beforeCorrection").getAsString();
            String afterCorrection = jsonObject.get("afterCorrection").getAsString();
            Date timestamp = new Date(jsonObject.get("timestamp").getAsLong());

            String imagePath = null;
            // If there is no imagePath property, the path stays null.
            if (jsonObject.has("imagePath")) {
                imagePath = jsonObject.get("imagePath").getAsString();
            }

            return new BovineHistoryRecord(beforeCorrection, afterCorrection, timestamp, imagePath);
        }
    }

    /**
     * Limpia las imágenes del historial
     */
    private static void cleanupHistoryImages(Context context) {
        try {
            // The folder addRecord saves into, through FileStorageUtil.
            File historyImagesDir = FileStorageUtil.getExternalHistoryDirectory(context);
            // Deletes only regular files directly inside the folder; subfolders and their contents
            // remain.
            if (historyImagesDir != null && historyImagesDir.isDirectory()) {
                File[] files = historyImagesDir.listFiles();
                if (files != null) {
                    int deletedCount = 0;
                    for (File file : files) {
                        if (file.isFile() && file.delete()) {
                            deletedCount++;
                        }
                    }
                    Log.d(TAG, "Deleted " + deletedCount + " history image files");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error deleting history images: " + e.getMessage(), e);
        }
    }

    /**
     * Validate and repair history data integrity
     */
    public static boolean validateAndRepairHistoryData(Context context) {
        if (context == null) return false;

        try {
            List<BovineHistoryRecord> records = getHistoryRecords(context);
            List<BovineHistoryRecord> validRecords = new ArrayList<>();
            int repairedCount = 0;

            // Null entries are skipped, so they are left out of validRecords. That list is written
            // back only when at least one record was repaired.
            for (BovineHistoryRecord record : records) {
                if (record == null) continue;

                // Validate image path if present
                String imagePath = record.getImagePath();
                if (imagePath != null && !imagePath.isEmpty()) {
                    // A path is checked only for existence. A record whose file is gone is rebuilt
                    // with the same texts and timestamp and a null path; for example, three
                    // records with one missing image save three records, one of them repaired.
                    File imageFile = new File(imagePath);
                    if (!imageFile.exists()) {
                        // Image file missing, create record without image
                        Log.w(TAG, "Image file missing for record: " + imagePath);
                        BovineHistoryRecord repairedRecord = new BovineHistoryRecord(
                                record.getBeforeCorrection(),
                                record.getAfterCorrection(),
                                record.getTimestamp(),
                                null // Remove missing image path
                        );
                        validRecords.add(repairedRecord);
                        repairedCount++;
                        continue;
                    }
                }

                validRecords.add(record);
            }

            if (repairedCount > 0) {
                Log.d(TAG, "Repaired " + repairedCount + " history records");
                // On a successful save, the cache becomes validRecords.
                saveHistoryRecords(context, validRecords);
            }

            Log.d(TAG, "History data validation completed: " + validRecords.size() + " valid records");
            // True means the check ran without an exception, whether or not anything was repaired.
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Error validating history data: " + e.getMessage(), e);
            return false;
        }
    }
}
