/*
 * Shows history records in a RecyclerView list and narrows them with a text search. The
 * constructor keeps the caller's list as the full set and copies it into a second list, which
 * drives the item count and row binding. filter rebuilds that second list from the full set and
 * redraws every row. Each row shows the formatted time and the before and after texts, coloured by
 * the record's mismatch flag, and passes taps to an optional listener.
 */
package com.belbevio.ocrutility.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbevio.ocrutility.R;
import com.belbevio.ocrutility.model.BovineHistoryRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BovineHistoryAdapter extends RecyclerView.Adapter<BovineHistoryAdapter.ViewHolder> {
    private final Context context;
    /**
     * Holds the same list object the caller passed, so each filter searches that list's current
     * contents.
     */
    private final List<BovineHistoryRecord> allRecords;
    /**
     * The only list read for positions and counts. It starts as a copy, so clearing it never
     * empties the caller's list.
     */
    private List<BovineHistoryRecord> filteredRecords;
    private final SimpleDateFormat dateFormat;
    private OnRecordClickListener clickListener;

    public interface OnRecordClickListener {
        void onRecordClick(BovineHistoryRecord record);
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        this.clickListener = listener;
    }

    public BovineHistoryAdapter(Context context, List<BovineHistoryRecord> records) {
        this.context = context;
        this.allRecords = records;
        this.filteredRecords = new ArrayList<>(records);
        // The pattern gives two-digit day and month, a four-digit year, then 24-hour hours and
        // minutes, in the device's default locale.
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    }

    // Método para filtrar los registros
    public void filter(String query) {
        filteredRecords.clear();

        // The query must be non-null, and an empty one restores every record. Matching is a
        // lower-cased substring test on either text, so "ab" matches "xABy".
        if (query.isEmpty()) {
            filteredRecords.addAll(allRecords);
        } else {
            String lowerQuery = query.toLowerCase();
            for (BovineHistoryRecord record : allRecords) {
                // Buscar en los campos originales y corregidos
                if (record.getBeforeCorrection().toLowerCase().contains(lowerQuery) ||
                        record.getAfterCorrection().toLowerCase().contains(lowerQuery)) {
                    filteredRecords.add(record);
                }
            }
        }

        // A full refresh is used because the filtered list can change at any position.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BovineHistoryRecord record = filteredRecords.get(position);

        holder.timestampText.setText(dateFormat.format(record.getTimestamp()));
        holder.beforeText.setText(record.getBeforeCorrection());
        holder.afterText.setText(record.getAfterCorrection());

        // Resaltar diferencias
        if (record.isMismatch()) {
            holder.beforeText.setTextColor(Color.RED);
            holder.afterText.setTextColor(Color.GREEN);
        } else {
            holder.beforeText.setTextColor(context.getResources().getColor(R.color.text_primary));
            holder.afterText.setTextColor(context.getResources().getColor(R.color.text_primary));
        }

        // Agregar el listener de clic
        holder.itemView.setOnClickListener(v -> {
            // The listener is read at tap time, so one set after binding still receives taps for
            // rows already shown.
            if (clickListener != null) {
                clickListener.onRecordClick(record);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredRecords.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView timestampText;
        TextView beforeText;
        TextView afterText;

        public ViewHolder(View itemView) {
            super(itemView);
            timestampText = itemView.findViewById(R.id.history_timestamp);
            beforeText = itemView.findViewById(R.id.history_before_text);
            afterText = itemView.findViewById(R.id.history_after_text);
        }
    }
}
