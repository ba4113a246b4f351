/*
 * Holds static state shared across the screens, plus small helpers. init must run before a screen
 * reads typeface or the wallpaper size, since it fills them and ApiClient from a Context.
 * formatCount shortens counts for display. toPackageName, resolveUrl and openUrl turn a house-ad
 * link into a store page and open it. scanFile and repost act on files already saved to disk.
 */
package zx.xz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.StrictMode;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** State and helpers the screens share. */
public class AppUtils {

    /**
     * init fills only the wallpaper size, not these two.
     */
    public static int screenWidth, screenHeight;
    public static int wallpaperWidth, wallpaperHeight;
    public static Typeface typeface;
    public static MediaItem selectedItem;
    public static MediaItem selectedCollection;
    public static List<StoryGroup> storyGroups = new ArrayList<>();
    public static boolean billingEnabled;

    /**
     * Suffixes indexed by formatCount's unit argument, one per division by 1000; a count past the
     * billions stays in "b", e.g. 5e12 → "5000b".
     */
    private static final String[] COUNT_UNITS = {"", "k", "m", "b"};

    /** Sets up, once, what the screens need: the font, the wallpaper size and the server client. */
    public static void init(Context context) {
        // Loaded only on the first call, while the wallpaper size and ApiClient are set again on
        // every call.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "RoboBold.ttf");
        }
        wallpaperWidth = context.getResources().getDisplayMetrics().widthPixels;
        wallpaperHeight = context.getResources().getDisplayMetrics().heightPixels;
        ApiClient.init(context);
        // The screens share saved files as file:// Uris (Uri.fromFile).
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /** 999 → "999", 1234 → "1.2k", 2500000 → "2.5m"; call with unit 0. */
    public static String formatCount(double count, int unit) {
        // Divides by 1000 while the count is at least 1000 and a larger suffix remains: 2500000 →
        // 2500 (unit 1) → 2.5 (unit 2).
        if (count >= 1000 && unit < COUNT_UNITS.length - 1) {
            return formatCount(count / 1000, unit + 1);
        }
        // Truncates to one decimal rather than rounding: 1299 → 1.299 → 12.99 → 12 → 1.2, so
        // "1.2k", never "1.3k".
        double shown = Math.floor(count * 10) / 10;
        // Whole values drop the decimal (2000 → "2k"), and unit 0 always prints a whole number,
        // cutting any fraction of the raw count.
        if (unit == 0 || shown == Math.floor(shown)) {
            return (long) shown + COUNT_UNITS[unit];
        }
        // Locale.US keeps the dot as the decimal mark whatever the device language.
        return String.format(Locale.US, "%.1f", shown) + COUNT_UNITS[unit];
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Tells the media scanner about a new or a deleted file, so the gallery shows what is on disk. */
    public static void scanFile(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()},
                new String[]{mimeType}, null);
    }

    /** The package name in an app id or a store link ("...details?id=com.app&hl=en" → "com.app"). */
    public static String toPackageName(String appId) {
        // Takes what follows the first "id=" up to the next '&'; with no "id=", the input is taken
        // as a bare package name and only trimmed.
        int start = appId.indexOf("id=");
        if (start < 0) {
            return appId.trim();
        }
        String packageName = appId.substring(start + 3);
        int end = packageName.indexOf('&');
        return end < 0 ? packageName : packageName.substring(0, end);
    }

    /** A house-ad link as a store page: an app id or a store link becomes market://details?id=. */
    public static String resolveUrl(String link) {
        if (link.contains("://") && !link.contains("id=")) {
            return link;
        }
        return "market://details?id=" + toPackageName(link);
    }

    /** Opens the url; a market:// url falls back to the store's web page without a store app. */
    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            if (url.startsWith("market://")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/" + url.substring("market://".length()))));
            }
        }
    }

    /** Shares a saved file to the service's own app. */
    public static void repost(Activity activity, String mimeType, String path) {
        // setPackage limits the share to that one app, so when it is absent startActivity throws
        // ActivityNotFoundException, which is answered by the toast.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mimeType);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        share.setPackage("com.instagram.android");
        try {
            activity.startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Instagram is not installed on your phone to perform repost", Toast.LENGTH_LONG).show();
        }
    }
}
