package com.bravezo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;
import com.swipebacklayout.SwipeBackActivity;
import com.transforms.ImageTransform;

import java.io.File;
import java.util.ArrayList;

import zx.xz.AppUtils;
import zx.xz.DownloadController;
import zx.xz.DownloadRequest;
import zx.xz.ForegroundService;
import zx.xz.MediaItem;

/**
 * One post, AppUtils.selectedItem: its owner (opens the profile), the picture, caption, like and
 * comment counts (opens the comments), download and repost. VideoDetailsProgram and
 * CarouselDetailsProgram show their media in place of the picture.
 */
public class ImageDetailsProgram extends SwipeBackActivity implements View.OnClickListener {

    MediaItem item;
    SharedPreferences prefs;
    boolean adsHidden;
    Dialog downloadDialog;
    ImageView imageView;
    VideoView videoView;
    View playButton;
    TextView commentsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prog_item_details);
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adsHidden = prefs.getBoolean("hideAd", false);
        item = AppUtils.selectedItem;

        Picasso.with(this).load(item.profilePicUrl).placeholder(R.drawable.item_avatar)
                .transform(new ImageTransform()).into((ImageView) findViewById(R.id.ivProfile));
        ((TextView) findViewById(R.id.tvUserName)).setText(item.username);
        TextView caption = findViewById(R.id.tvCaption);
        caption.setText(item.caption);
        caption.setMovementMethod(new ScrollingMovementMethod());
        ((TextView) findViewById(R.id.tvLikes)).setText(getString(R.string.details_likes, item.likeCount));
        commentsButton = findViewById(R.id.btnComments);
        commentsButton.setText(getString(R.string.details_comments, item.commentCount));

        imageView = findViewById(R.id.ivImage);
        videoView = findViewById(R.id.vvVideo);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopVideo();
            }
        });
        playButton = findViewById(R.id.ivPlay);

        findViewById(R.id.llOwner).setOnClickListener(this);
        commentsButton.setOnClickListener(this);
        findViewById(R.id.btnDownload).setOnClickListener(this);
        findViewById(R.id.btnRepost).setOnClickListener(this);
        playButton.setOnClickListener(this);
        downloadDialog = DialogHelper.createProgressDialog(this);
        downloadDialog.findViewById(R.id.btnDone).setOnClickListener(this);
        downloadDialog.findViewById(R.id.btnView).setOnClickListener(this);

        showMedia();
    }

    /** The picture; the other details screens override this. */
    void showMedia() {
        Picasso.with(this).load(item.imageUrl).into(imageView);
    }

    /** The carousel page on screen; 0 for a single picture or video. */
    int currentPage() {
        return 0;
    }

    /** The file of what is on screen: the post's own, or the carousel page's. */
    DownloadRequest currentFile() {
        return DownloadController.toRequests(item).get(currentPage());
    }

    void playVideo() {
        playButton.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(currentFile().url));
        videoView.start();
    }

    void stopVideo() {
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        playButton.setVisibility(currentFile().isVideo ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves the post. For a repost the file is then shared to the service's app, so it is always
     * fetched here with the dialog; a plain download goes to the background with "hideDialog".
     */
    void download(final boolean repost) {
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item);
        if (!repost && prefs.getBoolean("hideDialog", false)) {
            DownloadController.startInBackground(this, items);
            Snackbar.make(commentsButton, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
            return;
        }
        DownloadController controller = new DownloadController(this, new DownloadController.DownloadCallback() {
            @Override
            public void onDownloadFinished() {
                if (repost) {
                    DownloadRequest file = currentFile();
                    File folder = new File(Environment.getExternalStoragePublicDirectory(file.isVideo
                            ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));
                    AppUtils.repost(ImageDetailsProgram.this, file.isVideo ? "video/*" : "image/*", new File(folder, file.fileName).getPath());
                }
            }

            @Override
            public void onDownloadFailed(boolean isCancelled) {
                Snackbar.make(commentsButton, isCancelled ? "This profile is private. Can not access data." : "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onQueued() {
                Snackbar.make(commentsButton, "Added to download queue", Snackbar.LENGTH_SHORT).show();
            }
        });
        // A repost closes the dialog once the file is saved.
        controller.setSingleDownload(repost);
        controller.startDownload(items, adsHidden, downloadDialog);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llOwner:
                Intent profile = new Intent(getApplicationContext(), ProfileInfoProgram.class);
                profile.putExtra("userId", item.userPk);
                profile.putExtra("fromDetails", true);
                startActivity(profile);
                break;
            case R.id.btnComments:
                Intent comments = new Intent(getApplicationContext(), ViewCommentsActivity.class);
                comments.putExtra("imgId", item.mediaId);
                startActivityForResult(comments, 1);
                break;
            case R.id.btnDownload:
                download(false);
                break;
            case R.id.btnRepost:
                // The repost dialog tells that the caption is on the clipboard.
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("caption", item.caption));
                if (prefs.getBoolean("ShowCaptionDialog", true)) {
                    DialogHelper.showRepostDialog(this, new DialogHelper.RepostConfirmListener() {
                        @Override
                        public void onConfirm() {
                            download(true);
                        }
                    });
                } else {
                    download(true);
                }
                break;
            case R.id.ivPlay:
                playVideo();
                break;
            case R.id.btnView:
                downloadDialog.dismiss();
                startActivity(new Intent(getApplicationContext(), SavedProgram.class));
                break;
            case R.id.btnDone:
                downloadDialog.dismiss();
                DialogHelper.showRateOnce(this, prefs);
                break;
        }
    }

    /** ViewCommentsActivity returns how many comments were posted. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            item.commentCount = "" + (Integer.parseInt(item.commentCount) + data.getIntExtra("noOfCommentsAdded", 0));
            commentsButton.setText(getString(R.string.details_comments, item.commentCount));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
