/*
 * Counts OCR failures in four separate buckets and compares their sum against one limit fixed at
 * construction. A caller reports each failed attempt with recordFailure, whose return value says
 * when the combined total has reached the limit, and calls reset to begin a new series.
 * getUserMessage turns a failure type and the current total into text. Example: with a limit of 3,
 * two NO_TEXT_DETECTED and one PARSING_FAILED make the third call return true, and
 * getUserMessage(PARSING_FAILED) then gives "Could not parse text. Attempt 3 of 3".
 */
package com.belbevio.ocrutility.util;

import android.util.Log;

/**
 * Utility class to track different types of OCR failures separately
 */
public class OCRFailureTracker {
    
    private static final String TAG = "OCRFailureTracker";
    
    /**
     * Each constant maps to exactly one counter field below and to one message in getUserMessage.
     */
    public enum FailureType {
        NO_TEXT_DETECTED,
        PARSING_FAILED,
        CONSENSUS_FAILED,
        UNKNOWN_DOCUMENT_TYPE
    }
    
    /**
     * Limits the sum of all four counters, not any single one; the value is not checked, so zero
     * or less makes the first recordFailure return true.
     */
    private final int maxFailures;
    /**
     * The counters start at zero and only grow, one per recordFailure call, until reset clears
     * them.
     */
    private int noTextCount = 0;
    private int parsingFailedCount = 0;
    private int consensusFailedCount = 0;
    private int unknownDocTypeCount = 0;
    
    public OCRFailureTracker(int maxFailures) {
        this.maxFailures = maxFailures;
        Log.d(TAG, "OCRFailureTracker initialized with max failures: " + maxFailures);
    }
    
    /**
     * Record a new failure of the given type
     * @param type The type of failure that occurred
     * @return true if max failures reached (should stop OCR), false otherwise
     */
    public boolean recordFailure(FailureType type) {
        // A null type throws NullPointerException from the switch before any counter changes.
        switch (type) {
            case NO_TEXT_DETECTED:
                noTextCount++;
                Log.d(TAG, "No text detected failure: " + noTextCount + "/" + maxFailures);
                break;
            case PARSING_FAILED:
                parsingFailedCount++;
                Log.d(TAG, "Parsing failure: " + parsingFailedCount + "/" + maxFailures);
                break;
            case CONSENSUS_FAILED:
                consensusFailedCount++;
                Log.d(TAG, "Consensus failure: " + consensusFailedCount + "/" + maxFailures);
                break;
            case UNKNOWN_DOCUMENT_TYPE:
                unknownDocTypeCount++;
                Log.d(TAG, "Unknown document type failure: " + unknownDocTypeCount + "/" + maxFailures);
                break;
        }
        
        int totalFailures = getTotalFailures();
        Log.d(TAG, "TOTAL OCR FAILURES: " + totalFailures + "/" + maxFailures + 
              " (No text: " + noTextCount + 
              ", Parsing: " + parsingFailedCount + 
              ", Consensus: " + consensusFailedCount + 
              ", Unknown doc: " + unknownDocTypeCount + ")");
        
        // Uses >= so the call that reaches the limit returns true, and every later call keeps
        // returning true until reset.
        return totalFailures >= maxFailures;
    }
    
    /**
     * Get the total number of failures across all types
     */
    public int getTotalFailures() {
        return noTextCount + parsingFailedCount + consensusFailedCount + unknownDocTypeCount;
    }
    
    /**
     * Get the count for a specific failure type
     */
    public int getFailureCount(FailureType type) {
        switch (type) {
            case NO_TEXT_DETECTED:
                return noTextCount;
            case PARSING_FAILED:
                return parsingFailedCount;
            case CONSENSUS_FAILED:
                return consensusFailedCount;
            case UNKNOWN_DOCUMENT_TYPE:
                return unknownDocTypeCount;
            default:
                return 0;
        }
    }
    
    /**
     * Reset all failure counts
     */
    public void reset() {
        // maxFailures is final and survives a reset; only the counters are cleared.
        noTextCount = 0;
        parsingFailedCount = 0;
        consensusFailedCount = 0;
        unknownDocTypeCount = 0;
        Log.d(TAG, "All failure counts reset");
    }
    
    /**
     * Get a detailed breakdown of failures for logging/debugging
     */
    public String getFailureDescription() {
        // Gives the same breakdown that recordFailure logs, for callers that report it themselves.
        return String.format("OCR failures: %d/%d (No text: %d, Parsing: %d, Consensus: %d, Unknown doc: %d)", 
            getTotalFailures(), maxFailures, noTextCount, parsingFailedCount, consensusFailedCount, unknownDocTypeCount);
    }
    
    /**
     * Get a user-friendly message based on the failure type and count
     */
    public String getUserMessage(FailureType type) {
        int totalCount = getTotalFailures();
        String typeStr;
        
        switch (type) {
            case NO_TEXT_DETECTED:
                typeStr = "No text detected";
                break;
            case PARSING_FAILED:
                typeStr = "Could not parse text";
                break;
            case CONSENSUS_FAILED:
                typeStr = "No valid text consensus";
                break;
            case UNKNOWN_DOCUMENT_TYPE:
                typeStr = "Could not identify document type";
                break;
            default:
                typeStr = "OCR failed";
                break;
        }
        
        // The attempt number is the combined total across all types, not the count for the given
        // type, so a parsing message can read Attempt 3 of 3 after a single parsing failure.
        return String.format("%s. Attempt %d of %d", typeStr, totalCount, maxFailures);
    }
}
