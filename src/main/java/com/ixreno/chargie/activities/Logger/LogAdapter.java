/*
 * Feeds a RecyclerView from a list of strings, one row per string, each bound into the logLine
 * TextView of the log_item layout. The adapter keeps and edits the list it is given:
 * updateLogLines replaces its content, addLines appends to the end and clearLog empties it, each
 * followed by the matching change notification.
 */
package com.ixreno.chargie.activities.Logger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.chargie.R;

import java.util.List;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {
    /**
     * Stored as passed in, not copied, so every update method edits the caller's list in place.
     */
    private List<String> logLines;

    // Konstruktor
    public LogAdapter(List<String> logLines) {
        this.logLines = logLines;
    }

    @NonNull
    @Override
    public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Nafouknutí layoutu pro jeden řádek
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.log_item, parent, false);
        return new LogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        // Přiřazení textu k jednotlivým položkám
        String logLine = logLines.get(position);
        holder.logLine.setText(logLine);
    }

    @Override
    public int getItemCount() {
        return logLines.size();
    }

    // Metoda pro aktualizaci dat
    public void updateLogLines(List<String> newLines) {
        logLines.clear();
        logLines.addAll(newLines);
        // A whole-set notification, because the new content can differ from the old in size and
        // order.
        notifyDataSetChanged();
    }

    // Viewholder pro jednotlivé položky
    static class LogViewHolder extends RecyclerView.ViewHolder {
        TextView logLine;

        LogViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once per holder, so binding a recycled row only sets text.
            logLine = itemView.findViewById(R.id.logLine);
        }
    }

    public void addLines(List<String> lines) {
        // The old size is the index of the first new row, e.g. 5 rows plus 3 lines notifies
        // positions 5 to 7.
        int startPosition = logLines.size();
        logLines.addAll(lines);
        notifyItemRangeInserted(startPosition, lines.size());
    }

    public void clearLog() {
        logLines.clear();
        notifyDataSetChanged();
    }
}
