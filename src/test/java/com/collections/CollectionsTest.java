/*
 * Robolectric tests of the bookmarks screen, run against the test server that TestEnv starts once
 * for the class. CollectionsProgram, opened from the profile tab, shows the collections in
 * AllSavedFragment and the saved posts in SavedPostsFragment. The tests follow one collection into
 * HashTagImagesProgram, page both lists to their end, and check that a failed next page of
 * collections is asked for again without doubling the list. They also check that download first
 * requires a selection.
 */
package com.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravezo.CollectionsProgram;
import com.bravezo.HashTagImagesProgram;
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
        AllSavedFragment collections = TestEnv.fragment(screen, AllSavedFragment.class);
        // The first page yields 7 collections with Trips first. Cell 1 is Food, and its id 402 and
        // the bookmarks flag go into the intent that builds the grid screen.
        TestEnv.awaitTicking(() -> collections.collections.size() == 7);
        assertEquals("Trips", collections.collections.get(0).collectionName);
        TestEnv.cell(collections.recyclerView, 1).performClick();
        Intent food = shadowOf(screen).getNextStartedActivity();
        assertTrue(food.getBooleanExtra("isBookmarks", false));
        assertEquals("402", food.getStringExtra("collectionId"));
        HashTagImagesProgram grid = Robolectric.buildActivity(HashTagImagesProgram.class, food).setup().get();
        assertEquals("Bookmarks(Food)", grid.getSupportActionBar().getTitle());
        RecyclerView posts = (RecyclerView) grid.findViewById(R.id.recycler_view);
        TestEnv.awaitTicking(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 2);

        SavedPostsFragment saved = TestEnv.fragment(screen, SavedPostsFragment.class);
        // Scrolling must reach 10 saved posts with maxId null, that is, with no further page to
        // ask for.
        TestEnv.awaitTicking(() -> TestEnv.scrollToEnd(saved.recyclerView) == 10 && saved.maxId == null);
        assertEquals("bob_2001.jpg", saved.posts.get(0).fileName);
    }

    @Test
    public void aNextPageOfCollectionsIsRetriedFromItsCursor() {
        TestEnv.login("alice", "alice-pass");
        TestEnv.failNext("collections/list/?max_id", 1, true);
        CollectionsProgram screen = Robolectric.buildActivity(CollectionsProgram.class,
                new Intent().putExtra("isBookmarks", true)).setup().get();
        AllSavedFragment all = TestEnv.fragment(screen, AllSavedFragment.class);
        // Page two holds only "Later", which has no cover and is left out; page one again would double the list.
        TestEnv.awaitTicking(() -> all.collections.size() > 0 && (TestEnv.scrollToEnd(all.recyclerView) > 7 || all.cursor == null));
        assertEquals(7, all.collections.size());

        TestEnv.failNext("collections/list/?max_id", 1, false);
        // A pull starts again from the first page while the next page fails once more. The list
        // must stay at 7 with a null cursor, so the refresh replaced the rows rather than adding
        // to them.
        TestEnv.pull(all.swipeRefreshLayout);
        TestEnv.awaitTicking(() -> !all.swipeRefreshLayout.isRefreshing() && (TestEnv.scrollToEnd(all.recyclerView) > 7 || all.cursor == null));
        assertEquals(7, all.collections.size());
        assertNull(all.cursor);
    }

    @Test
    public void downloadAsksForASelectionFirstAndTakesTheSelectedPosts() {
        CollectionsProgram screen = openFromProfile();
        SavedPostsFragment saved = TestEnv.fragment(screen, SavedPostsFragment.class);
        TestEnv.awaitTicking(() -> saved.posts.size() >= 6);
        View download = screen.findViewById(R.id.btn_download);
        // The dialog count is taken before the tap so the test can prove that a tap with nothing
        // selected opens no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        download.performClick();
        // Idling the main looper lets the snackbar show before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select some items first", TestEnv.snackbar(screen));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        TestEnv.cell(saved.recyclerView, 0).performLongClick();
        assertEquals(View.VISIBLE, download.getVisibility());
        // After a long press on the first post, the download button is visible. A tap now opens
        // exactly one more dialog, the post's file bob_2001.jpg gets written, and the selection is
        // emptied.
        download.performClick();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        File picture = TestEnv.saved("bob_2001.jpg");
        TestEnv.awaitTicking(() -> picture.length() > 0);
        assertEquals(0, saved.adapter.getSelectedItems().size());
    }

    /**
     * Follows the user's route: login, the profile tab's bookmarks button, and then the started
     * intent. That intent must carry isBookmarks, and it builds the screen.
     */
    private static CollectionsProgram openFromProfile() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        TestEnv.<ProfileFragment>openTab(main, "profile").getView().findViewById(R.id.btnBookmarks).performClick();
        Intent bookmarks = shadowOf(main).getNextStartedActivity();
        assertTrue(bookmarks.getBooleanExtra("isBookmarks", false));
        return Robolectric.buildActivity(CollectionsProgram.class, bookmarks).setup().get();
    }
}
