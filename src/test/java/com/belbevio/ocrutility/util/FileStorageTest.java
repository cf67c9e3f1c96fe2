/*
 * Exercises FileStorageUtil against Robolectric's external storage: bitmaps are saved, read back,
 * checked and cleaned up by path. Each test starts with storage mounted in mountStorage, and the
 * last test unmounts it to see each call give up. The integrity check and cleanup both scan the
 * folder that saveBitmapToFile writes into, so files dropped next to a saved image are the ones
 * they judge.
 */
package com.belbevio.ocrutility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileStorageTest {
    private Context app;

    @Before
    public void mountStorage() {
        app = RuntimeEnvironment.getApplication();
        // Saving checks the storage state, so it must read as mounted before each test; the
        // unmounted test overrides it afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static Bitmap image() {
        // A 50 by 30 image, so the width and height read back show the file kept its own size and
        // not a swapped one.
        Bitmap bitmap = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        return bitmap;
    }

    @Test
    public void savedImageLoadsBack() {
        String path = FileStorageUtil.saveBitmapToFile(app, image(), "scan", new Date());
        assertTrue(path, path.contains("OCRUtility/history_images/scan_"));
        Bitmap loaded = FileStorageUtil.loadBitmapFromFile(path);
        assertEquals(50, loaded.getWidth());
        assertEquals(30, loaded.getHeight());
        // Passes only while every image in the folder decodes.
        assertTrue(FileStorageUtil.verifyImageFileIntegrity(app));

        assertNull(FileStorageUtil.loadBitmapFromFile(path + ".missing"));
        assertNull(FileStorageUtil.loadBitmapFromFile(""));
        Bitmap recycled = image();
        recycled.recycle();
        // A recycled bitmap makes the save give null instead of a path, even with a null date.
        assertNull(FileStorageUtil.saveBitmapToFile(app, recycled, "scan", null));
    }

    @Test
    public void emptyAndCorruptImagesAreReportedAndRemoved() throws Exception {
        File good = new File(FileStorageUtil.saveBitmapToFile(app, image(), "scan", null));
        File dir = good.getParentFile();
        File empty = new File(dir, "empty.jpg");
        // A zero-byte file and a file of plain text sit beside the good image, in the same folder
        // the checks scan.
        assertTrue(empty.createNewFile());
        File corrupt = new File(dir, "corrupt.jpg");
        Files.write(corrupt.toPath(), "not a jpeg".getBytes());

        assertFalse(FileStorageUtil.verifyImageFileIntegrity(app));
        assertNull(FileStorageUtil.loadBitmapFromFile(empty.getPath()));
        assertNull(FileStorageUtil.loadBitmapFromFile(corrupt.getPath()));
        // Cleanup returns how many files it deleted: the empty and corrupt ones, 2, while the
        // decodable image is kept.
        assertEquals(2, FileStorageUtil.cleanupImageFiles(app));
        assertFalse(empty.exists());
        assertFalse(corrupt.exists());
        assertTrue(good.exists());
        assertTrue(FileStorageUtil.verifyImageFileIntegrity(app));
    }

    @Test
    public void unmountedStorageSavesNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the save returns null, the integrity check reports false even
        // though no file is bad, and cleanup deletes 0.
        assertNull(FileStorageUtil.saveBitmapToFile(app, image(), "scan", null));
        assertFalse(FileStorageUtil.verifyImageFileIntegrity(app));
        assertEquals(0, FileStorageUtil.cleanupImageFiles(app));
    }
}
