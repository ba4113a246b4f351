/*
 * Shows entries of any type in the shared item_row layout and leaves it to the subclass's showRow
 * how one entry fills the row. A row's three views are found once when it is created. The tap
 * listener reads the adapter position at tap time, so the index it reports matches the current
 * list.
 */
package com.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravezo.R;

import java.util.ArrayList;

/**
 * The common part of the search lists: one item_row per entry; a tap goes to the click listener
 * with the entry's index. setItems swaps the list, refresh redraws it.
 */
abstract class RowAdapter<T> extends RecyclerView.Adapter<RowAdapter.Row> {

    protected final Activity activity;
    /**
     * The caller's list itself; changes to it appear after refresh.
     */
    private ArrayList<T> items;
    private AdapterCallbacks.OnItemClickListener onItemClickListener;

    RowAdapter(Activity activity, ArrayList<T> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setOnItemClickListener(AdapterCallbacks.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Only swaps the reference; the rows are redrawn once refresh is called.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** Fills the row with the entry. */
    protected abstract void showRow(Row row, T item);

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        final Row row = new Row(activity.getLayoutInflater().inflate(R.layout.item_row, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = row.getAdapterPosition();
                // Taps during a pending layout or on a removed row give NO_POSITION and are
                // dropped, as is any tap while no listener is set.
                if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // Subclasses must set every view they use on each bind, since rows are reused for other
        // entries.
        showRow(row, items.get(position));
    }

    static class Row extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView title;
        final TextView subtitle;

        Row(View view) {
            super(view);
            picture = view.findViewById(R.id.item_avatar);
            title = view.findViewById(R.id.item_title);
            subtitle = view.findViewById(R.id.item_subtitle);
        }
    }
}
