/*
 * Follows the stored version code across repeated Application starts. The first start is expected
 * to record version 1 and set WorkManager's logging to DEBUG; a second start with the same version
 * must leave external storage alone; after the package's version code is raised to 3, the next
 * start must record 3, mark migration 3 done and create the history image folder.
 */
package com.belbevio.ocrutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OCRUtilityAppTest {

    @Test
    public void firstStartRecordsVersionAndLaterVersionRunsMigration() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof OCRUtilityApp);
        SharedPreferences migration = app.getSharedPreferences("migration_prefs", 0);
        assertEquals(1L, migration.getLong("last_version_code", 0));
        assertEquals(Log.DEBUG, ((WorkManagerImpl) WorkManager.getInstance(app))
                .getConfiguration().getMinimumLoggingLevel());

        // The same version again changes nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The history image folder works as a marker: its absence after the second onCreate shows
        // no migration step ran.
        File historyDir = new File(Environment.getExternalStorageDirectory(), "OCRUtility/history_images");
        app.onCreate();
        assertFalse(historyDir.exists());

        // An update: the migration's steps run and the new version is recorded.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .setLongVersionCode(3);
        // The package now reports version 3, so this start sees an update from the recorded 1.
        app.onCreate();
        assertEquals(3L, migration.getLong("last_version_code", 0));
        assertTrue(migration.getBoolean("migration_completed_3", false));
        assertTrue(historyDir.isDirectory());
    }
}
