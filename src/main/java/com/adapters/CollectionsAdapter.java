/*
 * Lists saved collections in a RecyclerView, one item_collection cell each, with the cover loaded
 * by Picasso from its URL and the collection name under it. The adapter keeps the caller's list
 * itself, not a copy, so the caller either swaps it with setItems or adds to it and calls
 * notifyAppended. The click listener is wired once per cell when it is created and reads the
 * position at tap time, so a recycled cell reports the collection it shows now.
 */
package com.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravezo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zx.xz.MediaItem;

/**
 * The grid of saved collections: each cell shows the collection's cover and name. A tap goes to
 * the click listener with the index of the collection.
 */
public class CollectionsAdapter extends RecyclerView.Adapter<CollectionsAdapter.CollectionCell> {

    private final Context context;
    private ArrayList<MediaItem> items;
    private AdapterCallbacks.OnItemClickListener onItemClickListener;

    public CollectionsAdapter(Context context, ArrayList<MediaItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(AdapterCallbacks.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Replaces the list reference and redraws every cell.
     */
    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Shows collections appended to the list. */
    public void notifyAppended() {
        // Redraws the whole grid rather than announcing an inserted range, so the caller need not
        // say where the new entries start.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CollectionCell onCreateViewHolder(ViewGroup parent, int viewType) {
        final CollectionCell cell = new CollectionCell(
                LayoutInflater.from(context).inflate(R.layout.item_collection, parent, false));
        cell.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = cell.getAdapterPosition();
                // NO_POSITION means the cell is being removed or the data changed and has not been
                // laid out yet; such taps are dropped, as are all taps while no listener is set.
                if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        return cell;
    }

    @Override
    public void onBindViewHolder(CollectionCell cell, int position) {
        MediaItem item = items.get(position);
        Picasso.with(context).load(item.imageUrl).into(cell.image);
        cell.name.setText(item.collectionName);
    }

    static class CollectionCell extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        CollectionCell(View view) {
            super(view);
            image = view.findViewById(R.id.item_image);
            name = view.findViewById(R.id.item_title);
        }
    }
}
