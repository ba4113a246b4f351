/*
 * Robolectric tests of LikedFragment in InitialProgram's liked tab, against the test server
 * started once for the class. The liked posts load in two pages. A tap opens the details screen
 * for the post's kind and sets AppUtils.selectedItem, and a selection is handed to the download,
 * whose progress dialog runs to its finished view. Select-all depends on the hideAd preference. A
 * first page that fails on every try shows a message until a pull loads it.
 */
package com.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.bravezo.CarouselDetailsProgram;
import com.bravezo.ImageDetailsProgram;
import com.bravezo.InitialProgram;
import com.bravezo.R;
import com.bravezo.TestEnv;
import com.bravezo.VideoDetailsProgram;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zx.xz.ApiClient;
import zx.xz.AppUtils;

/** The Liked tab (pages, details, download of a selection, select-all for pro only). */
@RunWith(RobolectricTestRunner.class)
public class LikedTest {

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    @Test
    public void likedPostsPageOpenAndTheSelectionDownloads() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        LikedFragment liked = TestEnv.openTab(main, "liked");
        // Both pages (6 + 4): the first fills less than the screen, so the next is asked at once.
        TestEnv.await(() -> liked.items.size() == 10 && liked.nextMaxId == null && !liked.isLoadingMore);
        TestEnv.assertNoRepeats(liked.items);
        assertEquals("2001", liked.items.get(0).mediaId);
        // A tap opens the details screen of the post's kind.
        Class<?>[] screens = {ImageDetailsProgram.class, ImageDetailsProgram.class, CarouselDetailsProgram.class,
                ImageDetailsProgram.class, VideoDetailsProgram.class};
        // The first five posts are expected as image, image, carousel, image and video. Each tap's
        // started intent must name that screen, and selectedItem must be the very item tapped.
        for (int i = 0; i < screens.length; i++) {
            TestEnv.cell(liked.recyclerView, i).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertSame(liked.items.get(i), AppUtils.selectedItem);
        }
        // Long press selects, a tap adds; the download button hands the selection to the download.
        TestEnv.cell(liked.recyclerView, 0).performLongClick();
        // After the long press on cell 0, a plain tap on cell 4 adds to the selection instead of
        // opening details. The download must then write bob_Bx01.jpg and bob_Bx07.mp4.
        TestEnv.cell(liked.recyclerView, 4).performClick();
        assertTrue(main.selectAllItem.isVisible());
        main.findViewById(R.id.btn_download).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertNotNull(progress.findViewById(R.id.llDownloading));
        // The selection is already empty while the progress dialog still shows downloading, before
        // its finished view appears.
        assertEquals(0, liked.adapter.getSelectedItems().size());
        TestEnv.await(() -> progress.findViewById(R.id.llFinished).getVisibility() == View.VISIBLE);
        assertTrue(TestEnv.saved("bob_Bx01.jpg").isFile());
        assertTrue(TestEnv.saved("bob_Bx07.mp4").isFile());
    }

    /** Select-all is a pro feature: unpaid it shows the pro dialog; with "hideAd" it selects all. */
    @Test
    public void selectAllShowsTheProDialogUnpaidAndSelectsAllOnlyWhenAdsAreRemoved() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        LikedFragment liked = TestEnv.openTab(main, "liked");
        TestEnv.await(() -> liked.items.size() == 10 && !liked.isLoadingMore);
        TestEnv.cell(liked.recyclerView, 0).performLongClick();
        shadowOf(main).clickMenuItem(R.id.action_selectall);
        Dialog pro = ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        assertNotNull(pro.findViewById(R.id.tvDone));
        // Without pro, select-all leaves the selection at the one long-pressed post.
        assertEquals(1, liked.adapter.getSelectedItems().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("hideAd", false));
        // The pro state, set here by the test itself.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("hideAd", true).commit();
        // A second login builds a fresh screen that reads hideAd as true. Select-all then takes
        // all 10 posts, with no long press first.
        InitialProgram paid = TestEnv.login("alice", "alice-pass");
        LikedFragment paidLiked = TestEnv.openTab(paid, "liked");
        TestEnv.await(() -> paidLiked.items.size() == 10 && !paidLiked.isLoadingMore);
        shadowOf(paid).clickMenuItem(R.id.action_selectall);
        assertEquals(10, paidLiked.adapter.getSelectedItems().size());
    }

    @Test
    public void aFirstPageThatFailsFourTimesSaysSoAndAPullLoadsItAndAnEmptyPageSaysNoItems() throws Exception {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // The first page fails four times in a row. The status must then read No data retrieved,
        // and the list must stay empty.
        TestEnv.failNext("feed/liked/", 4, false);
        LikedFragment liked = TestEnv.openTab(main, "liked");
        TextView status = (TextView) liked.rootView.findViewById(R.id.tvLoading);
        TestEnv.awaitTicking(() -> status.getText().toString().startsWith("No data retrieved"));
        assertEquals(0, liked.items.size());
        // The failures are used up, so a pull loads both pages and hides the status text.
        TestEnv.pull(liked.swipeRefresh);
        TestEnv.await(() -> liked.items.size() == 10 && !liked.isLoadingMore);
        assertFalse(status.isShown());
        // A first page without posts.
        liked.new InitialPageCallback().onResponse(null,
                TestEnv.reply(ApiClient.instance.getLikedFeedUrl(), "{\"status\":\"ok\",\"items\":[]}"));
        // After the empty reply the list is cleared, and the status is visible again with No
        // Items.
        TestEnv.await(() -> liked.items.isEmpty());
        assertEquals("No Items", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }
}
