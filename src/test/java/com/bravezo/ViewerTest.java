/*
 * Robolectric tests of the saved-files viewers. A tap in SavedProgram's pictures or videos grid
 * starts ViewImageProgram or VideoPlayerProgram for a result, and each test builds that screen
 * from the recorded intent. The tests then drive swipes, share, delete, repost and the locker's
 * keep-a-copy and move flows. The viewers and the grids work on the same lists,
 * MyImagesFragment.images and the videos tab, so after a change the tests check both the files on
 * disk and the grid's item count. Every viewer built through open is torn down after its test.
 */
package com.bravezo;

import static com.bravezo.TestEnv.action;
import static com.bravezo.TestEnv.cell;
import static com.bravezo.TestEnv.installLocker;
import static com.bravezo.TestEnv.names;
import static com.bravezo.TestEnv.savedFile;
import static com.bravezo.TestEnv.savedGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import com.collections.MyImagesFragment;
import com.collections.SavedVideosFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import zx.xz.AdItem;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /**
     * Holds every controller that open has built, in the order they were built, and closeViewers
     * walks it after each test. JUnit 4 makes a new instance for each test method, so each test
     * starts with an empty list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens a viewer; it is closed after the test, so it doesn't outlive the shared list it shows. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so the returned screen
        // already shows its first page.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** The saved files' videos tab; a tap on its first video: the player it starts. */
    private VideoPlayerProgram playFirstVideo(SavedProgram saved) {
        ((ViewPager) saved.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager is the videos tab. Clicking cell 0 starts the player for a result,
        // but Robolectric doesn't launch it, so the recorded intent is used to build the player
        // here.
        cell(savedGrid(saved, SavedVideosFragment.class), 0).performClick();
        return open(VideoPlayerProgram.class, shadowOf(saved).getNextStartedActivityForResult().intent).get();
    }

    @After
    public void closeViewers() {
        for (ActivityController<?> controller : opened) {
            // Skips the viewers a test already destroyed itself, such as shown and closed in the
            // slideshow test, so no controller is stopped or destroyed twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void pictureTapOpensTheViewerThatSwipesSharesAndDeletes() throws IOException {
        // The grid is expected to list these as a, b, c, so cell 1 is b.jpg, which the title check
        // below confirms.
        File a = savedFile("a.jpg", 3000), b = savedFile("b.jpg", 2000), c = savedFile("c.jpg", 1000);
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        RecyclerView grid = savedGrid(saved, MyImagesFragment.class);
        cell(grid, 1).performClick();
        ShadowActivity.IntentForResult tap = shadowOf(saved).getNextStartedActivityForResult();
        // The pictures grid starts the viewer with request code 123. The slideshow below comes
        // back with the same code.
        assertEquals(123, tap.requestCode);
        ViewImageProgram viewer = open(ViewImageProgram.class, tap.intent).get();
        assertEquals("b.jpg", viewer.getSupportActionBar().getTitle());

        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(2); // swipe
        assertEquals("c.jpg", viewer.getSupportActionBar().getTitle());
        // Next from c, which is index 2 and the last of three, goes to index 0 (a.jpg) instead of
        // stopping.
        viewer.findViewById(R.id.rlNext).performClick(); // wraps round to the first
        assertEquals("a.jpg", viewer.getSupportActionBar().getTitle());
        viewer.findViewById(R.id.rlExport).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.rlDelete).performClick();
        // The first click only opens the confirm dialog. The dialog's own rlDelete carries out the
        // delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        // The checks wait until the viewer is finishing. After that, a.jpg must be gone from disk,
        // from the shared images list and from the grid that started the viewer.
        TestEnv.await(viewer::isFinishing);
        assertFalse(a.exists());
        assertEquals(names(b, c), names(MyImagesFragment.images));
        assertEquals(2, grid.getAdapter().getItemCount());

        // The slideshow (started by the activity, so SavedProgram's ad shows on return).
        shadowOf(saved).clickMenuItem(R.id.item_play);
        // SavedProgram's play menu item starts the viewer with the play extra. Built from that
        // intent, the viewer shows pause, and it shows the slideshow button only once paused.
        ShadowActivity.IntentForResult play = shadowOf(saved).getNextStartedActivityForResult();
        assertTrue(play.intent.getBooleanExtra("play", false));
        viewer = open(ViewImageProgram.class, play.intent).get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_pause).getVisibility());
        viewer.findViewById(R.id.btn_pause).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_slideshow).getVisibility());
        // cachedAds is static and shared by all tests. It is swapped for a one-ad list only around
        // the returned result, and the finally block sets it back even if an assertion fails.
        ArrayList<AdItem> ads = MyApplication.cachedAds;
        AdItem ad = new AdItem();
        ad.appName = "An app";
        ad.buttonText = "Install";
        MyApplication.cachedAds = new ArrayList<>(Arrays.asList(ad));
        try {
            // A RESULT_CANCELED return to SavedProgram is expected to show the ad dialog with its
            // skip_ad view.
            shadowOf(saved).receiveResult(play.intent, Activity.RESULT_CANCELED, null);
            assertEquals(123, play.requestCode);
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.skip_ad));
        } finally {
            MyApplication.cachedAds = ads;
        }
    }

    @Test
    public void slideshowStopsAtTheLastPictureAndWithTheViewer() throws IOException, InterruptedException {
        // These are the same three pictures as in the first test: position 1 is b.jpg, and index
        // 2, c.jpg, is the last.
        savedFile("a.jpg", 3000);
        savedFile("b.jpg", 2000);
        savedFile("c.jpg", 1000);
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        RecyclerView grid = savedGrid(saved, MyImagesFragment.class);
        Intent play = new Intent(saved, ViewImageProgram.class).putExtra("play", true);
        ActivityController<ViewImageProgram> shown = open(ViewImageProgram.class, play.putExtra("position", 1));
        ViewImageProgram viewer = shown.get();
        // While a slideshow plays, the slideshow button is hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.btn_slideshow).getVisibility());
        // Starting from b, the slideshow must step once to c, the last picture, and then stop. At
        // that point the slideshow button returns and pause is hidden, instead of the show
        // wrapping round to a.
        TestEnv.await(() -> "c.jpg".equals(viewer.getSupportActionBar().getTitle()));
        TestEnv.await(() -> viewer.findViewById(R.id.btn_slideshow).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, viewer.findViewById(R.id.btn_pause).getVisibility());
        shown.pause().stop().destroy();

        // Back during a slideshow, then a delete in the grid: the closed viewer's slideshow must not
        // go on stepping through the changed list.
        ActivityController<ViewImageProgram> closed = open(ViewImageProgram.class, play.putExtra("position", 0));
        // play is the same intent object with position overwritten to 0. This viewer is destroyed
        // right after setup, while it is still in play mode.
        closed.pause().stop().destroy();
        // The grid action on cell 0 followed by the dialog's rlDelete removes one picture, so the
        // count drops from 3 to 2.
        action(grid, 0, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        TestEnv.await(() -> grid.getAdapter().getItemCount() == 2);
        // Lets 3.5 s of real time pass, then runs whatever the main looper has queued, so any
        // pending slideshow step of the destroyed viewer would have run. Its pager must still be
        // at 0.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewPager) closed.get().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void viewerHidesThroughTheLockerAndReposts() throws IOException {
        // a is listed first and b second, so position 1 is b.jpg, the picture that repost and the
        // locker act on.
        File a = savedFile("a.jpg", 2000), b = savedFile("b.jpg", 1000);
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        savedGrid(saved, MyImagesFragment.class);
        ViewImageProgram viewer = open(ViewImageProgram.class,
                new Intent(saved, ViewImageProgram.class).putExtra("position", 1)).get();

        shadowOf(viewer).clickMenuItem(R.id.action_repost);
        Intent repost = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.instagram.android", repost.getPackage());
        assertEquals(Uri.fromFile(b), repost.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(viewer).clickMenuItem(R.id.action_lock);
        // Without the locker installed, lock only shows the install prompt.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnDismiss)); // install prompt
        installLocker(viewer);
        shadowOf(viewer).clickMenuItem(R.id.action_lock);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlCancel).performClick(); // KEEP A COPY
        ShadowActivity.IntentForResult keep = shadowOf(viewer).getNextStartedActivityForResult();
        // KEEP A COPY starts the locker for a result with code 215. An OK result leaves the viewer
        // open, because the picture stays where it is.
        assertEquals(215, keep.requestCode);
        shadowOf(viewer).receiveResult(keep.intent, Activity.RESULT_OK, null);
        assertFalse(viewer.isFinishing());

        shadowOf(viewer).clickMenuItem(R.id.action_lock);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick(); // MOVE
        Intent move = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // MOVE starts the locker with doCut set, type insta_pics and a one-path stream list. An OK
        // result finishes the viewer and drops b from the shared list, leaving only a.
        assertEquals("ACTION_INSTA_SHARE_ACTIVITY", move.getAction());
        assertTrue(move.getBooleanExtra("doCut", false));
        assertEquals("insta_pics", move.getStringExtra("type"));
        assertEquals(Arrays.asList(b.getPath()), move.getStringArrayListExtra(Intent.EXTRA_STREAM));
        shadowOf(viewer).receiveResult(move, Activity.RESULT_OK, null);
        assertTrue(viewer.isFinishing());
        assertEquals(names(a), names(MyImagesFragment.images));
    }

    @Test
    public void videoTapOpensThePlayerThatPlaysSharesAndDeletes() throws IOException {
        // x is listed before y, so the first cell plays x.mp4.
        File x = savedFile("x.mp4", 2000), y = savedFile("y.mp4", 1000);
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        VideoPlayerProgram player = playFirstVideo(saved);
        assertEquals("x.mp4", player.getSupportActionBar().getTitle());

        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.vvScreen));
        // Taps on the video area toggle playback. The first tap starts the video and hides the
        // play button; the second pauses it and shows the button again.
        player.findViewById(R.id.flVideoView).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, player.findViewById(R.id.btnPlayVideo).getVisibility());
        player.findViewById(R.id.flVideoView).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.btnPlayVideo).getVisibility());

        shadowOf(player).clickMenuItem(R.id.action_share); // a file:// Uri
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(x), send.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(player).clickMenuItem(R.id.action_delete);
        // The confirm dialog's rlDelete is tapped through TestEnv.tapRipple. Afterwards the player
        // is finishing, x is gone, and y alone remains in the videos grid.
        TestEnv.tapRipple(ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete));
        assertTrue(player.isFinishing());
        assertFalse(x.exists());
        assertEquals(1, savedGrid(saved, SavedVideosFragment.class).getAdapter().getItemCount());
        assertTrue(y.exists());
    }

    @Test
    public void playerOpensWithAnotherAppRepostsAndHides() throws IOException {
        File x = savedFile("x.mkv", 2000);
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        VideoPlayerProgram player = playFirstVideo(saved);

        player.findViewById(R.id.btnOpenWith).performClick();
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(x), view.getData());
        // A file the player can't play: the error dialog opens it elsewhere (a file:// Uri).
        shadowOf((VideoView) player.findViewById(R.id.vvScreen)).getOnErrorListener().onError(null, 1, 0);
        TestEnv.tapRipple(ShadowDialog.getLatestDialog().findViewById(R.id.rlIntent));
        view = shadowOf(player).getNextStartedActivity();
        assertEquals(Uri.fromFile(x), view.getData());
        assertEquals("video/mkv", view.getType());

        shadowOf(player).clickMenuItem(R.id.action_repost);
        assertEquals("com.instagram.android", shadowOf(player).getNextStartedActivity().getPackage());

        installLocker(player);
        shadowOf(player).clickMenuItem(R.id.action_lock);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick(); // MOVE
        ShadowActivity.IntentForResult move = shadowOf(player).getNextStartedActivityForResult();
        // For videos, the move uses request code 216 and type insta_vids.
        assertEquals(216, move.requestCode);
        assertEquals("insta_vids", move.intent.getStringExtra("type"));
        assertTrue(move.intent.getBooleanExtra("doCut", false));
        // The test deletes the file itself before the OK result, as the locker would have moved
        // it, so the videos grid must then count 0.
        assertTrue(x.delete()); // the locker app moves the file away
        shadowOf(player).receiveResult(move.intent, Activity.RESULT_OK, null);
        assertTrue(player.isFinishing());
        assertEquals(0, savedGrid(saved, SavedVideosFragment.class).getAdapter().getItemCount());

        // The player brought back alone, as after the app's process was restarted: no videos tab to update.
        SavedVideosFragment.instance = null;
        player = open(VideoPlayerProgram.class, new Intent().putExtra("videoPath", savedFile("y.mp4", 3000).getPath())).get();
        shadowOf(player).clickMenuItem(R.id.action_lock);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        move = shadowOf(player).getNextStartedActivityForResult();
        shadowOf(player).receiveResult(move.intent, Activity.RESULT_OK, null);
        assertTrue(player.isFinishing());
    }
}
