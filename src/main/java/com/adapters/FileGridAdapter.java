/*
 * Holds the saved-file list and the selection for the picture grids, and routes clicks. Each cell
 * gets one tap listener and one long-press listener at creation; when fired they read the position
 * and either toggle that file or call the subclass hook. The selection is a list of ImageItem
 * objects rather than positions, and contains and remove match entries by equals. Binding asks the
 * subclass to show the picture, then sets the check box's visibility from checkVisibility and its
 * state from the selection.
 */
package com.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import zx.xz.ImageItem;

/**
 * The common part of the saved-files grids: the list of files and the selection. While the
 * check boxes show (selection mode), taps and long presses check or uncheck a file; otherwise they
 * go to the subclass.
 */
abstract class FileGridAdapter extends RecyclerView.Adapter<GridCell> {

    protected final Context context;
    protected ArrayList<ImageItem> items;
    /**
     * Holds no duplicates: startSelection checks contains before adding, toggle adds only what
     * remove did not find, and selectAll clears first.
     */
    protected final ArrayList<ImageItem> selected = new ArrayList<>();
    // View.VISIBLE in selection mode, View.GONE otherwise.
    protected int checkVisibility = View.GONE;

    FileGridAdapter(Context context, ArrayList<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<ImageItem> items) {
        this.items = items;
        // Selections whose files are not in the new list are dropped: with {a, b} selected and new
        // items [b, c], only {b} stays.
        selected.retainAll(items);
        notifyDataSetChanged();
    }

    public void removeItems(ArrayList<ImageItem> removed) {
        items.removeAll(removed);
        selected.removeAll(removed);
        notifyDataSetChanged();
    }

    public void selectAll() {
        selected.clear();
        selected.addAll(items);
        checkVisibility = View.VISIBLE;
        notifyDataSetChanged();
    }

    /** Unselects everything and leaves selection mode. */
    public void clearSelection() {
        selected.clear();
        checkVisibility = View.GONE;
        notifyDataSetChanged();
    }

    public ArrayList<ImageItem> getSelectedItems() {
        // A copy, so callers can keep or change it without touching the adapter's selection.
        return new ArrayList<>(selected);
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (ImageItem item : selected) {
            paths.add(item.path);
        }
        return paths;
    }

    /** Sets the check boxes' visibility and selects the file at position (none for -1). */
    protected void startSelection(int position, int visibility) {
        checkVisibility = visibility;
        // A position of -1 skips selecting; the contains check keeps a file from being added
        // twice.
        if (position >= 0 && !selected.contains(items.get(position))) {
            selected.add(items.get(position));
        }
        notifyDataSetChanged();
    }

    /** Shows the file's picture in the cell. */
    protected abstract void showPicture(GridCell cell, ImageItem item);

    protected abstract void onCellClick(View view, int position);

    protected abstract void onCellLongClick(int position);

    private void toggle(int position) {
        ImageItem item = items.get(position);
        // remove returns false when the file was not selected, and only then is it added, so one
        // call flips the state.
        if (!selected.remove(item)) {
            selected.add(item);
        }
        // Only this cell is rebound, to redraw its check box.
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public GridCell onCreateViewHolder(ViewGroup parent, int viewType) {
        final GridCell cell = new GridCell(parent);
        cell.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = cell.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // In selection mode a tap checks or unchecks the file instead of reaching the
                // subclass.
                if (checkVisibility == View.VISIBLE) {
                    toggle(position);
                } else {
                    onCellClick(v, position);
                }
            }
        });
        cell.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = cell.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                if (checkVisibility == View.VISIBLE) {
                    toggle(position);
                } else {
                    onCellLongClick(position);
                }
                // Returning true consumes the long press, so no ordinary tap is delivered after
                // it.
                return true;
            }
        });
        return cell;
    }

    @Override
    public void onBindViewHolder(GridCell cell, int position) {
        ImageItem item = items.get(position);
        showPicture(cell, item);
        cell.check.setVisibility(checkVisibility);
        cell.check.setChecked(selected.contains(item));
    }
}
