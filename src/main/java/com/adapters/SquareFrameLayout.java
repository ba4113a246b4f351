/*
 * Makes a frame whose height follows its width, for the square cells of the grids.
 */
package com.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout as tall as it is wide: the square cell of the grids.
 */
public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec too, so a cell given 360 px of width is
        // measured 360 px tall, whatever its layout height says.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
