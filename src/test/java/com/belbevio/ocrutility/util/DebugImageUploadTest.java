/*
 * Exercises DebugImageUtil's debug images end to end against an AppServer on a free local port:
 * saving with both tags in EXIF, upload through DebugUploadService, a second image within five
 * seconds that arrives through WorkManager, debug mode off, forced upload of a pending file, and
 * the retry worker when services cannot be started. The test plays the system's part, running each
 * started service itself and polling the server's upload folder.
 */
package com.belbevio.ocrutility.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.belbevio.ocrutility.service.DebugUploadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugImageUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    private Path uploads;
    private File debugDir;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test's Application stands for a new process, whose start sets WorkManager up afresh;
        // the JVM keeps WorkManager's instance from an earlier test.
        for (String instance : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(instance);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Calling onCreate again after clearing the singletons lets the app's start code set
        // WorkManager up for this test.
        app.onCreate();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        debugDir = new File(Environment.getExternalStorageDirectory(), "OCRUtility/debug_images");
        uploads = folder.newFolder("uploads").toPath();
        // Port 0 lets the system pick a free port; the property then points
        // VersionChecker.serverUrl at this server until the test ends.
        server = AppServer.start(0, folder.getRoot().toPath().resolve("versions.json"), uploads);
        System.setProperty(VersionChecker.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(VersionChecker.SERVER_PROPERTY);
    }

    private void debugMode(boolean on) {
        // commit writes at once, so the value is in place before the code under test reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug_mode_enabled", on).commit();
    }

    private static Bitmap tag(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Plays the host: runs the service the app started and waits for the upload at the stand-in. */
    private File runUploadService() throws Exception {
        // Takes the oldest intent the app passed to startService without running it, checks action
        // and path, then runs the service with startId 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.belbevio.ocrutility.action.UPLOAD", intent.getAction());
        File image = new File(intent.getStringExtra("com.belbevio.ocrutility.extra.FILE_PATH"));
        Robolectric.buildService(DebugUploadService.class, intent).create().startCommand(0, 1);
        Path stored = uploads.resolve(image.getName());
        // Polls up to 300 times at 100 ms, 30 seconds in all, until the stored file is at least as
        // long as the local one, since the upload runs on the service's own thread.
        for (int i = 0; i < 300 && (!Files.exists(stored) || Files.size(stored) < image.length()); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(stored));
        return image;
    }

    @Test
    public void savedImageCarriesBothTagsAndIsUploaded() throws Exception {
        debugMode(true);
        DebugImageUtil.saveBovineTagImage(app, tag(Color.GRAY), "MAR1ZAB34567", "MAR12AB34567");

        File[] saved = debugDir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        ExifInterface exif = new ExifInterface(saved[0].getAbsolutePath());
        // The OCR text goes into the user comment tag and the corrected text into the image
        // description.
        assertEquals("MAR1ZAB34567", exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
        assertEquals("MAR12AB34567", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        assertEquals(saved[0], runUploadService());
    }

    @Test
    public void secondImageWithinFiveSecondsArrivesThroughWorkManager() throws Exception {
        debugMode(true);
        DebugImageUtil.saveBovineTagImage(app, tag(Color.GRAY), "MAR1ZAB34567", "MAR12AB34567");
        runUploadService();
        Thread.sleep(1100); // image names are to the second
        DebugImageUtil.saveBovineTagImage(app, tag(Color.DKGRAY), "MAR98CD76543", "MAR98CD76543");
        assertEquals(2, debugDir.listFiles().length);
        // The second save, within five seconds of the first upload, starts no service at once.
        assertNull(shadowOf(app).peekNextStartedService());

        // The retry waits on WorkManager's delay (the main looper's clock) and the rate limit (the wall clock).
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
            // Each round advances the main looper by one second and sleeps 200 ms of wall time, up
            // to 100 rounds, until the retry starts the service.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        runUploadService();
        assertEquals(2, Files.list(uploads).count());
    }

    @Test
    public void debugModeOffSavesNothingAndForcingUploadsWhatIsPending() throws Exception {
        debugMode(false);
        DebugImageUtil.saveBovineTagImage(app, tag(Color.GRAY), "MAR1ZAB34567", "MAR12AB34567");
        // With debug mode off not even the folder is created.
        assertFalse(debugDir.exists());

        // An image left from an earlier run, never uploaded.
        assertTrue(debugDir.mkdirs());
        String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        File pending = new File(debugDir, (deviceId != null ? deviceId : "unknown_device") + "_BOVINE_20261201_101500.jpg");
        // Five bytes beginning with the JPEG start marker; the content is sent, never decoded.
        Files.write(pending.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Files.write(new File(debugDir, "notes.txt").toPath(), new byte[] {1});
        DebugImageUtil.uploadPendingImages(app);
        // With debug mode still off, pending images are left alone and no service starts.
        assertNull(shadowOf(app).peekNextStartedService());

        // The forced call turns debug mode on and uploads the one pending .jpg; notes.txt must
        // start no second service.
        DebugImageUtil.forceCreateAndCheckUploads(app);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("debug_mode_enabled", false));
        assertEquals(pending, runUploadService());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void retryWorkerInTheBackgroundStillUploads() throws Exception {
        debugMode(true);
        assertTrue(debugDir.mkdirs());
        File image = new File(debugDir, "unknown_device_BOVINE_20261201_101500.jpg");
        Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // What Android 8+ answers to a service start from an app in the background.
        ContextWrapper background = new ContextWrapper(app) {
            @Override
            public android.content.ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
        // The input data carries the file path, and Runnable::run as executor keeps the work on
        // the test thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(),
                new Data.Builder().putString("filePath", image.getAbsolutePath()).build(), Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);

        // The background context throws on startService, yet the worker must report success and
        // the server must hold the file.
        assertEquals(ListenableWorker.Result.success(), new DebugImageUtil.DebugUploadWorker(background, params).doWork());
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(uploads.resolve(image.getName())));
    }
}
