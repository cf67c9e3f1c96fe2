package com.belbevio.ocrutility.util;

import android.util.Log;

import com.belbevio.ocrutility.model.MRZData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for both standard ID cards and bovine ID cards.
 */
public class IDCardParser {
    private static final String TAG = "IDCardParser";
    
    // Regular expression patterns for different ID card formats
    private static final Pattern DOC_NUMBER_PATTERN = Pattern.compile("[A-Z]+[0-9]+");
    private static final Pattern NAME_PATTERN = Pattern.compile("^[A-Z\\s]+$"); // Line with only uppercase letters
    
    // Pattern for matching digits or letter O
    private static final Pattern DIGIT_OR_O_PATTERN = Pattern.compile("[0-9O]");
    
    /**
     * Parse ID card text and return structured data
     * @param text OCR extracted text
     * @return Parsed data, or null if the required fields could not be found
     */
    public static MRZData parseIdCardText(String text) {
        Log.d(TAG, "Starting to parse text:\n" + text);
        
        // text must not be null. With "\n" splitting, "\r\n" input leaves a trailing '\r', which
        // trim removes below.
        String[] lines = text.split("\n");
        
        // First try to parse as bovine ID (short lines)
        MRZData bovineData = tryParseBovineId(lines);
        // Bovine parsing runs first, so text that has a bovine tag pattern never reaches the
        // standard ID path.
        if (bovineData != null) {
            return bovineData;
        }
        
        // If not bovine, try standard ID card format
        String firstName = null;
        String lastName = null;
        String documentNumber = null;
        boolean foundNTITE = false;
        boolean foundFirstName = false;
        
        // Nothing is captured before the first line containing "NTITE"; every later non-empty line
        // is a candidate.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            Log.d(TAG, "Processing line: " + line);
            
            // Check for NTITE marker
            if (line.contains("NTITE")) {
                Log.d(TAG, "Found NTITE marker");
                foundNTITE = true;
                continue;
            }
            
            // After NTITE, look for document number and names
            if (foundNTITE && !line.isEmpty()) {
                // Look for document number pattern (letters followed by digits)
                if (documentNumber == null && DOC_NUMBER_PATTERN.matcher(line).find()) {
                    Matcher matcher = DOC_NUMBER_PATTERN.matcher(line);
                    if (matcher.find()) {
                        documentNumber = matcher.group();
                        Log.d(TAG, "Found document number: " + documentNumber);
                    }
                }
                
                // Look for name lines (all uppercase letters)
                if (NAME_PATTERN.matcher(line).matches()) {
                    if (!foundFirstName) {
                        firstName = line;
                        foundFirstName = true;
                        Log.d(TAG, "Found first name: " + firstName);
                    } else if (lastName == null) {
                        lastName = line;
                        Log.d(TAG, "Found last name: " + lastName);
                    }
                }
            }
        }
        
        if (firstName != null && lastName != null && documentNumber != null) {
            return new MRZData(lastName, firstName, documentNumber);
        }
        
