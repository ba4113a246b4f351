/*
 * Builds a profile screen with a header (picture, post, follower and following counts), a
 * three-column post grid that pages in more posts on scroll, a stories button, and a dialog to
 * view and save the HD profile picture. onCreateView sets up the views, reads the user id and
 * calls fetchProfile. Each OkHttp callback parses the JSON body with Gson on the network thread
 * and hands the result to the UI thread: ProfileCallback runs applyProfile, which fills the header
 * and calls fetchPosts. PostsCallback runs showPosts, which replaces the grid, and
 * MorePostsCallback runs addMorePosts, which appends to it. Every request kind keeps its own
 * network-failure and parse-failure counters and retries after one second before giving up. The
 * shared state is the items list, the nextMaxId page cursor and the isLoadingMore guard.
 */
package com.collections;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.AdapterCallbacks;
import com.adapters.GridSpacingDecoration;
import com.adapters.ImageGridAdapter;
import com.adapters.NpaGridLayoutManager;
import com.bravezo.CarouselDetailsProgram;
import com.bravezo.CollectionsProgram;
import com.bravezo.DialogHelper;
import com.bravezo.HashTagImagesProgram;
import com.bravezo.ImageDetailsProgram;
import com.bravezo.InitialProgram;
import com.bravezo.MyApplication;
import com.bravezo.ProfileInfoProgram;
import com.bravezo.R;
import com.bravezo.SavedProgram;
import com.bravezo.StoryPlayerActivity;
import com.bravezo.VideoDetailsProgram;
import com.bravezo.ViewLikesActivity;
import uk.co.senab.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.google.gson.JsonSyntaxException;
import com.listeners.SelectionListener;
import com.transforms.ImageTransform;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import zx.xz.ApiClient;
import zx.xz.AppUtils;
import zx.xz.Author;
import zx.xz.Caption;
import zx.xz.CarouselChild;
import zx.xz.CarouselItem;
import zx.xz.DownloadController;
import zx.xz.DownloadRequest;
import zx.xz.FeedItem;
import zx.xz.FeedResponse2;
import zx.xz.ForegroundService;
import zx.xz.ImageCandidate;
import zx.xz.MediaContainer;
import zx.xz.MediaItem;
import zx.xz.SessionStore;
import zx.xz.StoryGroup;
import zx.xz.UrlResponse;
import zx.xz.VideoVersion;

/**
 * Acts as the grid adapter's click listener: ImageGridAdapter calls onItemClick with the tapped
 * position, which indexes into items.
 */
public class ProfileFragment extends Fragment implements AdapterCallbacks.OnItemClickListener {
    View rootView;
    RecyclerView recyclerView;
    SmoothProgressBar loadingBar;
    CircularProgressBar loadingCircle;
    SwipeRefreshLayout refreshLayout;

    /**
     * Consecutive failure counters for the profile request. The network counter is reset by any
     * response, and the parse counter only by a body that Gson parses without throwing.
     */
    private int profileFailCount, profileParseFailCount;
    /**
     * isLoadingMore blocks the scroll listener from sending a second page request while one is in
     * flight. It is set when a page is requested and cleared by addMorePosts, showPosts and every
     * give-up path.
     */
    boolean isLoading, isLoadingMore;

    SessionStore session;
    public ImageGridAdapter postsAdapter;

    TextView emptyText;
    /**
     * The list the adapter shows. addMorePosts appends to it in place, while showPosts replaces
     * the reference and passes the new list to the adapter through setItems, so onItemClick
     * positions keep matching what is on screen.
     */
    ArrayList<MediaItem> items = new ArrayList<>();

    Context appContext;

    TextView postCountText, followsCountText, followersCountText;
    ImageView profileImage;

    /**
     * profilePicUrl comes from the profile response and is the quick preview in the HD dialog.
     * hdPicUrl is read from the HD picture info and stays null when that info is missing or not a
     * map.
     */
    String username, profilePicUrl, hdPicUrl;
    /**
     * True only after the HD image has finished loading into the dialog. It decides whether Save
     * writes the loaded bitmap directly or hands the URL to saveProfilePic.
     */
    boolean hdPicLoaded;

    /**
     * Set in onCreate and again in every onResume, so it points at the instance resumed most
     * recently, not necessarily the one on screen.
     */
    public static ProfileFragment instance;
    /**
     * Mirrors the adapter's selection listener so onResume can restore the host's select-all
     * button.
     */
    boolean inSelectionMode;

    /**
     * userId comes from the fragment arguments and builds the profile and feed URLs. userPk is the
     * pk from the profile response, used for stories, followers, following and tagged posts, and
     * falls back to userId on those buttons.
     */
    String userId;
    String userPk;

    private int morePostsFailCount, morePostsParseFailCount;
    /**
     * Cursor returned with each feed page and sent back as max_id to fetch the next one. While it
     * is null, the scroll listener requests no further pages.
     */
    String nextMaxId;

