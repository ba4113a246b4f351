/*
 * Shows posts as square GridCells with a thumbnail, a video or carousel mark and a check box, and
 * keeps the selection as a Boolean list parallel to the items. Every adapter position passes
 * through dataIndex before items or checked are indexed, so subclasses can put extra rows in
 * front. viewMode sets the check box visibility in each bound cell and decides whether a tap
 * toggles or opens a post; every change of mode or selection calls the SelectionListener. After
 * items are appended, updateSelectionState must run before they are bound, because binding reads
 * checked at each item's index.
 */
package com.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravezo.R;
import com.listeners.SelectionListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zx.xz.MediaItem;

/**
 * A grid of posts. A tap opens the post through the click listener. A long press starts
 * selection mode, where the check boxes show and taps check or uncheck; selection mode ends when
 * the last item is unchecked or the selection is cleared. The selection listener hears each
 * change: true while any item is selected.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Visibility of the check boxes: View.VISIBLE in selection mode, View.GONE (8) otherwise. */
    public int viewMode = View.GONE;

    protected final Context context;
    /**
     * The caller's list itself; entries appended to it show after updateSelectionState and
     * refresh.
     */
    private ArrayList<MediaItem> items;
    // checked.get(i) tells whether items.get(i) is selected.
    private final ArrayList<Boolean> checked = new ArrayList<>();
    private AdapterCallbacks.OnItemClickListener onItemClickListener;
    private SelectionListener selectionListener;

    public ImageGridAdapter(Context context, ArrayList<MediaItem> items) {
        this.context = context;
        this.items = items;
        // Starts checked with one false flag per initial item.
        updateSelectionState();
    }

    public void setOnItemClickListener(AdapterCallbacks.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /** Shows a new list; its items start unselected. */
    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
        checked.clear();
        updateSelectionState();
        // Leaving selection mode is announced only if the grid was in it, so the listener hears no
        // change that did not happen.
        if (viewMode != View.GONE) {
            viewMode = View.GONE;
            selectionChanged();
        }
        notifyDataSetChanged();
    }

    /** Takes in items appended to the list: they start unselected, earlier ones keep their state. */
    public void updateSelectionState() {
        // Only grows: with 20 flags and 30 items it adds 10 false flags and leaves the first 20 as
        // they are. A longer list is not shortened.
        while (checked.size() < items.size()) {
            checked.add(false);
        }
    }

    /**
     * Only changes the check box visibility and redraws; the checked flags stay as they are and
     * the selection listener is not called.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (int i = 0; i < checked.size(); i++) {
            checked.set(i, true);
        }
        // An empty grid stays out of selection mode, since there is nothing to show as selected.
        viewMode = checked.isEmpty() ? View.GONE : View.VISIBLE;
        notifyDataSetChanged();
        selectionChanged();
    }

    /** Unselects everything and leaves selection mode. */
    public void clearSelection() {
        for (int i = 0; i < checked.size(); i++) {
            checked.set(i, false);
        }
        viewMode = View.GONE;
        notifyDataSetChanged();
        selectionChanged();
    }

    public ArrayList<MediaItem> getSelectedItems() {
        ArrayList<MediaItem> selected = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(i)) {
                selected.add(items.get(i));
            }
        }
        return selected;
    }

    /** The index into the item list shown at an adapter position. */
    protected int dataIndex(int position) {
        return position;
    }

    private void toggle(int position) {
        int index = dataIndex(position);
        checked.set(index, !checked.get(index));
        // Unchecking the last item leaves selection mode, which needs every cell redrawn to hide
        // the check boxes; otherwise only this cell changes.
        if (checked.contains(true)) {
            notifyItemChanged(position);
        } else {
            viewMode = View.GONE;
            notifyDataSetChanged();
        }
        selectionChanged();
    }

    private void selectionChanged() {
        if (selectionListener != null) {
            // Reports whether the check boxes show, not how many items are checked.
            selectionListener.onSelectionChanged(viewMode == View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final GridCell cell = new GridCell(parent);
        cell.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = cell.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (viewMode == View.VISIBLE) {
                    toggle(position);
                } else if (onItemClickListener != null) {
                    // The listener gets the list index, not the adapter position, so with
                    // FeedAdapter's story row a tap at position 3 reports post 2.
                    onItemClickListener.onItemClick(v, dataIndex(position));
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
                if (viewMode == View.VISIBLE) {
                    toggle(position);
                } else {
                    // The first long press both checks the item and enters selection mode, so
                    // every cell is redrawn to show its check box.
                    checked.set(dataIndex(position), true);
                    viewMode = View.VISIBLE;
                    notifyDataSetChanged();
                    selectionChanged();
                }
                return true;
            }
        });
        return cell;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GridCell cell = (GridCell) holder;
        int index = dataIndex(position);
        MediaItem item = items.get(index);
        Picasso.with(context).load(item.thumbnailUrl).into(cell.image);
        // mediaType 1 gets the video mark and 8 the carousel mark. Any other value hides the mark,
        // which also clears a mark left on a recycled cell.
        if (item.mediaType == 1) {
            cell.mark.setImageResource(R.drawable.item_mark_video);
            cell.mark.setVisibility(View.VISIBLE);
        } else if (item.mediaType == 8) {
            cell.mark.setImageResource(R.drawable.item_mark_carousel);
            cell.mark.setVisibility(View.VISIBLE);
        } else {
            cell.mark.setVisibility(View.GONE);
        }
        cell.check.setVisibility(viewMode);
        cell.check.setChecked(checked.get(index));
    }
}
