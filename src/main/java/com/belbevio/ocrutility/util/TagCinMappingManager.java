package com.belbevio.ocrutility.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.belbevio.ocrutility.model.TagCinMapping;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for managing TagID-CIN mapping data including CSV import and storage.
 */
public class TagCinMappingManager {
    /**
     * The mappings live under the SharedPreferences file named below; changing any of these keys
     * orphans data already stored on devices.
     */
    private static final String TAG = "TagCinMappingManager";
    
    private static final String PREF_NAME = "tag_cin_mapping_prefs";
    private static final String KEY_MAPPINGS = "tag_cin_mappings";
    private static final String KEY_IMPORT_DATE = "last_import_date";
    private static final String KEY_IMPORT_COUNT = "import_count";
    
    // In-memory cache for better performance
    private static Map<String, TagCinMapping> mappingCache = null;
    
    /**
     * Import result for CSV import operation
     */
    public static class ImportResult {
        private final boolean success;
        private final String message;
        private final int savedCount;
        private final int skippedCount;
        
        public ImportResult(boolean success, String message, int savedCount, int skippedCount) {
            this.success = success;
            this.message = message;
            this.savedCount = savedCount;
            this.skippedCount = skippedCount;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public int getSavedCount() { return savedCount; }
        public int getSkippedCount() { return skippedCount; }
        
        @Override
        public String toString() {
            return "ImportResult{" +
                    "success=" + success +
                    ", message='" + message + '\'' +
                    ", savedCount=" + savedCount +
                    ", skippedCount=" + skippedCount +
                    '}';
        }
    }
    
    /**
     * Import CSV data from URI (file)
     * @param context Application context
     * @param csvUri URI of the CSV file
     * @return ImportResult with operation status
     */
    public static ImportResult importFromCsv(Context context, Uri csvUri) {
        // Null input returns a failed result rather than throwing, so callers can always read the
        // message.
        if (context == null || csvUri == null) {
            return new ImportResult(false, "Invalid parameters", 0, 0);
        }
        
        Log.d(TAG, "Starting CSV import from: " + csvUri.toString());
        
        // The resolver may return null instead of throwing, which is checked explicitly;
        // try-with-resources closes the stream on every path.
        try (InputStream inputStream = context.getContentResolver().openInputStream(csvUri)) {
            if (inputStream == null) {
                return new ImportResult(false, "Cannot open file", 0, 0);
            }
            
            List<TagCinMapping> mappings = parseCsvFile(inputStream);
            // An empty parse also covers a parse error, since parseCsvFile swallows exceptions and
            // returns what it had so far.
            if (mappings.isEmpty()) {
                return new ImportResult(false, "No valid data found in CSV file", 0, 0);
            }
            
            // Only entries that still pass isValid are counted as saved; if the store write fails
            // saveMappings returns 0, so every parsed row is reported as skipped even though the
            // result says success.
            int savedCount = saveMappings(context, mappings);
            int skippedCount = mappings.size() - savedCount;
            
            Log.d(TAG, "CSV import completed: " + savedCount + " saved, " + skippedCount + " skipped");
            return new ImportResult(true, "Import successful", savedCount, skippedCount);
            
        } catch (Exception e) {
            Log.e(TAG, "Error importing CSV file: " + e.getMessage(), e);
            return new ImportResult(false, "Error reading CSV file: " + e.getMessage(), 0, 0);
        }
    }
    