        Log.d(TAG, "Could not extract required fields");
        return null;
    }
    
    /**
     * Attempt to parse bovine ID format (two short lines)
     */
    private static MRZData tryParseBovineId(String[] lines) {
        String tagNumber = null;
        String farmCode = null;
        
        // Look for the two-line pattern
        for (String line : lines) {
            // Spaces are removed before matching, so "12 AB 34567" becomes the 9-character
            // "12AB34567".
            line = line.trim().replaceAll("\\s+", ""); // Remove spaces
            
            if (line.isEmpty()) {
                continue;
            }
            
            // First line: a digit (or O), a digit, then 7 alphanumeric characters
            if (tagNumber == null && line.matches("^[oO0-9][0-9][A-Za-z0-9]{7}$")) {
                tagNumber = line.toUpperCase();
            }
            // Second line: 4 alphanumeric characters
            else if (tagNumber != null && farmCode == null && line.matches("^[A-Za-z0-9]{4}$")) {
                farmCode = line;
                break; // We have both parts, exit the loop
            }
        }
        
        if (tagNumber != null && farmCode != null) {
            // Construct the bovine tag with the MAR prefix
            String bovineId = "MAR" + tagNumber + farmCode;
            Log.d(TAG, "Initial constructed bovine ID: " + bovineId);
            
            // Apply additional OCR error fixes specifically for bovine tags
            String correctedBovineId = fixBovineTagOCR(bovineId);
            Log.d(TAG, "Corrected bovine ID: " + correctedBovineId);
            
            // For bovine IDs, we only have the tag number
            return new MRZData(correctedBovineId);
        }
        
        return null;
    }
    
    /**
     * Currently returns the text unchanged
     */
    private static String replaceOWithZero(String text) {
        return text;
    }
    
    /**
     * Special function to fix common OCR errors in bovine tags
     * The bovine tag format is: MAR prefix + tag number + farm code
     */
    public static String fixBovineTagOCR(String tag) {
        if (tag == null || tag.isEmpty()) {
            return tag;
        }
        
        Log.d(TAG, "Fixing bovine tag OCR. Original: " + tag);
        
        // Check if tag starts with "MAR" (or similar misread patterns like "NAR")
        boolean startsWithMar = false;
        String processedTag = tag;
        
        // Check for common OCR misreads in the MAR prefix
        if (tag.length() >= 3) {
            String prefix = tag.substring(0, 3).toUpperCase();
            // Only these six misread prefixes are recognised; any other prefix returns the input
            // unchanged.
            if (prefix.equals("MAR") || prefix.equals("M4R") || prefix.equals("M8R") || 
                prefix.equals("NAR") || prefix.equals("N4R") || prefix.equals("N8R")) {
                startsWithMar = true;
                // Normalize the prefix and keep the rest of the original tag
                processedTag = "MAR" + tag.substring(3);
            }
        }
        
        // If doesn't start with MAR, return original
        if (!startsWithMar) {
            Log.d(TAG, "Tag doesn't start with MAR, returning original");
            return tag;
        }
        
        // Process the rest of the tag (2 digits, 2 letters, then digits)
        if (processedTag.length() >= 7) {
            StringBuilder result = new StringBuilder("MAR");
            String numbers = processedTag.substring(3);
            
            // Fix the first 2 characters after the MAR prefix - convert letters that look like numbers
            for (int i = 0; i < Math.min(2, numbers.length()); i++) {
                char c = numbers.charAt(i);
                // Convert letters that are likely misread numbers
                if (c == 'O' || c == 'o') {
                    result.append('0'); // Zero
                } else if (c == 'B' || c == 'b') {
                    result.append('8'); // Eight
                } else if (c == 'I' || c == 'i' || c == 'l') {
                    result.append('1'); // One
                } else if (c == 'S' || c == 's') {
                    result.append('5'); // Five
                } else {
                    result.append(c);
                }
            }
            
            // Then process the alphabetical portion (next 2 characters)
            for (int i = 2; i < Math.min(4, numbers.length()); i++) {
                char c = numbers.charAt(i);
                // Convert digits back to letters that look like them
                if (c == '0') {
                    result.append('O'); // Uppercase O for alphanumeric context
                } else if (c == '8') {
                    result.append('B'); // Uppercase B for alphanumeric context
                } else if (c == '1') {
                    result.append('I'); // Uppercase I for alphanumeric context
                } else if (c == '5') {
                    result.append('S'); // Uppercase S for alphanumeric context
                } else {
                    result.append(Character.toUpperCase(c));
                }
            }
            
            // Process the remaining characters as digits
            for (int i = 4; i < numbers.length(); i++) {
                char c = numbers.charAt(i);
                // Convert letters that are likely misread numbers
                if (c == 'O' || c == 'o') {
                    result.append('0');
                } else if (c == 'B' || c == 'b') {
                    result.append('8');
                } else if (c == 'I' || c == 'i' || c == 'l') {
                    result.append('1');
                } else if (c == 'S' || c == 's') {
                    result.append('5');
                } else {
                    result.append(c);
                }
            }
            
            String fixedTag = result.toString();
            Log.d(TAG, "Fixed bovine tag: " + fixedTag);
            return fixedTag;
        }
        
        return tag;
    }
}
