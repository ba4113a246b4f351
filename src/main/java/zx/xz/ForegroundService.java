/*
 * Runs a started service whose single worker thread drains a shared queue of DownloadRequest.
 * onStartCommand adds each incoming list and its size to the queue and counters. It starts the
 * worker and the foreground notification only when isRunning was false; later lists just refresh
 * the notification. The worker saves one file at a time through DownloadController.download,
 * counting done and failed. When the queue is empty, it resets the counters and stops the service.
 * The queue object is also the lock for the counters and isRunning, which onStartCommand and the
 * worker both change.
 */
package zx.xz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Downloads lists of DownloadRequest in the background with a progress notification. A list that
 * arrives while it works joins the queue; it stops itself when the queue is empty.
 */
public class ForegroundService extends Service {

    public static final String ACTION_START = "com.bravezo.foregroundservice.action.startforeground";
    public static final String EXTRA_SOURCES = "listSources";
    private static final String CHANNEL_ID = "downloads";
    private static final int NOTIFICATION_ID = 101;

    /** True from the first list until the queue is done. */
    public static boolean isRunning;

    private final LinkedList<DownloadRequest> queue = new LinkedList<>();
    /**
     * Counters of the current run: requests added, requests attempted, and how many of those
     * failed. lastStartId is the newest start id seen, handed to stopSelf.
     */
    private int total, done, failed, lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        @SuppressWarnings("unchecked")
        ArrayList<DownloadRequest> sources = (ArrayList<DownloadRequest>) intent.getSerializableExtra(EXTRA_SOURCES);
        boolean startWorker;
        synchronized (queue) {
            // stopSelf(startId) stops the service only when that id is the newest the system
            // delivered, so a start not yet handled here keeps the service alive.
            lastStartId = startId;
            queue.addAll(sources);
            total += sources.size();
            // Only a start that finds isRunning false launches a worker; the others only add to
            // the queue.
            startWorker = !isRunning;
            isRunning = true;
        }
        if (startWorker) {
            // Goes foreground with the same notification id that notifyProgress later replaces.
            startForeground(NOTIFICATION_ID, buildNotification());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }).start();
        } else {
            notifyProgress();
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated with a null
        // intent, and any files still queued are dropped.
        return START_NOT_STICKY;
    }

    private void work() {
        while (true) {
            DownloadRequest request;
            synchronized (queue) {
                request = queue.poll();
                // The empty check and the shutdown share one lock. A list that onStartCommand adds
                // before the check is downloaded; one added after it finds isRunning false and
                // starts a new worker.
                if (request == null) {
                    // Reset so the next run's notification counts from zero.
                    total = done = failed = 0;
                    stopForeground(true);
                    stopSelf(lastStartId);
                    // Cleared after stopSelf: once it reads false, the service has stopped itself.
                    isRunning = false;
                    return;
                }
            }
            // The save runs outside the lock, so onStartCommand can add lists while a file is
            // being written.
            boolean saved = true;
            try {
                DownloadController.download(getApplicationContext(), request);
            } catch (IOException e) {
                saved = false;
            }
            synchronized (queue) {
                done++;
                if (!saved) {
                    failed++;
                }
            }
            notifyProgress();
        }
    }

    private void notifyProgress() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        // Android 8.0 and later need a channel for the notification; re-creating an existing
        // channel leaves it in place, so this can run on every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        // Copied under the lock so the text and the progress bar show the same moment.
        int total, done, failed;
        synchronized (queue) {
            total = this.total;
            done = this.done;
            failed = this.failed;
        }
        // total 5, done 3, failed 1 gives "2 of 5 saved, 1 failed"; the bar counts done out of
        // total, failed files included.
        String text = (done - failed) + " of " + total + " saved" + (failed > 0 ? ", " + failed + " failed" : "");
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading in background")
                .setContentText(text)
                .setProgress(total, done, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Cleared here too, for a stop that did not come from the worker finding the queue empty.
        isRunning = false;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
