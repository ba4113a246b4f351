/*
 * Lays out a grid with the given column count like GridLayoutManager, but reports no support for
 * predictive animations, so RecyclerView animates list changes without the predictive pass.
 */
package com.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A GridLayoutManager without predictive item animations. The grids change their lists while
 * pages load; with predictive animations on, RecyclerView can crash on the inconsistent state
 * ("Inconsistency detected").
 */
public class NpaGridLayoutManager extends GridLayoutManager {

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
