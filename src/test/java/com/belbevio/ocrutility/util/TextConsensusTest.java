/*
 * Feeds TextConsensus a series of OCR reads and checks that it offers a result only after ten, and
 * only when the reads agree.
 */
package com.belbevio.ocrutility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextConsensusTest {

    @Test
    public void tenSnapshotsGiveTheTextMostOthersResemble() {
        // Ten reads with misreads, a dropped digit and one garbage read; the clean text occurs
        // five times, more than any variant.
        String[] reads = {
            "12AB34567\n0123", "12A834567\n0123", "12AB34567\n0123", "I2AB34567\n0I23", "12AB34567\n0123",
            "12AB3456\n0123", "#@!\nzz", "12AB34567\n0123", "12AB34S67\n0123", "12AB34567\n0123"};
        TextConsensus consensus = new TextConsensus();
        assertFalse(consensus.addSnapshot("   "));
        // Blank and null reads are refused and not counted: after the ten real reads the count is
        // exactly 10.
        assertFalse(consensus.addSnapshot(null));
        for (int i = 0; i < 9; i++) {
            assertFalse(consensus.addSnapshot(reads[i]));
            assertNull(consensus.getConsensusText());
        }
        // True marks the tenth sample; the eleventh returns false again.
        assertTrue(consensus.addSnapshot(reads[9]));
        assertEquals(10, consensus.getSampleCount());
        assertFalse(consensus.addSnapshot("12AB34567\n0123"));
        assertEquals("12AB34567\n0123", consensus.getConsensusText());

        consensus.clear();
        assertEquals(0, consensus.getSampleCount());
        assertNull(consensus.getConsensusText());
    }

    @Test
    public void snapshotsThatResembleNoOtherGiveNull() {
        TextConsensus consensus = new TextConsensus();
        String[] reads = {"AAAAAA", "BBBBBB", "CCCCCC", "DDDDDD", "EEEEEE",
            "FFFFFF", "GGGGGG", "HHHHHH", "IIIIII", "JJJJJJ"};
        for (String read : reads) {
            consensus.addSnapshot(read);
        }
        assertTrue(consensus.hasEnoughData());
        // Ten samples are enough data, yet no read resembles another, so no consensus is given.
        assertNull(consensus.getConsensusText());
    }
}
