/*
 * Exercises the comments screen against the local test server: paging, posting, liking, opening an
 * author, the result handed back to the details screen, and each kind of failure. Loads and posts
 * run on background calls and finish later, so the tests wait on the screen's fields rather than
 * acting at once. TestEnv.failNext makes a request to a path fail, with a non-JSON body when its
 * flag is true or a dropped connection when it is false.
 */
package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zx.xz.Comment;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    static ViewCommentsActivity comments(Intent intent) {
        ViewCommentsActivity screen = Robolectric.buildActivity(ViewCommentsActivity.class, intent).setup().get();
        // Either outcome ends the wait: a load that succeeds hides the progress bar, while a
        // failed load finishes the screen instead.
        TestEnv.await(() -> screen.progressBar.getVisibility() == View.GONE || screen.isFinishing());
        return screen;
    }

    static void post(ViewCommentsActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.et_Comment)).setText(text);
        // Typing is what reveals the post button, so this assert fails if the button stayed
        // hidden.
        assertEquals(View.VISIBLE, screen.postButton.getVisibility());
        screen.postButton.performClick();
    }

    static Comment byId(ViewCommentsActivity screen, String id) {
        // Searches by id because positions shift when a comment is posted at the top; null
        // entries, which the list can hold, are skipped.
        for (Comment comment : screen.comments) {
            if (comment != null && id.equals(comment.getId())) {
                return comment;
            }
        }
        throw new AssertionError("no comment " + id);
    }

    @Test
    public void commentsPageInPostAndLikeAndTheDetailsScreenCountsTheNewOne() {
        // Opens the first post and then its comments through the intent the details button starts,
        // so that intent can be reused for the result later.
        ImageDetailsProgram details = TestEnv.openPost(TestEnv.login("alice", "alice-pass"), 0, ImageDetailsProgram.class);
        details.findViewById(R.id.btnComments).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        ViewCommentsActivity screen = comments(intent);
        // 14 comments in pages of 6: the next page comes as the list scrolls near its end; none twice.
        TestEnv.await(() -> screen.recyclerView.getChildCount() > 0 && screen.adapter.getItemCount() >= 6);
        TestEnv.await(() -> {
            // Each poll scrolls 2000 pixels further, which brings on the next page near the end;
            // the wait ends once all 14 are in and no null entry remains.
            screen.recyclerView.scrollBy(0, 2000);
            return screen.adapter.getItemCount() == 14 && !screen.comments.contains(null);
        });
        // A set of ids proves all 14 are distinct, so no page was added twice.
        HashSet<String> ids = new HashSet<>();
        for (Comment comment : screen.comments) {
            ids.add(comment.getId());
        }
        assertEquals(14, ids.size());

        assertEquals(View.GONE, screen.postButton.getVisibility());
        post(screen, "Lovely colours");
        // The button hides again after posting, and the new comment goes first, at index 0, making
        // 15.
        assertEquals(View.GONE, screen.postButton.getVisibility());
        TestEnv.await(() -> screen.comments.size() == 15);
        assertEquals("Lovely colours", screen.comments.get(0).getText());
        assertEquals("alice", screen.comments.get(0).getAuthor().getUsername());
        String newId = screen.comments.get(0).getId();

        // A tap on the like mark of a comment not liked yet likes it (the toggled flag is sent).
        String likedId = screen.comments.get(2).getId();
        RecyclerView list = screen.recyclerView;
        TestEnv.await(() -> list.findViewHolderForAdapterPosition(2) != null);
        assertFalse(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_like).isSelected());
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_like).performClick();
        TestEnv.await(() -> list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_like).isSelected());
        // The mark shows at once; the reload below waits until the service has answered the like.
        TestEnv.await(() -> MyApplication.getInstance().getHttpClient().dispatcher().runningCallsCount() == 0);

        // A tap on an author opens the profile.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_title).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileInfoProgram.class.getName(), profile.getComponent().getClassName());
        assertEquals("102", profile.getStringExtra("userId"));

        // The stand-in kept the comment and the like: a new load shows both.
        ViewCommentsActivity again = comments(intent);
        assertEquals("Lovely colours", byId(again, newId).getText());
        assertTrue(byId(again, likedId).isLiked());

        // Closing returns the number posted; the details screen counts it.
        screen.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(details).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(details.getString(R.string.details_comments, "15"),
                ((TextView) details.findViewById(R.id.btnComments)).getText().toString());
    }

    @Test
    public void failuresOfPostingAndLoading() {
        TestEnv.login("alice", "alice-pass");
        // The server has no media with this id, so the list loads empty and a post is refused with
        // the service's message.
        Intent unknown = new Intent().putExtra("imgId", "9999");
        ViewCommentsActivity screen = comments(unknown);
        // The service refuses: its message is shown.
        post(screen, "Hello");
        TestEnv.await(() -> "Media not found".equals(ShadowToast.getTextOfLatestToast()));

        // A reply that is not JSON: the comment is kept locally with its text, by the signed-in user.
        TestEnv.failNext("/comment/", 1, true);
        post(screen, "Still here");
        // A size of 1 shows the local comment is the only one, since this media had none.
        TestEnv.await(() -> screen.comments.size() == 1);
        assertEquals("Still here", screen.comments.get(0).getText());
        assertEquals("alice", screen.comments.get(0).getAuthor().getUsername());
        assertEquals("101", screen.comments.get(0).getAuthor().getPk());
        // ... and a list that is not JSON closes the screen with a message.
        TestEnv.failNext("/comments/", 1, true);
        ViewCommentsActivity broken = comments(unknown);
        TestEnv.await(broken::isFinishing);
        assertEquals("Failed to get comments, Try again", ShadowToast.getTextOfLatestToast());
        // A dropped connection: posting and loading tell to check the connection.
        TestEnv.failNext("/comment/", 1, false);
        post(screen, "Anyone?");
        TestEnv.await(() -> "Failed to post comment, Check internet connection".equals(ShadowToast.getTextOfLatestToast()));
        TestEnv.failNext("/comments/", 1, false);
        ViewCommentsActivity offline = comments(unknown);
        TestEnv.await(offline::isFinishing);
        assertEquals("Check your connection and Try again", ShadowToast.getTextOfLatestToast());
    }
}
