/*
 * Static helpers shared by the tests, which drive the app by hand. None of them runs on its own
 * schedule: results the app posts to the main looper only run when a helper calls idle or idleFor.
 * startServer must run before any activity reads api.base.url. login then waits for the session.
 * openTab, feedCell, openPost, action and savedGrid sit on await and on cell/show, which give
 * RecyclerView holders by laying the list out by hand. failNext swaps MyApplication's httpClient
 * field for a client with an extra interceptor.
 */
package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import standin.ServiceStandIn;
import zx.xz.AccountRepository;
import zx.xz.AccountStore;
import zx.xz.ImageItem;
import zx.xz.MediaItem;
import zx.xz.SessionStore;

/** The tests' harness: the service stand-in on a free port of this machine, waits, a real login, and the taps all tests share. */
public final class TestEnv {

    /** InitialProgram's tabs, in the order it adds them. */
    private static final List<String> TABS = Arrays.asList("home", "search", "liked", "profile");

    /**
     * Indexed by digit value, so the order rl0 to rl9 is what lets typePin turn '7' into R.id.rl7.
     */
    private static final int[] PIN_KEYS = {R.id.rl0, R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl6,
            R.id.rl7, R.id.rl8, R.id.rl9};

    /**
     * Only static helpers; no instances.
     */
    private TestEnv() {
    }

    /**
     * Robolectric's own TabHost shadows keep the tabs in a list and draw no tab bar; these (set for all
     * tests in robolectric.properties) let the real TabHost run, so its tabs can be tapped.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * Goes with RealTabHost: an empty shadow registered for TabSpec, so the default TabSpec shadow
     * is not used either.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Starts the stand-in with fresh data; call from @BeforeClass, before the app reads the setting. */
    public static void startServer() throws IOException {
        // Port 0 lets the server pick a free port. Its returned port builds the base URL, and the
        // trailing slash is part of the setting.
        System.setProperty("api.base.url", "http://localhost:" + ServiceStandIn.start(0) + "/");
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    public static void await(BooleanSupplier done) {
        // At most 500 rounds of idle plus a 20 ms sleep, about ten seconds of real time, before
        // the final assert fails with "timed out". The condition is tested before each round, so
        // one that is already true returns without idling. The sleep gives the app's background
        // threads time to post their answers.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure, not swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** await, with the clock moving so the app's delayed retries and tips (and Picasso's batches) come due. */
    public static void awaitTicking(BooleanSupplier done) {
        // Each check first moves the test clock 250 ms. Over the 500 rounds of await, that is up
        // to 125 s of clock, enough for delayed posts to come due.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return done.getAsBoolean();
        });
    }

