/*
 * Drives the profile tab of a freshly logged-in session against the local test server and checks
 * its header counts, paging, selection download, the intents its buttons start, the avatar
 * dialog's two save paths and select-all with back. Each test logs in again, opens the "profile"
 * tab and then polls fragment fields such as items, hdPicUrl and hdPicLoaded, because the network
 * and image work fills them off the test thread. The click helper consumes one started intent per
 * call, so each button's intent is read right after its own click. names() snapshots the
 * saved-pictures folder, so a save with a timestamped name can be found by set difference.
 * formatCountUnits checks the count formatter alone.
 */
package com.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.bravezo.CollectionsProgram;
import com.bravezo.HashTagImagesProgram;
import com.bravezo.InitialProgram;
import com.bravezo.ProfileInfoProgram;
import com.bravezo.R;
import com.bravezo.StoryPlayerActivity;
import com.bravezo.TestEnv;
import com.bravezo.ViewLikesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zx.xz.AppUtils;
import zx.xz.DownloadRequest;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Runs once for the whole class; every test except formatCountUnits needs the server to answer
     * login and profile requests.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    /**
     * Clicks the view and takes the next started intent off the shadow's queue. It returns null
     * when the click started nothing, so a caller that reads extras would then fail with a
     * NullPointerException.
     */
    static Intent click(android.app.Activity activity, View root, int id) {
        root.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void profileTabShowsHeaderPagesPostsAndDownloadsTheSelection() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        ProfileFragment profile = TestEnv.openTab(main, "profile");
        // Six posts, then the scroll listener asks for the page after max_id: alice has eight.
        TestEnv.await(() -> profile.items.size() == 8);
        View root = profile.getView();
        assertEquals("8", TestEnv.text(root, R.id.tvPostCount));
        assertEquals("4", TestEnv.text(root, R.id.tvFollowersCount));
        assertEquals("3", TestEnv.text(root, R.id.tvFollowsCount));
        assertEquals("Alice Lane", main.getSupportActionBar().getTitle());
        assertEquals(8, profile.postsAdapter.getItemCount());

        // Scans for the first loaded item whose mediaType is 0. If none of the eight has it, get
        // throws IndexOutOfBoundsException.
        int picture = 0;
        while (profile.items.get(picture).mediaType != 0) picture++;
        // A long press enters selection mode with that cell selected. The download button then
        // saves it under the item's fileName and clears the selection, which the emptiness check
        // below confirms.
        TestEnv.cell((RecyclerView) root.findViewById(R.id.recycler_view), picture).performLongClick();
        main.findViewById(R.id.btn_download).performClick();
        File file = TestEnv.saved(profile.items.get(picture).fileName);
        // The save finishes on another thread, so the test polls for the file instead of checking
        // it at once.
        TestEnv.await(file::exists);
        assertTrue(profile.postsAdapter.getSelectedItems().isEmpty());

        // Each intent is taken right after its own click, so the queue never holds a leftover
        // intent for the next assertion.
        Intent following = click(main, root, R.id.llFollowing);
        assertEquals(ViewLikesActivity.class.getName(), following.getComponent().getClassName());
        assertTrue(following.getBooleanExtra("fromFollowing", false));
        assertEquals("101", following.getStringExtra("userId"));
        Intent followers = click(main, root, R.id.llFollowers);
        assertTrue(followers.getBooleanExtra("fromFollowers", false));
        assertEquals("101", followers.getStringExtra("userId"));
        Intent bookmarks = click(main, root, R.id.btnBookmarks);
        assertEquals(CollectionsProgram.class.getName(), bookmarks.getComponent().getClassName());
        assertTrue(bookmarks.getBooleanExtra("isBookmarks", false));
        Intent tagged = click(main, root, R.id.btnTagged);
        assertEquals(HashTagImagesProgram.class.getName(), tagged.getComponent().getClassName());
        assertTrue(tagged.getBooleanExtra("isTagged", false));
        assertEquals("101", tagged.getStringExtra("pk"));

        // Stories fetches its data before it starts the player. The test therefore peeks, which
        // leaves the intent queued, until one appears, and only then takes it.
        root.findViewById(R.id.btnStories).performClick();
        TestEnv.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent stories = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryPlayerActivity.class.getName(), stories.getComponent().getClassName());
        assertEquals(-1, stories.getIntExtra("position", 0));
        // storyData is a static on ProfileInfoProgram that the Stories click filled, here with the
        // single story the server returns.
        assertEquals(1, ProfileInfoProgram.storyData.getItems().size());
    }

    /** Before the profile arrives Tagged and Followers send the session's id, never null; Stories waits. */
    @Test
    public void buttonsBeforeTheProfileLoads() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        ProfileFragment profile = TestEnv.openTab(main, "profile");
        // Clicked before any await, so the profile request is still pending. The fragment answers
        // with a toast and starts nothing.
        profile.getView().findViewById(R.id.btnStories).performClick();
        assertEquals("Please wait for load profile", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("101", click(main, profile.getView(), R.id.btnTagged).getStringExtra("pk"));
        Intent followers = click(main, profile.getView(), R.id.llFollowers);
        assertEquals("101", followers.getStringExtra("userId"));
    }

    @Test
    public void avatarDialogSavesTheHdPicture() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        ProfileFragment profile = TestEnv.openTab(main, "profile");
        // Until hdPicUrl is set, the avatar dialog has nothing to load.
        TestEnv.await(() -> profile.hdPicUrl != null);
        // Taken before the save so that the new file can be found by removing these names
        // afterwards.
        List<String> before = names();
        profile.getView().findViewById(R.id.ivProfile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestEnv.awaitTicking(() -> profile.hdPicLoaded); // Picasso hands its results over in timed batches
        dialog.findViewById(R.id.btnSave).performClick();
        // Waits until a new name appears, then drops the earlier ones, leaving the saved file
        // first. Its name is the account name, an underscore, digits and ".jpg".
        TestEnv.await(() -> names().size() > before.size());
        List<String> after = names();
        after.removeAll(before);
        assertTrue(after.get(0), after.get(0).matches("alice_\\d+\\.jpg"));
        File saved = TestEnv.saved(after.get(0));
        // The file can exist before its bytes are written, so the test waits for a non-zero
        // length.
        TestEnv.await(() -> saved.length() > 0);
        // Saved directly from the loaded picture: no download (progress dialog) was needed.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    /**
     * Returns the folder's entries as a mutable list. When the folder is missing, list() returns
     * null and the result is an empty list, so a snapshot taken before the first save still works.
     */
    static List<String> names() {
        String[] names = TestEnv.saved("").list(); // the pictures folder
        return new ArrayList<>(names == null ? new ArrayList<String>() : Arrays.asList(names));
    }

    /** Save before the HD picture has loaded, with background downloads on: the picture goes to ForegroundService. */
    @Test
    public void hdPictureGoesToTheServiceWithBackgroundDownloads() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // hideDialog set to true chooses background downloads. commit() writes synchronously, so
        // the value is in place before the tab reads it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("hideDialog", true).commit();
        ProfileFragment profile = TestEnv.openTab(main, "profile");
        TestEnv.await(() -> profile.hdPicUrl != null);
        profile.getView().findViewById(R.id.ivProfile).performClick();
        // Save is tapped right after the dialog opens, without waiting for hdPicLoaded, so no
        // loaded picture is available to save directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.bravezo.foregroundservice.action.startforeground", service.getAction());
        @SuppressWarnings("unchecked")
        ArrayList<DownloadRequest> sources = (ArrayList<DownloadRequest>) service.getSerializableExtra("listSources");
        assertEquals(1, sources.size());
        assertTrue(sources.get(0).fileName.matches("alice_\\d+\\.jpg"));
        // The one request carries hdPicUrl itself, with a name in the same form as a direct save.
        assertEquals(profile.hdPicUrl, sources.get(0).url);
    }

    /** With "hideAd" select-all selects the profile's posts (the unpaid pro dialog: LikedTest); back clears. */
    @Test
    public void selectAllWithAdsRemovedSelectsTheProfilesPostsAndBackLeavesSelectionMode() {
        // Written to the application's default preferences before login, so the activity that
        // login builds already reads hideAd as true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hideAd", true).commit();
        InitialProgram paid = TestEnv.login("alice", "alice-pass");
        ProfileFragment own = TestEnv.openTab(paid, "profile");
        TestEnv.await(() -> own.items.size() == 8);
        shadowOf(paid).clickMenuItem(R.id.action_selectall);
        // All eight loaded posts are selected, which is why the test first waits for the second
        // page.
        assertEquals(8, own.postsAdapter.getSelectedItems().size());
        assertTrue(own.inSelectionMode);
        // Back leaves selection mode before it leaves the screen.
        assertTrue(own.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(own.postsAdapter.getSelectedItems().isEmpty());
        assertFalse(own.inSelectionMode);
    }

    /**
     * With 0 as the second argument, values under 1000 print unchanged. Larger ones are scaled to
     * k, m or b and cut to one decimal, not rounded: 1250 gives 1.2k, and 999999 gives 999.9k
     * rather than 1000k. A trailing .0 is dropped, so 1000 gives 1k. b is the largest unit, so
     * 4e12 gives 4000b.
     */
    @Test
    public void formatCountUnits() {
        assertEquals("999", AppUtils.formatCount(999, 0));
        assertEquals("1k", AppUtils.formatCount(1000, 0));
        assertEquals("1.2k", AppUtils.formatCount(1250, 0));
        assertEquals("999.9k", AppUtils.formatCount(999999, 0));
        assertEquals("2.5m", AppUtils.formatCount(2500000, 0));
        assertEquals("3b", AppUtils.formatCount(3e9, 0));
        assertEquals("4000b", AppUtils.formatCount(4e12, 0));
    }
}
