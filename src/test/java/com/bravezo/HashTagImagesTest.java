/*
 * Drives HashTagImagesProgram, the paged media grid, through each kind of feed its intent extras
 * select: popular, hashtag, place, archive, bookmark collection and tagged photos. The open helper
 * builds the activity from an intent and ticks the looper until the progress bar hides and either
 * items or a loading message appear, so each check starts from a loaded first page. Paging is
 * checked by scrolling to the end until the item count and nextMaxId reach their final values.
 * TestEnv.failNext injects failures to check retries and the give-up toast, and a last test covers
 * the adapter's selection mode, the options menu and the background download.
 */
package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.adapters.ImageGridAdapter;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zx.xz.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class HashTagImagesTest {

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    @Test
    public void popularFromTheMenuPagesByMaxIdAndPullToRefreshStartsOver() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // The popular menu item starts the grid for a result; its intent is taken from that queue
        // and built by open.
        shadowOf(main).clickMenuItem(R.id.action_popular);
        HashTagImagesProgram grid = open(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals("Popular", grid.getSupportActionBar().getTitle());
        assertEquals("bob_2001.jpg", grid.items.get(0).fileName);
        // 24 posts in pages of 6: each page comes when the last cell shows.
        TestEnv.awaitTicking(() -> TestEnv.scrollToEnd(grid.recyclerView) == 24 && grid.nextMaxId == null);
        // Paging by max id must never bring the same item twice.
        TestEnv.assertNoRepeats(grid.items);
        TestEnv.pull(grid.swipeRefreshLayout);
        // A shorter list shows that the refresh replaced the list with page one instead of
        // appending to it.
        TestEnv.awaitTicking(() -> grid.items.size() < 24);
        assertEquals("bob_2001.jpg", grid.items.get(0).fileName);
    }

    @Test
    public void eachStartOpensItsOwnFeedWithCarouselsVideosAndFileNames() {
        TestEnv.login("alice", "alice-pass");
        // grid() gives a bare intent; the tagName extra alone picks the hashtag feed, titled with
        // a leading #.
        HashTagImagesProgram tag = open(grid().putExtra("tagName", "sunset"));
        assertEquals("#sunset", tag.getSupportActionBar().getTitle());
        assertEquals("bob_2001.jpg", tag.items.get(0).fileName);
        assertCarousel(tag.items.get(1), "bob_2004");
        MediaItem video = tag.items.get(2);
        assertEquals(1, video.mediaType);
        assertEquals("bob_2007.mp4", video.fileName);
        assertTrue(video.videoUrl.endsWith("/media/clip.mp4"));

        // A place feed takes its name, coordinates and locId from the extras, and placeName
        // becomes the title.
        HashTagImagesProgram place = open(grid().putExtra("placeName", "Old Town Square").putExtra("lat", "50.0875")
                .putExtra("lng", "14.4213").putExtra("locId", "302"));
        assertEquals("Old Town Square", place.getSupportActionBar().getTitle());
        assertEquals(2, place.items.size());
        assertCarousel(place.items.get(1), "dave_2012");

        // isArchived lists the logged-in user's archived posts under the title Archived.
        HashTagImagesProgram archived = open(grid().putExtra("isArchived", true));
        assertEquals("Archived", archived.getSupportActionBar().getTitle());
        assertEquals("alice_2021.jpg", archived.items.get(0).fileName);

        // The bookmarks title wraps collectionName in parentheses after Bookmarks.
        HashTagImagesProgram bookmarks = open(grid().putExtra("isBookmarks", true).putExtra("collectionId", "402")
                .putExtra("collectionName", "Food"));
        assertEquals("Bookmarks(Food)", bookmarks.getSupportActionBar().getTitle());
        assertEquals("carol_2002.jpg", bookmarks.items.get(0).fileName);
        assertCarousel(bookmarks.items.get(1), "bob_2004");

        // isTagged with pk lists the photos the user is tagged in; the carousel at index 7 is
        // checked only after scrolling has loaded all ten items.
        HashTagImagesProgram tagged = open(grid().putExtra("isTagged", true).putExtra("pk", "101"));
        assertEquals("Photos of me", tagged.getSupportActionBar().getTitle());
        assertEquals("carol_2002.jpg", tagged.items.get(0).fileName);
        TestEnv.awaitTicking(() -> TestEnv.scrollToEnd(tagged.recyclerView) == 10);
        assertCarousel(tagged.items.get(7), "dave_2012");

        // A location with no posts sets the loading text to No Items and hides the download
        // button.
        HashTagImagesProgram empty = open(grid().putExtra("placeName", "Harbour Lighthouse").putExtra("lat", "51.5101")
                .putExtra("lng", "-0.1340").putExtra("locId", "303"));
        assertEquals("No Items", ((TextView) empty.findViewById(R.id.tvLoading)).getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.btn_download).getVisibility());
    }

    @Test
    public void aCollectionsPageIsRetriedFromThatCollectionAndTheFirstPageGivesUpAfterFourTries() {
        TestEnv.login("alice", "alice-pass");
        // One failure is set up for the collection's max_id page request, before the grid is
        // opened.
        TestEnv.failNext("feed/collection/401/?max_id", 1, false);
        HashTagImagesProgram trips = open(grid().putExtra("isBookmarks", true).putExtra("collectionId", "401")
                .putExtra("collectionName", "Trips"));
        // The first page carries six items, so the seventh can arrive only through the page
        // request that fails once and is asked again.
        assertEquals(6, trips.items.size());
        TestEnv.awaitTicking(() -> TestEnv.scrollToEnd(trips.recyclerView) > 6);
        assertEquals(7, trips.items.size());
        // Item 6 must come from this collection's next page, which shows that the retry asked the
        // same collection.
        assertEquals("2033", trips.items.get(6).mediaId);

        // Refreshed, the grid starts over from page one; a broken next page is asked again.
        TestEnv.failNext("feed/collection/401/?max_id", 1, true);
        // The list object is kept so the wait can tell when the refresh has swapped in a new list.
        Object firstList = trips.items;
        TestEnv.pull(trips.swipeRefreshLayout);
        // Waits both for the new list and for a scroll past six items, so the retried second page
        // has been merged.
        TestEnv.awaitTicking(() -> trips.items != firstList && TestEnv.scrollToEnd(trips.recyclerView) > 6);
        assertEquals(7, trips.items.size());
        TestEnv.assertNoRepeats(trips.items);

        // Four failures of the first-page request use up its tries; the grid then shows the toast,
        // hides the progress bar and keeps the seven items it had.
        TestEnv.failNext("feed/collection/401/", 4, false);
        TestEnv.pull(trips.swipeRefreshLayout);
        TestEnv.awaitTicking(() -> "No data retrieved. Please check internet, restart app or try again after some time"
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, trips.progressBar.getVisibility());
        assertEquals(7, trips.items.size());
    }

    @Test
    public void postGridLongPressStartsSelectionTapsToggleAndTheListenerHearsEachChange() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("hideAd", true).commit(); // pro: select all
        // Built directly rather than through open, since this test waits on the adapter's count
        // instead of the progress bar.
        HashTagImagesProgram tags = Robolectric.buildActivity(HashTagImagesProgram.class,
                new Intent(main, HashTagImagesProgram.class).putExtra("tagName", "sunset")).setup().get();
        RecyclerView grid = tags.recyclerView;
        TestEnv.await(() -> grid.getAdapter().getItemCount() > 2);
        ImageGridAdapter adapter = (ImageGridAdapter) grid.getAdapter();
        MenuItem selectAll = shadowOf(tags).getOptionsMenu().findItem(R.id.action_selectall);
        // Select all stays hidden until selection mode starts.
        assertFalse(selectAll.isVisible());

        // The long press starts selection mode with cell 1 checked; the tap on cell 2 adds it,
        // which gives two selected items.
        TestEnv.cell(grid, 1).performLongClick();
        assertTrue(selectAll.isVisible());
        TestEnv.cell(grid, 2).performClick();
        // In selection mode every cell shows its check view, even the unselected cell 0.
        assertEquals(View.VISIBLE, TestEnv.cell(grid, 0).findViewById(R.id.item_check).getVisibility());
        assertEquals(2, adapter.getSelectedItems().size());
        // The tap on cell 1 unchecks it, leaving only cell 2.
        TestEnv.cell(grid, 1).performClick();
        TestEnv.cell(grid, 2).performLongClick(); // unchecking the last one leaves selection mode
        assertTrue(adapter.getSelectedItems().isEmpty());
        assertFalse(selectAll.isVisible());
        assertEquals(View.GONE, TestEnv.cell(grid, 0).findViewById(R.id.item_check).getVisibility());
        TestEnv.cell(grid, 0).performClick(); // a tap opens the post again
        assertNotNull(shadowOf(tags).getNextStartedActivity());
        assertTrue(adapter.getSelectedItems().isEmpty());

        shadowOf(tags).clickMenuItem(R.id.action_selectall);
        // Select all checks every item the adapter holds.
        assertEquals(grid.getAdapter().getItemCount(), adapter.getSelectedItems().size());
        assertTrue(selectAll.isVisible());
        tags.onBackPressed(); // clears the selection instead of leaving
        assertFalse(tags.isFinishing());
        assertTrue(adapter.getSelectedItems().isEmpty());
        assertFalse(selectAll.isVisible());

        shadowOf(tags).clickMenuItem(R.id.action_selectall);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("hideDialog", true).commit();
        tags.findViewById(R.id.btn_download).performClick(); // in the background a carousel goes page by page
        // The service extra holds one source per file, so a carousel adds several and the count
        // exceeds the number of cells.
        ArrayList<?> sources = (ArrayList<?>) shadowOf(tags).getNextStartedService().getSerializableExtra("listSources");
        assertTrue(sources.size() > grid.getAdapter().getItemCount());
    }

    /**
     * A bare intent for the grid in the application context; callers add the extras that pick the
     * feed.
     */
    private static Intent grid() {
        return new Intent(RuntimeEnvironment.getApplication(), HashTagImagesProgram.class);
    }

    /** A carousel of the stand-in's three pictures, the middle one a video. */
    private static void assertCarousel(MediaItem item, String name) {
        // Page file names are the given prefix plus a one-based page number, with an extension
        // from the page's kind, and the mediaType value is checked as well.
        assertEquals(8, item.mediaType);
        assertEquals(3, item.carouselItems.size());
        assertEquals(name + "_1.jpg", item.carouselItems.get(0).fileName);
        assertEquals(name + "_2.mp4", item.carouselItems.get(1).fileName);
        assertTrue(item.carouselItems.get(1).isVideo && item.carouselItems.get(1).videoUrl.endsWith("/media/clip.mp4"));
        // A picture page has no videoUrl at all.
        assertNull(item.carouselItems.get(2).videoUrl);
    }

    /** Opens the grid with the extras its callers put and waits for its first page. */
    private static HashTagImagesProgram open(Intent intent) {
        // setup runs create, start and resume before the wait.
        HashTagImagesProgram grid = Robolectric.buildActivity(HashTagImagesProgram.class, intent).setup().get();
        // Loaded means the progress bar is gone and there are items or, for an empty feed, a
        // non-empty loading message.
        TestEnv.awaitTicking(() -> grid.progressBar.getVisibility() == View.GONE && (grid.items.size() > 0
                || ((TextView) grid.findViewById(R.id.tvLoading)).getText().length() > 0));
        return grid;
    }
}
