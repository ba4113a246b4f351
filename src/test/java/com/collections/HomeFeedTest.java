package com.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravezo.InitialProgram;
import com.bravezo.MyApplication;
import com.bravezo.R;
import com.bravezo.TestEnv;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zx.xz.ApiClient;
import zx.xz.AppUtils;
import zx.xz.MediaItem;

/** Job 3: the home feed (first page, paging by max_id, pull to refresh, suggested-app cells, the tip once). */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    static String base;

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
        base = System.getProperty("api.base.url");
    }

    @After
    public void serviceBack() {
        System.setProperty("api.base.url", base);
    }

    /** Idles the looper with the clock running, so the app's delayed retries and tips fire. */
    static void awaitTimed(BooleanSupplier done) {
        TestEnv.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return done.getAsBoolean();
        });
    }

    /** Scrolls the grid to its last cell and lays it out, as a fling to the end does. */
    static void scrollToEnd(HomeFragment home) {
        RecyclerView grid = home.feedRecycler;
        for (int position : new int[]{0, home.feedAdapter.getItemCount() - 1}) {
            grid.scrollToPosition(position);
            layout(grid);
        }
    }

    /** A layout pass of the grid, as the next frame would do. */
    public static void layout(RecyclerView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
    }

    /** A 200 reply of the url with the JSON, as the service would send it. */
    public static Response reply(String url, String json) {
        return new Response.Builder().request(new Request.Builder().url(url).build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(MediaType.parse("application/json"), json)).build();
    }

    static void assertNoRepeats(HomeFragment home) {
        HashSet<String> ids = new HashSet<>();
        for (MediaItem item : home.feedItems) {
            assertTrue("repeated " + item.mediaId, ids.add(item.mediaId));
        }
    }

    @Test
    public void feedPagesRefreshesShowsSuggestionsAndTheTipOnce() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        HomeFragment home = HomeFragment.instance;
        // First page, then the next ones as the grid's end comes into view, until the feed's end.
        TestEnv.await(() -> home.feedItems.size() >= 6 && !home.loadingPage);
        assertEquals("2001", home.feedItems.get(0).mediaId);
        for (int i = 0; i < 5 && home.maxId != null; i++) {
            scrollToEnd(home);
            TestEnv.await(() -> !home.loadingPage);
        }
        assertEquals(20, home.feedItems.size());
        assertNoRepeats(home);
        // The story tray with the first suggested app at 1, matched to its group.
        TestEnv.await(() -> home.storyItems.size() == 5);
        assertEquals("alice", home.storyItems.get(0).username);
        assertTrue(home.storyItems.get(1).isSuggestion);
        assertEquals("Photo Vault", home.storyItems.get(1).username);
        assertTrue(AppUtils.storyGroups.get(1).suggested);
        assertEquals("bob", AppUtils.storyGroups.get(2).getAuthor().getUsername());
        // The tip, 2 s after the first load.
        awaitTimed(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.hint_feed).replaceAll("<[^>]+>", ""),
                ((TextView) tip.findViewById(R.id.tvNote)).getText().toString());
        tip.findViewById(R.id.tvDone).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("homeHint", true));
        // Pull to refresh replaces the grid with the first page again (no second tip).
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.rootView.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        TestEnv.await(() -> home.feedItems.size() < 20 && !home.loadingPage);
        assertEquals("2001", home.feedItems.get(0).mediaId);
        assertNoRepeats(home);
        awaitTimed(() -> home.storyItems.size() == 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(tip, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anInstalledSuggestedAppIsSkipped() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.photovault";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        TestEnv.login("alice", "alice-pass");
        HomeFragment home = HomeFragment.instance;
        TestEnv.await(() -> home.storyItems.size() == 5 && home.storyItems.get(1).isSuggestion);
        assertEquals("Collage Maker", home.storyItems.get(1).username);
        assertEquals("com.example.collage", AppUtils.storyGroups.get(1).getAppId());
        for (int i = 2; i < 5; i++) {
            assertFalse(home.storyItems.get(i).isSuggestion);
        }
    }

    @Test
    public void aFailedPageIsRetriedWithItsCursorFourTimesInAllAndTheNextScrollAsksAgain() throws Exception {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        HomeFragment home = HomeFragment.instance;
        TestEnv.await(() -> home.feedItems.size() == 12 && !home.loadingPage);
        String dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://localhost:" + socket.getLocalPort() + "/";
        }
        // One failure, then the service is back: the retry brings the third page, not a repeat.
        pointAt(dead, main);
        scrollToEnd(home);
        idleUntilAnswered();
        pointAt(base, main);
        awaitTimed(() -> home.feedItems.size() == 18 && !home.loadingPage);
        assertNoRepeats(home);
        // The next page fails on: four tries in all, one second apart; then a toast, and a later
        // scroll asks for the page again.
        pointAt(dead, main);
        scrollToEnd(home);
        int tries = 0;
        while (home.loadingPage && tries < 10) {
            idleUntilAnswered();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            tries++;
        }
        assertEquals(4, tries);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No more feeds retrieved"));
        pointAt(base, main);
        scrollToEnd(home);
        TestEnv.await(() -> home.feedItems.size() == 20 && !home.loadingPage);
        assertNoRepeats(home);
    }

    /** Waits, the clock standing still, until the app's calls are answered, and runs what their answers post. */
    static void idleUntilAnswered() {
        TestEnv.await(() -> MyApplication.getInstance().getHttpClient().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pointAt(String base, InitialProgram main) {
        System.setProperty("api.base.url", base);
        ApiClient.init(main);
    }

    @Test
    public void anExpiredSessionAsksForLoginAndAnEmptyFeedSaysNoItems() throws Exception {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        HomeFragment home = HomeFragment.instance;
        TestEnv.await(() -> home.feedItems.size() == 12 && !home.loadingPage);
        ((PersistentCookieJar) MyApplication.getInstance().getHttpClient().cookieJar()).clear();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.rootView.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        TextView status = (TextView) home.rootView.findViewById(R.id.tvLoading);
        TestEnv.await(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        assertEquals("Response error, Check network and try Restart App", status.getText().toString());
        assertEquals("Login", ((CredentialExpiredDialog) main.getSupportFragmentManager().findFragmentByTag("dialog")).getButtonLabel());
        // A first page without posts.
        home.new ErrorCallback().onResponse(null, reply(ApiClient.instance.feedUrl(), "{\"status\":\"ok\",\"items\":[]}"));
        TestEnv.await(() -> home.feedItems.isEmpty());
        assertEquals("No Items", status.getText().toString());
        assertTrue(status.isShown());
    }
}
