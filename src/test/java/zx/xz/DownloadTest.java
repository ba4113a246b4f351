/*
 * Covers downloading a selection of feed posts: in the foreground with a progress dialog, in the
 * background through ForegroundService, on failure, and when a selection joins a service that is
 * already running. selectAndDownload sets hideDialog, selects three posts and taps download. The
 * hideDialog value decides which path the download takes. The tests create and drive the service
 * themselves through buildService and startCommand, because a started service intent is only
 * recorded. assertSaved compares every saved file byte for byte with the server's source media, so
 * a test passes only when all five files arrived intact.
 */
package zx.xz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravezo.InitialProgram;
import com.bravezo.R;
import com.bravezo.TestEnv;
import com.collections.HomeFragment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** Alice's grid: 2001 bob's picture (red), 2003 dave's video, 2004 bob's carousel (green, a video, gray). */
    private static final String[][] FILES = {{"bob_2001.jpg", "red.jpg"}, {"dave_2003.mp4", "clip.mp4"},
            {"bob_2004_1.jpg", "green.jpg"}, {"bob_2004_2.mp4", "clip.mp4"}, {"bob_2004_3.jpg", "gray.jpg"}};

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    /** Long press on the picture starts selection; taps add the video and the carousel; then the download button. */
    private static void selectAndDownload(InitialProgram main, boolean background) {
        // commit() writes synchronously, so the choice is stored before the download button reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("hideDialog", background).commit();
        // The long press starts selection with the picture, and the taps add the video and the
        // carousel. That makes three selected posts, which yield five files.
        TestEnv.feedCell(main, 0).performLongClick();
        TestEnv.feedCell(main, 2).performClick();
        TestEnv.feedCell(main, 3).performClick();
        assertEquals(3, HomeFragment.instance.feedAdapter.getSelectedItems().size());
        main.findViewById(R.id.btn_download).performClick();
        // The selection is cleared as soon as the download starts.
        assertEquals(0, HomeFragment.instance.feedAdapter.getSelectedItems().size());
    }

    /**
     * The failure message is the saved file's name, and each file is compared with its source
     * under stubs/server/data/media.
     */
    private static void assertSaved() throws Exception {
        for (String[] file : FILES) {
            assertArrayEquals(file[0], Files.readAllBytes(new File("stubs/server/data/media/" + file[1]).toPath()),
                    Files.readAllBytes(TestEnv.saved(file[0]).toPath()));
        }
    }

    @Test
    public void selectedPostsDownloadWithTheProgressDialog() throws Exception {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        selectAndDownload(main, false);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows llDownloading while files are fetched and swaps to llFinished when all
        // are done.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llDownloading).getVisibility());
        TestEnv.await(() -> dialog.findViewById(R.id.llFinished).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.llDownloading).getVisibility());
        assertSaved();
        // Saved videos are passed to the media scanner too, not only pictures.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(TestEnv.saved("bob_2004_2.mp4").getAbsolutePath()));
    }

    @Test
    public void withHideDialogTheSelectionDownloadsInTheBackground() throws Exception {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        selectAndDownload(main, true);
        TestEnv.await(() -> "Downloading in background".equals(TestEnv.snackbar(main)));
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ForegroundService.ACTION_START, intent.getAction());
        // startId 1 is the first command. isRunning is a static flag that the service sets while
        // it works.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
        assertTrue(ForegroundService.isRunning);
        // The service stops itself once its queue is empty.
        TestEnv.await(() -> !ForegroundService.isRunning);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertSaved();
    }

    @Test
    public void failedDownloadsCallBackFailedOrCancelledAndKeepNoFile() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // The server answers this URL with no file, so the download fails. It is reported as
        // "Cancelled", the dialog is dismissed and no partial file is kept.
        String missing = System.getProperty("api.base.url") + "media/none.jpg";
        MediaItem item = new MediaItem(missing, missing, null);
        item.fileName = "erin_2099.jpg";
        main.startDownloads(new ArrayList<>(Arrays.asList(item)));
        TestEnv.await(() -> "Cancelled".equals(TestEnv.snackbar(main)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(TestEnv.saved("erin_2099.jpg").exists());

        // A private account's post: cancelled.
        item.isPrivate = true;
        main.startDownloads(new ArrayList<>(Arrays.asList(item)));
        TestEnv.await(() -> "This profile is private. Can not access data.".equals(TestEnv.snackbar(main)));
    }

    /** A selection made while the service works joins its queue; a missing file doesn't stop the others. */
    @Test
    public void whileTheServiceRunsASelectionJoinsItsQueue() throws Exception {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // Every request to this server waits on the latch and then answers 404. This keeps the
        // service busy on its first file until the test releases it. Port 0 lets the system pick a
        // free port.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", ex -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        slow.start();
        try {
            ArrayList<DownloadRequest> first = new ArrayList<>(Arrays.asList(
                    new DownloadRequest("http://localhost:" + slow.getAddress().getPort() + "/none.jpg", "erin_2099.jpg", false)));
            ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class,
                    new Intent(ForegroundService.ACTION_START).putExtra(ForegroundService.EXTRA_SOURCES, first)).create().startCommand(0, 1);
            assertTrue(ForegroundService.isRunning);
            selectAndDownload(main, false);
            // While the service runs, a new selection is sent to it as another start intent rather
            // than starting its own download.
            TestEnv.await(() -> "Added to download queue".equals(TestEnv.snackbar(main)));
            Intent queued = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
            // The queued intent is delivered with startId 2, so the service holds both batches.
            service.withIntent(queued).startCommand(0, 2);
            NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            // The blocked file plus the five selected files make 6, and none has finished yet.
            assertEquals("0 of 6 saved", shadowOf(notifications).getNotification(101).extras.getString(Notification.EXTRA_TEXT));
            // Releasing the latch lets the first request fail with 404. The other files still
            // download, and no file is kept for the missing one.
            release.countDown();
            TestEnv.await(() -> !ForegroundService.isRunning);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertFalse(TestEnv.saved("erin_2099.jpg").exists());
            assertSaved();
        } finally {
            // Counted down again so that no handler thread is still waiting when the server stops.
            release.countDown();
            slow.stop(0);
        }
    }
}
