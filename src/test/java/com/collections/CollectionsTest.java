package com.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravezo.CollectionsProgram;
import com.bravezo.HashTagImagesProgram;
import com.bravezo.HashTagImagesTest;
import com.bravezo.InitialProgram;
import com.bravezo.R;
import com.bravezo.TestEnv;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    @Test
    public void bookmarksListsCollectionsOpensOnesGridAndPagesAllSavedPosts() {
        CollectionsProgram screen = openFromProfile();
        AllSavedFragment collections = page(screen, AllSavedFragment.class);
        HashTagImagesTest.awaitTicking(() -> collections.collections.size() == 7);
        assertEquals("Trips", collections.collections.get(0).collectionName);
        HashTagImagesTest.cell(collections.recyclerView, 1).performClick();
        Intent food = shadowOf(screen).getNextStartedActivity();
        assertTrue(food.getBooleanExtra("isBookmarks", false));
        assertEquals("402", food.getStringExtra("collectionId"));
        HashTagImagesProgram grid = HashTagImagesTest.open(food);
        assertEquals("Bookmarks(Food)", grid.getSupportActionBar().getTitle());
        assertEquals(2, ((RecyclerView) grid.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        SavedPostsFragment saved = page(screen, SavedPostsFragment.class);
        HashTagImagesTest.awaitTicking(() -> HashTagImagesTest.scrollToEnd(saved.recyclerView) == 10 && saved.maxId == null);
        assertEquals("bob_2001.jpg", saved.posts.get(0).fileName);
    }

    @Test
    public void aNextPageOfCollectionsIsRetriedFromItsCursor() throws Exception {
        TestEnv.login("alice", "alice-pass");
        HashTagImagesTest.failNext("collections/list/?max_id", 1, true);
        CollectionsProgram screen = Robolectric.buildActivity(CollectionsProgram.class,
                new Intent().putExtra("isBookmarks", true)).setup().get();
        AllSavedFragment all = page(screen, AllSavedFragment.class);
        // Page two holds only "Later", which has no cover and is left out; page one again would double the list.
        HashTagImagesTest.awaitTicking(() -> all.collections.size() > 0 && (HashTagImagesTest.scrollToEnd(all.recyclerView) > 7 || all.cursor == null));
        assertEquals(7, all.collections.size());

        HashTagImagesTest.failNext("collections/list/?max_id", 1, false);
        all.swipeRefreshLayout.setRefreshing(true);
        HashTagImagesTest.pull(all.swipeRefreshLayout);
        HashTagImagesTest.awaitTicking(() -> !all.swipeRefreshLayout.isRefreshing() && (HashTagImagesTest.scrollToEnd(all.recyclerView) > 7 || all.cursor == null));
        assertEquals(7, all.collections.size());
        assertNull(all.cursor);
    }

    @Test
    public void downloadAsksForASelectionFirstAndTakesTheSelectedPosts() {
        CollectionsProgram screen = openFromProfile();
        SavedPostsFragment saved = page(screen, SavedPostsFragment.class);
        HashTagImagesTest.awaitTicking(() -> saved.posts.size() >= 6);
        View download = screen.findViewById(R.id.btn_download);
        int dialogs = ShadowDialog.getShownDialogs().size();
        download.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select some items first", ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        HashTagImagesTest.cell(saved.recyclerView, 0).performLongClick();
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        File picture = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                screen.getString(R.string.folder_name)), "bob_2001.jpg");
        HashTagImagesTest.awaitTicking(() -> picture.length() > 0);
        assertEquals(0, saved.adapter.getSelectedItems().size());
    }

    private static CollectionsProgram openFromProfile() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("profile");
        TestEnv.await(() -> ProfileFragment.instance != null && ProfileFragment.instance.getActivity() == main
                && ProfileFragment.instance.isResumed());
        ProfileFragment.instance.getView().findViewById(R.id.btnBookmarks).performClick();
        Intent bookmarks = shadowOf(main).getNextStartedActivity();
        assertTrue(bookmarks.getBooleanExtra("isBookmarks", false));
        return Robolectric.buildActivity(CollectionsProgram.class, bookmarks).setup().get();
    }

    private static <T extends Fragment> T page(CollectionsProgram screen, Class<T> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
