/*
 * Turns selected posts into DownloadRequest lists with toRequests and saves them either here or
 * through ForegroundService. startDownload first checks ForegroundService.isRunning; if a
 * background run is active, it only queues the files. Otherwise it shows the dialog's downloading
 * panel and saves every file on one worker thread. Back on the UI thread, it switches the dialog
 * to its finished panel or closes it, then calls the callback. download is shared with
 * ForegroundService, so both paths save to the same folders under the same names.
 */
package zx.xz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.bravezo.MyApplication;
import com.bravezo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the selected posts (a carousel's children one by one) while the caller's progress
 * dialog shows, pictures to Pictures/<folder_name> and videos to Movies/<folder_name>. While a
 * background download runs (ForegroundService) the selection joins its queue instead.
 */
public class DownloadController {

    /** Called on the UI thread. */
    public interface DownloadCallback {
        void onDownloadFinished();

        /** isCancelled: a private profile's post could not be fetched; else a connection error. */
        void onDownloadFailed(boolean isCancelled);

        /** Handed to the running ForegroundService. */
        void onQueued();
    }

    private final Activity activity;
    private final DownloadCallback callback;
    /**
     * False by default: on success the dialog switches to its finished panel instead of closing.
     */
    private boolean singleDownload;

    public DownloadController(Activity activity, DownloadCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** One file saved from a screen without a "done" panel: the dialog closes when it is saved. */
    public void setSingleDownload(boolean singleDownload) {
        this.singleDownload = singleDownload;
    }

    /** adsRemoved: no interstitial after the download. */
    public void startDownload(ArrayList<MediaItem> items, final boolean adsRemoved, final Dialog dialog) {
        // On this path the dialog is never shown, onQueued is the only callback, and adsRemoved
        // plays no part.
        if (ForegroundService.isRunning) {
            startInBackground(activity, items);
            callback.onQueued();
            return;
        }
        // Copies the list so later changes to the caller's list do not reach the worker thread.
        final ArrayList<MediaItem> selection = new ArrayList<>(items);
        // The application context outlives the activity, so the saves and the media scan keep a
        // usable context if the screen closes first.
        final Context context = activity.getApplicationContext();
        dialog.findViewById(R.id.llDownloading).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.llFinished).setVisibility(View.GONE);
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One failure marks the whole run failed, but the loops go on, so the other files
                // are still saved. cancelled becomes true if any failed file came from a private
                // post.
                boolean failed = false, cancelled = false;
                for (MediaItem item : selection) {
                    for (DownloadRequest request : toRequests(item)) {
                        try {
                            download(context, request);
                        } catch (IOException e) {
                            failed = true;
                            cancelled |= item.isPrivate;
                        }
                    }
                }
                final boolean isFailed = failed, isCancelled = cancelled;
                // The dialog and the callback are touched only on the UI thread, so the result is
                // posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure closes the dialog even for a multi-file download; on success
                        // the finished panel shows unless singleDownload is set.
                        if (isFailed || singleDownload) {
                            dialog.dismiss();
                        } else {
                            dialog.findViewById(R.id.llDownloading).setVisibility(View.GONE);
                            dialog.findViewById(R.id.llFinished).setVisibility(View.VISIBLE);
                        }
                        // After a failure neither onDownloadFinished nor the interstitial follows.
                        if (isFailed) {
                            callback.onDownloadFailed(isCancelled);
                            return;
                        }
                        callback.onDownloadFinished();
                        if (!adsRemoved) {
                            MyApplication.getInstance().showInterstitialAd(activity);
                        }
                    }
                });
            }
        }).start();
    }

    /** Hands the posts' files to ForegroundService, which downloads them without a dialog. */
    public static void startInBackground(Context context, ArrayList<MediaItem> items) {
        // The whole list goes to the service as one Serializable extra. The service adds it to its
        // queue and starts a worker only when none is running.
        ArrayList<DownloadRequest> requests = new ArrayList<>();
        for (MediaItem item : items) {
            requests.addAll(toRequests(item));
        }
        Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction(ForegroundService.ACTION_START);
        intent.putExtra(ForegroundService.EXTRA_SOURCES, requests);
        context.startService(intent);
    }

    /** The files of a post: its video or picture, or each child of a carousel. */
    public static ArrayList<DownloadRequest> toRequests(MediaItem item) {
        ArrayList<DownloadRequest> requests = new ArrayList<>();
        // A post of mediaType 8 with carouselItems gives one request per child, each with the
        // child's own url and name. mediaType 1 gives videoUrl as a video. Any other type, or a
        // type-8 post without children, falls back to the post's imageUrl.
        if (item.mediaType == 8 && item.carouselItems != null) {
            for (CarouselItem child : item.carouselItems) {
                requests.add(new DownloadRequest(child.isVideo ? child.videoUrl : child.imageUrl, child.fileName, child.isVideo));
            }
        } else if (item.mediaType == 1) {
            requests.add(new DownloadRequest(item.videoUrl, item.fileName, true));
        } else {
            requests.add(new DownloadRequest(item.imageUrl, item.fileName, false));
        }
        return requests;
    }

    /** Saves one file under Pictures/ or Movies/<folder_name> and tells the media scanner. */
    static File download(Context context, DownloadRequest request) throws IOException {
        // The folder is the app's folder_name string under the public Movies or Pictures
        // directory; mkdirs does nothing when it already exists.
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                request.isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES),
                context.getString(R.string.folder_name));
        folder.mkdirs();
        // A file with the same name is overwritten, so saving a post twice leaves one copy.
        File file = new File(folder, request.fileName);
        Request httpRequest = new Request.Builder().url(request.url).get().build();
        // try-with-resources closes the response, releasing the connection, whether the copy ends
        // or fails.
        try (Response response = MyApplication.getInstance().getHttpClient().newCall(httpRequest).execute()) {
            // A status outside 2xx becomes an IOException, so callers count it as a failed file.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + request.url);
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                // Copies in 8 KB chunks, writing only the bytes read each time.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A partly written file is deleted so no broken file stays in the folder. A
            // RuntimeException raised while fetching or writing is wrapped, so callers need only
            // catch IOException.
            file.delete();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // Runs only after a complete save, so the gallery is told only about finished files.
        AppUtils.scanFile(context, file, request.isVideo ? "video/*" : "image/*");
        return file;
    }
}
