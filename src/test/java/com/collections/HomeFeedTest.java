/*
 * Robolectric tests of HomeFragment against the test server, started once per class. After login
 * the feed loads its first page and asks for the next one, by maxId, as the grid's end scrolls
 * into view. A pull starts over from the first page. The story tray mixes accounts with suggested
 * apps and skips apps already installed. Failed pages are retried with the same cursor, and an
 * empty first page shows No Items. The tests check state through the public fields of
 * HomeFragment.instance and the static AppUtils.storyGroups.
 */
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
import android.widget.TextView;

import com.bravezo.InitialProgram;
import com.bravezo.MyApplication;
import com.bravezo.R;
import com.bravezo.TestEnv;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zx.xz.ApiClient;
import zx.xz.AppUtils;

/** The home feed (first page, paging by max_id, pull to refresh, suggested-app cells, the tip once). */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    @Test
    public void feedPagesRefreshesShowsSuggestionsAndTheTipOnce() {
        // The tip is not seen yet (TestEnv.login marks it as seen for other tests).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("homeHint", true).commit();
        // The preference is written before login builds the screen, so the tip's check sees it as
        // not yet seen.
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        HomeFragment home = HomeFragment.instance;
        // First page, then the next ones as the grid's end comes into view, until the feed's end.
        TestEnv.await(() -> home.feedItems.size() >= 6 && !home.loadingPage);
        assertEquals("2001", home.feedItems.get(0).mediaId);
        // Scrolls at most five times, waiting for each page, and stops early once maxId is null.
        // The feed must then total 20 items with none repeated.
        for (int i = 0; i < 5 && home.maxId != null; i++) {
            TestEnv.scrollToEnd(home.feedRecycler);
            TestEnv.await(() -> !home.loadingPage);
        }
        assertEquals(20, home.feedItems.size());
        TestEnv.assertNoRepeats(home.feedItems);
        // The story tray with the first suggested app at 1, matched to its group.
        TestEnv.await(() -> home.storyItems.size() == 5);
        assertEquals("alice", home.storyItems.get(0).username);
        assertTrue(home.storyItems.get(1).isSuggestion);
        assertEquals("Photo Vault", home.storyItems.get(1).username);
        assertTrue(AppUtils.storyGroups.get(1).suggested);
        assertEquals("bob", AppUtils.storyGroups.get(2).getAuthor().getUsername());
        // The tip, 2 s after the first load.
        TestEnv.awaitTicking(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog tip = ShadowDialog.getLatestDialog();
        // The string resource carries HTML tags, which the regex strips so it can be compared with
        // the dialog's plain text.
        assertEquals(main.getString(R.string.hint_feed).replaceAll("<[^>]+>", ""),
                ((TextView) tip.findViewById(R.id.tvNote)).getText().toString());
        tip.findViewById(R.id.tvDone).performClick();
        // Done writes homeHint false, and this keeps the tip from showing again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("homeHint", true));
        // Pull to refresh replaces the grid with the first page again (no second tip).
        TestEnv.pull(home.refreshLayout);
        TestEnv.await(() -> home.feedItems.size() < 20 && !home.loadingPage);
        assertEquals("2001", home.feedItems.get(0).mediaId);
        TestEnv.assertNoRepeats(home.feedItems);
        TestEnv.awaitTicking(() -> home.storyItems.size() == 5);
        // Three seconds of looper time is more than the tip's 2 s delay, so a second tip would be
        // showing by now. The latest dialog must still be the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(tip, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anInstalledSuggestedAppIsSkipped() {
        PackageInfo installed = new PackageInfo();
        // With Photo Vault's package installed, index 1 of the tray goes to the next suggested
        // app, Collage Maker, and indexes 2 to 4 are accounts.
        installed.packageName = "com.example.photovault";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        TestEnv.login("alice", "alice-pass");
        HomeFragment home = HomeFragment.instance;
        TestEnv.await(() -> home.storyItems.size() == 5 && home.storyItems.get(1).isSuggestion);
        assertEquals("Collage Maker", home.storyItems.get(1).username);
        assertEquals("com.example.collage", AppUtils.storyGroups.get(1).getAppId());
        for (int i = 2; i < 5; i++) {
            assertFalse(home.storyItems.get(i).isSuggestion);
        }
    }

    /**
     * On this screen the grid shows three rows of cells, whether or not the story row has had its
     * reply: the first page's end is in view and the second page's is not, so the feed stops at 12.
     */
    @Config(qualifiers = "h400dp")
    @Test
    public void aFailedPageIsRetriedWithItsCursorFourTimesInAllAndTheNextScrollAsksAgain() {
        TestEnv.login("alice", "alice-pass");
        HomeFragment home = HomeFragment.instance;
        TestEnv.await(() -> home.feedItems.size() == 12 && !home.loadingPage);
        // One failure, then the service answers: the retry brings the third page, not a repeat.
        TestEnv.failNext("feed/timeline/?max_id", 1, false);
        TestEnv.scrollToEnd(home.feedRecycler);
        // The single failure is retried with the same cursor, so 12 becomes 18 with no repeats.
        TestEnv.awaitTicking(() -> home.feedItems.size() == 18 && !home.loadingPage);
        TestEnv.assertNoRepeats(home.feedItems);
        // The next page fails four times, dropped or with a body that is not JSON: four tries in
        // all, one second apart; then a toast, and a later scroll asks for the page again.
        for (boolean broken : new boolean[] {true, false}) {
            TestEnv.failNext("feed/timeline/?max_id", 4, broken);
            TestEnv.scrollToEnd(home.feedRecycler);
            int tries = 0;
            // Each pass waits until no HTTP call is running, runs the main looper, then advances
            // its clock by 1 s so the retry is sent. Exactly 4 passes means four tries in all. The
            // cap of 10 ends the loop even if loadingPage never clears.
            while (home.loadingPage && tries < 10) {
                // The clock stands still until the call is answered; then the retry's second passes.
                TestEnv.await(() -> MyApplication.getInstance().getHttpClient().dispatcher().runningCallsCount() == 0);
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                tries++;
            }
            assertEquals(4, tries);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No more feeds retrieved"));
            // Reset so that the second round's toast check can't match the first round's toast.
            ShadowToast.reset();
        }
        // The failures are used up, so this scroll fetches the last page, taking 18 to 20.
        TestEnv.scrollToEnd(home.feedRecycler);
        TestEnv.await(() -> home.feedItems.size() == 20 && !home.loadingPage);
        TestEnv.assertNoRepeats(home.feedItems);
    }

    @Test
    public void anEmptyFirstPageSaysNoItems() throws Exception {
        TestEnv.login("alice", "alice-pass");
        HomeFragment home = HomeFragment.instance;
        TestEnv.await(() -> home.feedItems.size() >= 6 && !home.loadingPage);
        // Drives FeedCallback directly with a reply for the feed URL whose items array is empty,
        // as if the first page came back with nothing.
        home.new FeedCallback().onResponse(null, TestEnv.reply(ApiClient.instance.feedUrl(), "{\"status\":\"ok\",\"items\":[]}"));
        TestEnv.await(() -> home.feedItems.isEmpty());
        TextView status = (TextView) home.rootView.findViewById(R.id.tvLoading);
        assertEquals("No Items", status.getText().toString());
        assertTrue(status.isShown());
    }
}
