/*
 * Exercises the saved-files screen, which has a picture tab and a video tab: listing, default and
 * name ordering, per-item actions, multi-selection, deletion and hand-off to a separate locker
 * app. Each test first creates files through savedFile, then builds SavedProgram and fetches a
 * tab's grid with savedGrid. action(grid, position, index) picks an entry from an item's action
 * menu, and the indexes differ between the two tabs. The default order lists a larger savedFile
 * second argument first, so 3000, 2000, 1000 shows as c, b, a. MyImagesFragment.images is static,
 * so assertions read whatever list the picture tab currently holds. The Wallpaper shadow stands in
 * for WallpaperManager for the whole class.
 */
package com.collections;

import static com.bravezo.TestEnv.action;
import static com.bravezo.TestEnv.cell;
import static com.bravezo.TestEnv.fragment;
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
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.adapters.AdapterCallbacks;
import com.adapters.VideoGridAdapter;
import com.bravezo.InitialProgram;
import com.bravezo.R;
import com.bravezo.SavedProgram;
import com.bravezo.TestEnv;
import com.bravezo.ViewImageProgram;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SavedFilesTest.Wallpaper.class)
public class SavedFilesTest {

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow refers to an API 36 class that the SDK 35
     * runtime lacks (NoClassDefFoundError); this one records the wallpaper the app sets.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * Static and never cleared, so it keeps the last bitmap passed to setBitmap by any test in
         * the class.
         */
        static Bitmap set;

