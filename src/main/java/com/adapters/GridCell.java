/*
 * Holds the three views of one square grid cell, looked up once at inflation so that binding does
 * not search the layout again.
 */
package com.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bravezo.R;

/**
 * A square grid cell (item_grid_image): the picture, the video/carousel mark and the check box.
 */
class GridCell extends RecyclerView.ViewHolder {

    final ImageView image;
    final ImageView mark;
    final CheckBox check;

    GridCell(ViewGroup parent) {
        // Inflates against the parent to get its layout params without attaching; RecyclerView
        // attaches the view itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image, parent, false));
        image = itemView.findViewById(R.id.item_image);
        mark = itemView.findViewById(R.id.item_mark);
        check = itemView.findViewById(R.id.item_check);
    }
}
