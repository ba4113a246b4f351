/*
 * Adds the same offset around every cell of a RecyclerView grid.
 */
package com.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of the given pixels between the cells of a grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each cell takes half the gap on each side, so neighbours end up one gap apart.
        int half = spacing / 2;
        // With an odd gap the extra pixel goes right and bottom: spacing 5 gives left/top 2 and
        // right/bottom 3, so neighbours are 3 + 2 = 5 apart. The outer edges get only part of the
        // gap.
        outRect.set(half, half, spacing - half, spacing - half);
    }
}
