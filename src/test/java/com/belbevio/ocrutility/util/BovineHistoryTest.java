/*
 * Checks BovineHistoryManager's stored history and BovineHistoryAdapter's list of it. The manager
 * part adds records with and without images, drops the static in-memory copy by reflection so
 * reads must come from storage, and checks newest-first order, the repair of a stale image path
 * and that clearing deletes image files. The adapter part builds rows in a RecyclerView laid out
 * by hand and checks texts, mismatch colours, filtering and clicks.
 */
package com.belbevio.ocrutility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belbevio.ocrutility.R;
import com.belbevio.ocrutility.model.BovineHistoryRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BovineHistoryTest {
    private Context app;

    /**
     * Storage is mounted before clearing, so image files on external storage are reachable for
     * both the clear and the test.
     */
    @Before
    public void emptyHistory() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BovineHistoryManager.clearHistory(app);
    }

    /** As after a restart: the history held in memory is gone. */
    private static void forgetCachedHistory() throws Exception {
        // The private static field must be named historyRecords in BovineHistoryManager; setting
        // it to null means the next read cannot come from memory.
        Field cache = BovineHistoryManager.class.getDeclaredField("historyRecords");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @Test
    public void recordsPersistNewestFirstAndRepairDropsMissingImages() throws Exception {
        // A 40 by 20 blue bitmap gives the second record an image file; the first record has none.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        BovineHistoryManager.addRecord(app, "MAR12AB34567", "MAR12AB34567", null);
        // Before and after differ in one character, 'Z' against '2', so this record is a mismatch.
        BovineHistoryManager.addRecord(app, "MAR1ZAB34567", "MAR12AB34567", image);

        forgetCachedHistory();
        List<BovineHistoryRecord> records = BovineHistoryManager.getHistoryRecords(app);
        assertEquals(2, records.size());
        // Index 0 holds the record added last.
        assertEquals("MAR1ZAB34567", records.get(0).getBeforeCorrection());
        String imagePath = records.get(0).getImagePath();
        assertTrue(new File(imagePath).isFile());
        assertNotNull(FileStorageUtil.loadBitmapFromFile(imagePath));

        // With its image deleted the stored path is stale; the repair is expected to report true
        // and leave that record with a null path but its texts kept.
        assertTrue(new File(imagePath).delete());
        assertTrue(BovineHistoryManager.validateAndRepairHistoryData(app));
        forgetCachedHistory();
        records = BovineHistoryManager.getHistoryRecords(app);
        assertNull(records.get(0).getImagePath());
        assertEquals("MAR12AB34567", records.get(0).getAfterCorrection());

        BovineHistoryManager.addRecord(app, "MAR98CD76543", "MAR98CD76543", image);
        String secondImage = BovineHistoryManager.getHistoryRecords(app).get(0).getImagePath();
        BovineHistoryManager.clearHistory(app);
        forgetCachedHistory();
        assertTrue(BovineHistoryManager.getHistoryRecords(app).isEmpty());
        // clearHistory must delete the image files as well as the records.
        assertFalse(new File(secondImage).exists());
    }

    /**
     * The list has no window, so it is measured and laid out at 480 by 800 here to create row
     * views; findViewByPosition gives null for a position without a laid-out row.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void adapterShowsRowsColoursMismatchesFiltersAndClicks() {
        List<BovineHistoryRecord> records = new ArrayList<>();
        records.add(new BovineHistoryRecord("MAR1ZAB34567", "MAR12AB34567", null));
        records.add(new BovineHistoryRecord("MAR98CD76543", "MAR98CD76543", null));
        BovineHistoryAdapter adapter = new BovineHistoryAdapter(app, records);
        List<BovineHistoryRecord> clicked = new ArrayList<>();
        adapter.setOnRecordClickListener(clicked::add);
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);

        View mismatch = row(list, 0);
        // The row shows the record's time as dd/MM/yyyy HH:mm in the default locale.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(records.get(0).getTimestamp()),
                text(mismatch, R.id.history_timestamp).getText().toString());
        assertEquals("MAR1ZAB34567", text(mismatch, R.id.history_before_text).getText().toString());
        assertEquals("MAR12AB34567", text(mismatch, R.id.history_after_text).getText().toString());
        // A mismatch shows the OCR text in red and the corrected text in green; a matching record,
        // as row 1 shows, uses text_primary for both.
        assertEquals(Color.RED, text(mismatch, R.id.history_before_text).getCurrentTextColor());
        assertEquals(Color.GREEN, text(mismatch, R.id.history_after_text).getCurrentTextColor());
        int primary = app.getColor(R.color.text_primary);
        assertEquals(primary, text(row(list, 1), R.id.history_before_text).getCurrentTextColor());
        assertEquals(primary, text(row(list, 1), R.id.history_after_text).getCurrentTextColor());

        // Filtering ignores case and searches both texts: "1zab" is only in the first record's
        // before text, "98cd" only in the second, "12ab" only in the first record's after text.
        adapter.filter("1zab");
        assertEquals(1, adapter.getItemCount());
        adapter.filter("98cd");
        assertEquals(1, adapter.getItemCount());
        adapter.filter("12ab");
        assertEquals(1, adapter.getItemCount());
        assertEquals("MAR1ZAB34567", text(row(list, 0), R.id.history_before_text).getText().toString());
        adapter.filter("XYZ");
        assertEquals(0, adapter.getItemCount());
        // An empty filter brings back every record.
        adapter.filter("");
        assertEquals(2, adapter.getItemCount());

        // After the reset, row 1 is the second record, and the listener must get that same object.
        row(list, 1).performClick();
        assertEquals(1, clicked.size());
        assertSame(records.get(1), clicked.get(0));
    }
}
