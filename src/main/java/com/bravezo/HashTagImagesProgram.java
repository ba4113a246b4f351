/*
 * Shows a three-column grid of posts from one feed, picked by intent extras: a place, the popular
 * feed, the archive, a saved collection, a user's tagged photos, or a hashtag. loadFeed sends a
 * signed OkHttp request, Gson parses the body on OkHttp's thread, and the page is posted to the UI
 * thread. There replaceFeed or replaceTaggedFeed turn each post into a MediaItem for
 * ImageGridAdapter, and scrolling to the last cell requests the next page with nextMaxId for
 * appendFeed or appendTaggedFeed to add. Selected items are downloaded either by ForegroundService
 * or by DownloadController inside a reused progress dialog that also hosts an ad panel. Retry
 * counters, the paging cursor and isLoadingMore are fields shared by all four callback classes,
 * and ad rotation counters live in SharedPreferences so they carry across screens.
 */
package com.bravezo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.AdapterCallbacks;
import com.adapters.GridSpacingDecoration;
import com.adapters.ImageGridAdapter;
import com.adapters.NpaGridLayoutManager;
import com.listeners.SelectionListener;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.sliding.ShiningButton;
import com.swipebacklayout.SwipeBackActivity;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import zx.xz.AdItem;
import zx.xz.ApiClient;
import zx.xz.AppUtils;
import zx.xz.Caption;
import zx.xz.CarouselChild;
import zx.xz.CarouselItem;
import zx.xz.DownloadController;
import zx.xz.DownloadRequest;
import zx.xz.FeedItem;
import zx.xz.FeedResponse;
import zx.xz.FeedResponse2;
import zx.xz.ForegroundService;
import zx.xz.ImageCandidate;
import zx.xz.MediaContainer;
import zx.xz.MediaItem;
import zx.xz.VideoVersion;

/**
 * Acts as the grid's item click listener and as the single click listener shared by the download
 * dialog buttons and the app's own ad views, which onClick tells apart by view id.
 */
public class HashTagImagesProgram extends SwipeBackActivity implements AdapterCallbacks.OnItemClickListener, View.OnClickListener{

    ImageGridAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Paging cursor from the last parsed page; null means there is no further page, and onScrolled
     * then never starts a fetch.
     */
    String nextMaxId;
    /**
     * Counts JSON parse failures of first-page loads; reset on a successful parse, and the fourth
     * consecutive failure stops retrying.
     */
    int refreshParseRetries;
    /**
     * Same role as refreshParseRetries, but for next-page loads.
     */
    int moreParseRetries;
    /**
     * Counts network failures of first-page loads; reset on any response, and the fourth
     * consecutive failure gives up and sets it back to 0.
     */
    int refreshFailRetries;
    /**
     * Counts network failures of next-page loads; reset on any response, and the fourth
     * consecutive failure gives up.
     */
    int moreFailRetries;
    /**
     * Hashtag last passed to loadFeed; retries and next-page requests read it to rebuild the
     * hashtag URL.
     */
    String tagName;
    CircularProgressBar loadingSpinner;
    /**
     * True while a next-page request is in flight, so further scroll events don't queue
     * duplicates; cleared when a page is applied or a request gives up.
     */
    boolean isLoadingMore;
    MenuItem selectAllItem;
    Dialog downloadDialog;
    /**
     * Position in MyApplication.cachedAds of the own ad shown last, seeded from the adCount
     * preference and advanced by showCustomAd.
     */
    int adIndex;
    /**
     * Set when an ad is put into the dialog's panel, cleared when the dialog is dismissed.
     */
    boolean isAdShowing;
    private View downloadingView;
    private View finishedView;
    NativeAppInstallAd nativeAd;
    AdLoader adLoader;
    /**
     * Number of item clicks counted before countAdShow shows an interstitial; read from
     * preferences, default 1.
     */
    int showAdAfter;
    /**
     * Threshold for nativeAdCount: while the stored count is at most this value, maybeShowAd loads
     * an SDK ad rather than an own cached ad; default 3.
     */
    int showMyNativeAdAfter;
    private boolean nativeAdsEnabled;
    private String nativeAdId;
    private boolean adsHidden;
    private String collectionId;
    String latitude;
    String longitude;
    String placeName;
    String locationId;
    boolean isTagged;
    private String userPk;
    /**
     * Set by showAdPanel so an SDK ad that finishes loading while the dialog is open doesn't
     * replace the own ad already in the panel; cleared on dismiss.
     */
    private boolean suppressDialogAd;
    boolean isFetchingMore;
    boolean isPopular;
    boolean isArchived;
    boolean isBookmarks;
    boolean isPlaceSearch;
    SmoothProgressBar progressBar;
    View downloadButton;
    /**
     * When true, dismissing the dialog prepares the next ad at once; when false it releases the
     * current ad and empties the panel.
     */
    boolean continueDialogAds;
    /**
     * Ad panel inside the download dialog; its height is animated from code rather than set by the
     * layout.
     */
    RelativeLayout adContainer;
    /**
     * True once showCustomAd has put an own cached ad into adContainer; loadNativeAd sets it back
     * to false. The download button reads it to choose between revealing that panel and rendering
     * an SDK ad.
     */
    boolean nativeAdShown;
    /**
     * Target of the own ad currently shown, opened by onClick.
     */
    String adLink;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private TextView loadingText;
    private AdView bannerAdView;
    /**
     * Posts the grid shows; a refresh replaces this list, paging appends to it, and onItemClick
     * indexes it by adapter position.
     */
    ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * Reads ad settings and the feed kind from preferences and intent, wires the grid, paging,
     * pull-to-refresh, the download dialog and the download button, then starts the first page
     * load and prepares the first ad. The dialog and adContainer are created here, so every later
     * use of them relies on onCreate having run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hash_tag_images_avtivity);
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
        // The editor is kept and reused for every counter write on this screen; each write is
        // followed by commit, which saves synchronously.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        showAdAfter = prefs.getInt("showAdAfter", 1);
        showMyNativeAdAfter = prefs.getInt("showMyNativeAdAfter", 3);
        // hideAd true skips the banner and maybeShowAd, and unlocks select-all in
        // onOptionsItemSelected.
        adsHidden = prefs.getBoolean("hideAd", false);
        nativeAdsEnabled = prefs.getBoolean("nativeEnabled", false);
        nativeAdId = prefs.getString("nativeId", getResources().getString(R.string.na));
        continueDialogAds = prefs.getBoolean("continueDialogAds", true);
        // The banner view is only looked up and loaded when ads are shown, so bannerAdView stays
        // null otherwise; onPause, onResume and onDestroy check for that null.
        if (!adsHidden){
            bannerAdView = findViewById(R.id.adView);
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner is made visible only once an ad arrives; a failed load never
                    // changes its visibility.
                    bannerAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
            bannerAdView.loadAd(new AdRequest.Builder().build());
        }
        downloadButton = findViewById(R.id.btn_download);
        loadingSpinner = findViewById(R.id.pbLoading);
        progressBar = findViewById(R.id.spb);
        loadingText = findViewById(R.id.tvLoading);
        loadingText.setTypeface(AppUtils.typeface);
        // The feed kind comes from boolean extras; more than one may be set, and the order of the
        // title and URL ternaries decides which one wins.
        isPopular = getIntent().getBooleanExtra("popular", false);
        isArchived = getIntent().getBooleanExtra("isArchived", false);
        isBookmarks = getIntent().getBooleanExtra("isBookmarks", false);
        isTagged = getIntent().getBooleanExtra("isTagged", false);
        // Fallback label for the tagged title when no userName extra is given.
        String userName = "me";
        if (isTagged) {
            userPk = getIntent().getStringExtra("pk");
            if (getIntent().hasExtra("userName")) {
                 userName = getIntent().getStringExtra("userName");
            }
        }
        placeName = getIntent().getStringExtra("placeName");
        collectionId = getIntent().getStringExtra("collectionId");
        String collectionName = getIntent().getStringExtra("collectionName");
        latitude = getIntent().getStringExtra("lat");
        longitude = getIntent().getStringExtra("lng");
        locationId = getIntent().getStringExtra("locId");
        // A place search is signalled only by a non-null placeName extra, and it outranks every
        // boolean flag above.
        isPlaceSearch = (placeName != null);
        final String tagLabel = getIntent().getStringExtra("tagName");
        // Title precedence is place, popular, archived, bookmarks, tagged, then hashtag. With
        // popular and isTagged both true the title is "Popular", and loadFeed picks the popular
        // URL by the same order.
        getSupportActionBar().setTitle(isPlaceSearch ? placeName : isPopular ? "Popular" : isArchived ? "Archived" : isBookmarks ? "Bookmarks(" + collectionName + ")" : isTagged ? "Photos of " + userName : "#" + tagLabel);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.recycler_view);
        adapter = new ImageGridAdapter(getApplicationContext(), items);
        adapter.setOnItemClickListener(this);
        // Shows or hides the select-all menu item as the adapter's selection changes;
        // selectAllItem is set in onCreateOptionsMenu.
        adapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelectionChanged(boolean showSelectAll) {
                selectAllItem.setVisible(showSelectAll);
            }
        });
        recyclerView.addItemDecoration(new GridSpacingDecoration(5));
        // Three columns; the same manager instance is captured by the scroll listener to find the
        // last attached child.
        final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Infinite scroll: each scroll event checks whether the last cell of the data set is
        // attached and, if so, fetches the next page.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // No fetch on an empty grid, while one is already running, or after a page that
                // returned no cursor.
                if (layoutManager.getChildCount() > 0 && !isLoadingMore && nextMaxId != null) {
                    // The last attached child is taken as the bottom-most visible cell, and its
                    // adapter position is compared with the last index. With 30 items, a last
                    // child at position 29 triggers a fetch; at 28 it does not.
                    int lastVisibleItemIndex = layoutManager.getChildCount() - 1;
                    View lastVisibleItem = layoutManager.getChildAt(lastVisibleItemIndex);
                    int position = layoutManager.getPosition(lastVisibleItem);
                    boolean isLastItemVisible = position == adapter.getItemCount() - 1;
                    if (isLastItemVisible) {
                        // Both flags are set before the request is queued, so later scroll events
                        // of the same gesture see isLoadingMore and do nothing.
                        isLoadingMore = true;
                        isFetchingMore = true;
                        loadingSpinner.setVisibility(View.VISIBLE);
                        // Builds the same feed URL as loadFeed, adds the cursor as an encoded
                        // max_id query, signs the request and queues it. Bookmarks pages go to
                        // MoreFeedCallback, whose FeedResponse entries wrap the post; every other
                        // feed goes to MoreTaggedFeedCallback with FeedResponse2.
                        MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url((isPlaceSearch ? ApiClient.instance.locationFeedUrl(locationId) : isPopular ? ApiClient.instance.popularFeedUrl() : isArchived ? ApiClient.instance.archivedFeedUrl() : isBookmarks ? ApiClient.instance.collectionFeedUrl(collectionId) : isTagged ? ApiClient.instance.taggedFeedUrl(userPk) : ApiClient.instance.hashtagFeedUrl(tagName)) + "?max_id=" + ApiClient.instance.encode(nextMaxId)).get().build())).enqueue(isBookmarks ? new MoreFeedCallback() : new MoreTaggedFeedCallback());
                    }
                }
            }
        });
        // First page load; tagLabel is final so the refresh listener can reuse it.
        loadFeed(tagLabel);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        // Pull-to-refresh reloads page one, which replaces the list and resets the cursor in
        // replaceFeed or replaceTaggedFeed.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeed(tagLabel);
            }
        });
        // Restores the own-ad rotation so each new screen continues after the ad shown last.
        adIndex = prefs.getInt("adCount", 0);
        // One dialog is built here and reused for every download started from this screen; its
        // panes are reset at each start.
        View view = getLayoutInflater().inflate(R.layout.download_progress_dialog, null);

        downloadDialog = new Dialog(HashTagImagesProgram.this, R.style.CustomDialogTheme);
        downloadDialog.setContentView(view);
        // Not cancelable, so back and outside taps leave it open; the button handlers in onClick
        // dismiss it.
        downloadDialog.setCancelable(false);
        // Dismissal ends the ad-showing state and hides the panel, then either readies the next ad
        // for the next download or tears the current one down.
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isAdShowing = false;
                suppressDialogAd = false;
                adContainer.setVisibility(View.GONE);
                // maybeShowAd can load an SDK ad or place an own ad into adContainer ahead of
                // time; the panel stays hidden until the next download click reveals it.
                if(continueDialogAds) {
                    maybeShowAd();
                } else {
                    // Releases the SDK ad, so the next download click finds nativeAd null and
                    // renders nothing unless a new ad has loaded.
                    if (nativeAd != null) {
                        nativeAd.destroy();
                        nativeAd = null;
                    }
                    adContainer.removeAllViews();
                    // Height 0 together with nativeAdShown false leaves the panel holding nothing
                    // for the next download.
                    adContainer.getLayoutParams().height = 0;
                    nativeAdShown = false;
                }
            }
        });
        // The dialog's two panes and the ad panel are taken from the inflated view passed to
        // setContentView.
        downloadingView = view.findViewById(R.id.llDownloading);
        finishedView = view.findViewById(R.id.llFinished);
        adContainer = view.findViewById(R.id.llAd);
        // Both dialog buttons route to this activity's onClick.
        view.findViewById(R.id.btnDone).setOnClickListener(this);
        view.findViewById(R.id.btnView).setOnClickListener(this);
        // Download button: takes the adapter's selection and sends it either to the background
        // service or to DownloadController with the progress dialog, chosen by the hideDialog
        // preference.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    final ArrayList<MediaItem> selected = adapter.getSelectedItems();
                    if (selected.size() > 0) {
                        // hideDialog true skips the dialog and its ad panel entirely.
                        if (prefs.getBoolean("hideDialog", false)) {
                            Intent downloadIntent = new Intent(HashTagImagesProgram.this, ForegroundService.class);
                            downloadIntent.setAction("com.bravezo.foregroundservice.action.startforeground");
                            // One request per file; a carousel adds one per child, so this list
                            // can be longer than the selection.
                            ArrayList<DownloadRequest> downloads = new ArrayList<>();
                            for (MediaItem item : selected) {
                                DownloadRequest request;
                                // A carousel (8) queues each of its children, as in the dialog
                                // path. Only mediaType 1 is queued with its video URL and the video
                                // flag. Every other item goes by imageUrl.
                                if (item.mediaType == 8) {
                                    downloads.addAll(DownloadController.toRequests(item));
                                    continue;
                                }
                                if (item.mediaType == 1) {
                                    request = new DownloadRequest(item.videoUrl, item.fileName, true);
                                } else {
                                    request = new DownloadRequest(item.imageUrl, item.fileName, false);
                                }
                                downloads.add(request);
                            }
                            // The ArrayList goes through putExtra as a Serializable extra under
                            // listSources.
                            downloadIntent.putExtra("listSources", downloads);
                            startService(downloadIntent);
                            // startService only queues the start, so ForegroundService.isRunning
                            // still tells whether a service was already running before this click;
                            // in that case the files join its queue.
                            Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();

                        } else {
                            // Dialog path: the callback swaps the dialog panes on success and
                            // reports failure or queueing with a snackbar.
                            DownloadController downloadController = new DownloadController(HashTagImagesProgram.this, new DownloadController.DownloadCallback() {
                                @Override
                                public void onDownloadFinished() {
                                    finishedView.setVisibility(View.VISIBLE);
                                    downloadingView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onDownloadFailed(boolean isCancelled) {
                                    if (isCancelled) {
                                        Snackbar.make(recyclerView, "Download Cancelled", Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        Snackbar.make(recyclerView, "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onQueued() {
                                    Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
                                }
                            });
                            // Resets the reused dialog to its downloading pane; onDownloadFinished
                            // later swaps in the finished pane.
                            finishedView.setVisibility(View.GONE);
                            downloadingView.setVisibility(View.VISIBLE);
                            downloadController.startDownload(selected, adsHidden, downloadDialog);
                            // If an own ad was placed ahead of time, only the panel is revealed;
                            // otherwise an SDK ad that has already loaded is rendered. With
                            // neither, the panel stays hidden unless an SDK ad loads while the
                            // dialog is open.
                            if (nativeAdShown) {
                                showAdPanel();
                            } else {
                                if (nativeAd != null) {
                                    showInstallAd(nativeAd);
                                }
                            }
                        }
                        // The selection is cleared on both paths once the items have been handed
                        // off.
                        adapter.clearSelection();
                    } else {
                        Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        // Prepares an ad right away so one can be ready when the first download dialog opens.
        maybeShowAd();
    }

    /**
     * Binds a loaded app-install ad into the ad_app_install layout and slides the panel open
     * inside the dialog. Asset views are registered with the ad view and filled before setNativeAd
     * attaches the ad.
     */
    private void showInstallAd(NativeAppInstallAd nativeAppInstallAd) {
        isAdShowing = true;
        NativeAppInstallAdView adView = (NativeAppInstallAdView) getLayoutInflater()
                .inflate(R.layout.ad_app_install, null);
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setMediaView(adView.findViewById(R.id.appinstall_media));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((ShiningButton) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        adView.setNativeAd(nativeAppInstallAd);
        adContainer.setBackgroundResource(R.drawable.white_threedp);

        Animation slideUp = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Animation frames can arrive after the activity is gone; the guard keeps them
                // from touching its views.
                if (!isActivityGone()) {
                    // Height grows linearly with interpolatedTime toward the screen height minus
                    // the dialog margin. With a 1920 px screen and a 320 px margin the target is
                    // 1600 px, and at interpolatedTime 0.25 the panel is 400 px tall; the cast
                    // drops fractions.
                    adContainer.getLayoutParams().height = (int) ((AppUtils.screenHeight - getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);
                    adContainer.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // 300 ms here, against 100 ms in showAdPanel.
        slideUp.setDuration(300);
        adContainer.startAnimation(slideUp);
        adContainer.setVisibility(View.VISIBLE);
        // Clearing first keeps an own ad or an earlier SDK ad from staying beside the new one.
        adContainer.removeAllViews();
        adContainer.addView(adView);

    }

    /**
     * Starts a first-page request for the current feed kind. The response replaces the grid
     * through replaceFeed or replaceTaggedFeed, and failures come back through the same callback's
     * retry logic, which calls this method again.
     */
    private void loadFeed(String tagName) {
        // Without the application or its HTTP client, nothing is requested and no progress bar is
        // shown.
        if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
            return;
        }
        // Stored so retries and next-page requests can rebuild the hashtag URL without the
        // argument.
        this.tagName = tagName;
        // URL precedence matches the title: place, popular, archived, bookmarks, tagged, hashtag.
        // Only bookmarks use FeedCallback; every other feed is parsed as FeedResponse2 by
        // TaggedFeedCallback.
        MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url(isPlaceSearch ? ApiClient.instance.locationFeedUrl(locationId) : isPopular ? ApiClient.instance.popularFeedUrl() : isArchived ? ApiClient.instance.archivedFeedUrl() : isBookmarks ? ApiClient.instance.collectionFeedUrl(collectionId) : isTagged ? ApiClient.instance.taggedFeedUrl(userPk) : ApiClient.instance.hashtagFeedUrl(this.tagName)).get().build())).enqueue(isBookmarks ? new FeedCallback() : new TaggedFeedCallback());
        // The request runs on OkHttp's thread, so the bar is shown before any result can be
        // applied; the replace methods and the give-up path hide it.
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Turns one FeedResponse page into MediaItems, replaces the displayed list, then resets paging
     * from the page's cursor. The four conversion methods share one mapping and differ only in
     * response type, whether entries are unwrapped with getMedia, and replace versus append, so a
     * change to the mapping belongs in all four.
     */
    private void replaceFeed(final FeedResponse feed) {
        // Returns silently if any view is missing, leaving the page unused.
        if (adapter == null || loadingText == null || progressBar == null || loadingSpinner == null) {
            return;
        }
        final ArrayList<MediaItem> items = new ArrayList<>();
        List<FeedItem> feedItems = new ArrayList<>();
        // Primary items come first and keep their order ahead of the regular items in the grid.
        feedItems.addAll(feed.getPrimaryItems());
        feedItems.addAll(feed.getItems());
        for (final FeedItem entry : feedItems) {
            // Entries of this response wrap the post; getMedia unwraps it.
            final FeedItem fi = entry.getMedia();
            boolean isCarousel = false;
            // Cover images are the post's own image versions or, for a carousel, its first
            // child's.
            MediaContainer mediaContainer = fi.getImageVersions();
            final List<CarouselChild> children = fi.getCarouselMedia();
            if (children != null) {
                mediaContainer = children.get(0).getImageVersions();
                isCarousel = true;
            }
            // A post with no image versions and no carousel is skipped.
            if (mediaContainer != null) {
                // The first candidate is passed as the main image and the last as the thumbnail;
                // with a single candidate both are the same.
                ImageCandidate imageCandidate = mediaContainer.getCandidates().get(0);
                ImageCandidate thumbContainer = mediaContainer.getCandidates().get(mediaContainer.getCandidates().size() - 1);
                List<VideoVersion> videoVersions = fi.getVideoVersions();
                MediaItem item = null;
                // Any video version makes the post a video with mediaType 1, using the first
                // version's URL and size; otherwise mediaType is not set here.
                if (videoVersions.size() > 0) {
                    item = new MediaItem(imageCandidate.getUrl(), thumbContainer.getUrl(), videoVersions.get(0).getUrl());
                    item.mediaType = 1;
                    // File names join username and post id: user "sample" and id "123" give
                    // sample_123.mp4, or sample_123.jpg for an image.
                    item.fileName = fi.getUser().getUsername() + "_" + fi.getId() + ".mp4";
                    // Width and height go through a string and are parsed back into ints.
                    item.videoWidth = Integer.parseInt(videoVersions.get(0).getWidth() + "");
                    item.videoHeight = Integer.parseInt(videoVersions.get(0).getHeight() + "");
                } else {
                    item = new MediaItem(imageCandidate.getUrl(), thumbContainer.getUrl(), null);
                    item.fileName = fi.getUser().getUsername() + "_" + fi.getId() + ".jpg";
                }
                Caption c = fi.getCaption();
                // A missing caption becomes an empty string rather than null.
                item.caption = c != null ? c.getText() : "";
                // Counts are kept as strings: a comment count of 42 is stored as "42".
                item.commentCount = fi.getCommentCount() + "";
                item.code = fi.getCode();
                item.mediaId = fi.getId();
                item.likeCount = fi.getLikeCount() + "";
                item.profilePicUrl = fi.getUser().getProfilePicUrl();
                item.username = fi.getUser().getUsername();
                item.fullName = fi.getUser().getFullName();
                item.isPrivate = fi.getUser().isPrivate();
                item.takenAt = fi.getTakenAt();
                item.saved = fi.isSaved();
                item.liked = fi.hasLiked();
                item.isCarousel = isCarousel;
                item.userPk = fi.getUser().getPk();
                // A carousel ends as mediaType 8 even if the video check above set 1, and gets one
                // CarouselItem per child.
                if (isCarousel) {
                    item.mediaType = 8;
                    item.carouselItems = new ArrayList<>();
                    // index is incremented before use, so child names start at 1.
                    int index = 0;
                    for (CarouselChild child : children) {
                        index++;
                        // A child counts as video when its video versions are present at all,
                        // whereas the parent checks the list size.
                        final boolean isChildVideo = child.getVideoVersions() != null;
                        final List<ImageCandidate> imageCandidates = child.getImageVersions().getCandidates();
                        // Child file names add the index: the second child of post 123 by
                        // "sample", if it is a video, is named sample_123_2.mp4.
                        final CarouselItem ci = new CarouselItem(imageCandidates.get(0).getUrl(), imageCandidates.get(imageCandidates.size() - 1).getUrl(), isChildVideo, fi.getUser().getUsername() + "_" + fi.getId() + "_" + index + (isChildVideo ? ".mp4" : ".jpg"));
                        if (isChildVideo) {
                            ci.videoUrl = child.getVideoVersions().get(0).getUrl();
                        }
                        item.carouselItems.add(ci);
                    }

                }
                items.add(item);
            }
        }
        // The field now points to the new list; the old one is dropped.
        this.items = items;
        loadingText.setVisibility(View.GONE);

        // Clears any paging flag left from before the refresh.
        isLoadingMore = false;
        adapter.setItems(this.items);
        // A null cursor stops further paging until the next refresh.
        nextMaxId = feed.getNextMaxId();
        progressBar.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        // Shows "No Items" and hides the download button when the page produced nothing.
        updateEmptyState();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Same conversion as replaceFeed for FeedResponse2 pages, used by every feed but bookmarks;
     * its entries are the posts themselves, with no getMedia unwrapping.
     */
    private void replaceTaggedFeed(final FeedResponse2 feed) {
        if (adapter == null || loadingText == null || progressBar == null || loadingSpinner == null) {
            return;
        }
        final ArrayList<MediaItem> items = new ArrayList<>();
        List<FeedItem> feedItems = new ArrayList<>();
        feedItems.addAll(feed.getPrimaryItems());
        feedItems.addAll(feed.getItems());
        // Each entry is used as the post directly.
        for (final FeedItem fi : feedItems) {
            boolean isCarousel = false;
            MediaContainer mediaContainer = fi.getImageVersions();
            final List<CarouselChild> children = fi.getCarouselMedia();
            if (children != null) {
                mediaContainer = children.get(0).getImageVersions();
                isCarousel = true;
            }
            if (mediaContainer != null) {
                ImageCandidate imageCandidate = mediaContainer.getCandidates().get(0);
                ImageCandidate thumbContainer = mediaContainer.getCandidates().get(mediaContainer.getCandidates().size() - 1);
                List<VideoVersion> videoVersions = fi.getVideoVersions();
                MediaItem item = null;
                if (videoVersions.size() > 0) {
                    item = new MediaItem(imageCandidate.getUrl(), thumbContainer.getUrl(), videoVersions.get(0).getUrl());
                    item.mediaType = 1;
                    item.fileName = fi.getUser().getUsername() + "_" + fi.getId() + ".mp4";
                    item.videoWidth = Integer.parseInt(videoVersions.get(0).getWidth() + "");
                    item.videoHeight = Integer.parseInt(videoVersions.get(0).getHeight() + "");
                } else {
                    item = new MediaItem(imageCandidate.getUrl(), thumbContainer.getUrl(), null);
                    item.fileName = fi.getUser().getUsername() + "_" + fi.getId() + ".jpg";
                }
                Caption c = fi.getCaption();
                item.caption = c != null ? c.getText() : "";
                item.commentCount = fi.getCommentCount() + "";
                item.code = fi.getCode();
                item.mediaId = fi.getId();
                item.likeCount = fi.getLikeCount() + "";
                item.profilePicUrl = fi.getUser().getProfilePicUrl();
                item.username = fi.getUser().getUsername();
                item.fullName = fi.getUser().getFullName();
                item.isPrivate = fi.getUser().isPrivate();
                item.takenAt = fi.getTakenAt();
                item.saved = fi.isSaved();
                item.liked = fi.hasLiked();
                item.isCarousel = isCarousel;
                item.userPk = fi.getUser().getPk();
                if (isCarousel) {
                    item.mediaType = 8;
                    item.carouselItems = new ArrayList<>();
                    int index = 0;
                    for (CarouselChild child : children) {
                        index++;
                        final boolean isChildVideo = child.getVideoVersions() != null;
                        final List<ImageCandidate> imageCandidates = child.getImageVersions().getCandidates();
                        final CarouselItem ci = new CarouselItem(imageCandidates.get(0).getUrl(), imageCandidates.get(imageCandidates.size() - 1).getUrl(), isChildVideo, fi.getUser().getUsername() + "_" + fi.getId() + "_" + index + (isChildVideo ? ".mp4" : ".jpg"));
                        if (isChildVideo) {
                            ci.videoUrl = child.getVideoVersions().get(0).getUrl();
                        }
                        item.carouselItems.add(ci);
                    }

                }
                items.add(item);
            }
        }
        // Replaces the displayed list and hands it to the adapter before the cursor and flags are
        // reset.
        this.items = items;
        loadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        adapter.setItems(this.items);

        isLoadingMore = false;
        // Cursor for the next page of this feed; null ends paging.
        nextMaxId = feed.getNextMaxId();
        progressBar.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        updateEmptyState();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Converts a next page of a bookmarks feed and appends it to the grid. isLoadingMore is
     * cleared at the end so the scroll listener can fetch again.
     */
    private void appendFeed(final FeedResponse feed) {
        if (adapter == null || items == null || loadingSpinner == null) {
            return;
        }
        // Taken from the page even if none of its entries yield an item, so paging still moves on.
        nextMaxId = feed.getNextMaxId();
        // This local list holds only the new page and shadows the field; this.items is the
        // displayed list.
        final ArrayList<MediaItem> items = new ArrayList<>();
        List<FeedItem> feedItems = new ArrayList<>();
        feedItems.addAll(feed.getPrimaryItems());
        feedItems.addAll(feed.getItems());
        for (final FeedItem entry : feedItems) {
            // Bookmarks entries wrap the post, as in replaceFeed.
            final FeedItem fi = entry.getMedia();
            boolean isCarousel = false;
            MediaContainer mediaContainer = fi.getImageVersions();
            final List<CarouselChild> children = fi.getCarouselMedia();
            if (children != null) {
                mediaContainer = children.get(0).getImageVersions();
                isCarousel = true;
            }
            if (mediaContainer != null) {
                ImageCandidate imageCandidate = mediaContainer.getCandidates().get(0);
                ImageCandidate thumbContainer = mediaContainer.getCandidates().get(mediaContainer.getCandidates().size() - 1);
                List<VideoVersion> videoVersions = fi.getVideoVersions();
                MediaItem item = null;
                if (videoVersions.size() > 0) {
                    item = new MediaItem(imageCandidate.getUrl(), thumbContainer.getUrl(), videoVersions.get(0).getUrl());
                    item.mediaType = 1;
                    item.fileName = fi.getUser().getUsername() + "_" + fi.getId() + ".mp4";
                    item.videoWidth = Integer.parseInt(videoVersions.get(0).getWidth() + "");
                    item.videoHeight = Integer.parseInt(videoVersions.get(0).getHeight() + "");
                } else {
                    item = new MediaItem(imageCandidate.getUrl(), thumbContainer.getUrl(), null);
                    item.fileName = fi.getUser().getUsername() + "_" + fi.getId() + ".jpg";
                }
                Caption c = fi.getCaption();
                item.caption = c != null ? c.getText() : "";
                item.commentCount = fi.getCommentCount() + "";
                item.code = fi.getCode();
                item.mediaId = fi.getId();
                item.likeCount = fi.getLikeCount() + "";
                item.profilePicUrl = fi.getUser().getProfilePicUrl();
                item.username = fi.getUser().getUsername();
                item.fullName = fi.getUser().getFullName();
                item.isPrivate = fi.getUser().isPrivate();
                item.takenAt = fi.getTakenAt();
                item.saved = fi.isSaved();
                item.liked = fi.hasLiked();
                item.isCarousel = isCarousel;
                item.userPk = fi.getUser().getPk();
                if (isCarousel) {
                    item.mediaType = 8;
                    item.carouselItems = new ArrayList<>();
                    int index = 0;
                    for (CarouselChild child : children) {
                        index++;
                        final boolean isChildVideo = child.getVideoVersions() != null;
                        final List<ImageCandidate> imageCandidates = child.getImageVersions().getCandidates();
                        final CarouselItem ci = new CarouselItem(imageCandidates.get(0).getUrl(), imageCandidates.get(imageCandidates.size() - 1).getUrl(), isChildVideo, fi.getUser().getUsername() + "_" + fi.getId() + "_" + index + (isChildVideo ? ".mp4" : ".jpg"));
                        if (isChildVideo) {
                            ci.videoUrl = child.getVideoVersions().get(0).getUrl();
                        }
                        item.carouselItems.add(ci);
                    }

                }
                items.add(item);
            }
        }
        // New items go after the existing ones, so earlier cells keep their adapter positions.
        this.items.addAll(items);
        isLoadingMore = false;
        // The adapter's selection state is refreshed before the full redraw, as the list now has
        // more cells.
        adapter.updateSelectionState();
        adapter.notifyDataSetChanged();
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * FeedResponse2 counterpart of appendFeed, for next pages of every feed but bookmarks.
     */
    private void appendTaggedFeed(final FeedResponse2 feed) {
        if (adapter == null || items == null || loadingSpinner == null) {
            return;
        }
        nextMaxId = feed.getNextMaxId();
        final ArrayList<MediaItem> items = new ArrayList<>();
        List<FeedItem> feedItems = new ArrayList<>();
        feedItems.addAll(feed.getPrimaryItems());
        feedItems.addAll(feed.getItems());
        // No getMedia here: FeedResponse2 entries are the posts.
        for (final FeedItem fi : feedItems) {
            boolean isCarousel = false;
            MediaContainer mediaContainer = fi.getImageVersions();
            final List<CarouselChild> children = fi.getCarouselMedia();
            if (children != null) {
                mediaContainer = children.get(0).getImageVersions();
                isCarousel = true;
            }
            if (mediaContainer != null) {
                ImageCandidate imageCandidate = mediaContainer.getCandidates().get(0);
                ImageCandidate thumbContainer = mediaContainer.getCandidates().get(mediaContainer.getCandidates().size() - 1);
                List<VideoVersion> videoVersions = fi.getVideoVersions();
                MediaItem item = null;
                if (videoVersions.size() > 0) {
                    item = new MediaItem(imageCandidate.getUrl(), thumbContainer.getUrl(), videoVersions.get(0).getUrl());
                    item.mediaType = 1;
                    item.fileName = fi.getUser().getUsername() + "_" + fi.getId() + ".mp4";
                    item.videoWidth = Integer.parseInt(videoVersions.get(0).getWidth() + "");
                    item.videoHeight = Integer.parseInt(videoVersions.get(0).getHeight() + "");
                } else {
                    item = new MediaItem(imageCandidate.getUrl(), thumbContainer.getUrl(), null);
                    item.fileName = fi.getUser().getUsername() + "_" + fi.getId() + ".jpg";
                }
                Caption c = fi.getCaption();
                item.caption = c != null ? c.getText() : "";
                item.commentCount = fi.getCommentCount() + "";
                item.code = fi.getCode();
                item.mediaId = fi.getId();
                item.likeCount = fi.getLikeCount() + "";
                item.profilePicUrl = fi.getUser().getProfilePicUrl();
                item.username = fi.getUser().getUsername();
                item.fullName = fi.getUser().getFullName();
                item.isPrivate = fi.getUser().isPrivate();
                item.takenAt = fi.getTakenAt();
                item.saved = fi.isSaved();
                item.liked = fi.hasLiked();
                item.isCarousel = isCarousel;
                item.userPk = fi.getUser().getPk();
                if (isCarousel) {
                    item.mediaType = 8;
                    item.carouselItems = new ArrayList<>();
                    int index = 0;
                    for (CarouselChild child : children) {
                        index++;
                        final boolean isChildVideo = child.getVideoVersions() != null;
                        final List<ImageCandidate> imageCandidates = child.getImageVersions().getCandidates();
                        final CarouselItem ci = new CarouselItem(imageCandidates.get(0).getUrl(), imageCandidates.get(imageCandidates.size() - 1).getUrl(), isChildVideo, fi.getUser().getUsername() + "_" + fi.getId() + "_" + index + (isChildVideo ? ".mp4" : ".jpg"));
                        if (isChildVideo) {
                            ci.videoUrl = child.getVideoVersions().get(0).getUrl();
                        }
                        item.carouselItems.add(ci);
                    }

                }
                items.add(item);
            }
        }
        // Appended after the existing items, then the adapter is refreshed the same way as in
        // appendFeed.
        this.items.addAll(items);
        isLoadingMore = false;
        adapter.updateSelectionState();
        adapter.notifyDataSetChanged();
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1); older devices fall back to
     * isFinishing.
     */
    private boolean isActivityGone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : isFinishing();
    }

    /**
     * Shows the empty-state message and hides the download button when items is empty; otherwise
     * hides the message and shows the button.
     */
    private void updateEmptyState() {
        if (items.size() > 0) {
            loadingText.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            loadingText.setText("No Items");
            loadingText.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the detail screen for the tapped post, then counts toward the next interstitial.
     */
    @Override
    public void onItemClick(View view, int position) {
        // position indexes items directly, so the adapter's order has to match this list.
        MediaItem item = items.get(position);
        // The post reaches the detail screen through the static AppUtils.selectedItem, not the
        // intent; only isBookmarks goes as an extra.
        AppUtils.selectedItem = item;
        final Intent intent = new Intent();
        intent.putExtra("isBookmarks", isBookmarks);
        // mediaType: 8 carousel, 0 image, anything else video
        if (item.mediaType == 8) {
            intent.setClass(getApplicationContext(), CarouselDetailsProgram.class);
        } else {
            if (item.mediaType == 0) {
                intent.setClass(getApplicationContext(), ImageDetailsProgram.class);
            } else {
                intent.setClass(getApplicationContext(), VideoDetailsProgram.class);
            }
        }
        startActivity(intent);
        // Counted after the detail screen has been started.
        countAdShow();
    }

    /**
     * Counts item clicks in the adShowCount preference and shows an interstitial on the click
     * after the count reaches showAdAfter, resetting it. With showAdAfter 1, the first click
     * stores 1 and the second finds 1, stores 0 and shows the ad, so every second click shows one.
     * hideAd is not checked here.
     */
    public void countAdShow() {
        int adCount = prefs.getInt("adShowCount", 0);
        if (adCount < showAdAfter) {
            adCount++;
            prefsEditor.putInt("adShowCount", adCount);
            prefsEditor.commit();
        } else {
            prefsEditor.putInt("adShowCount", 0);
            prefsEditor.commit();
            MyApplication.getInstance().showInterstitialAd(getApplicationContext());
        }
    }

    /**
     * Chooses the ad for the next dialog and counts the choice in nativeAdCount. With the default
     * threshold 3 and a fresh count, calls see 0, 1, 2, 3 and load SDK ads, the fifth sees 4 and
     * shows an own ad, storing 1; after that three SDK loads come between own ads.
     */
    private void maybeShowAd() {
        if (!adsHidden) {
            int nativeAdCount = prefs.getInt("nativeAdCount", 0);
            // With SDK native ads off, every call takes the own-ad branch, and loadNativeAd then
            // returns at once if no own ad is cached.
            if (nativeAdsEnabled && nativeAdCount <= showMyNativeAdAfter) {
                nativeAdShown = false;
                loadNativeAd();
            } else {
                // An own ad found resets the count; none found falls back to an SDK load.
                boolean adsFound = showCustomAd();
                if (adsFound) {
                    nativeAdCount = 0;
                } else {
                    loadNativeAd();
                }
            }
            // The count rises after every choice, so an own ad shown leaves it at 1.
            nativeAdCount++;
            prefsEditor.putInt("nativeAdCount", nativeAdCount);
            prefsEditor.commit();
        }
    }

    /**
     * Collapses and empties the ad panel; bound to the btnHide button of an own ad. Height 0 plus
     * requestLayout removes the space at once, without animation.
     */
    public void hideCustomAd() {
        adContainer.getLayoutParams().height = 0;
        adContainer.requestLayout();
        adContainer.setBackgroundResource(R.drawable.shape_transparent);
        adContainer.setVisibility(View.GONE);
        adContainer.removeAllViews();
    }

    /**
     * Reveals an own ad already placed in adContainer by animating its height up over 100 ms, with
     * the same height formula as showInstallAd.
     */
    public void showAdPanel() {
        isAdShowing = true;
        // Keeps an SDK ad that loads meanwhile from replacing the own ad in the open dialog.
        suppressDialogAd = true;
        Animation slideUp = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (!isActivityGone()) {
                    adContainer.getLayoutParams().height = (int) ((AppUtils.screenHeight - getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);
                    adContainer.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        slideUp.setDuration(100);
        adContainer.startAnimation(slideUp);
        adContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Requests one app-install native ad from the SDK. A loaded ad is kept in nativeAd and
     * rendered at once only if the dialog is open and not holding an own ad; otherwise the next
     * download click renders it.
     */
    private void loadNativeAd() {
        if (adsHidden || !nativeAdsEnabled) {
            return;
        }
        // Any earlier SDK ad is destroyed before a new request, so at most one is held.
        nativeAdShown = false;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        AdLoader.Builder builder = new AdLoader.Builder(this, nativeAdId);
        // Video in native ads starts with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        builder.withNativeAdOptions(adOptions);
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(final NativeAppInstallAd appInstallAd) {
                nativeAd = appInstallAd;
                // The load may finish long after the request; the dialog check makes a late ad
                // wait for the next download instead of showing with no dialog.
                if (downloadDialog != null && downloadDialog.isShowing() && !suppressDialogAd) {
                    showInstallAd(appInstallAd);
                }
            }
        });
        adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Fall back to the app's own ads
                showCustomAd();
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Rotates through MyApplication.cachedAds. The index moves forward before the read, so
     * each call shows the next entry. With 3 entries and a stored index of 1, this call shows
     * entry 2 and the next shows entry 0. Returns false and leaves the container untouched when
     * nothing is cached.
     */
    private boolean showCustomAd() {
        boolean adsFound = false;
        // With nothing cached, adIndex, the container and nativeAdShown are left as they are.
        if (MyApplication.cachedAds != null && MyApplication.cachedAds.size() > 0) {
            adIndex++;
            if (adIndex >= MyApplication.cachedAds.size()) {
                adIndex = 0;
            }
            // The index is written back, wrapped or not, so the next screen goes on from it.
            prefsEditor.putInt("adCount", adIndex);
            prefsEditor.commit();
            final AdItem item = MyApplication.cachedAds.get(adIndex);

            String adMainImgLink = item.imageUrl;
            adLink = item.link;
            // Transparent background, unlike the white frame an SDK ad gets in showInstallAd.
            adContainer.setBackgroundColor(Color.TRANSPARENT);
            adContainer.removeAllViews();
            // Inflated with the container as parent for layout params but not attached, then added
            // once old content is removed.
            View adView = LayoutInflater.from(this).inflate(R.layout.raw_my_native_ads, adContainer, false);
            adContainer.addView(adView);
            // The hide and install buttons, and below possibly the whole panel, all route clicks
            // to onClick.
            adView.findViewById(R.id.btnHide).setOnClickListener(this);
            ImageView ivAd = adView.findViewById(R.id.ivAd);
            ImageView ivAdIcon = adView.findViewById(R.id.ivAdIcon);
            TextView tvAppName = adView.findViewById(R.id.tvAppName);
            TextView tvDesc = adView.findViewById(R.id.tvDesc);
            tvAppName.setText(item.appName);
            tvDesc.setText(item.description);
            Button btnInstall = adView.findViewById(R.id.btnInstall);
            btnInstall.setOnClickListener(this);
            tvAppName.setTypeface(AppUtils.typeface);
            tvDesc.setTypeface(AppUtils.typeface);
            btnInstall.setText(item.buttonText);
            // Picasso loads both images asynchronously into their views.
            Picasso.with(getApplicationContext()).load(item.iconUrl).into(ivAdIcon);
            Picasso.with(getApplicationContext()).load(adMainImgLink).into(ivAd);
            // For Read more, Visit and Sign up only the button is clickable and onClick opens the
            // link directly; any other label also makes the whole panel clickable, and those
            // clicks go through AppUtils.resolveUrl and openUrl.
            if (!item.buttonText.equalsIgnoreCase("Read more") && !item.buttonText.equalsIgnoreCase("Visit") && !item.buttonText.equalsIgnoreCase("Sign up")) {
                adContainer.setOnClickListener(this);
            }
            // Tells the download button to reveal this panel with showAdPanel instead of rendering
            // an SDK ad.
            nativeAdShown = true;
            adsFound = true;
        }
        return adsFound;
    }

    /**
     * A viewMode of View.GONE means the check boxes are hidden, so back
     * leaves the screen. Otherwise back first leaves selection mode and clears the choice.
     */
    @Override
    public void onBackPressed() {
        if (adapter == null) {
            // If the framework's back handling throws IllegalStateException, the screen is closed
            // with finish() instead.
            try {
                super.onBackPressed();
            } catch (final IllegalStateException ex) {
                finish();
            }
        } else {
            if (adapter.viewMode == View.GONE) {
                try {
                    super.onBackPressed();
                } catch (final IllegalStateException ex) {
                    finish();
                }
            } else {
                // Leaves selection mode without closing the screen.
                adapter.setViewMode(View.GONE);
                adapter.clearSelection();
            }
        }

    }

    /**
     * One handler for the dialog buttons and the own-ad views, told apart by id.
     */
    @Override
    public void onClick(View view) {
        // btnInstall falls through to llAd: both dismiss the dialog and hide the panel before
        // opening the ad link.
        switch (view.getId()) {
            case R.id.btnInstall:
            case R.id.llAd:
                downloadDialog.dismiss();
                adContainer.setVisibility(View.GONE);
                // Only a Button carries a label; a panel click skips the label check and goes
                // straight to openUrl.
                if (view instanceof Button) {
                    String text = ((Button) view).getText().toString();
                    if (text.equalsIgnoreCase("Read more") || text.equalsIgnoreCase("Visit") || text.equalsIgnoreCase("Sign up")) {
                        // The three link-style labels open adLink with a plain ACTION_VIEW intent,
                        // and break leaves the switch before openUrl is reached.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adLink)));
                        break;
                    }
                }
                AppUtils.openUrl(HashTagImagesProgram.this, AppUtils.resolveUrl(adLink));
                break;
            case R.id.btnView:
                // Dismissing also runs the dismiss listener, which resets the ad panel state,
                // before SavedProgram opens.
                downloadDialog.dismiss();
                adContainer.setVisibility(View.GONE);
                startActivity(new Intent(getApplicationContext(), SavedProgram.class));

                break;
            case R.id.btnDone:
                downloadDialog.dismiss();
                adContainer.setVisibility(View.GONE);
                // Done hands the preferences to DialogHelper.showRateOnce after the dialog is
                // closed.
                DialogHelper.showRateOnce(HashTagImagesProgram.this, prefs);
                break;
            case R.id.btnHide:
                // btnHide only collapses the own ad; the dialog stays open.
                hideCustomAd();
                break;
        }
    }

    /**
     * Inflates the menu and saves the select-all item for later visibility changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hashtags, menu);
        // Saved for the selection listener, which toggles its visibility.
        selectAllItem = menu.findItem(R.id.action_selectall);
        // With ads shown, select-all gets a different icon, and onOptionsItemSelected treats it
        // differently then.
        if (!adsHidden) {
            selectAllItem.setIcon(R.drawable.ic_select_all_pro);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the SDK native ad and the banner before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();

    }

    /**
     * Home behaves like back, so it first leaves selection mode; select-all and the saved screen
     * are handled here too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_selectall) {
            // While ads are shown, select-all opens DialogHelper.showProDialog and reports the
            // item handled without selecting anything.
            if (!adsHidden) {
                DialogHelper.showProDialog(HashTagImagesProgram.this);
                return true;
            }
            // With ads hidden, the adapter selects every loaded item and the call falls through to
            // super.
            adapter.selectAll();

        } else if (item.getItemId() == R.id.action_saved) {
            startActivity(new Intent(getApplicationContext(), SavedProgram.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The banner is paused and resumed with the activity; it is null when ads are hidden.
     */
    @Override
    public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        super.onResume();
    }


    /**
     * OkHttp callback for first pages of a bookmarks feed. Both methods run on OkHttp's background
     * thread, so every view change and retry is posted to the UI thread, and each retry waits 1000
     * ms.
     */
    class FeedCallback implements Callback {
        @Override
        public void onFailure(final Call call, final IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created inside the UI runnable, so it is bound to the main
                    // looper and the delayed retry runs on the UI thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Failures 1 to 3 retry and the fourth gives up, so one request plus
                            // three retries, about a second apart.
                            refreshFailRetries++;
                            if (refreshFailRetries < 4) {
                                loadFeed(tagName);
                            } else {
                                // Giving up starts the count again, so a later refresh gets its
                                // retries too.
                                refreshFailRetries = 0;
                                // Views are checked for null before the give-up message is shown.
                                if (progressBar != null && loadingText != null) {
                                    progressBar.setVisibility(View.GONE);
                                    isFetchingMore = false;
                                    isLoadingMore = false;
                                    loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                    if (getApplicationContext() != null) {
                                        Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(final Call call, final Response response) throws IOException {
            // ok we have the feed response
            refreshFailRetries = 0;
            // Any response, whatever its status, has already reset the network failure count
            // above; the body is parsed next.
            FeedResponse feed = null;
            try {
                // response.body().string() reads the whole body; only a JsonSyntaxException is
                // caught, and it leads to a delayed retry through loadFeed.
                feed = new Gson().fromJson(response.body().string(), FeedResponse.class);
                refreshParseRetries = 0;
            } catch (JsonSyntaxException ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Parse failures 1 to 3 reload the first page; the fourth shows
                                // the error message and toast.
                                refreshParseRetries++;
                                if (refreshParseRetries < 4) {
                                    loadFeed(tagName);
                                } else {
                                    if (progressBar != null && loadingText != null) {
                                        progressBar.setVisibility(View.GONE);
                                        isFetchingMore = false;
                                        isLoadingMore = false;
                                        loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                        if (getApplicationContext() != null) {
                                            Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                        if (swipeRefreshLayout != null) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // A parsed page is applied on the UI thread; a failed parse leaves feed null, so only
            // the retry above runs.
            if (feed != null) {
                runOnUiThread(new FeedLoadRunnable(feed));
            }
        }

        /**
         * Carries the parsed page to the UI thread, where replaceFeed touches the views.
         */
        class FeedLoadRunnable implements Runnable {
            final FeedResponse feed;

            FeedLoadRunnable(final FeedResponse feed) {
                this.feed = feed;
            }

            @Override
            public void run() {
                replaceFeed(feed);
            }
        }
    }

    /**
     * Same retry and parse logic as FeedCallback for first pages of every feed but bookmarks,
     * parsing FeedResponse2 and applying it with replaceTaggedFeed.
     */
    class TaggedFeedCallback implements Callback {
        @Override
        public void onFailure(final Call call, final IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Shares refreshFailRetries with FeedCallback; only one of the two
                            // runs on a screen, since isBookmarks is set once in onCreate.
                            refreshFailRetries++;
                            if (refreshFailRetries < 4) {
                                loadFeed(tagName);
                            } else {
                                // Giving up starts the count again, so a later refresh gets its
                                // retries too.
                                refreshFailRetries = 0;
                                if (progressBar != null && loadingText != null) {
                                    progressBar.setVisibility(View.GONE);
                                    isFetchingMore = false;
                                    isLoadingMore = false;
                                    loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                    if (getApplicationContext() != null) {
                                        Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(final Call call, final Response response) throws IOException {
            // ok we have the feed response
            refreshFailRetries = 0;
            FeedResponse2 feed = null;
            try {
                // Parsed as FeedResponse2; a parse failure retries through loadFeed, which picks
                // this callback again.
                feed = new Gson().fromJson(response.body().string(), FeedResponse2.class);
                refreshParseRetries = 0;
            } catch (JsonSyntaxException ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshParseRetries++;
                                if (refreshParseRetries < 4) {
                                    loadFeed(tagName);
                                } else {
                                    if (progressBar != null && loadingText != null) {
                                        progressBar.setVisibility(View.GONE);
                                        isFetchingMore = false;
                                        isLoadingMore = false;
                                        loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                        if (getApplicationContext() != null) {
                                            Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                        if (swipeRefreshLayout != null) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // Posted to the UI thread, where replaceTaggedFeed applies it.
            if (feed != null) {
                runOnUiThread(new TaggedFeedLoadRunnable(feed));
            }
        }

        /**
         * Carries a parsed FeedResponse2 page to the UI thread.
         */
        class TaggedFeedLoadRunnable implements Runnable {
            final FeedResponse2 taggedFeed;

            TaggedFeedLoadRunnable(final FeedResponse2 taggedFeed) {
                this.taggedFeed = taggedFeed;
            }

            @Override
            public void run() {
                replaceTaggedFeed(taggedFeed);
            }
        }
    }

    /**
     * OkHttp callback for next pages of a bookmarks feed; parsed pages go to appendFeed. Retries
     * rebuild the page request from the current nextMaxId and pick the callback class again by
     * isBookmarks.
     */
    class MoreFeedCallback implements Callback {
        @Override
        public void onFailure(final Call call, final IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Failures 1 to 3 request the same page again after 1000 ms; the
                            // fourth gives up.
                            moreFailRetries++;
                            if (moreFailRetries < 4) {
                                if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
                                    return;
                                }
                                MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url((isPlaceSearch ? ApiClient.instance.locationFeedUrl(locationId) : isPopular ? ApiClient.instance.popularFeedUrl() : isArchived ? ApiClient.instance.archivedFeedUrl() : isBookmarks ? ApiClient.instance.collectionFeedUrl(collectionId) : isTagged ? ApiClient.instance.taggedFeedUrl(userPk) : ApiClient.instance.hashtagFeedUrl(tagName)) + "?max_id=" + ApiClient.instance.encode(nextMaxId)).get().build())).enqueue(isBookmarks ? new MoreFeedCallback() : new MoreTaggedFeedCallback());
                            } else {
                                // Giving up hides the spinner and clears isLoadingMore, so a later
                                // scroll to the bottom starts a new fetch.
                                if (loadingSpinner != null) {
                                    loadingSpinner.setVisibility(View.GONE);
                                    isFetchingMore = false;
                                    isLoadingMore = false;
                                    if (getApplicationContext() != null) {
                                        Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(final Call call, final Response response) throws IOException {
            // ok we have the feed response
            moreFailRetries = 0;
            // Any response has reset moreFailRetries above, so only consecutive network failures
            // count toward the limit.
            FeedResponse feed = null;
            try {
                // Parsed as FeedResponse; a JsonSyntaxException schedules a delayed re-request of
                // the same page.
                feed = new Gson().fromJson(response.body().string(), FeedResponse.class);
                moreParseRetries = 0;
            } catch (JsonSyntaxException ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Parse failures 1 to 3 re-request the page; the fourth gives up
                                // as in onFailure.
                                moreParseRetries++;
                                if (moreParseRetries < 4) {
                                    if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
                                        return;
                                    }
                                    MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url((isPlaceSearch ? ApiClient.instance.locationFeedUrl(locationId) : isPopular ? ApiClient.instance.popularFeedUrl() : isArchived ? ApiClient.instance.archivedFeedUrl() : isBookmarks ? ApiClient.instance.collectionFeedUrl(collectionId) : ApiClient.instance.hashtagFeedUrl(tagName)) + "?max_id=" + ApiClient.instance.encode(nextMaxId)).get().build())).enqueue(isBookmarks ? new MoreFeedCallback() : new MoreTaggedFeedCallback());
                                } else {
                                    if (loadingSpinner != null) {
                                        loadingSpinner.setVisibility(View.GONE);
                                        isFetchingMore = false;
                                        isLoadingMore = false;
                                        if (getApplicationContext() != null) {
                                            Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // A parsed page is appended on the UI thread.
            if (feed != null) {
                runOnUiThread(new ParsedFeedRunnable(feed));
            }
        }

        /**
         * Carries a parsed next page to the UI thread for appendFeed.
         */
        class ParsedFeedRunnable implements Runnable {
            final FeedResponse feed;

            ParsedFeedRunnable(final FeedResponse feed) {
                this.feed = feed;
            }

            @Override
            public void run() {
                appendFeed(feed);
            }
        }
    }

    /**
     * Next-page counterpart of TaggedFeedCallback for every feed but bookmarks; parsed
     * FeedResponse2 pages go to appendTaggedFeed, with the same retry limits as MoreFeedCallback.
     */
    class MoreTaggedFeedCallback implements Callback {
        @Override
        public void onFailure(final Call call, final IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Shares moreFailRetries with MoreFeedCallback.
                            moreFailRetries++;
                            if (moreFailRetries < 4) {
                                if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
                                    return;
                                }
                                MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url((isPlaceSearch ? ApiClient.instance.locationFeedUrl(locationId) : isPopular ? ApiClient.instance.popularFeedUrl() : isArchived ? ApiClient.instance.archivedFeedUrl() : isBookmarks ? ApiClient.instance.collectionFeedUrl(collectionId) : isTagged ? ApiClient.instance.taggedFeedUrl(userPk) : ApiClient.instance.hashtagFeedUrl(tagName)) + "?max_id=" + ApiClient.instance.encode(nextMaxId)).get().build())).enqueue(isBookmarks ? new MoreFeedCallback() : new MoreTaggedFeedCallback());
                            } else {
                                // On giving up the spinner hides and paging is re-armed for the
                                // next scroll.
                                if (loadingSpinner != null) {
                                    loadingSpinner.setVisibility(View.GONE);
                                    isFetchingMore = false;
                                    isLoadingMore = false;
                                    if (getApplicationContext() != null) {
                                        Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(final Call call, final Response response) throws IOException {
            // ok we have the feed response
            moreFailRetries = 0;
            // Any response has reset moreFailRetries above, so only consecutive network failures
            // count.
            FeedResponse2 taggedFeed = null;
            try {
                // A JsonSyntaxException here schedules the same delayed re-request, counted in
                // moreParseRetries.
                taggedFeed = new Gson().fromJson(response.body().string(), FeedResponse2.class);
                moreParseRetries = 0;
            } catch (JsonSyntaxException ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                moreParseRetries++;
                                if (moreParseRetries < 4) {
                                    if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
                                        return;
                                    }
                                    MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url((isPlaceSearch ? ApiClient.instance.locationFeedUrl(locationId) : isPopular ? ApiClient.instance.popularFeedUrl() : isArchived ? ApiClient.instance.archivedFeedUrl() : isBookmarks ? ApiClient.instance.collectionFeedUrl(collectionId) : isTagged ? ApiClient.instance.taggedFeedUrl(userPk) : ApiClient.instance.hashtagFeedUrl(tagName)) + "?max_id=" + ApiClient.instance.encode(nextMaxId)).get().build())).enqueue(isBookmarks ? new MoreFeedCallback() : new MoreTaggedFeedCallback());
                                } else {
                                    if (loadingSpinner != null) {
                                        loadingSpinner.setVisibility(View.GONE);
                                        isFetchingMore = false;
                                        isLoadingMore = false;
                                        if (getApplicationContext() != null) {
                                            Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // Applied on the UI thread through ParsedTaggedFeedRunnable.
            if (taggedFeed != null) {
                runOnUiThread(new ParsedTaggedFeedRunnable(taggedFeed));
            }
        }

        /**
         * Carries a parsed FeedResponse2 next page to the UI thread for appendTaggedFeed.
         */
        class ParsedTaggedFeedRunnable implements Runnable {
            final FeedResponse2 taggedFeed;

            ParsedTaggedFeedRunnable(final FeedResponse2 taggedFeed) {
                this.taggedFeed = taggedFeed;
            }

            @Override
            public void run() {
                appendTaggedFeed(taggedFeed);
            }
        }
    }
}