    /**
     * baseName is the file name without extension and sourceUrl is the HD picture. The dialog
     * first shows the small profilePicUrl so something appears at once, and the progress wheel
     * stays up until a load finishes or fails.
     */
    private void showHdPicDialog(String baseName, String sourceUrl) {
        hdPicLoaded = false;
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.profile_pic_dialog, null);
        dialog.setContentView(dialogView);
        final PhotoView photoView = dialogView.findViewById(R.id.ivHdProfilePic);
        final View progressWheel = dialogView.findViewById(R.id.progressWheel1);
        // A square sized from the screen width. For example, a 1080-pixel width gives a 1060 by
        // 1060 view.
        photoView.setLayoutParams(new FrameLayout.LayoutParams(AppUtils.screenWidth - 20, AppUtils.screenWidth - 20));
        // Show the small picture first, then swap in the HD one
        Picasso.with(appContext).load(profilePicUrl).noPlaceholder().into(photoView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // The HD load starts only after the small picture succeeds. If the small picture
                // fails, the HD image is never requested and hdPicLoaded stays false, so Save
                // takes the download path.
                Picasso.with(appContext).load(sourceUrl).noPlaceholder().into(photoView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progressWheel.setVisibility(View.GONE);
                        hdPicLoaded = true;
                    }

                    @Override
                    public void onError() {
                        progressWheel.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError() {
                progressWheel.setVisibility(View.GONE);
            }
        });

