package com.belbevio.ocrutility.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataMigrationManagerTest {

    @Test
    public void backupCopiesPreferencesAndHistoryImages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("bovine_history_prefs", Context.MODE_PRIVATE).edit()
                .putString("bovine_history", "[]").commit();
        File images = new File(app.getFilesDir(), "history_images");
        assertTrue(images.mkdirs());
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 7, 7, 7};
        Files.write(new File(images, "history_1.jpg").toPath(), jpeg);

        assertTrue(DataMigrationManager.createDataBackup(app));

        File backup = new File(app.getFilesDir(), "backup");
        File prefs = new File(backup, "shared_prefs/bovine_history_prefs.xml");
        assertTrue(Files.readString(prefs.toPath()).contains("bovine_history"));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(backup, "history_images/history_1.jpg").toPath()));
    }
}
