/*
 * Checks profile screens reached through follower and following lists, and a private account's
 * profile. The walk from the own profile tab goes through ViewLikesActivity to another user's
 * ProfileInfoProgram, building each next activity by hand from the intent the previous one queued.
 * Other checks build ViewLikesActivity or ProfileInfoProgram straight from their extras. All data
 * comes from the test server, so every assertion first awaits the asynchronous load it depends on.
 */
package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.collections.ProfileFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zx.xz.Author;
import zx.xz.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class ProfileInfoTest {

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    /**
     * Collects the loaded users' names in list order, for finding a row by name and for order
     * checks.
     */
    static List<String> usernames(ViewLikesActivity likes) {
        List<String> names = new ArrayList<>();
        for (Author user : likes.users) names.add(user.getUsername());
        return names;
    }

    /** Another user's profile, reached from the own profile's followers list. */
    @Test
    public void followersListOpensAnotherUsersProfile() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        ProfileFragment own = TestEnv.openTab(main, "profile");
        // The followers count label is awaited as the sign that the profile header has loaded.
        TestEnv.await(() -> "4".equals(TestEnv.text(own.getView(), R.id.tvFollowersCount)));
        own.getView().findViewById(R.id.llFollowers).performClick();

        ViewLikesActivity likes = Robolectric.buildActivity(ViewLikesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestEnv.await(() -> likes.users.size() == 4);
        assertEquals("Followers", TestEnv.text(likes.getWindow().getDecorView(), R.id.tvTitle));
        // Pull to refresh loads the first page again, in place of the list.
        TestEnv.pull(likes.refreshLayout);
        // isLoading drops once the reload completes; the count staying at 4 shows the list was
        // replaced, not appended to.
        TestEnv.await(() -> !likes.isLoading);
        assertEquals(4, likes.users.size());
        // The row is found by username, so the click does not depend on the server's order.
        TestEnv.cell(likes.recyclerView, usernames(likes).indexOf("bob")).performClick();
        Intent next = shadowOf(likes).getNextStartedActivity();
        assertEquals("102", next.getStringExtra("userId"));

        ProfileInfoProgram info = Robolectric.buildActivity(ProfileInfoProgram.class, next).setup().get();
        // The profile is a fragment inside flProfile, fetched from the activity's fragment
        // manager.
        ProfileFragment profile = (ProfileFragment) info.getSupportFragmentManager().findFragmentById(R.id.flProfile);
        TestEnv.await(() -> profile.postsAdapter.getItemCount() == 4);
        View root = profile.getView();
        assertEquals("Bob Stone", info.getSupportActionBar().getTitle());
        assertEquals("4", TestEnv.text(root, R.id.tvPostCount));
        assertEquals("2", TestEnv.text(root, R.id.tvFollowersCount));
        assertEquals("2", TestEnv.text(root, R.id.tvFollowsCount));
        // Selecting all posts exposes them through getSelectedItems, so each one can be checked as
        // belonging to the opened user.
        profile.postsAdapter.selectAll();
        for (MediaItem item : profile.postsAdapter.getSelectedItems()) assertEquals("102", item.userPk);
        // Bookmarks are hidden on another user's profile.
        assertEquals(View.GONE, root.findViewById(R.id.btnBookmarks).getVisibility());
        root.findViewById(R.id.btnTagged).performClick();
        Intent tagged = shadowOf(info).getNextStartedActivity();
        assertEquals("102", tagged.getStringExtra("pk"));
        assertEquals("Bob Stone", tagged.getStringExtra("userName")); // titles the grid "Photos of Bob Stone"
        root.findViewById(R.id.btnStories).performClick();
        // Stories load asynchronously before the player starts; storyData is static and holds the
        // loaded items.
        TestEnv.await(() -> shadowOf(info).peekNextStartedActivity() != null);
        assertEquals(StoryPlayerActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, ProfileInfoProgram.storyData.getItems().size());
    }

    /** The following list is the other direction of the same call. */
    @Test
    public void followingListShowsWhomTheUserFollows() {
        TestEnv.login("alice", "alice-pass");
        // The intent is built without a component; fromFollowing switches the list to the accounts
        // the user follows.
        Intent intent = new Intent().putExtra("fromFollowing", true).putExtra("userId", "101");
        ViewLikesActivity likes = Robolectric.buildActivity(ViewLikesActivity.class, intent).setup().get();
        TestEnv.await(() -> likes.users.size() == 3);
        assertEquals("Following", TestEnv.text(likes.getWindow().getDecorView(), R.id.tvTitle));
        // The expected names follow the order the server returns.
        assertEquals(java.util.Arrays.asList("bob", "carol", "dave"), usernames(likes));
    }

    /** erin is private and alice doesn't follow her: her header shows, her posts and stories don't. */
    @Test
    public void privateAccountShowsOnlyItsHeader() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // userId picks the private account, and fromSearch is the entry path given.
        Intent intent = new Intent(main, ProfileInfoProgram.class).putExtra("userId", "105").putExtra("fromSearch", true);
        ProfileInfoProgram info = Robolectric.buildActivity(ProfileInfoProgram.class, intent).setup().get();
        ProfileFragment profile = (ProfileFragment) info.getSupportFragmentManager().findFragmentById(R.id.flProfile);
        View root = profile.getView();
        // No Items in the loading label shows that the posts request returned nothing, while the
        // post count still comes from the header.
        TestEnv.await(() -> "No Items".equals(TestEnv.text(root, R.id.tvLoading)));
        assertEquals("5", TestEnv.text(root, R.id.tvPostCount));
        assertEquals(0, profile.postsAdapter.getItemCount());
        root.findViewById(R.id.btnStories).performClick();
        // Stories give a toast instead of starting the player.
        TestEnv.await(() -> "You have no stories".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(info).getNextStartedActivity() == null);
    }
}
