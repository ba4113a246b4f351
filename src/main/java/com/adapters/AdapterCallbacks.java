/*
 * Shows saved picture files in the square grid and hands taps and long presses made outside
 * selection mode to two optional listeners. FileGridAdapter owns the file list and the selection,
 * and decides whether a click toggles a check box or reaches this class. This class only loads
 * each picture from its path and forwards the cell callbacks. While a listener is unset, the
 * gesture it would get is ignored.
 */
package com.adapters;

import android.content.Context;
import android.view.View;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import zx.xz.ImageItem;

/**
 * The grid of saved pictures, and the click listeners the grids share. A tap goes to
 * OnItemClickListener, a long press to OnItemLongClickListener; in selection mode both check or
 * uncheck the picture.
 */
public class AdapterCallbacks extends FileGridAdapter {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void showActionDialog(int position);
    }

    /**
     * Both may stay null; onCellClick and onCellLongClick then do nothing.
     */
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public AdapterCallbacks(Context context, ArrayList<ImageItem> items) {
        super(context, items);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /**
     * items.remove returns the removed file, which is then dropped from the selection too, so a
     * deleted file cannot stay in getSelectedItems. Only that one cell is animated out.
     */
    public void removeItem(int position) {
        selected.remove(items.remove(position));
        notifyItemRemoved(position);
    }

    /**
     * Starts selection mode: visibility is the check boxes' (0 = View.VISIBLE); position is
     * selected at once unless it is -1.
     */
    public void selectItem(int position, int visibility) {
        startSelection(position, visibility);
    }

    @Override
    protected void showPicture(GridCell cell, ImageItem item) {
        // fit() waits until the cell's ImageView has its size, and centerCrop fills the square by
        // cropping whatever overflows.
        Picasso.with(context).load(new File(item.path)).fit().centerCrop().into(cell.image);
    }

    @Override
    protected void onCellClick(View view, int position) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(view, position);
        }
    }

    @Override
    protected void onCellLongClick(int position) {
        if (onItemLongClickListener != null) {
            onItemLongClickListener.showActionDialog(position);
        }
    }
}
