/*
 * Fills RowAdapter's shared row with a hashtag: a fixed tag icon and the name behind a "#". The
 * list, the clicks and refresh come from RowAdapter.
 */
package com.adapters;

import android.app.Activity;
import android.view.View;

import com.bravezo.R;

import java.util.ArrayList;

import zx.xz.HashTag;

/**
 * Hashtags found by a search or kept in the history.
 */
public class HashTagAdapter extends RowAdapter<HashTag> {

    public HashTagAdapter(Activity activity, ArrayList<HashTag> items) {
        super(activity, items);
    }

    @Override
    protected void showRow(Row row, HashTag tag) {
        row.picture.setImageResource(R.drawable.item_tag);
        row.title.setText("#" + tag.getName());
        // Set on every bind, because a reused row must not keep another entry's state.
        row.subtitle.setVisibility(View.GONE);
    }
}