        /**
         * Records the bitmap and reports success without touching a real wallpaper; crop, backup
         * and which are ignored.
         */
        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) {
            set = bitmap;
            return 1;
        }

        /**
         * Accepts the call and does nothing.
         */
        @Implementation
        protected void suggestDesiredDimensions(int width, int height) {
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    /**
     * The three images are listed by descending second argument (3000, 2000, 1000), so b, c, a.
     * notes.txt appears on neither tab, and clip.mp4 only on the video tab.
     */
    @Test
    public void downloadsMenuListsSavedFilesAndDeleteDropsOne() throws IOException {
        File a = savedFile("a.jpg", 1000), b = savedFile("b.jpg", 3000), c = savedFile("c.png", 2000);
        savedFile("notes.txt", 4000);
        File clip = savedFile("clip.mp4", 1000);
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class, start).setup().get();
        RecyclerView grid = savedGrid(saved, MyImagesFragment.class);
        assertEquals(names(b, c, a), names(MyImagesFragment.images));
        // Building the video tab's grid as well shows that opening both tabs still raises the
        // download tip only once.
        savedGrid(saved, SavedVideosFragment.class);
        assertEquals(1, tips()); // the download tip once, not once per tab

        action(grid, 1, 2); // Delete
        // Position 1 in b, c, a is c. Confirming removes it from disk and from the shared list,
        // leaving b, a.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        // Deletion completes asynchronously, so the test polls the adapter count.
        TestEnv.await(() -> grid.getAdapter().getItemCount() == 2);
        assertFalse(c.exists());
        assertEquals(names(b, a), names(MyImagesFragment.images));

        ((ViewPager) saved.findViewById(R.id.pager)).setCurrentItem(1);
        action(savedGrid(saved, SavedVideosFragment.class), 0, 0); // Share (a file:// Uri)
        // Sharing starts a chooser, and the actual ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(clip), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A second launch of the screen adds no tip, so the total shown across both launches stays
        // at one.
        Robolectric.buildActivity(SavedProgram.class).setup();
        assertEquals(1, tips());
    }

    /**
     * In the picture menu, index 0 shares, 1 reposts and 3 sets the wallpaper.
     */
    @Test
    public void pictureShareRepostAndWallpaper() throws IOException {
        File a = savedFile("a.jpg", 1000);
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        RecyclerView grid = savedGrid(saved, MyImagesFragment.class);

        action(grid, 0, 0);
        Intent send = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Repost is sent straight to one package rather than through a chooser.
        action(grid, 0, 1);
        Intent repost = shadowOf(saved).getNextStartedActivity();
        assertEquals("com.instagram.android", repost.getPackage());
        assertEquals(Uri.fromFile(a), repost.getParcelableExtra(Intent.EXTRA_STREAM));
        // From here on, an intent that no activity can handle fails to start, so the second repost
        // takes the not-installed path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        action(grid, 0, 1);
        assertEquals("Instagram is not installed on your phone to perform repost", ShadowToast.getTextOfLatestToast());

        action(grid, 0, 3); // Set as wallpaper
        // The wallpaper is set asynchronously; its toast signals completion, after which the
        // shadow holds the bitmap.
        TestEnv.await(() -> "Wallpaper Set".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Wallpaper.set);
    }

    /**
     * Index 4 in the picture menu is Hide, which needs the locker app.
     */
    @Test
    public void hideGoesThroughTheLockerAppAndMoveDropsTheFiles() throws IOException {
        File a = savedFile("a.jpg", 1000), b = savedFile("b.jpg", 2000);
        File clip = savedFile("clip.mp4", 1000);
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        RecyclerView grid = savedGrid(saved, MyImagesFragment.class);

        action(grid, 0, 4);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnDismiss)); // install prompt

        // With the locker present, Hide asks whether to keep a copy or move the file.
        installLocker(saved);
        action(grid, 0, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlCancel).performClick(); // KEEP A COPY
        Intent keep = shadowOf(saved).getNextStartedActivityForResult().intent;
        // doCut false means keep a copy. A RESULT_OK from the locker therefore leaves both
        // pictures listed.
        assertFalse(keep.getBooleanExtra("doCut", true));
        shadowOf(saved).receiveResult(keep, Activity.RESULT_OK, null);
        assertEquals(2, grid.getAdapter().getItemCount());

        action(grid, 0, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick(); // MOVE
        // Position 0 is b, because 2000 sorts before a's 1000. The move intent lists its path and
        // sets doCut to true.
        Intent move = shadowOf(saved).getNextStartedActivityForResult().intent;
        assertEquals("ACTION_INSTA_SHARE_ACTIVITY", move.getAction());
        assertTrue(move.getBooleanExtra("doCut", false));
        assertEquals("insta_pics", move.getStringExtra("type"));
        assertEquals(Arrays.asList(b.getPath()), move.getStringArrayListExtra(Intent.EXTRA_STREAM));
        shadowOf(saved).receiveResult(move, Activity.RESULT_OK, null);
        // After a successful move, the moved file is dropped from the list and the grid.
        assertEquals(names(a), names(MyImagesFragment.images));
        assertEquals(1, grid.getAdapter().getItemCount());

        ((ViewPager) saved.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView videos = savedGrid(saved, SavedVideosFragment.class);
        // On the video tab, Hide is reached through edit mode: item_edit starts selection, a tap
        // selects the clip, and item_hide asks the same keep-or-move question.
        shadowOf(saved).clickMenuItem(R.id.item_edit);
        cell(videos, 0).performClick();
        shadowOf(saved).clickMenuItem(R.id.item_hide);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        move = shadowOf(saved).getNextStartedActivityForResult().intent;
        // Videos are sent with type insta_vids, and pictures with insta_pics.
        assertEquals("insta_vids", move.getStringExtra("type"));
        assertEquals(Arrays.asList(clip.getPath()), move.getStringArrayListExtra(Intent.EXTRA_STREAM));
        shadowOf(saved).receiveResult(move, Activity.RESULT_OK, null);
        assertEquals(0, videos.getAdapter().getItemCount());

        // The locker still counts as installed, but its action no longer resolves, so confirming a
        // move shows the update message instead of starting the locker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a locker without the action
        action(grid, 0, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialogText);
        assertEquals("locker app needs update to use this feature", text.getText().toString());
    }

    @Test
    public void multiSelectSharesSelectsAllDeletesAndCancels() throws IOException {
        File a = savedFile("a.jpg", 1000), b = savedFile("b.jpg", 2000), c = savedFile("c.jpg", 3000);
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        RecyclerView grid = savedGrid(saved, MyImagesFragment.class);
        AdapterCallbacks adapter = (AdapterCallbacks) grid.getAdapter();

        // With nothing selected, delete only toasts.
        shadowOf(saved).clickMenuItem(R.id.item_delete);
        assertEquals("No items selected to delete", ShadowToast.getTextOfLatestToast());
        action(grid, 0, 5); // Select Multiple: the long-pressed picture starts the selection
        // Order is c, b, a, and the long-pressed c starts the selection. Tapping a adds it.
        // Long-pressing b twice selects and then deselects it, so the selection ends as c, a in
        // the order picked.
        cell(grid, 2).performClick();
        cell(grid, 1).performLongClick();
        cell(grid, 1).performLongClick();
        assertEquals(names(c, a), names(adapter.getSelectedItems()));
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.item_check).getVisibility());
        shadowOf(saved).clickMenuItem(R.id.item_share);
        Intent share = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The shared Uris follow selection order, c before a.
        assertEquals(Arrays.asList(Uri.fromFile(c), Uri.fromFile(a)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Cancel clears the selection and leaves selection mode.
        shadowOf(saved).clickMenuItem(R.id.item_cancel);
        assertTrue(adapter.getSelectedItems().isEmpty());
        cell(grid, 0).performClick(); // out of selection mode a tap opens the viewer again
        assertEquals(ViewImageProgram.class.getName(), shadowOf(saved).getNextStartedActivity().getComponent().getClassName());

        // item_edit enters selection mode and item_selectall selects all three pictures.
        shadowOf(saved).clickMenuItem(R.id.item_edit);
        shadowOf(saved).clickMenuItem(R.id.item_selectall);
        assertEquals(3, adapter.getSelectedItems().size());
        // Back is sent as a key down followed by a key up. It clears the selection instead of
        // finishing the activity.
        saved.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        saved.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(saved.isFinishing()); // back leaves selection mode first
        assertTrue(adapter.getSelectedItems().isEmpty());
        shadowOf(saved).clickMenuItem(R.id.item_edit);
        shadowOf(saved).clickMenuItem(R.id.item_selectall);
        shadowOf(saved).clickMenuItem(R.id.item_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        // The empty-state label sits in the grid's parent view and becomes visible once the last
        // picture is gone.
        TextView empty = (TextView) ((View) grid.getParent()).findViewById(R.id.tvLoading);
        TestEnv.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getItemCount());
        assertFalse(a.exists() || b.exists() || c.exists());
        assertEquals("You don't have any saved pictures", empty.getText().toString());
        // Edit mode is refused once the tab is empty.
        shadowOf(saved).clickMenuItem(R.id.item_edit);
        assertEquals("There is no items to edit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortByNameReordersBothTabs() throws IOException {
        File a = savedFile("a.jpg", 1000), b = savedFile("b.jpg", 2000), c = savedFile("c.jpg", 3000);
        File x = savedFile("x.mp4", 1000), y = savedFile("y.mp4", 2000), z = savedFile("z.mp4", 3000);
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        RecyclerView pictures = savedGrid(saved, MyImagesFragment.class);
        SavedVideosFragment videos = fragment(saved, SavedVideosFragment.class);
        RecyclerView videoGrid = savedGrid(saved, SavedVideosFragment.class);
        // Files deleted since the tabs' scan stay out when the tabs are sorted again.
        action(pictures, 0, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        // Position 0 on each tab is the newest file, c and z. Both are deleted before sorting,
        // leaving b, a and y, x.
        action(videoGrid, 0, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        TestEnv.await(() -> pictures.getAdapter().getItemCount() == 2 && videoGrid.getAdapter().getItemCount() == 2);
        assertEquals(names(b, a), names(MyImagesFragment.images));
        assertEquals(names(y, x), names(videos.videos));

        // The sort menu shows a DialogFragment tagged alert_dialog_radio. The main looper is idled
        // so the fragment transaction runs and its dialog exists.
        shadowOf(saved).clickMenuItem(R.id.item_sort);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sort = (AlertDialog) ((DialogFragment) saved.getFragmentManager().findFragmentByTag("alert_dialog_radio")).getDialog();
        // Checking choice 1 and pressing OK re-sorts both tabs by name, a before b and x before y,
        // and stores 1 under sortByPosition.
        sort.getListView().setItemChecked(1, true);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(names(a, b), names(MyImagesFragment.images));
        assertEquals(names(x, y), names(videos.videos));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(saved).getInt("sortByPosition", 0));
    }

    @Test
    public void videoTapOpensThePlayerAndDeletesDropTheFiles() throws IOException {
        // The .mkv file is listed as a video alongside the .mp4 files, giving the order z, y, x.
        File x = savedFile("x.mp4", 1000), y = savedFile("y.mkv", 2000), z = savedFile("z.mp4", 3000);
        SavedProgram saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        ((ViewPager) saved.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView grid = savedGrid(saved, SavedVideosFragment.class);
        VideoGridAdapter adapter = (VideoGridAdapter) grid.getAdapter();

        // Tapping position 1 (y) starts the player for a result, with the file path and the index
        // 1 as extras.
        cell(grid, 1).performClick();
        ShadowActivity.IntentForResult play = shadowOf(saved).getNextStartedActivityForResult();
        assertEquals(123, play.requestCode);
        assertEquals(y.getPath(), play.intent.getStringExtra("videoPath"));
        assertEquals(1, play.intent.getIntExtra("index", -1));

        // Index 2 in the video menu deletes. Position 0 is z, leaving y, x.
        action(grid, 0, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        TestEnv.await(() -> adapter.getItemCount() == 2);
        assertFalse(z.exists());

        // In the video menu, Select Multiple is index 4, not 5. It starts selection with position
        // 1 (x); tapping y makes two, and tapping x again removes it, so only y is deleted.
        action(grid, 1, 4); // Select Multiple
        cell(grid, 0).performClick();
        assertEquals(2, adapter.getSelectedItems().size());
        cell(grid, 1).performClick();
        shadowOf(saved).clickMenuItem(R.id.item_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        TestEnv.await(() -> adapter.getItemCount() == 1);
        assertFalse(y.exists());
        assertTrue(x.exists());
    }

    /** The download tips shown so far. */
    static int tips() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.tvNote) != null) {
                n++;
            }
        }
        return n;
    }
}
