package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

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
    public void popularFromTheMenuPagesByMaxIdAndPullToRefreshStartsOver() throws Exception {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        shadowOf(main).clickMenuItem(R.id.action_popular);
        HashTagImagesProgram grid = open(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals("Popular", grid.getSupportActionBar().getTitle());
        assertEquals("bob_2001.jpg", grid.items.get(0).fileName);
        // 24 posts in pages of 6: each page comes when the last cell shows.
        awaitTicking(() -> scrollToEnd(grid.recyclerView) == 24 && grid.nextMaxId == null);
        assertEquals(24, ids(grid).size());
        pull(grid.swipeRefreshLayout);
        awaitTicking(() -> grid.items.size() < 24);
        assertEquals("bob_2001.jpg", grid.items.get(0).fileName);
    }

    @Test
    public void eachStartOpensItsOwnFeedWithCarouselsVideosAndFileNames() {
        TestEnv.login("alice", "alice-pass");
        HashTagImagesProgram tag = open(grid().putExtra("tagName", "sunset"));
        assertEquals("#sunset", tag.getSupportActionBar().getTitle());
        assertEquals("bob_2001.jpg", tag.items.get(0).fileName);
        assertCarousel(tag.items.get(1), "bob_2004");
        MediaItem video = tag.items.get(2);
        assertEquals(1, video.mediaType);
        assertEquals("bob_2007.mp4", video.fileName);
        assertTrue(video.videoUrl.endsWith("/media/clip.mp4"));

        HashTagImagesProgram place = open(grid().putExtra("placeName", "Old Town Square").putExtra("lat", "50.0875")
                .putExtra("lng", "14.4213").putExtra("locId", "302"));
        assertEquals("Old Town Square", place.getSupportActionBar().getTitle());
        assertEquals(2, place.items.size());
        assertCarousel(place.items.get(1), "dave_2012");

        HashTagImagesProgram archived = open(grid().putExtra("isArchived", true));
        assertEquals("Archived", archived.getSupportActionBar().getTitle());
        assertEquals("alice_2021.jpg", archived.items.get(0).fileName);

        HashTagImagesProgram bookmarks = open(grid().putExtra("isBookmarks", true).putExtra("collectionId", "402")
                .putExtra("collectionName", "Food"));
        assertEquals("Bookmarks(Food)", bookmarks.getSupportActionBar().getTitle());
        assertEquals("carol_2002.jpg", bookmarks.items.get(0).fileName);
        assertCarousel(bookmarks.items.get(1), "bob_2004");

        HashTagImagesProgram tagged = open(grid().putExtra("isTagged", true).putExtra("pk", "101"));
        assertEquals("Photos of me", tagged.getSupportActionBar().getTitle());
        assertEquals("carol_2002.jpg", tagged.items.get(0).fileName);
        awaitTicking(() -> scrollToEnd(tagged.recyclerView) == 10);
        assertCarousel(tagged.items.get(7), "dave_2012");

        HashTagImagesProgram empty = open(grid().putExtra("placeName", "Harbour Lighthouse").putExtra("lat", "51.5101")
                .putExtra("lng", "-0.1340").putExtra("locId", "303"));
        assertEquals("No Items", ((TextView) empty.findViewById(R.id.tvLoading)).getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.btn_download).getVisibility());
    }

    @Test
    public void aCollectionsPageIsRetriedFromThatCollectionAndTheFirstPageGivesUpAfterFourTries() throws Exception {
        TestEnv.login("alice", "alice-pass");
        failNext("feed/collection/401/?max_id", 1, false);
        HashTagImagesProgram trips = open(grid().putExtra("isBookmarks", true).putExtra("collectionId", "401")
                .putExtra("collectionName", "Trips"));
        assertEquals(6, trips.items.size());
        awaitTicking(() -> scrollToEnd(trips.recyclerView) > 6);
        assertEquals(7, trips.items.size());
        assertEquals("2033", trips.items.get(6).mediaId);

        // Refreshed, the grid starts over from page one; a broken next page is asked again.
        failNext("feed/collection/401/?max_id", 1, true);
        Object firstList = trips.items;
        pull(trips.swipeRefreshLayout);
        awaitTicking(() -> trips.items != firstList && scrollToEnd(trips.recyclerView) > 6);
        assertEquals(7, ids(trips).size());
        assertEquals(7, trips.items.size());

        failNext("feed/collection/401/", 4, false);
        pull(trips.swipeRefreshLayout);
        awaitTicking(() -> "No data retrieved. Please check internet, restart app or try again after some time"
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, trips.progressBar.getVisibility());
        assertEquals(7, trips.items.size());
    }

    private static Intent grid() {
        return new Intent(RuntimeEnvironment.getApplication(), HashTagImagesProgram.class);
    }

    /** A carousel of the stand-in's three pictures, the middle one a video. */
    private static void assertCarousel(MediaItem item, String name) {
        assertEquals(8, item.mediaType);
        assertEquals(3, item.carouselItems.size());
        assertEquals(name + "_1.jpg", item.carouselItems.get(0).fileName);
        assertEquals(name + "_2.mp4", item.carouselItems.get(1).fileName);
        assertTrue(item.carouselItems.get(1).isVideo && item.carouselItems.get(1).videoUrl.endsWith("/media/clip.mp4"));
        assertNull(item.carouselItems.get(2).videoUrl);
    }

    /** Opens the grid with the extras its callers put and waits for its first page. */
    public static HashTagImagesProgram open(Intent intent) {
        HashTagImagesProgram grid = Robolectric.buildActivity(HashTagImagesProgram.class, intent).setup().get();
        awaitTicking(() -> grid.progressBar.getVisibility() == View.GONE && (grid.items.size() > 0
                || ((TextView) grid.findViewById(R.id.tvLoading)).getText().length() > 0));
        return grid;
    }

    /** Scrolls from the top to the last cell (paging asks for the next page then); gives the cell count. */
    public static int scrollToEnd(RecyclerView list) {
        show(list, 0);
        show(list, list.getAdapter().getItemCount() - 1);
        return list.getAdapter().getItemCount();
    }

    public static View cell(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        show(list, position);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays the list out a row high, scrolled to the position. */
    private static void show(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 120);
    }

    static HashSet<String> ids(HashTagImagesProgram grid) {
        HashSet<String> ids = new HashSet<>();
        for (MediaItem item : grid.items) {
            ids.add(item.mediaId);
        }
        return ids;
    }

    /** The pull-to-refresh gesture's end: the layout calls its listener. */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** TestEnv.await, with the clock moving so the app's one-second retries come due. */
    public static void awaitTicking(BooleanSupplier done) {
        TestEnv.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return done.getAsBoolean();
        });
    }

    /**
     * Makes the app's next calls whose URL holds the text fail, that many times: a dropped
     * connection, or (broken) a reply whose body is not JSON.
     */
    public static void failNext(String urlPart, int times, boolean broken) throws Exception {
        MyApplication app = MyApplication.getInstance();
        Field client = MyApplication.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        AtomicInteger left = new AtomicInteger(times);
        client.set(app, app.getHttpClient().newBuilder().addInterceptor(chain -> {
            if (chain.request().url().toString().contains(urlPart) && left.getAndDecrement() > 0) {
                if (!broken) {
                    throw new IOException("dropped");
                }
                return chain.proceed(chain.request()).newBuilder()
                        .body(ResponseBody.create(MediaType.parse("text/html"), "<html>")).build();
            }
            return chain.proceed(chain.request());
        }).build());
    }
}
