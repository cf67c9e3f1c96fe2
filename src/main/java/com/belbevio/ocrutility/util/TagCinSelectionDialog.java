/*
 * Shows a dialog that lets the user choose between a detected tag identifier and the CIN record
 * mapped to it, and reports the choice through a listener. showSelectionDialog inflates the
 * layout, fills in the labels and values, and preselects the tag option. It then connects the
 * confirm button, the cancel button and dialog cancellation to the three listener callbacks. When
 * the CIN option is confirmed, the mapping is converted to MRZData before it is handed over.
 */
package com.belbevio.ocrutility.util;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belbevio.ocrutility.R;
import com.belbevio.ocrutility.model.MRZData;
import com.belbevio.ocrutility.model.TagCinMapping;

/**
 * Utility class for handling TagID-CIN selection dialog
 */
public class TagCinSelectionDialog {
    private static final String TAG = "TagCinSelectionDialog";
    
    /**
     * Callback interface for dialog selection
     */
    public interface SelectionListener {
        /**
         * Receives the unchanged detected tag when the tag option is confirmed, and also when
         * neither radio button reports as checked.
         */
        void onTagIdSelected(String tagId);
        /**
         * Receives the mapping converted through toMRZData, and is called only when the CIN option
         * is confirmed.
         */
        void onCinDataSelected(MRZData cinData);
        /**
         * Reached both from the Cancel button and from cancelling the dialog, so callers should
         * expect it from either route.
         */
        void onCancelled();
    }
    
    /**
     * Show selection dialog with TagID and CIN options
     * @param context Application context
     * @param tagId The detected TagID
     * @param mapping TagCinMapping containing matching CIN
     * @param listener Selection callback
     */
    public static void showSelectionDialog(Context context, String tagId, TagCinMapping mapping, SelectionListener listener) {
        // Any missing argument returns silently without showing a dialog or calling the listener,
        // so a caller waiting for a callback gets none.
        if (context == null || tagId == null || mapping == null || listener == null) {
            return;
        }
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // A null root is used because the builder's setView attaches the inflated view to the
        // dialog.
        View dialogView = inflater.inflate(R.layout.dialog_tag_cin_selection, null);
        
        // Initialize UI components
        TextView titleText = dialogView.findViewById(R.id.dialog_title);
        TextView messageText = dialogView.findViewById(R.id.dialog_message);
        RadioGroup selectionGroup = dialogView.findViewById(R.id.selection_radio_group);
        RadioButton tagRadio = dialogView.findViewById(R.id.tag_radio_button);
        RadioButton cinRadio = dialogView.findViewById(R.id.cin_radio_button);
        TextView tagValueText = dialogView.findViewById(R.id.tag_value_text);
        TextView cinValueText = dialogView.findViewById(R.id.cin_value_text);
        
        // Set dialog content
        titleText.setText(R.string.tag_cin_selection_title);
        messageText.setText(R.string.tag_cin_selection_message);
        
        // Set radio button labels
        tagRadio.setText(R.string.use_tag_id);
        cinRadio.setText(R.string.use_cin);
        
        // Set values
        tagValueText.setText(tagId);
        
        // Combine CIN with full names for display
        String displayText = mapping.getCin();
        // The names line is added only when at least one name is non-empty, with the last name
        // first; a CIN X with last name L and first name F displays as X, then a new line with "L
        // F".
        if (!mapping.getFirstName().isEmpty() || !mapping.getLastName().isEmpty()) {
            displayText += "\n" + mapping.getLastName() + " " + mapping.getFirstName();
        }
        cinValueText.setText(displayText);
        
        // Tag ID option is selected by default
        tagRadio.setChecked(true);
        
        // Create dialog
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(dialogView)
            .setPositiveButton(R.string.confirm, (dialogInterface, which) -> {
                // Read when the button is clicked, so it reflects the user's final choice rather
                // than the preselected default.
                int selectedId = selectionGroup.getCheckedRadioButtonId();
                
                // Debug logging
                Log.d(TAG, "=== DIALOG SELECTION DEBUG ===");
                Log.d(TAG, "Selected radio button ID: " + selectedId);
                Log.d(TAG, "Tag radio button ID: " + R.id.tag_radio_button);
                Log.d(TAG, "CIN radio button ID: " + R.id.cin_radio_button);
                
                if (selectedId == R.id.tag_radio_button) {
                    Log.i(TAG, "User selected TAG ID option: " + tagId);
                    listener.onTagIdSelected(tagId);
                } else if (selectedId == R.id.cin_radio_button) {
                    Log.i(TAG, "User selected CIN option with complete data");
                    // Convert TagCinMapping to MRZData
                    MRZData mrzData = mapping.toMRZData();
                    Log.i(TAG, "Returning MRZData: " + mrzData.toString());
                    listener.onCinDataSelected(mrzData);
                } else {
                    Log.w(TAG, "No radio button selected, defaulting to tag ID: " + tagId);
                    listener.onTagIdSelected(tagId);
                }
                Log.d(TAG, "=== END DIALOG SELECTION DEBUG ===");
            })
            .setNegativeButton(R.string.cancel, (dialogInterface, which) -> {
                Log.i(TAG, "User cancelled dialog");
                listener.onCancelled();
            })
            .setCancelable(true)
            .create();
        
        // Set cancel listener to handle back button/outside touch
        dialog.setOnCancelListener(dialogInterface -> {
            Log.i(TAG, "Dialog was cancelled by touch outside");
            listener.onCancelled();
        });
        
        Log.d(TAG, "Showing Tag/CIN selection dialog - Tag: " + tagId + ", CIN: " + mapping.getCin() + ", Names: " + mapping.getLastName() + " " + mapping.getFirstName());
        dialog.show();
    }
}