        dialogView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// When the HD image is loaded, Picasso fetches the bitmap again on a separate
        		// thread, because its synchronous get may not run on the main thread. The bitmap
        		// is written as a JPEG at quality 100.
        		if (hdPicLoaded) {
				    Thread backgroundThread = new Thread(
					    new Runnable() {
						    @Override
						    public void run() {
							    try {
                                    // The target is Pictures/<folder_name>/<baseName>.jpg in
                                    // public external storage. mkdirs returns false when the
                                    // folder already exists, and the code continues either way.
                                    String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getResources().getString(R.string.folder_name);
                                    new File(folderPath).mkdirs();
                                    // FileOutputStream truncates any existing file with the same
                                    // name, so a repeated baseName overwrites the earlier save.
                                    FileOutputStream out = new FileOutputStream(new File(folderPath + "/" + baseName + ".jpg"));
								    Picasso.with(appContext).load(sourceUrl).get().compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.close();
                                    AppUtils.scanFile(appContext, new File(folderPath + "/" + baseName + ".jpg"), "image/*");
							    } catch (Exception e) {
								    // Fall back to the regular download path
								    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
									    @Override
									    public void run() {
										    saveProfilePic(baseName, sourceUrl);
									    }
								    });
							    }
						    }
					    });
				    // The thread runs on its own while the dialog closes and the snackbar appears
				    // right away, so the message is shown before the write has finished.
				    backgroundThread.start();
				    dialog.dismiss();

                    final Snackbar snackbar = Snackbar.make(recyclerView, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                    snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                            getActivity().startActivity(new Intent(appContext, SavedProgram.class));
                        }
                    });

                    snackbar.show();
			    } else {
				    // Without a loaded HD image, the URL is saved through the regular download
				    // path instead.
				    dialog.dismiss();
				    saveProfilePic(baseName, sourceUrl);
			    }
        	}
        });

        dialog.show();
    }

    /**
     * Chooses the download route from the "hideDialog" preference, which defaults to false. When
     * it is true, the background service gets the job. Otherwise DownloadController runs it with a
     * progress dialog and reports back through callbacks.
     */
    private void saveProfilePic(String baseName, String sourceUrl) {
        boolean hideDialog = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("hideDialog", false);
        if (hideDialog) {
            // The service receives a one-element list of DownloadRequest under "listSources", with
            // the file name baseName plus ".jpg".
            Intent intent = new Intent(appContext, ForegroundService.class);
            intent.setAction("com.bravezo.foregroundservice.action.startforeground");
            ArrayList<DownloadRequest> sourceList = new ArrayList<>();
            sourceList.add(new DownloadRequest(sourceUrl, baseName + ".jpg", false));
            intent.putExtra("listSources", sourceList);
            appContext.startService(intent);
            // The wording is picked from ForegroundService.isRunning as read at this moment,
            // before the service has started.
            Toast.makeText(appContext, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Toast.LENGTH_SHORT).show();
        } else {
            DownloadController controller = new DownloadController(getActivity(), new DownloadController.DownloadCallback() {
                @Override
                public void onDownloadFinished() {
                    // recyclerView is checked because the download can finish after the fragment's
                    // view is gone, and Snackbar.make needs a view.
                    if (recyclerView != null) {
                        final Snackbar snackbar = Snackbar.make(recyclerView, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                        snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                                startActivity(new Intent(appContext, SavedProgram.class));
                            }
                        });

                        snackbar.show();
                    }
                }

                @Override
                public void onDownloadFailed(boolean isCancelled) {

                }

                @Override
                public void onQueued() {
                    Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
                }
            });

            // Wraps the URL as a single MediaItem so the controller's list-based API can be
            // reused. setSingleDownload is switched on before startDownload.
            MediaItem item = new MediaItem(sourceUrl, null, null);
            item.fileName = baseName + ".jpg";
            ArrayList<MediaItem> mediaItems = new ArrayList<>();
            mediaItems.add(item);
            controller.setSingleDownload(true);
            controller.startDownload(mediaItems, MyApplication.getInstance().interstitialAd == null, DialogHelper.createProgressDialog(getActivity()));
        }
    }

    /**
     * Appends the next feed page. The guard drops the result when views or the adapter no longer
     * exist, for example after the fragment lost its view while a request was in flight.
     */
    private void addMorePosts(FeedResponse2 result) {
        if (postsAdapter == null || items == null || loadingCircle == null) return;
        // The cursor is replaced before any parsing. A null value from the last page stops further
        // paging.
        nextMaxId = result.getNextMaxId();

        ArrayList<MediaItem> extractedItems = new ArrayList<>();
        // Primary items go first and regular items after them, and the grid keeps this order.
        List<FeedItem> combined = new ArrayList<>();
        combined.addAll(result.getPrimaryItems());
        combined.addAll(result.getItems());

        for (FeedItem feedItem : combined) {
            boolean carousel = false;
            MediaContainer mediaContainer = feedItem.getImageVersions();
            List<CarouselChild> carouselChildren = feedItem.getCarouselMedia();
            // A carousel takes its thumbnail from its first child, so the child list must be
            // non-empty here or get(0) throws.
            if (carouselChildren != null) {
                mediaContainer = carouselChildren.get(0).getImageVersions();
                carousel = true;
            }
            // Items without any image versions are skipped and never reach the grid.
            if (mediaContainer != null) {
                // The first candidate serves as the small thumbnail and the last as the large
                // image. With three candidates these are indices 0 and 2. With one candidate, both
                // point to the same image.
                ImageCandidate smallThumb = mediaContainer.getCandidates().get(0);
                ImageCandidate bigThumb = mediaContainer.getCandidates().get(mediaContainer.getCandidates().size() - 1);
                MediaItem mediaItem;
                List<VideoVersion> videoVersions = feedItem.getVideoVersions();
                // getVideoVersions must not return null here. An empty list marks a photo post,
                // which gets a .jpg name and no video URL.
                if (videoVersions.size() > 0) {
                    mediaItem = new MediaItem(smallThumb.getUrl(), bigThumb.getUrl(), videoVersions.get(0).getUrl());
                    mediaItem.mediaType = 1;
                    // File names take the form username_id plus an extension. For user "u" and
                    // media id "42", a video becomes u_42.mp4.
                    mediaItem.fileName = feedItem.getUser().getUsername() + "_" + feedItem.getId() + ".mp4";
                    // Width and height pass through a string and back to int. A width of 720
                    // becomes "720" and then 720.
                    mediaItem.videoWidth = Integer.parseInt(videoVersions.get(0).getWidth() + "");
                    mediaItem.videoHeight = Integer.parseInt(videoVersions.get(0).getHeight() + "");
                } else {
                    mediaItem = new MediaItem(smallThumb.getUrl(), bigThumb.getUrl(), null);
                    mediaItem.fileName = feedItem.getUser().getUsername() + "_" + feedItem.getId() + ".jpg";
                }

                Caption caption = feedItem.getCaption();
                mediaItem.caption = caption != null ? caption.getText() : "";
                // Like and comment counts are stored as strings built by concatenating with an
                // empty string.
                mediaItem.likeCount = feedItem.getLikeCount() + "";
                mediaItem.code = feedItem.getCode();
                mediaItem.mediaId = feedItem.getId();
                mediaItem.commentCount = feedItem.getCommentCount() + "";
                mediaItem.fullName = feedItem.getUser().getFullName();
                mediaItem.username = feedItem.getUser().getUsername();
                mediaItem.profilePicUrl = feedItem.getUser().getProfilePicUrl();
                mediaItem.userPk = feedItem.getUser().getPk();
                mediaItem.takenAt = feedItem.getTakenAt();
                mediaItem.viewCount = feedItem.getViewCount();
                mediaItem.location = feedItem.getLocation();
                mediaItem.isCarousel = carousel;
                if (carousel) {
                    // The carousel type 8 overwrites the 1 set above for a video, so onItemClick
                    // routes these posts to the carousel screen.
                    mediaItem.mediaType = 8;
                    mediaItem.carouselItems = new ArrayList<>();
                    int index = 0;
                    // The index is bumped before use, so child names start at 1. A post u_42 with
                    // a photo and then a video yields u_42_1.jpg and u_42_2.mp4.
                    for (CarouselChild carouselChild : carouselChildren) {
                        index++;
                        // A child counts as video when it has any version list, unlike the parent,
                        // which checks list size. Its video URL is the first version.
                        boolean isVideo = carouselChild.getVideoVersions() != null;
                        List<ImageCandidate> imageCandidates = carouselChild.getImageVersions().getCandidates();
                        CarouselItem carouselItem = new CarouselItem(imageCandidates.get(0).getUrl(), imageCandidates.get(imageCandidates.size() - 1).getUrl(), isVideo, feedItem.getUser().getUsername() + "_" + feedItem.getId() + "_" + index + (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) carouselItem.videoUrl = carouselChild.getVideoVersions().get(0).getUrl();
                        mediaItem.carouselItems.add(carouselItem);
                    }
                }

                extractedItems.add(mediaItem);
            }
        }

        // The adapter was built on this same list, so appending in place is enough. Selection
        // state is refreshed before notifyDataSetChanged so the new cells draw correctly.
        items.addAll(extractedItems);
        isLoadingMore = false;
        postsAdapter.updateSelectionState();
        postsAdapter.notifyDataSetChanged();
        loadingCircle.setVisibility(View.GONE);
    }

    /**
     * Handles the first page and pull-to-refresh. It builds items exactly as addMorePosts does,
     * but replaces the list instead of appending, and clears every loading indicator.
     */
    private void showPosts(FeedResponse2 result) {
        if (postsAdapter == null || emptyText == null || loadingBar == null || loadingCircle == null) return;
        nextMaxId = result.getNextMaxId();

        ArrayList<MediaItem> extractedItems = new ArrayList<>();
	    List<FeedItem> combined = new ArrayList<>();
	    combined.addAll(result.getPrimaryItems());
	    combined.addAll(result.getItems());

        for (FeedItem feedItem : combined) {
            boolean carousel = false;
            MediaContainer mediaContainer = feedItem.getImageVersions();
            List<CarouselChild> carouselChildren = feedItem.getCarouselMedia();
            if (carouselChildren != null) {
                mediaContainer = carouselChildren.get(0).getImageVersions();
                carousel = true;
            }
            if (mediaContainer != null) {
                ImageCandidate smallThumb = mediaContainer.getCandidates().get(0);
                ImageCandidate bigThumb = mediaContainer.getCandidates().get(mediaContainer.getCandidates().size() - 1);
                MediaItem mediaItem;
	            List<VideoVersion> videoVersions = feedItem.getVideoVersions();
                if (videoVersions.size() > 0) {
                    mediaItem = new MediaItem(smallThumb.getUrl(), bigThumb.getUrl(), videoVersions.get(0).getUrl());
                    mediaItem.mediaType = 1;
                    mediaItem.fileName = feedItem.getUser().getUsername() + "_" + feedItem.getId() + ".mp4";
                    mediaItem.videoWidth = Integer.parseInt(videoVersions.get(0).getWidth() + "");
                    mediaItem.videoHeight = Integer.parseInt(videoVersions.get(0).getHeight() + "");
                } else {
                    mediaItem = new MediaItem(smallThumb.getUrl(), bigThumb.getUrl(), null);
                    mediaItem.fileName = feedItem.getUser().getUsername() + "_" + feedItem.getId() + ".jpg";
                }
	            Caption caption = feedItem.getCaption();
                mediaItem.caption = caption != null ? caption.getText() : "";
                mediaItem.likeCount = feedItem.getLikeCount() + "";
                mediaItem.code = feedItem.getCode();
                mediaItem.mediaId = feedItem.getId();
                mediaItem.commentCount = feedItem.getCommentCount() + "";
                mediaItem.fullName = feedItem.getUser().getFullName();
                mediaItem.username = feedItem.getUser().getUsername();
                mediaItem.profilePicUrl = feedItem.getUser().getProfilePicUrl();
                mediaItem.userPk = feedItem.getUser().getPk();
                mediaItem.takenAt = feedItem.getTakenAt();
                mediaItem.viewCount = feedItem.getViewCount();
                mediaItem.location = feedItem.getLocation();
                mediaItem.isCarousel = carousel;
                if (carousel) {
                    mediaItem.mediaType = 8;
                    mediaItem.carouselItems = new ArrayList<>();
                    int index = 0;
                    for (CarouselChild carouselChild : carouselChildren) {
                        index++;
                        boolean isVideo = carouselChild.getVideoVersions() != null;
                        List<ImageCandidate> imageCandidates = carouselChild.getImageVersions().getCandidates();
                        CarouselItem carouselItem = new CarouselItem(imageCandidates.get(0).getUrl(), imageCandidates.get(imageCandidates.size() - 1).getUrl(), isVideo, feedItem.getUser().getUsername() + "_" + feedItem.getId() + "_" + index + (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) carouselItem.videoUrl = carouselChild.getVideoVersions().get(0).getUrl();
                        mediaItem.carouselItems.add(carouselItem);
                    }
                }

                extractedItems.add(mediaItem);
            }
        }

        // A refresh drops all earlier pages. The cursor set above points past this first page
        // only.
        items = extractedItems;
        postsAdapter.setItems(items);
        isLoadingMore = false;
        loadingBar.setVisibility(View.GONE);
        isLoading = false;
        loadingCircle.setVisibility(View.GONE);
        // updateEmptyState reads the new items. refreshLayout is not part of the guard above and
        // must already exist by this point.
        updateEmptyState();
        refreshLayout.setRefreshing(false);
    }

    private int postsFailCount, postsParseFailCount;
    private int storiesFailCount, storiesParseFailCount;
    /**
     * Key prefix for the intent extras that describe the stories button's position and size.
     */
    private String animPrefix = "ANIM";
    ImageButton storiesButton;

	/**
	 * Requests the first feed page, using the bare userId without max_id. The same method is
	 * called again on retries and on pull-to-refresh.
	 */
	private void fetchPosts() {
		if (loadingBar == null || MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) return;
        loadingBar.setVisibility(View.VISIBLE);
        isLoading = true;
        loadingCircle.setVisibility(View.VISIBLE);
        // The request goes through ApiClient.signRequest and is enqueued, so the callback runs on
        // an OkHttp thread, not the UI thread.
        MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.feedUrl(userId)).get().build())).enqueue(new PostsCallback());
	}

    class PostsCallback implements Callback {
        /**
         * Carries a parsed page from the network thread to showPosts on the UI thread.
         */
        class PostsRunnable implements Runnable {
            final FeedResponse2 posts;

            PostsRunnable(FeedResponse2 posts) {
                this.posts = posts;
            }

            public void run() {
                showPosts(posts);
            }
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            // The hop to the UI thread is needed because new Handler() binds to the calling
            // thread's Looper, and the OkHttp thread has none. No retry happens when the activity
            // is already gone.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Retry up to three more times, one second apart
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The counter grows inside the delayed block, so failures 1 through 3
                            // refetch and the fourth in a row gives up. Only a later response sets
                            // it back to 0.
                            postsFailCount++;
                            if (postsFailCount < 4) {
                                fetchPosts();
                            } else {
                                if (loadingBar != null && emptyText != null) {
                                    loadingBar.setVisibility(View.GONE);
                                    loadingCircle.setVisibility(View.GONE);
                                    isLoading = false;
                                    isLoadingMore = false;
                                    emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                    if (appContext != null) {
                                        Toast.makeText(appContext, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                    try {
                                        if (refreshLayout != null) refreshLayout.setRefreshing(false);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any response resets the network counter, even one whose body later fails to parse.
            postsFailCount = 0;
            FeedResponse2 posts = null;
            try {
                // The body can be read only once. If a thrown JsonSyntaxException comes out of the conversion, a
                // delayed refetch is scheduled and nothing from this response is shown.
                posts = new com.google.gson.Gson().fromJson(response.body().string(), FeedResponse2.class);
                // Reached only when Gson did not throw. The parse counter is reset here, so parse
                // failures count only when they occur in a row.
                postsParseFailCount = 0;
            } catch (JsonSyntaxException e) {
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                postsParseFailCount++;
                                if (postsParseFailCount < 4) {
                                    fetchPosts();
                                } else {
                                    if (loadingBar != null && emptyText != null) {
                                        loadingBar.setVisibility(View.GONE);
                                        loadingCircle.setVisibility(View.GONE);
                                        isLoading = false;
                                        isLoadingMore = false;
                                        emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                        if (appContext != null) {
                                            Toast.makeText(appContext, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                        try {
                                            if (refreshLayout != null) refreshLayout.setRefreshing(false);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // posts is null after a parse exception, and also when Gson returns null for an empty
            // body. In both cases nothing is shown.
            if (getActivity() != null && posts != null) getActivity().runOnUiThread(new PostsRunnable(posts));
        }
    }

    /**
     * Works like PostsCallback for later pages. Retries rebuild the max_id URL, and giving up
     * hides only the small spinner, leaving the grid and empty text unchanged. isLoadingMore stays
     * true during retries, so scrolling sends no duplicate request.
     */
    class MorePostsCallback implements Callback {
        class MorePostsRunnable implements Runnable {
            final FeedResponse2 morePosts;

            MorePostsRunnable(FeedResponse2 morePosts) {
                this.morePosts = morePosts;
            }

            public void run() {
                addMorePosts(morePosts);
            }
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            morePostsFailCount++;
                            if (morePostsFailCount < 4) {
                                if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null)
                                    return;
                                // This is the same URL the scroll listener builds: the profile's
                                // user id, then "?max_id=" and the encoded nextMaxId, passed to
                                // feedUrl. A retry uses the nextMaxId current at that moment.
                                MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.feedUrl(userId + "?max_id=" + ApiClient.instance.encode(nextMaxId))).get().build())).enqueue(new MorePostsCallback());
                            } else {
                                if (loadingCircle != null) {
                                    loadingCircle.setVisibility(View.GONE);
                                    isLoading = false;
                                    isLoadingMore = false;
                                    if (appContext != null) {
                                        Toast.makeText(appContext, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Same reset rules as the first-page callback: any response clears the network counter
            // and only a clean parse clears the parse counter.
            morePostsFailCount = 0;
            FeedResponse2 morePosts = null;
            try {
                morePosts = new com.google.gson.Gson().fromJson(response.body().string(), FeedResponse2.class);
                morePostsParseFailCount = 0;
            } catch (JsonSyntaxException e) {
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                morePostsParseFailCount++;
                                if (morePostsParseFailCount < 4) {
                                    if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null)
                                        return;
                                    // Same URL as in the network-failure retry, built with the
                                    // cursor current when the retry fires.
                                    MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.feedUrl(userId + "?max_id=" + ApiClient.instance.encode(nextMaxId))).get().build())).enqueue(new MorePostsCallback());
                                } else {
                                    if (loadingCircle != null) {
                                        loadingCircle.setVisibility(View.GONE);
                                        isLoading = false;
                                        isLoadingMore = false;
                                        if (appContext != null) {
                                            Toast.makeText(appContext, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // Reaches addMorePosts only with a parsed page and a live activity.
            if (getActivity() != null && morePosts != null) getActivity().runOnUiThread(new MorePostsRunnable(morePosts));
        }
    }

	/**
	 * Called after the first page. With zero items, the label reads "No Items". Otherwise it is
	 * hidden.
	 */
	private void updateEmptyState() {
		if (items.size() > 0) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setText("No Items");
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the story player for a parsed story group. Any non-empty item list starts the player,
	 * and a null or empty list only shows a toast. The button is re-enabled in both cases.
	 */
	private void openStories(StoryGroup result) {
		if (storiesButton == null || getActivity() == null || appContext == null) return;
        storiesButton.setClickable(true);
        List<FeedItem> stories = result.getItems();
        if (stories != null && !stories.isEmpty()) {
            // The story group goes through the static ProfileInfoProgram.storyData field rather
            // than the intent.
            ProfileInfoProgram.storyData = result;
            Intent intent = new Intent(appContext, StoryPlayerActivity.class);
	        // The button's screen position, width and height go into extras under the ANIM prefix.
	        // position -1 is passed along with them.
	        int[] screenLocation = new int[2];
	        storiesButton.getLocationOnScreen(screenLocation);
	        int orientation = getResources().getConfiguration().orientation;
	        // Button bounds let the player animate in from it
	        intent.putExtra(animPrefix + ".orientation", orientation)
			        .putExtra(animPrefix + ".left", screenLocation[0])
			        .putExtra(animPrefix + ".top", screenLocation[1])
			        .putExtra(animPrefix + ".width", storiesButton.getWidth())
			        .putExtra(animPrefix + ".height", storiesButton.getHeight())
			        .putExtra("position", -1);

	        getActivity().startActivity(intent);
            // Zero resource ids turn off the default activity transition.
            getActivity().overridePendingTransition(0, 0);
        } else {
            Toast.makeText(appContext, "You have no stories", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches stories with the same retry scheme as the other callbacks. While requests and
     * retries run, the stories button stays unclickable, and it is re-enabled when the player
     * opens or the retries give up.
     */
    class StoriesCallback implements Callback {
        class StoriesRunnable implements Runnable {
            final StoryGroup stories;

            StoriesRunnable(StoryGroup stories) {
                this.stories = stories;
            }

            public void run() {
                // Exceptions from openStories are caught and printed, so a failure while building
                // the intent does not crash the UI thread.
                try {
                    openStories(stories);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            storiesFailCount++;
                            if (storiesFailCount < 4) {
                                fetchStories();
                            } else {
                                if (storiesButton != null) {
                                    // Only the final give-up makes the button clickable again.
                                    // Earlier failures retry while it stays disabled.
                                    storiesButton.setClickable(true);
                                    if (appContext != null)
                                        Toast.makeText(appContext, "Unable to fetch stories", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Same reset rules as the other callbacks: the network counter on any response, the
            // parse counter on a clean parse.
            storiesFailCount = 0;
            StoryGroup stories = null;
            try {
                stories = new com.google.gson.Gson().fromJson(response.body().string(), StoryGroup.class);
                storiesParseFailCount = 0;
            } catch (JsonSyntaxException e) {
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                storiesParseFailCount++;
                                if (storiesParseFailCount < 4) {
                                    fetchStories();
                                } else {
                                    if (storiesButton != null) {
                                        storiesButton.setClickable(true);
                                        if (appContext != null)
                                            Toast.makeText(appContext, "error fetching stories", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            if (stories != null && getActivity() != null) getActivity().runOnUiThread(new StoriesRunnable(stories));
        }
    }

	/**
	 * Needs userPk, which applyProfile sets, or which the followers, following or tagged buttons
	 * set to userId. Before either has happened, it only shows a toast.
	 */
	private void fetchStories() {
		if (userPk == null) {
			Toast.makeText(appContext, "Please wait for load profile", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(appContext, "Fetching your stories", Toast.LENGTH_SHORT).show();
            // Disabling the button keeps repeated taps from starting parallel story requests.
            storiesButton.setClickable(false);
			MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.storiesUrl(userPk)).get().build())).enqueue(new StoriesCallback());
		}
	}

	public void clearSelection() {
		postsAdapter.clearSelection();
	}

	@Override
	public void onItemClick(View v, int position) {
		// position must be a valid index into items. The item goes through the static
		// AppUtils.selectedItem rather than the intent.
		final MediaItem item = items.get(position);

		AppUtils.selectedItem = item;

		Intent intent = new Intent();

		// The type picks the screen: 8 opens carousel details, 0 opens image details, and any
		// other value opens video details.
		if (item.mediaType == 8) {
			intent.setClass(appContext, CarouselDetailsProgram.class);
		}  else if (item.mediaType == 0) {
			intent.setClass(appContext, ImageDetailsProgram.class);
		} else {
			intent.setClass(appContext, VideoDetailsProgram.class);
		}

		startActivity(intent);

        // The tab host paces the ads; it is missing when ProfileInfoProgram was started alone.
        if (InitialProgram.instance != null) InitialProgram.instance.recordAdShown();
	}

	/**
	 * Loads the profile header. The guard skips the call before onCreateView has found the loading
	 * bar, or when there is no HTTP client.
	 */
	public void fetchProfile() {
        if (loadingBar == null || MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null)
            return;
		loadingBar.setVisibility(View.VISIBLE);
		isLoading = true;

		MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.profileUrl(userId)).get().build())).enqueue(new ProfileCallback());
	}

	/**
	 * Passes the adapter's current selection to the tab host and then clears it. It relies on
	 * InitialProgram.instance being set.
	 */
	public void downloadSelected() {
		if (postsAdapter != null) {
			ArrayList<MediaItem> selectedItems = postsAdapter.getSelectedItems();
			if (selectedItems.size() > 0) {
				InitialProgram.instance.startDownloads(selectedItems);
				postsAdapter.clearSelection();
			} else {
				Snackbar.make(recyclerView, "Select some items first.", Snackbar.LENGTH_SHORT).show();
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    // instance and appContext are set before super.onCreate. getActivity() is already attached
	    // at this point.
	    instance = this;
	    appContext = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The view is built only once and kept in rootView. Later calls return the same view, so
	    // listeners are not added twice and the profile is not fetched twice.
	    if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_profile, null, false);
            refreshLayout = rootView.findViewById(R.id.swiperefresh);
		    session = new SessionStore(appContext);
		    loadingBar = rootView.findViewById(R.id.google_now);
		    loadingCircle = rootView.findViewById(R.id.pbLoading);
		    emptyText = rootView.findViewById(R.id.tvLoading);
            emptyText.setTypeface(AppUtils.typeface);

            postCountText = rootView.findViewById(R.id.tvPostCount);
            followsCountText = rootView.findViewById(R.id.tvFollowsCount);
            followersCountText = rootView.findViewById(R.id.tvFollowersCount);
            profileImage = rootView.findViewById(R.id.ivProfile);

            rootView.findViewById(R.id.llFollowers).setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		Intent i = new Intent(appContext, ViewLikesActivity.class);
		            i.putExtra("fromFollowers", true);
		            // The fallback is written back into userPk, so later taps and fetchStories see
		            // userId until applyProfile replaces it.
		            if (userPk == null) userPk = userId;
		            i.putExtra("userId", userPk);
		            startActivity(i);
            	}
            });

	        rootView.findViewById(R.id.llFollowing).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        Intent i = new Intent(appContext, ViewLikesActivity.class);
			        i.putExtra("fromFollowing", true);
			        // Falls back to the profile's user id when the profile has not loaded yet.
			        if (userPk == null) userPk = userId;
			        i.putExtra("userId", userPk);
			        startActivity(i);
		        }
	        });

            recyclerView = rootView.findViewById(R.id.recycler_view);

            // The adapter is built on the same items list that addMorePosts appends to.
            postsAdapter = new ImageGridAdapter(appContext, items);
		    postsAdapter.setOnItemClickListener(this);
		    postsAdapter.setSelectionListener(new SelectionListener() {
			    @Override
			    public void onSelectionChanged(boolean hasSelection) {
				    inSelectionMode = hasSelection;
				    // The host's select-all button is updated only when this fragment sits inside
				    // the tab host.
				    if (getActivity() instanceof InitialProgram) InitialProgram.instance.setSelectAllVisible(inSelectionMode);
			    }
		    });
            // A three-column grid with a spacing of 5 between cells.
            recyclerView.addItemDecoration(new GridSpacingDecoration(5));
            NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(appContext, 3);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(postsAdapter);
		    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			    @Override
			    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				    super.onScrollStateChanged(recyclerView, newState);
			    }

			    @Override
			    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				    super.onScrolled(recyclerView, dx, dy);
				    // A page is requested when the last laid-out child is the adapter's last item.
				    // With 30 items, position 29 equals 30 minus 1, so a request is sent.
				    if (layoutManager.getChildCount() > 0) {
					    if (!isLoadingMore && nextMaxId != null) {
						    int lastChildIndex = layoutManager.getChildCount() - 1;
						    View lastVisibleItemView = layoutManager.getChildAt(lastChildIndex);
						    int pos = layoutManager.getPosition(lastVisibleItemView);
						    // Load the next page once the last item is on screen
						    if (pos == postsAdapter.getItemCount() - 1) {
							    isLoadingMore = true;
							    loadingCircle.setVisibility(View.VISIBLE);
							    // The next-page URL appends "?max_id=" and the encoded cursor to
							    // userId before feedUrl builds the full address.
							    MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.feedUrl(userId + "?max_id=" + ApiClient.instance.encode(nextMaxId))).get().build())).enqueue(new MorePostsCallback());
						    }
					    }
				    }
			    }
		    });
            // getArguments() must not be null here. ProfileInfoProgram gives another user's id;
            // without one (the profile tab) the profile is the session user's.
            userId = getArguments().getString("userId", session.getUserId());
            // Bookmarks are only the session user's own.
            if (!userId.equals(session.getUserId())) rootView.findViewById(R.id.btnBookmarks).setVisibility(View.GONE);

            // Starts the profile, posts chain. The pull-to-refresh listener is attached only
            // later, in applyProfile.
            fetchProfile();

            rootView.findViewById(R.id.btnBookmarks).setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
		            Intent i = new Intent(appContext, CollectionsProgram.class);
		            i.putExtra("isBookmarks", true);
		            startActivity(i);

                    if (InitialProgram.instance != null) InitialProgram.instance.recordAdShown();
            	}
            });

	        rootView.findViewById(R.id.btnTagged).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        Intent i = new Intent(appContext, HashTagImagesProgram.class);
			        i.putExtra("isTagged", true);
			        if (userPk == null) userPk = userId;
			        i.putExtra("pk", userPk);
			        // The user name is passed only for someone other than the session user, and
			        // only once the profile has loaded.
			        if (username != null && !userId.equals(session.getUserId())) i.putExtra("userName", username);
			        startActivity(i);

			        if (InitialProgram.instance != null) InitialProgram.instance.recordAdShown();
		        }
	        });

            storiesButton = rootView.findViewById(R.id.btnStories);

            // Each tap calls fetchStories, which turns the button off until the request ends.
            storiesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchStories();
                }
            });
        }

        return rootView;
    }

	@Override
	public void onResume() {
		// The tab host's download and select-all act on the profile fragment shown last.
		instance = this;
		// Shows "My Profile" ("Profile" in ProfileInfoProgram) until applyProfile has set username.
		((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("" + (username != null ? username : getActivity() instanceof InitialProgram ? "My Profile" : "Profile"));
		((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0.0F);
		// Select-all and the archive menu are the tab host's; ProfileInfoProgram has neither.
		if (getActivity() instanceof InitialProgram) InitialProgram.instance.setSelectAllVisible(inSelectionMode);

		if (getActivity() instanceof InitialProgram && InitialProgram.instance.optionsMenu != null) {
			InitialProgram.instance.optionsMenu.findItem(R.id.action_archived).setVisible(true);
			InitialProgram.instance.optionsMenu.findItem(R.id.action_popular).setVisible(false);
		}

		// Taking focus is what lets the key listener below receive the back key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Back leaves selection mode before leaving the screen
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && postsAdapter != null && postsAdapter.viewMode != View.GONE) {
					// View.GONE is the normal mode; back from any other adapter mode returns to it.
					postsAdapter.setViewMode(View.GONE);
					postsAdapter.clearSelection();
					consumed = true;
				}
				return consumed;
			}
		});

		super.onResume();
	}

	@Override
	public void onStop() {
		try {
			if (getActivity() instanceof InitialProgram && InitialProgram.instance.optionsMenu != null) {
				InitialProgram.instance.optionsMenu.findItem(R.id.action_archived).setVisible(false);
				InitialProgram.instance.optionsMenu.findItem(R.id.action_popular).setVisible(true);
			}
		} catch(Exception e) {

		}

		try {
			// Stops any refresh spinner left running when the screen goes away.
			if (refreshLayout != null) refreshLayout.setRefreshing(false);
		} catch (Exception e) {

		}

		super.onStop();
	}

    /**
     * Loads the profile header. A parse failure or network failure retries fetchProfile, and only
     * a response whose status is "ok" reaches applyProfile.
     */
    class ProfileCallback implements Callback {
    	/**
    	 * Carries the parsed profile from the network thread to applyProfile on the UI thread.
    	 */
    	class ProfileRunnable implements Runnable {
		    final UrlResponse profile;

		    ProfileRunnable(UrlResponse profile) {
			    this.profile = profile;
		    }

		    public void run() {
		    	applyProfile(profile);
		    }
	    }

	    /**
	     * Fills the header, then starts the post feed, so posts are requested only after a profile
	     * has loaded. The guard drops the result when the view or activity is gone.
	     */
	    private void applyProfile(UrlResponse result) {
		    if (loadingBar == null || loadingCircle == null || appContext == null || getActivity() == null) return;
		    final Author author = result.getUser();
		    // Replaces any userId fallback that the button handlers stored earlier.
		    userPk = author.getPk();
		    profilePicUrl = author.getProfilePicUrl();
		    // The small picture is loaded through ImageTransform into the header image.
		    Picasso.with(appContext).load(profilePicUrl).transform(new ImageTransform()).into(profileImage);
		    username = author.getDisplayName();
		    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(username);
		    postCountText.setText("" + AppUtils.formatCount(author.getMediaCount(), 0));
		    followersCountText.setText("" + AppUtils.formatCount(author.getFollowerCount(), 0));
		    followsCountText.setText("" + AppUtils.formatCount(author.getFollowingCount(), 0));

		    loadingBar.setVisibility(View.GONE);
		    isLoading = false;

		    loadingCircle.setVisibility(View.GONE);

		    fetchPosts();

            // The refresh listener is registered only here, so pull-to-refresh does nothing until
            // the profile has loaded.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    fetchPosts();
                }
            });

		    try {
			    // The HD info is read as a Gson LinkedTreeMap. Any exception, such as a null value
			    // or a different type, leaves hdPicUrl as it was.
			    final com.google.gson.internal.LinkedTreeMap hdPicObj = (com.google.gson.internal.LinkedTreeMap) author.getHdProfilePicInfo();
			    hdPicUrl = (String) hdPicObj.get("url");
		    } catch (Exception e) {
		    }
		    // Without an HD URL, the header picture gets no click handler and no dialog is
		    // offered.
		    if (hdPicUrl != null) {
			    profileImage.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    // A random suffix from 0 to 999 is added to the user name, for example
					    // "u_417", so repeated saves usually get different files.
					    final String baseName = author.getUsername() + "_" + new Random().nextInt(1000);
					    showHdPicDialog(baseName, hdPicUrl);
				    }
			    });
		    }
	    }

	    @Override
        public void onFailure(Call call, final IOException e) {
		    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
				    new Handler().postDelayed(new Runnable() {
					    @Override
					    public void run() {
						    // Same count as the other callbacks: three retries one second apart,
						    // then a message. The spinner does not need hiding, since the profile
						    // request never shows it.
						    profileFailCount++;
						    if (profileFailCount < 4) {
							    fetchProfile();
						    } else {
							    if (loadingBar != null && emptyText != null) {
								    loadingBar.setVisibility(View.GONE);
								    isLoading = false;
								    isLoadingMore = false;
								    emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                    if (appContext != null) {
                                        Toast.makeText(appContext, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                    try {
                                        if (refreshLayout != null) refreshLayout.setRefreshing(false);
                                    } catch (Exception e) {

                                    }
							    }
						    }
					    }
				    }, 1000);
			    }
		    });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
	        // Any response resets the network counter. The parse counter is reset only when Gson
	        // does not throw.
	        profileFailCount = 0;

            UrlResponse result = null;
            try {
                result = new com.google.gson.Gson().fromJson(response.body().string(), UrlResponse.class);
	            profileParseFailCount = 0;
            } catch (JsonSyntaxException e) {
	            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
			            new Handler().postDelayed(new Runnable() {
				            @Override
				            public void run() {
					            profileParseFailCount++;
					            if (profileParseFailCount < 4) {
						            fetchProfile();
					            } else {
						            if (loadingBar != null && emptyText != null) {
							            loadingBar.setVisibility(View.GONE);
							            isLoading = false;
							            isLoadingMore = false;
							            emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                        if (appContext != null) {
                                            Toast.makeText(appContext, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                        try {
                                            if (refreshLayout != null) refreshLayout.setRefreshing(false);
                                        } catch (Exception e) {

                                        }
						            }
					            }
				            }
			            }, 1000);
		            }
	            });
            }
            // A body with any status other than "ok" is dropped here, with no retry.
            if (result != null && result.getStatus().equals("ok") && getActivity() != null) getActivity().runOnUiThread(new ProfileRunnable(result));
        }
    }
}