    /**
     * Logs the user in through the app's own login (InitialProgram with switchAcc) and returns the screen.
     * An earlier login's session is forgotten first, so the wait is for this login's answer. The home
     * feed's one-time tip is marked as seen unless the test set "homeHint" itself: it opens 2 s of the
     * test clock after the first feed, and frames move that clock at the machine's own pace.
     */
    public static InitialProgram login(String username, String password) {
        // A bare Activity gives a context for the stores before InitialProgram exists; it is never
        // set up.
        Activity context = Robolectric.buildActivity(Activity.class).get();
        // Without clearing, a session id left from an earlier login would satisfy the await below
        // at once.
        new AccountStore(context).clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains("homeHint")) {
            // commit writes synchronously, so the value is in place before InitialProgram reads
            // it. The contains check leaves a test's own value alone.
            prefs.edit().putBoolean("homeHint", false).commit();
        }
        // The password goes only to AccountRepository; the intent below carries just the username.
        new AccountRepository(context).saveAccount(username, password);
        Intent intent = new Intent(context, InitialProgram.class).putExtra("switchAcc", true).putExtra("username", username);
        InitialProgram main = Robolectric.buildActivity(InitialProgram.class, intent).setup().get();
        // The session user id is set only when the server's answer arrives, so this waits for it.
        await(() -> new SessionStore(main).getUserId() != null);
        return main;
    }

    /**
     * Makes the app's next calls whose URL holds the text fail, that many times: a dropped
     * connection, or (broken) a reply whose body is not JSON.
     */
    public static void failNext(String urlPart, int times, boolean broken) {
        MyApplication app = MyApplication.getInstance();
        AtomicInteger left = new AtomicInteger(times);
        // Builds the new client from the current one, so interceptors added by earlier calls stay
        // in the chain and each call adds one more. The field is set by reflection on
        // MyApplication.
        ReflectionHelpers.setField(app, "httpClient", app.getHttpClient().newBuilder().addInterceptor(chain -> {
            // URLs that do not match never touch the counter, because && stops first. With times
            // 1, the first matching call sees 1 and fails, and the second sees 0 and goes through.
            // The counter keeps falling below zero after that, which changes nothing.
            if (chain.request().url().toString().contains(urlPart) && left.getAndDecrement() > 0) {
                if (!broken) {
                    throw new IOException("dropped");
                }
                // A broken reply never reaches the server: the app gets a 200 whose body is HTML,
                // not JSON.
                return reply(chain.request().url().toString(), "<html>Bad gateway</html>");
            }
            return chain.proceed(chain.request());
        }).build());
    }

    /** A 200 reply of the url with the body, as the service would send it. */
    public static Response reply(String url, String body) {
        // OkHttp's Response.Builder needs a request, protocol, code and message to build. The
        // request is made from the url, so the reply looks like an answer to that url.
        return new Response.Builder().request(new Request.Builder().url(url).build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    /** Taps the home screen's tab with the tag and returns its fragment once it shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T openTab(InitialProgram main, String tag) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(TABS.indexOf(tag)).performClick();
        // Runs the tab's pending transaction now, so findFragmentByTag finds the fragment at once.
        // A tag not in TABS gives index -1 above.
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment exists before it is resumed, so the return waits for it to resume.
        await(tab::isResumed);
        return (T) tab;
    }

    /** The home grid's cell of the post at data index i (adapter position i + 1, after the story row), once it is loaded. */
    public static View feedCell(InitialProgram main, int i) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Needs more than i + 1 items, since position 0 is the story row; for example, i = 0 waits
        // for at least 2.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > i + 1);
        return cell(grid, i + 1);
    }

    /** Taps the home grid's post at data index i and builds the details screen it starts. */
    public static <T extends Activity> T openPost(InitialProgram main, int i, Class<T> screen) {
        feedCell(main, i).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails here if the click started a different screen, before a wrong class is built.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The cell at the position, the list scrolled to it and laid out, as the next frame would do. */
    public static View cell(RecyclerView list, int position) {
        // Runs pending adapter updates first, so the layout below binds the current data.
        shadowOf(Looper.getMainLooper()).idle();
        show(list, position);
        // If the layout bound no holder at that position, this throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls from the top to the last cell (paging asks for the next page then); gives the cell count. */
    public static int scrollToEnd(RecyclerView list) {
        // Showing position 0 first makes the pass start from the top, as a finger scroll would.
        show(list, 0);
        show(list, list.getAdapter().getItemCount() - 1);
        // The count is read after the scroll, so it includes whatever the scroll added
        // synchronously.
        return list.getAdapter().getItemCount();
    }

    /** Scrolls the list to the position and lays it out in its place (a row high where it has none yet). */
    private static void show(RecyclerView list, int position) {
        // A list not laid out yet has width 0, so it is given 480 by 120. That is one row high at
        // a fixed width; a laid-out list keeps its own size.
        int width = list.getWidth() > 0 ? list.getWidth() : 480, height = list.getHeight() > 0 ? list.getHeight() : 120;
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Keeps the list's left and top and applies the measured size, as the parent's layout pass
        // would.
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
    }

    /** Long-presses a cell and picks an entry of the "Take Action" list. */
    public static void action(RecyclerView grid, int position, int entry) {
        cell(grid, position).performLongClick();
        // The entry index counts rows of the dialog's list from 0, so it must match the order the
        // app builds them in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pull-to-refresh gesture's end: the spinner shows and the layout calls its listener. */
    public static void pull(SwipeRefreshLayout layout) {
        // setRefreshing alone does not call the listener, so the listener is read from the private
        // mListener field and called by hand.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** A finger's tap on a RippleView: its listener hears it once the ripple has been drawn to its end. */
    public static void tapRipple(View ripple) {
        // Both events share one down time, with the UP 50 ms later, so they read as a single short
        // tap at (5, 5).
        long now = SystemClock.uptimeMillis();
        ripple.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ripple.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Each draw moves the ripple's animation one frame on a throwaway 100x100 canvas. The 200
        // draws must reach its end; idle then runs whatever it posted to the main looper.
        for (int frame = 0; frame < 200; frame++) {
            ripple.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the lock screen's number keys. */
    public static void typePin(AppLockActivity lock, String digits) {
        for (char c : digits.toCharArray()) {
            // Works only for '0' to '9'; any other char gives an index outside PIN_KEYS and
            // throws.
            lock.findViewById(PIN_KEYS[c - '0']).performClick();
        }
    }

    public static String text(View root, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the screen's snackbar, null while none shows. */
    public static String snackbar(Activity screen) {
        TextView text = (TextView) screen.findViewById(R.id.snackbar_text);
        // findViewById finds nothing while no snackbar is attached, which gives the null.
        return text == null ? null : text.getText().toString();
    }

    /**
     * HashSet.add returns false on the second occurrence, so the assertion names the first
     * repeated mediaId.
     */
    public static void assertNoRepeats(List<MediaItem> items) {
        HashSet<String> ids = new HashSet<>();
        for (MediaItem item : items) {
            assertTrue("repeated " + item.mediaId, ids.add(item.mediaId));
        }
    }

    /** The file of that name in the app's folder under Movies (a video: .mp4, .mkv) or Pictures. */
    public static File saved(String name) {
        // matches tests the whole name and is case-sensitive. "a.mp4" goes under Movies, while
        // "a.MP4" or "a.gif" go under Pictures, each in the folder named by folder_name.
        return new File(Environment.getExternalStoragePublicDirectory(name.matches(".*\\.(mp4|mkv)")
                ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.folder_name) + "/" + name);
    }

    /** Writes a small file of that name into the app's folder, last changed at the time. */
    public static File savedFile(String name, long time) throws IOException {
        File file = saved(name);
        // Creates the app folder if needed. The three bytes only make the file non-empty.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Sets the modified time, so scans that order files by it see the test's order.
        file.setLastModified(time);
        return file;
    }

    /** The grid of SavedProgram's tab of the class, once its scan has filled it. */
    public static RecyclerView savedGrid(SavedProgram saved, Class<? extends Fragment> tab) {
        // Runs pending fragment work first. The wait below then covers the scan that fills the
        // adapter, checking each level, fragment, view and adapter, in turn.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> fragment(saved, tab) != null && fragment(saved, tab).getView() != null
                && ((RecyclerView) fragment(saved, tab).getView().findViewById(R.id.recycler_view)).getAdapter() != null);
        return (RecyclerView) fragment(saved, tab).getView().findViewById(R.id.recycler_view);
    }

    /** The screen's fragment of the class, null while it has none. */
    public static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        // Returns the first match in the fragment manager's order; isInstance also matches
        // subclasses of the type.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Keeps only the last path part of each file, in argument order, so lists compare by name
     * alone.
     */
    public static List<String> names(File... files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    public static List<String> names(List<ImageItem> items) {
        List<String> names = new ArrayList<>();
        for (ImageItem item : items) {
            // Keeps only the file name of each item's path, in list order.
            names.add(new File(item.path).getName());
        }
        return names;
    }

    /** Installs the locker app that hides files. */
    public static void installLocker(Activity activity) {
        // Only the package name is set. The shadow package manager then reports the package as
        // installed to any lookup by that name.
        PackageInfo locker = new PackageInfo();
        locker.packageName = "calc.gallery.lock";
        shadowOf(activity.getPackageManager()).installPackage(locker);
    }
}
