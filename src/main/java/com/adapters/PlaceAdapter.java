/*
 * Fills RowAdapter's shared row with a place: a fixed place icon and the place name, with no
 * subtitle.
 */
package com.adapters;

import android.app.Activity;
import android.view.View;

import com.bravezo.R;

import java.util.ArrayList;

import zx.xz.Place;

/**
 * Places found by a search or kept in the history.
 */
public class PlaceAdapter extends RowAdapter<Place> {

    public PlaceAdapter(Activity activity, ArrayList<Place> items) {
        super(activity, items);
    }

    @Override
    protected void showRow(Row row, Place place) {
        row.picture.setImageResource(R.drawable.item_place);
        row.title.setText(place.getName());
        // Hidden on every bind, since rows are reused for other entries.
        row.subtitle.setVisibility(View.GONE);
    }
}
