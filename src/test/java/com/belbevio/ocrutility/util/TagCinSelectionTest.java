/*
 * Imports tag-to-CIN owner mappings from a CSV file, then checks lookups and the dialog that lets
 * the user keep the tag or switch to the owner's CIN. Each test starts from a cleared store filled
 * by importMappings. The dialog is shown on a live SettingsActivity, its buttons are clicked, and
 * the main looper is idled so listener calls land in heard in order; the last test compares that
 * list as a whole.
 */
package com.belbevio.ocrutility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belbevio.ocrutility.R;
import com.belbevio.ocrutility.SettingsActivity;
import com.belbevio.ocrutility.model.MRZData;
import com.belbevio.ocrutility.model.TagCinMapping;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagCinSelectionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;
    /**
     * Each listener call is appended here as text, so one assertion can check which callbacks
     * fired and in what order.
     */
    private final List<String> heard = new ArrayList<>();
    private final TagCinSelectionDialog.SelectionListener listener = new TagCinSelectionDialog.SelectionListener() {
        @Override public void onTagIdSelected(String tagId) { heard.add("tag " + tagId); }
        @Override public void onCinDataSelected(MRZData cinData) {
            heard.add("cin " + cinData.getDocumentNumber() + " " + cinData.getLastName() + " " + cinData.getFirstName());
        }
        @Override public void onCancelled() { heard.add("cancelled"); }
    };

    @Before
    public void importMappings() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing first keeps mappings left by earlier tests out of the saved count.
        TagCinMappingManager.clearAllMappings(app);
        File csv = folder.newFile("owners.csv");
        // A header row, then a full row, a row with only tag and CIN, and a row without a tag.
        Files.write(csv.toPath(), ("TagId,CIN,FirstName,LastName\n"
                + "12AB34567,BK123456,Ali,Amrani\n"
                + "98CD76543,Z998877\n"
                + ",EMPTY1,No,Tag\n").getBytes(StandardCharsets.UTF_8));
        TagCinMappingManager.ImportResult result = TagCinMappingManager.importFromCsv(app, Uri.fromFile(csv));
        // Two rows are saved: the row with an empty tag is dropped, while the row missing names
        // still counts.
        assertEquals(2, result.getSavedCount());
    }

    @Test
    public void lookupIgnoresCaseAndSpaces() {
        // Leading and trailing spaces are trimmed and lower case matches the stored upper-case
        // tag.
        TagCinMapping mapping = TagCinMappingManager.findMappingForTagId(app, "  12ab34567 ");
        assertEquals("Amrani", mapping.getLastName());
        assertEquals("BK123456", TagCinMappingManager.findCinForTagId(app, "12AB34567"));
        assertNull(TagCinMappingManager.findCinForTagId(app, "00XX00000"));
        // A blank tag finds nothing, the same as an unknown one.
        assertNull(TagCinMappingManager.findCinForTagId(app, "  "));
    }

    private AlertDialog show(String tagId) {
        // The dialog needs a real activity; setup takes it through create, start and resume.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TagCinSelectionDialog.showSelectionDialog(activity, tagId,
                TagCinMappingManager.findMappingForTagId(app, tagId), listener);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogShowsBothAndHandsBackTheChoice() {
        AlertDialog dialog = show("12AB34567");
        assertEquals("12AB34567", text(dialog, R.id.tag_value_text));
        // The CIN line shows the number, then the last name before the first name.
        assertEquals("BK123456\nAmrani Ali", text(dialog, R.id.cin_value_text));
        ((RadioButton) dialog.findViewById(R.id.cin_radio_button)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper runs a listener call that may be posted rather than made during the
        // click.
        ShadowLooper.idleMainLooper();

        dialog = show("98CD76543");
        // With no names in the mapping, only the number shows.
        assertEquals("Z998877", text(dialog, R.id.cin_value_text));
        // Confirming without touching the radio buttons hands back the tag, so the tag is the
        // default choice.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        show("98CD76543").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both the negative button and back report onCancelled.
        show("98CD76543").onBackPressed();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("cin BK123456 Amrani Ali", "tag 98CD76543", "cancelled", "cancelled"), heard);
    }
}
