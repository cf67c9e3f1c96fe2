/*
 * Reads what the Application stored and set up during its own creation, then loads whichever class
 * the manifest marks as launcher instead of naming it. The launcher is expected to be an
 * AppCompatActivity holding a PreferenceFragmentCompat in settings_container, or the casts fail.
 * The window is then sized and drawn by hand, because nothing attached to a display does it under
 * the test runner.
 */
package com.belbevio.ocrutility;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this machine, with Robolectric as the Android host: the host creates the
 * Application from the manifest, the launcher activity opens, and what it shows is printed and
 * drawn to target/settings-screen.png. Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Mode 0 is MODE_PRIVATE; a missing key prints 0, so 0 means no version was recorded.
        System.out.println("Recorded version code: " + app.getSharedPreferences("migration_prefs", 0)
                .getLong("last_version_code", 0));
        System.out.println("WorkManager: " + WorkManager.getInstance(app).getClass().getSimpleName());

        // The launch intent names the activity class as a string; Class.forName turns it into the
        // class that buildActivity needs.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> launcher = (Class<? extends AppCompatActivity>)
                Class.forName(launch.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible; the idle then
        // runs posted work such as fragment transactions, so the preference screen exists.
        AppCompatActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        System.out.println("Screen: " + launcher.getSimpleName() + ", action bar \""
                + activity.getSupportActionBar().getTitle() + "\"");
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // String.valueOf prints "null" for a preference without summary; newlines in
            // multi-line summaries are indented to line up under the title.
            System.out.println("  " + screen.getPreference(i).getTitle() + "\n      "
                    + String.valueOf(screen.getPreference(i).getSummary()).replace("\n", "\n      "));
        }

        View decor = activity.getWindow().getDecorView();
        // A fixed 480 by 800 pixel size; NATIVE graphics mode makes draw fill the bitmap with real
        // pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // A relative path, resolved against the working directory; the target folder must already
        // exist or the stream throws.
        File png = new File("target/settings-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }
}
