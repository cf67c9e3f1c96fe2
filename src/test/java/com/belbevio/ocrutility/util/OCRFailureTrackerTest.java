/*
 * Checks that OCRFailureTracker keeps one count per failure type plus a shared total measured
 * against the limit given to its constructor, and that reset clears both.
 */
package com.belbevio.ocrutility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbevio.ocrutility.util.OCRFailureTracker.FailureType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OCRFailureTrackerTest {

    @Test
    public void countsPerTypeStopAtTheTotalLimitAndReset() {
        OCRFailureTracker tracker = new OCRFailureTracker(4);
        assertFalse(tracker.recordFailure(FailureType.NO_TEXT_DETECTED));
        assertFalse(tracker.recordFailure(FailureType.NO_TEXT_DETECTED));
        assertFalse(tracker.recordFailure(FailureType.PARSING_FAILED));
        // The attempt number is the total so far, 3, not the single failure of this type.
        assertEquals("Could not parse text. Attempt 3 of 4", tracker.getUserMessage(FailureType.PARSING_FAILED));
        // The fourth failure of any type reaches the limit of 4, so recordFailure returns true
        // only now.
        assertTrue(tracker.recordFailure(FailureType.CONSENSUS_FAILED));

        assertEquals(2, tracker.getFailureCount(FailureType.NO_TEXT_DETECTED));
        assertEquals(1, tracker.getFailureCount(FailureType.PARSING_FAILED));
        assertEquals(1, tracker.getFailureCount(FailureType.CONSENSUS_FAILED));
        assertEquals(0, tracker.getFailureCount(FailureType.UNKNOWN_DOCUMENT_TYPE));
        assertEquals(4, tracker.getTotalFailures());
        assertEquals("OCR failures: 4/4 (No text: 2, Parsing: 1, Consensus: 1, Unknown doc: 0)",
                tracker.getFailureDescription());
        assertEquals("Could not identify document type. Attempt 4 of 4",
                tracker.getUserMessage(FailureType.UNKNOWN_DOCUMENT_TYPE));

        tracker.reset();
        assertEquals(0, tracker.getTotalFailures());
        assertFalse(tracker.recordFailure(FailureType.UNKNOWN_DOCUMENT_TYPE));
        // After reset and one failure of another type, the message for NO_TEXT_DETECTED still
        // shows attempt 1: it uses the shared total, whatever type is asked about.
        assertEquals("No text detected. Attempt 1 of 4", tracker.getUserMessage(FailureType.NO_TEXT_DETECTED));
    }
}
