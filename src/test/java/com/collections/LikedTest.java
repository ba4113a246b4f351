package com.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.bravezo.CarouselDetailsProgram;
import com.bravezo.ImageDetailsProgram;
import com.bravezo.InitialProgram;
import com.bravezo.R;
import com.bravezo.TestEnv;
import com.bravezo.VideoDetailsProgram;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashSet;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import zx.xz.ApiClient;
import zx.xz.AppUtils;
import zx.xz.MediaItem;

/** Job 10: the Liked tab (pages, details, download of a selection, select-all for pro only). */
@RunWith(RobolectricTestRunner.class)
public class LikedTest {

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

    /** Turns to the Liked tab of the home screen (Robolectric's TabHost holds no tab views to click). */
    static LikedFragment openLiked(InitialProgram main) {
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("liked");
        TestEnv.await(() -> LikedFragment.instance != null && LikedFragment.instance.getActivity() == main
                && LikedFragment.instance.isResumed());
        return LikedFragment.instance;
    }

    static View cell(LikedFragment liked, int position) {
        HomeFeedTest.layout(liked.recyclerView);
        return liked.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void likedPostsPageOpenAndTheSelectionDownloads() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        LikedFragment liked = openLiked(main);
        // Both pages (6 + 4): the first fills less than the screen, so the next is asked at once.
        TestEnv.await(() -> liked.items.size() == 10 && liked.nextMaxId == null && !liked.isLoadingMore);
        HashSet<String> ids = new HashSet<>();
        for (MediaItem item : liked.items) {
            assertTrue(ids.add(item.mediaId));
        }
        assertEquals("2001", liked.items.get(0).mediaId);
        // A tap opens the details screen of the post's kind.
        Class<?>[] screens = {ImageDetailsProgram.class, ImageDetailsProgram.class, CarouselDetailsProgram.class,
                ImageDetailsProgram.class, VideoDetailsProgram.class};
        for (int i = 0; i < screens.length; i++) {
            cell(liked, i).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertSame(liked.items.get(i), AppUtils.selectedItem);
        }
        // Long press selects, a tap adds; the download button hands the selection to the download.
        cell(liked, 0).performLongClick();
        cell(liked, 4).performClick();
        assertTrue(main.selectAllItem.isVisible());
        main.findViewById(R.id.btn_download).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertNotNull(progress.findViewById(R.id.llDownloading));
        assertEquals(0, liked.adapter.getSelectedItems().size());
        TestEnv.await(() -> progress.findViewById(R.id.llFinished).getVisibility() == View.VISIBLE);
        String folder = main.getString(R.string.folder_name);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                folder + "/bob_Bx01.jpg").isFile());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                folder + "/bob_Bx07.mp4").isFile());
    }

    @Test
    public void selectAllShowsTheProDialogUnpaidAndSelectsAllOnlyWhenAdsAreRemoved() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        LikedFragment liked = openLiked(main);
        TestEnv.await(() -> liked.items.size() == 10 && !liked.isLoadingMore);
        cell(liked, 0).performLongClick();
        shadowOf(main).clickMenuItem(R.id.action_selectall);
        Dialog pro = ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        assertNotNull(pro.findViewById(R.id.tvDone));
        assertEquals(1, liked.adapter.getSelectedItems().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("hideAd", false));
        // The pro state, set here by the test itself.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hideAd", true).commit();
        InitialProgram paid = TestEnv.login("alice", "alice-pass");
        LikedFragment paidLiked = openLiked(paid);
        TestEnv.await(() -> paidLiked.items.size() == 10 && !paidLiked.isLoadingMore);
        shadowOf(paid).clickMenuItem(R.id.action_selectall);
        assertEquals(10, paidLiked.adapter.getSelectedItems().size());
    }

    @Test
    public void aFirstPageThatFailsFourTimesSaysSoAndAPullLoadsItAndAnEmptyPageSaysNoItems() throws Exception {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("api.base.url", "http://localhost:" + socket.getLocalPort() + "/");
        }
        ApiClient.init(main);
        LikedFragment liked = openLiked(main);
        TextView status = (TextView) liked.rootView.findViewById(R.id.tvLoading);
        HomeFeedTest.awaitTimed(() -> status.getText().toString().startsWith("No data retrieved"));
        assertEquals(0, liked.items.size());
        System.setProperty("api.base.url", base);
        ApiClient.init(main);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) liked.rootView.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        TestEnv.await(() -> liked.items.size() == 10 && !liked.isLoadingMore);
        assertFalse(status.isShown());
        // A first page without posts.
        liked.new InitialPageCallback().onResponse(null,
                HomeFeedTest.reply(ApiClient.instance.getLikedFeedUrl(), "{\"status\":\"ok\",\"items\":[]}"));
        TestEnv.await(() -> liked.items.isEmpty());
        assertEquals("No Items", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }
}
