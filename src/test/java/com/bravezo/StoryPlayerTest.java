/*
 * Opens StoryPlayerActivity from the home feed's story tray and checks how it moves through
 * stories. The tray is a RecyclerView nested as the first child of the grid's position-0 cell.
 * tapStory waits until that tray holds all five entries before it taps one. Picture stories
 * advance on the main looper's clock, so the tests move that clock with idleFor and read the
 * result. Taps on flStory, VideoView completion, fetch failure, and the suggested-app entry each
 * finish the screen in their own way.
 */
package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.collections.HomeFragment;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The story tray of the home feed → StoryPlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class StoryPlayerTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class, so every test's login and story fetch reach the same server.
        TestEnv.startServer();
    }

    /** Logs in, taps the tray's cell at the position and opens the screen it starts. */
    static StoryPlayerActivity tapStory(int position) {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // HomeFragment.instance is the static the feed sets, read here after login.
        RecyclerView grid = (RecyclerView) HomeFragment.instance.getView().findViewById(R.id.recycler_view);
        // Each level, the holder, its first child and that child's adapter count, appears at a
        // different time, so each is checked before the next one is read.
        TestEnv.await(() -> grid.findViewHolderForAdapterPosition(0) != null
                && ((ViewGroup) grid.findViewHolderForAdapterPosition(0).itemView).getChildCount() > 0
                && ((RecyclerView) ((ViewGroup) grid.findViewHolderForAdapterPosition(0).itemView).getChildAt(0))
                .getAdapter().getItemCount() == 5);
        RecyclerView tray = (RecyclerView) ((ViewGroup) grid.findViewHolderForAdapterPosition(0).itemView).getChildAt(0);
        // cell scrolls and lays out the tray first, so a holder exists for the position before it
        // is clicked.
        TestEnv.cell(tray, position).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryPlayerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(StoryPlayerActivity.class, started).setup().get();
    }

    @Test
    public void aTrayStoryPlaysItsPictureThenItsVideoAndCloses() {
        // The tray: alice, the suggested app, bob, carol, dave.
        StoryPlayerActivity player = tapStory(2);
        // stories is set once the fetch has answered, so the checks below wait for it.
        TestEnv.await(() -> player.stories != null);
        assertEquals("bob", ((TextView) player.findViewById(R.id.tvStoryUser)).getText().toString());
        VideoView video = (VideoView) player.findViewById(R.id.vvStory);
        assertEquals(View.VISIBLE, player.findViewById(R.id.ivStory).getVisibility());
        // A picture stays five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(View.GONE, video.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/media/clip.mp4"));
        // The video's end closes the screen after the group's last story.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aTapGoesOnAndRestartsThePictureTime() {
        // Dave's group: 3 s pass, a tap moves to story 1, and 3 more s pass. That is 6 s since
        // opening but 3 since the tap. The screen is still open, so the tap restarted the
        // five-second time. A tap on the last story finishes it.
        StoryPlayerActivity player = tapStory(4);
        TestEnv.await(() -> player.stories != null);
        assertEquals("dave", ((TextView) player.findViewById(R.id.tvStoryUser)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        player.findViewById(R.id.flStory).performClick();
        assertEquals(1, player.current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(player.isFinishing());
        player.findViewById(R.id.flStory).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aSuggestedAppOpensItsStorePage() {
        StoryPlayerActivity player = tapStory(1);
        // Position 1 is the suggested app. The player starts a market intent for it at once and
        // finishes without playing anything.
        Intent store = shadowOf(player).getNextStartedActivity();
        assertEquals("market://details?id=com.example.photovault", store.getDataString());
        assertTrue(player.isFinishing());
    }

    @Test
    public void storiesThatCanNotBeFetchedCloseTheScreen() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // AppUtils.storyGroups is the static list the feed fills; the player reads groups from it
        // by position, so the test waits until all five are there.
        TestEnv.await(() -> zx.xz.AppUtils.storyGroups.size() == 5);
        // Drops exactly one connection to a reel_media URL, which is this player's fetch.
        TestEnv.failNext("reel_media", 1, false);
        // Built directly with position 3, not through a tap, so the failing fetch is the first
        // reel_media call.
        StoryPlayerActivity player = Robolectric.buildActivity(StoryPlayerActivity.class,
                new Intent(main, StoryPlayerActivity.class).putExtra("position", 3)).setup().get();
        TestEnv.await(player::isFinishing);
        assertEquals("Unable to fetch stories", ShadowToast.getTextOfLatestToast());
    }
}
