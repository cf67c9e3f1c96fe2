/*
 * Checks that DataMigrationManager.createDataBackup copies the history's preferences file to
 * backup/shared_prefs and each history image to backup/history_images under the app's files
 * folder. The history is cleared first, so the single added record is at index 0, and its image
 * copy must match the original byte for byte.
 */
package com.belbevio.ocrutility.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataMigrationManagerTest {

    @Test
    public void backupCopiesPreferencesAndHistoryImages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BovineHistoryManager.clearHistory(app);
        BovineHistoryManager.addRecord(app, "MAR1ZAB34567", "MAR12AB34567",
                Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        File image = new File(BovineHistoryManager.getHistoryRecords(app).get(0).getImagePath());

        assertTrue(DataMigrationManager.createDataBackup(app));

        File backup = new File(app.getFilesDir(), "backup");
        File prefs = new File(backup, "shared_prefs/bovine_history_prefs.xml");
        // The copied preferences must contain the stored OCR text of the record.
        assertTrue(Files.readString(prefs.toPath()).contains("MAR1ZAB34567"));
        assertArrayEquals(Files.readAllBytes(image.toPath()),
                Files.readAllBytes(new File(backup, "history_images/" + image.getName()).toPath()));
    }
}
