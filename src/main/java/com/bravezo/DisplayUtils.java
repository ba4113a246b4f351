/*
 * Converts dp to pixels: at 480 dpi, 10 dp gives 30 px.
 */
package com.bravezo;

import android.content.Context;

class DisplayUtils {
    public static float dpToPx(float dp, Context context) {
        return context.getResources().getDisplayMetrics().densityDpi / 160.0f * dp;
    }
}
