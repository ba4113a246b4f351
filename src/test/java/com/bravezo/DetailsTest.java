/*
 * Exercises the post detail screens end to end against the test server. Each test logs in, opens a
 * post from the home grid by position through TestEnv.openPost, and clicks the screen's buttons.
 * Started activities and services are read back through Robolectric's shadow queues, and each
 * getNextStartedActivity removes one intent, so the assertions must follow the order of the
 * clicks. Downloads and reposts finish asynchronously, so the tests poll with TestEnv.await until
 * the finished view or a queued intent appears, then check the saved files by name through
 * TestEnv.saved.
 */
package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zx.xz.AppUtils;
import zx.xz.DownloadRequest;
import zx.xz.ForegroundService;

/** Item details, from alice's home grid: 2001 bob's picture, 2002, 2003 dave's video, 2004 bob's carousel (picture, video, picture), ... */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Starts the server once for the class; every test then logs in again through it.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    @Test
    public void pictureShowsItsPostOpensOwnerAndCommentsDownloadsAndReposts() {
        // Position 0 of the home grid is the picture post, and AppUtils.selectedItem is expected
        // to hold the opened post right after.
        ImageDetailsProgram details = TestEnv.openPost(TestEnv.login("alice", "alice-pass"), 0, ImageDetailsProgram.class);
        assertEquals("2001", AppUtils.selectedItem.mediaId);
        assertEquals("bob", TestEnv.text(details.getWindow().getDecorView(), R.id.tvUserName));
        assertEquals("Morning light #sunset", TestEnv.text(details.getWindow().getDecorView(), R.id.tvCaption));

        details.findViewById(R.id.llOwner).performClick();
        // getNextStartedActivity removes the intent from the queue, so the comments check below
        // sees only the intent its own click started.
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(ProfileInfoProgram.class.getName(), profile.getComponent().getClassName());
        assertEquals("102", profile.getStringExtra("userId"));
        assertTrue(profile.getBooleanExtra("fromDetails", false));

        details.findViewById(R.id.btnComments).performClick();
        Intent comments = shadowOf(details).getNextStartedActivity();
        assertEquals(ViewCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("2001", comments.getStringExtra("imgId"));

        // The download finishes in the background; waiting on llFinished rather than on the file
        // keeps the size check from racing the write.
        details.findViewById(R.id.btnDownload).performClick();
        View finished = details.downloadDialog.findViewById(R.id.llFinished);
        TestEnv.await(() -> finished.getVisibility() == View.VISIBLE);
        assertTrue(TestEnv.saved("bob_2001.jpg").length() > 0);

        // Deleting the file first proves that the repost saves it again before sharing, which the
        // final length check relies on.
        TestEnv.saved("bob_2001.jpg").delete();
        details.findViewById(R.id.btnRepost).performClick();
        // TVOk confirms the repost dialog; the share intent is queued later, so the wait uses peek
        // and leaves the intent for getNextStartedActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.TVOk).performClick();
        TestEnv.await(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent share = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share targets one fixed package and carries the saved file's Uri as EXTRA_STREAM.
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(TestEnv.saved("bob_2001.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(TestEnv.saved("bob_2001.jpg").length() > 0);
    }

    @Test
    public void videoPlaysAndCarouselWorksOnThePageOnScreen() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // Position 2 is the video post; the same main activity is reused to open the carousel at
        // position 3.
        VideoDetailsProgram video = TestEnv.openPost(main, 2, VideoDetailsProgram.class);
        assertEquals(View.VISIBLE, video.playButton.getVisibility());
        video.playButton.performClick();
        assertEquals(View.VISIBLE, video.videoView.getVisibility());
        // After play is tapped, the video view must point at the selected item's videoUrl.
        assertEquals(AppUtils.selectedItem.videoUrl, shadowOf(video.videoView).getVideoURIString());
        video.findViewById(R.id.btnDownload).performClick();
        TestEnv.await(() -> video.downloadDialog.findViewById(R.id.llFinished).getVisibility() == View.VISIBLE);
        assertTrue(TestEnv.saved("dave_2003.mp4").length() > 0);

        CarouselDetailsProgram carousel = TestEnv.openPost(main, 3, CarouselDetailsProgram.class);
        ViewPager pager = (ViewPager) carousel.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Page 0 of the carousel is a picture, so the play button stays hidden until the pager
        // moves to page 1, the video.
        assertEquals(View.GONE, carousel.playButton.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, carousel.playButton.getVisibility());
        // Repost with "don't show again": all pages are saved, the page on screen (a video) is shared.
        carousel.findViewById(R.id.btnRepost).performClick();
        // CBNagain is ticked before TVOk, which is what lets the second repost skip the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.CBNagain).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.TVOk).performClick();
        TestEnv.await(() -> shadowOf(carousel).peekNextStartedActivity() != null);
        Intent share = shadowOf(carousel).getNextStartedActivity();
        assertEquals("video/*", share.getType());
        // Saved names number pages from 1, so pager index 1 is saved as _2.mp4, while the picture
        // pages 1 and 3 are saved alongside it.
        assertEquals(Uri.fromFile(TestEnv.saved("bob_2004_2.mp4")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(TestEnv.saved("bob_2004_1.jpg").length() > 0 && TestEnv.saved("bob_2004_3.jpg").length() > 0);
        // The second repost goes without the dialog.
        pager.setCurrentItem(2);
        // Counts repost dialogs before the second repost; an equal count afterwards proves no new
        // one was shown.
        long repostDialogs = repostDialogs();
        carousel.findViewById(R.id.btnRepost).performClick();
        TestEnv.await(() -> shadowOf(carousel).peekNextStartedActivity() != null);
        assertEquals(Uri.fromFile(TestEnv.saved("bob_2004_3.jpg")),
                shadowOf(carousel).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(repostDialogs, repostDialogs());

        // With "hideDialog" the download goes to the background service, page by page.
        PreferenceManager.getDefaultSharedPreferences(carousel).edit().putBoolean("hideDialog", true).commit();
        // The hideDialog preference set just above sends the download to a service instead of the
        // progress dialog.
        carousel.findViewById(R.id.btnDownload).performClick();
        Intent background = shadowOf(carousel).getNextStartedService();
        assertEquals(ForegroundService.ACTION_START, background.getAction());
        // EXTRA_SOURCES holds one DownloadRequest per carousel page in page order, so index 1 is
        // the video page.
        ArrayList<?> files = (ArrayList<?>) background.getSerializableExtra(ForegroundService.EXTRA_SOURCES);
        assertEquals(3, files.size());
        assertEquals("bob_2004_2.mp4", ((DownloadRequest) files.get(1)).fileName);
    }

    /**
     * Counts every shown dialog that has a TVOk view, which is how repost confirmations are told
     * apart from other dialogs.
     */
    private static long repostDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.TVOk) != null).count();
    }
}
