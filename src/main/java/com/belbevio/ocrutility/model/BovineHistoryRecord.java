package com.belbevio.ocrutility.model;

import java.util.Date;
import java.util.Objects;

/**
 * One scan in the history: the tag as OCR read it, the tag after the user's correction, and the
 * path of the saved image, if any.
 */
public class BovineHistoryRecord {
    /**
     * The four fields are set once in the constructor and never change afterwards.
     */
    private final String beforeCorrection;
    private final String afterCorrection;
    private final Date timestamp;
    private final String imagePath;

    /**
     * This constructor stamps the record with the current time.
     */
    public BovineHistoryRecord(String beforeCorrection, String afterCorrection, String imagePath) {
        this(beforeCorrection, afterCorrection, new Date(), imagePath);
    }

    /**
     * The timestamp is stored as given, so a null stays null here.
     */
    public BovineHistoryRecord(String beforeCorrection, String afterCorrection, Date timestamp, String imagePath) {
        this.beforeCorrection = beforeCorrection;
        this.afterCorrection = afterCorrection;
        this.timestamp = timestamp;
        this.imagePath = imagePath;
    }

    public String getBeforeCorrection() { return beforeCorrection; }
    public String getAfterCorrection() { return afterCorrection; }
    public Date getTimestamp() { return timestamp; }
    public String getImagePath() { return imagePath; }

    /**
     * True when the user changed what OCR read.
     */
    public boolean isMismatch() {
        // Two null tags count as equal, so there is no mismatch. A null tag against a non-null one
        // is a mismatch.
        return !Objects.equals(beforeCorrection, afterCorrection);
    }
}
