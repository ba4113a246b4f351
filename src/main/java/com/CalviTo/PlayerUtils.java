package com.CalviTo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class  PlayerUtils {

  /**
   * Changes the alpha value of a color
   *
   * @param color the old color
   * @param alpha the alpha modifier
   * @return resulting alpha-modified color
   */
  static int withAlpha(int color, float alpha) {
    // Scales the existing alpha. For example, 255 × 0.5 = 127.5, which rounds to 128. Keep alpha
    // within 0..1 so the result stays within 0..255.
    return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
        Color.green(color), Color.blue(color));
  }

  /**
   * @return a color from the current theme as specified by attrs
   */
  static int getThemeColor(Context context, int attr) {
    return resolveThemeColor(context, attr, 0);
  }

  /**
   * @return The color from the current theme as specified by attrs, or defValue if not found
   */
 private static int resolveThemeColor(Context context, int attr, int defValue) {
    // recycle runs in finally so the TypedArray is released even if the read throws. A missing
    // attribute makes getThemeColor return 0, which is transparent black.
    TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, defValue);
    } finally {
      a.recycle();
    }
  }



  /**
   * @return a drawable from the current theme as specified by attrs or null if unsuccessful
   */
  static Drawable getThemeDrawable(Context context, int attr) {
    return resolveThemeDrawable(context, attr, null);
  }

  /**
   * @return a drawable from the current theme as specified by attrs, or defValue if not found
   */
 private static Drawable resolveThemeDrawable(Context context, int attr,
      Drawable defValue) {
    TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
    try {
      Drawable d = a.getDrawable(0);
      if (d == null && defValue != null) {
        return defValue;
      }
      return d;
    } finally {
      a.recycle();
    }
  }

  static String formatTime(long millis, boolean invert) {
    // Minutes are not wrapped into hours, so 3,725,000 ms gives "62:05". invert only prefixes "-",
    // so millis should be non-negative.
    return String.format(Locale.getDefault(),
        "%s%02d:%02d",
        invert ? "-" : "",
        TimeUnit.MILLISECONDS.toMinutes(millis),
        TimeUnit.MILLISECONDS.toSeconds(millis) -
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
  }

  static boolean isLightColor(int color) {
    final double red = Color.red(color);
    final double green = Color.green(color);
    final double blue = Color.blue(color);
    final double brightness = (red * 0.299 + green * 0.587 + blue * 0.114);
    // Returns true when the weighted brightness is above 127.5. For example, pure red gives
    // 76.2, so false, and white gives 255, so true.
    return 1 - brightness / 255 < 0.5;
  }
}