    /**
     * Parse CSV file and extract TagID-CIN mappings using fixed column positions
     * Expected columns: TagId, CIN, FirstName, LastName, after a header row
     * @param inputStream CSV file input stream
     * @return List of valid TagCinMapping objects
     */
    private static List<TagCinMapping> parseCsvFile(InputStream inputStream) {
        // Exceptions are caught and logged here, so a malformed file yields the rows parsed before
        // the failure, possibly none.
        List<TagCinMapping> mappings = new ArrayList<>();
        
        try {
            CSVReader csvReader = new CSVReaderBuilder(new InputStreamReader(inputStream))
                    .withSkipLines(0)
                    .build();
            
            List<String[]> records = csvReader.readAll();
            csvReader.close();
            
            if (records.isEmpty()) {
                Log.w(TAG, "No records found in CSV file");
                return mappings;
            }
            
            Log.d(TAG, "Processing " + records.size() + " CSV records");
            
            // Column layout: TagId,CIN,FirstName,LastName
            int tagIdColumn = 0;    // "TagId" is in column 0
            int cinColumn = 1;      // "CIN" is in column 1
            int firstNameColumn = 2;// "FirstName" is in column 2
            int lastNameColumn = 3; // "LastName" is in column 3
            // Row 0 is always treated as the header and dropped, so a file without a header loses
            // its first mapping.
            int startRow = 1;      // Skip header row
            
            // Process data rows
            for (int i = startRow; i < records.size(); i++) {
                String[] row = records.get(i);
                
                // Debug the actual row content
                StringBuilder rowContent = new StringBuilder();
                rowContent.append("Row ").append(i).append(" content: [");
                for (int cellIndex = 0; cellIndex < row.length; cellIndex++) {
                    if (cellIndex > 0) rowContent.append(", ");
                    rowContent.append("'").append(row[cellIndex]).append("'");
                }
                rowContent.append("]");
                Log.d(TAG, rowContent.toString());
                
                // With tagId in column 0 and CIN in column 1, a row needs at least 2 cells;
                // shorter rows are skipped.
                if (row.length <= Math.max(tagIdColumn, cinColumn)) {
                    Log.w(TAG, "Row " + i + " has insufficient columns, skipping");
                    continue; // Skip invalid rows
                }
                
                String tagId = row[tagIdColumn].trim();
                String cin = row[cinColumn].trim();
                String firstName = "";
                String lastName = "";
                
                // DEBUG: Log column indices
                Log.d(TAG, "Column indices: tagId=" + tagIdColumn + ", cin=" + cinColumn + ", lastName=" + lastNameColumn + ", firstName=" + firstNameColumn);
                
                // Extract first name and last name if the row has those columns
                if (firstNameColumn != -1 && firstNameColumn < row.length) {
                    firstName = row[firstNameColumn].trim();
                    Log.d(TAG, "Row " + i + " - firstName from column " + firstNameColumn + ": '" + firstName + "'");
                }
                if (lastNameColumn != -1 && lastNameColumn < row.length) {
                    lastName = row[lastNameColumn].trim();
                    Log.d(TAG, "Row " + i + " - lastName from column " + lastNameColumn + ": '" + lastName + "'");
                }
                
                // Skip rows with empty required fields (TagId or CIN)
                if (tagId.isEmpty() || cin.isEmpty()) {
                    Log.v(TAG, "Row " + i + " has empty TagId or CIN, skipping");
                    continue;
                }
                
                // Create and validate mapping with names
                TagCinMapping mapping = new TagCinMapping(tagId, cin, firstName, lastName);
                if (mapping.isValid()) {
                    mappings.add(mapping);
                    Log.d(TAG, "✅ Added mapping: '" + tagId + "' -> CIN:'" + cin + "', Names:'" + lastName + " " + firstName + "' " +
                          "(normalized: '" + mapping.getTagId() + "')");
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error parsing CSV file: " + e.getMessage(), e);
        }
        
        Log.d(TAG, "Parsed " + mappings.size() + " valid mappings from CSV");
        return mappings;
    }
    
    /**
     * Save mappings to SharedPreferences
     * @param context Application context
     * @param mappings List of mappings to save
     * @return Number of successfully saved mappings
     */
    private static int saveMappings(Context context, List<TagCinMapping> mappings) {
        try {
            // Get existing mappings
            Map<String, TagCinMapping> existingMap = loadMappingsAsMapInternal(context);
            
            int newCount = 0;
            
            // Add new mappings (will overwrite existing ones with same TagID)
            for (TagCinMapping mapping : mappings) {
                if (mapping.isValid()) {
                    // Keyed by getTagId(), which the log in parseCsvFile reports as the normalized
                    // form, so lookups must use that same form.
                    existingMap.put(mapping.getTagId(), mapping);
                    newCount++;
                }
            }
            
            // Convert back to list for JSON storage
            List<TagCinMapping> allMappings = new ArrayList<>(existingMap.values());
            
            // Convert to JSON
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(TagCinMapping.class, new TagCinMappingAdapter())
                    .create();
            String json = gson.toJson(allMappings);
            
            // Save to SharedPreferences
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            boolean success = prefs.edit()
                    .putString(KEY_MAPPINGS, json)
                    .putLong(KEY_IMPORT_DATE, System.currentTimeMillis())
                    .putInt(KEY_IMPORT_COUNT, allMappings.size())
                    .commit(); // Use commit() for synchronous save
            
            if (success) {
                // Update cache
                mappingCache = existingMap;
                Log.d(TAG, "Successfully saved " + allMappings.size() + " total mappings");
                return newCount;
            } else {
                Log.e(TAG, "Failed to save mappings to SharedPreferences");
                return 0;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error saving mappings: " + e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * Load all TagID-CIN mappings as a map
     * @param context Application context
     * @return Map of TagID to TagCinMapping
     */
    public static Map<String, TagCinMapping> loadMappingsAsMap(Context context) {
        return loadMappingsAsMapInternal(context);
    }
    
    /**
     * Internal method to load mappings as map
     * @param context Application context
     * @return Map of TagID to TagCinMapping
     */
    private static Map<String, TagCinMapping> loadMappingsAsMapInternal(Context context) {
        // Return cached version if available
        if (mappingCache != null) {
            // Returns a copy so callers, including saveMappings, can modify the map without
            // touching the cache until a save succeeds.
            return new HashMap<>(mappingCache);
        }
        
        Map<String, TagCinMapping> mappingMap = new HashMap<>();
        
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String json = prefs.getString(KEY_MAPPINGS, null);
            
            if (json != null) {
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(TagCinMapping.class, new TagCinMappingAdapter())
                        .create();
                Type listType = new TypeToken<ArrayList<TagCinMapping>>(){}.getType();
                // Decoding goes through TagCinMappingAdapter; entries that are null or fail
                // isValid are dropped on load.
                List<TagCinMapping> mappings = gson.fromJson(json, listType);
                
                if (mappings != null) {
                    for (TagCinMapping mapping : mappings) {
                        if (mapping != null && mapping.isValid()) {
                            mappingMap.put(mapping.getTagId(), mapping);
                        }
                    }
                }
            }
            
            // Update cache
            mappingCache = mappingMap;
            
        } catch (Exception e) {
            Log.e(TAG, "Error loading mappings: " + e.getMessage(), e);
        }
        
        Log.d(TAG, "Loaded " + mappingMap.size() + " mappings from storage");
        return mappingMap;
    }
    
    /**
     * Find TagCinMapping for given TagID
     * @param context Application context
     * @param tagId TagID to search for
     * @return TagCinMapping if found, null otherwise
     */
    public static TagCinMapping findMappingForTagId(Context context, String tagId) {
        if (context == null || tagId == null || tagId.trim().isEmpty()) {
            Log.w(TAG, "findMappingForTagId called with null/empty parameters");
            return null;
        }
        
        // Normalize inputs
        String normalizedTagId = tagId.trim().toUpperCase(); // Tag IDs should be uppercase
        
        Log.d(TAG, "=== TAG-CIN MAPPING LOOKUP DEBUG ===");
        Log.d(TAG, "Original tag ID: '" + tagId + "'");
        Log.d(TAG, "Normalized tag ID: '" + normalizedTagId + "'");
        
        Map<String, TagCinMapping> mappings = loadMappingsAsMapInternal(context);
        Log.d(TAG, "Total mappings loaded: " + mappings.size());
        
        TagCinMapping result = mappings.get(normalizedTagId);
        if (result != null) {
            Log.d(TAG, "✅ MAPPING FOUND! Tag: '" + normalizedTagId + "' -> CIN: '" + result.getCin() + 
                  "', Names: '" + result.getLastName() + " " + result.getFirstName() + "'");
            return result;
        }
        
        Log.w(TAG, "❌ NO MAPPING FOUND for tag: '" + normalizedTagId + "'");
        Log.d(TAG, "=== END TAG-CIN MAPPING LOOKUP DEBUG ===");
        return null;
    }
    
    /**
     * Find CIN for given TagID
     * @param context Application context
     * @param tagId TagID to search for
     * @return CIN if found, null otherwise
     */
    public static String findCinForTagId(Context context, String tagId) {
        TagCinMapping mapping = findMappingForTagId(context, tagId);
        return mapping != null ? mapping.getCin() : null;
    }
    
    /**
     * Get import statistics
     * @param context Application context
     * @return Number of stored mappings
     */
    public static int getMappingCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Reads the count saved at the last import, not a live count of the cache.
        return prefs.getInt(KEY_IMPORT_COUNT, 0);
    }
    
    /**
     * Get last import date
     * @param context Application context
     * @return Date of last import, null if never imported
     */
    public static Date getLastImportDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long timestamp = prefs.getLong(KEY_IMPORT_DATE, 0);
        // Zero, the default when the key is absent, means no import yet.
        return timestamp > 0 ? new Date(timestamp) : null;
    }
    
    /**
     * Clear all stored mappings
     * @param context Application context
     */
    public static void clearAllMappings(Context context) {
        if (context == null) return;
        
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply() writes asynchronously, but the cache is cleared right away, so the next lookup
        // reads storage after the edit is queued.
        prefs.edit()
                .remove(KEY_MAPPINGS)
                .remove(KEY_IMPORT_DATE)
                .remove(KEY_IMPORT_COUNT)
                .apply();
        
        // Clear cache
        mappingCache = null;
        
        Log.d(TAG, "All mappings cleared");
    }
    
    /**
     * DEBUG: Print all stored mappings for troubleshooting
     * @param context Application context
     */
    public static void debugListAllMappings(Context context) {
        if (context == null) return;
        
        Map<String, TagCinMapping> mappings = loadMappingsAsMapInternal(context);
        
        Log.d(TAG, "=== DEBUG: ALL STORED MAPPINGS ===");
        Log.d(TAG, "Total count: " + mappings.size());
        
        if (mappings.isEmpty()) {
            Log.d(TAG, "No mappings found in database!");
        } else {
            int count = 1;
            for (Map.Entry<String, TagCinMapping> entry : mappings.entrySet()) {
                TagCinMapping mapping = entry.getValue();
                Log.d(TAG, count + ". Key: '" + entry.getKey() + "' -> TagID: '" + mapping.getTagId() + "', CIN: '" + mapping.getCin() + "'");
                count++;
            }
        }
        
        Log.d(TAG, "=== END DEBUG MAPPINGS LIST ===");
    }
    
    /**
     * Custom Gson adapter for TagCinMapping serialization/deserialization
     */
    private static class TagCinMappingAdapter implements JsonSerializer<TagCinMapping>, JsonDeserializer<TagCinMapping> {
        @Override
        public JsonElement serialize(TagCinMapping src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tagId", src.getTagId());
            jsonObject.addProperty("cin", src.getCin());
            jsonObject.addProperty("firstName", src.getFirstName());
            jsonObject.addProperty("lastName", src.getLastName());
            // Stored as epoch milliseconds; deserialize reads the same field back with getAsLong.
            jsonObject.addProperty("importDate", src.getImportDate().getTime());
            return jsonObject;
        }
        
        @Override
        public TagCinMapping deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // tagId, cin and importDate are required; if any is absent get() returns null and the
            // read throws, which loadMappingsAsMapInternal catches, leaving no mappings loaded.
            JsonObject jsonObject = json.getAsJsonObject();
            String tagId = jsonObject.get("tagId").getAsString();
            String cin = jsonObject.get("cin").getAsString();
            
            // Names are optional in stored records
            String firstName = "";
            String lastName = "";
            if (jsonObject.has("firstName")) {
                firstName = jsonObject.get("firstName").getAsString();
            }
            if (jsonObject.has("lastName")) {
                lastName = jsonObject.get("lastName").getAsString();
            }
            
            Date importDate = new Date(jsonObject.get("importDate").getAsLong());
            return new TagCinMapping(tagId, cin, firstName, lastName, importDate);
        }
    }
}
