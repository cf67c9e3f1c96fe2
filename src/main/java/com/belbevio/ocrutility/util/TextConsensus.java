package com.belbevio.ocrutility.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that implements logic to determine text consensus from multiple OCR snapshots
 */
public class TextConsensus {
    private static final String TAG = "TextConsensus";

    // Number of snapshots required before considering consensus
    private static final int REQUIRED_SNAPSHOTS = 10;

    // Minimum similarity ratio for lines and snapshots to count as matching
    private static final double SIMILARITY_THRESHOLD = 0.8;

    private final List<String[]> snapshots = new ArrayList<>();
    private boolean isCollecting = false;
    private int snapshotCount = 0;

    /**
     * Get the current number of collected snapshots
     * @return Number of snapshots collected
     */
    public int getSampleCount() {
        return snapshotCount;
    }

    /**
     * Add a new text snapshot for analysis
     * @param text Text block recognized from OCR
     * @return true if enough snapshots have been collected for consensus
     */
    public boolean addSnapshot(String text) {
        // If we already have enough data, don't collect more
        if (hasEnoughData()) {
            return false;
        }
        
        if (text == null || text.trim().isEmpty()) {
            return false;
        }

        // Start collecting when first valid snapshot is received
        if (!isCollecting && text.trim().length() > 0) {
            isCollecting = true;
            Log.d(TAG, "Started collecting snapshots");
        }

        if (!isCollecting) {
            return false;
        }

        // Split text by newlines to analyze each line separately
        String[] lines = text.split("\n");
        if (lines.length > 0) {
            snapshots.add(lines);
            snapshotCount++;
            Log.d(TAG, String.format("Added snapshot %d/%d", snapshotCount, REQUIRED_SNAPSHOTS));
            
            // After adding snapshot, check if we have enough data
            if (hasEnoughData()) {
                Log.d(TAG, "Reached required number of snapshots, ready to parse");
                // Stop collecting snapshots when we have enough data
                isCollecting = false;
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Check if we have collected enough data to determine consensus
     * @return true if consensus can be determined
     */
    public boolean hasEnoughData() {
        return snapshotCount >= REQUIRED_SNAPSHOTS;
    }

    /**
     * Get the consensus text from all collected snapshots
     * @return The consensus text, or null if not enough data
     */
    public String getConsensusText() {
        if (!hasEnoughData()) {
            return null;
        }

        // Find the most common snapshot using similarity comparison
        String[] bestSnapshot = findMostCommonSnapshot();
        if (bestSnapshot == null) {
            return null;
        }

        // Combine all lines into a single text
        StringBuilder result = new StringBuilder();
        for (String line : bestSnapshot) {
            if (line != null && !line.trim().isEmpty()) {
                result.append(line.trim()).append("\n");
            }
        }

        String consensusText = result.toString().trim();
        Log.d(TAG, "Generated consensus text:\n" + consensusText);
        return consensusText;
    }

    /**
     * Find the most common snapshot from all collected snapshots
     * @return The most similar snapshot, or null if none found
     */
    private String[] findMostCommonSnapshot() {
        String[] bestSnapshot = null;
        // Starting at 0 with a strict greater-than means the earliest snapshot wins ties, and if
        // no two snapshots match, null is returned.
        int maxSimilarCount = 0;

        Log.d(TAG, "Finding most common snapshot from " + snapshots.size() + " samples");

        // Compare each snapshot with all others
        for (int i = 0; i < snapshots.size(); i++) {
            String[] current = snapshots.get(i);
            int similarCount = 0;

            for (int j = 0; j < snapshots.size(); j++) {
                if (i == j) continue;

                if (isSimilar(current, snapshots.get(j))) {
                    similarCount++;
                }
            }

            Log.d(TAG, "Snapshot " + i + " has " + similarCount + " similar matches");

            // Update best match if this snapshot has more similar matches
            if (similarCount > maxSimilarCount) {
                maxSimilarCount = similarCount;
                bestSnapshot = current;
                Log.d(TAG, "New best snapshot found with " + similarCount + " matches");
            }
        }

        if (bestSnapshot != null) {
            Log.d(TAG, "Best snapshot has " + maxSimilarCount + " similar matches");
            StringBuilder content = new StringBuilder("Best snapshot content:\n");
            for (String line : bestSnapshot) {
                content.append(line).append("\n");
            }
            Log.d(TAG, content.toString());
        } else {
            Log.d(TAG, "No best snapshot found");
        }

        return bestSnapshot;
    }

    /**
     * Check if two snapshots are similar enough to be considered the same
     * @param text1 First snapshot
     * @param text2 Second snapshot
     * @return true if snapshots are similar
     */
    private boolean isSimilar(String[] text1, String[] text2) {
        if (text1 == null || text2 == null) {
            return false;
        }

        // Compare line by line
        int minLines = Math.min(text1.length, text2.length);
        int similarLines = 0;

        for (int i = 0; i < minLines; i++) {
            if (text1[i] != null && text2[i] != null) {
                double similarity = calculateSimilarity(text1[i], text2[i]);
                if (similarity >= SIMILARITY_THRESHOLD) {
                    similarLines++;
                }
            }
        }

        // Calculate overall similarity ratio
        double similarityRatio = (double) similarLines / minLines;
        Log.d(TAG, String.format("Similarity ratio: %.2f (similar lines: %d, total lines: %d)", 
            similarityRatio, similarLines, minLines));
        return similarityRatio >= SIMILARITY_THRESHOLD;
    }

    /**
     * Calculate similarity between two strings using Levenshtein distance
     * @param s1 First string
     * @param s2 Second string
     * @return Similarity ratio (0-1)
     */
    private double calculateSimilarity(String s1, String s2) {
        if (s1 == null || s2 == null) return 0.0;
        
        s1 = s1.trim();
        s2 = s2.trim();
        
        // Blank lines never match, not even another blank line.
        if (s1.isEmpty() || s2.isEmpty()) return 0.0;

        int distance = levenshteinDistance(s1, s2);
        int maxLength = Math.max(s1.length(), s2.length());
        // Example: "ABC123" vs "ABC128" has distance 1, max length 6, so similarity is 1 - 1/6 ≈
        // 0.83, enough to pass 0.8.
        return 1.0 - (double) distance / maxLength;
    }

    /**
     * Calculate Levenshtein distance between two strings
     * @param s1 First string
     * @param s2 Second string
     * @return Edit distance between strings
     */
    private int levenshteinDistance(String s1, String s2) {
        // The full (n+1) by (m+1) table takes O(n·m) time and memory per line pair.
        int[][] dp = new int[s1.length() + 1][s2.length() + 1];

        for (int i = 0; i <= s1.length(); i++) {
            dp[i][0] = i;
        }
        for (int j = 0; j <= s2.length(); j++) {
            dp[0][j] = j;
        }

        for (int i = 1; i <= s1.length(); i++) {
            for (int j = 1; j <= s2.length(); j++) {
                int cost = s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1;
                dp[i][j] = Math.min(
                    Math.min(
                        dp[i - 1][j] + 1,      // deletion
                        dp[i][j - 1] + 1       // insertion
                    ),
                    dp[i - 1][j - 1] + cost    // substitution
                );
            }
        }

        return dp[s1.length()][s2.length()];
    }

    /**
     * Reset the consensus tracker
     */
    public void clear() {
        snapshots.clear();
        isCollecting = false;
        snapshotCount = 0;
    }
}
