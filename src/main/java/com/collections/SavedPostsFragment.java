/*
 * Shows the user's saved posts in a three-column selectable grid, fetching them page by page over
 * HTTP and turning each feed entry into a MediaItem for ImageGridAdapter. onCreateView builds the
 * views once and calls loadSavedPosts, whose InitialLoadCallback parses the reply and hands it to
 * replacePosts on the UI thread. Scrolling to the last cell sends a request carrying the stored
 * maxId cursor, and LoadMoreCallback hands that page to appendPosts, which grows posts in place.
 * The loadingPage flag keeps page requests from overlapping, and failed or unparseable replies are
 * retried one second apart, with a separate counter for each kind of failure.
 */
package com.collections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.AdapterCallbacks;
import com.adapters.GridSpacingDecoration;
import com.adapters.ImageGridAdapter;
import com.adapters.NpaGridLayoutManager;
import com.bravezo.CarouselDetailsProgram;
import com.bravezo.CollectionsProgram;
import com.bravezo.ImageDetailsProgram;
import com.bravezo.MyApplication;
import com.bravezo.R;
import com.bravezo.VideoDetailsProgram;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.listeners.SelectionListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import zx.xz.ApiClient;
import zx.xz.AppUtils;
import zx.xz.CarouselChild;
import zx.xz.CarouselItem;
import zx.xz.Caption;
import zx.xz.FeedItem;
import zx.xz.FeedResponse;
import zx.xz.ImageCandidate;
import zx.xz.MediaContainer;
import zx.xz.MediaItem;
import zx.xz.VideoVersion;

public class SavedPostsFragment extends android.support.v4.app.Fragment
        implements AdapterCallbacks.OnItemClickListener {
    /**
     * Created in onCreateView over the posts list; every method that touches it first checks for
     * null, since callbacks can arrive before the view exists.
     */
    public ImageGridAdapter adapter;

    CircularProgressBar progressBar;
    RecyclerView recyclerView;
    View rootView;
    SwipeRefreshLayout swipeRefresh;

    Context context;
    /**
     * Backing list for the grid; onItemClick indexes it by adapter position, so it must stay in
     * step with what the adapter shows.
     */
    ArrayList<MediaItem> posts = new ArrayList<>();

    // Pagination cursor for the next page of saved posts
    String maxId;

    SmoothProgressBar refreshBar;
    /**
     * loadingPage is set true just before a next-page request and cleared when a page is applied
     * or retries run out; onScrolled starts no new request while it is true.
     */
    boolean loadingMore, loadingPage;

    private TextView emptyText;

    public static SavedPostsFragment instance;
    /**
     * Last value the adapter's selection listener reported, kept so setUserVisibleHint can restore
     * the select-all control when this page becomes visible again.
     */
    private boolean selectedAllVisible;
    /**
     * Four independent retry counters: refreshRetryCount counts network failures of the first
     * page, initialRetryCount unparseable first-page bodies, loadMoreRetryCountFailures network
     * failures of later pages, and loadMoreRetryCount unparseable later-page bodies.
     */
    private int initialRetryCount, loadMoreRetryCount, refreshRetryCount, loadMoreRetryCountFailures;
    private AdView adView;

    /**
     * Rebuilds the whole grid from the first page; it returns without doing anything if the views
     * have not been created yet. Each wrapped entry's getMedia holds the actual post; entries
     * without image versions are skipped, so the list can be shorter than the reply.
     */
    private void replacePosts(FeedResponse data) {
        if (adapter == null || emptyText == null || refreshBar == null || progressBar == null) return;
        ArrayList<MediaItem> finalList = new ArrayList<>();
        List<FeedItem> items = new ArrayList<>();
        items.addAll(data.getItems());
        // Regular items come first, then primary items, so that is the order they appear in the
        // grid.
        items.addAll(data.getPrimaryItems());
        for (FeedItem wrappedEntry : items) {
            FeedItem entry = wrappedEntry.getMedia();
            MediaContainer imgContainer = entry.getImageVersions();
            List<CarouselChild> children = entry.getCarouselMedia();
            boolean isAlbum = false;
            // A non-null carousel list marks an album, and the album's grid thumbnail comes from
            // its first child, so an album needs at least one child.
            if (children != null) {
                imgContainer = children.get(0).getImageVersions();
                isAlbum = true;
            }
            if (imgContainer != null) {
                // The first candidate is used as the full image and the last as the small
                // thumbnail, so each list needs at least one entry.
                ImageCandidate baseImg = imgContainer.getCandidates().get(0);
                ImageCandidate smallImg = imgContainer.getCandidates().get(imgContainer.getCandidates().size() - 1);
                List<VideoVersion> videos = entry.getVideoVersions();
                MediaItem item;
                // The entry's video list must be a list, not null; an empty list marks a photo,
                // which keeps the default mediaType and gets no video URL.
                if (videos.size() > 0) {
                    item = new MediaItem(baseImg.getUrl(), smallImg.getUrl(), videos.get(0).getUrl());
                    item.mediaType = 1;
                    // File names join username, underscore and media id; for example user1 with id
                    // 123_9 gives user1_123_9.mp4, or .jpg for a photo.
                    item.fileName = (entry.getUser().getUsername()) + "_" + entry.getId() + ".mp4";
                    // The string round trip turns the width value into an int and throws
                    // NumberFormatException unless its text is a plain integer.
                    item.videoWidth = Integer.parseInt("" + videos.get(0).getWidth());
                    item.videoHeight = Integer.parseInt("" + videos.get(0).getHeight());
                } else {
                    item = new MediaItem(baseImg.getUrl(), smallImg.getUrl(), null);
                    item.fileName = (entry.getUser().getUsername()) + "_" + entry.getId() + ".jpg";
                }
                Caption cap = entry.getCaption();
                // A missing caption becomes an empty string, so the detail screens never receive
                // null.
                item.caption = cap != null ? cap.getText() : "";
                // Counts are stored as text by appending to an empty string.
                item.likeCount = entry.getLikeCount() + "";
                item.code = entry.getCode();
                item.mediaId = entry.getId();
                item.commentCount = "" + entry.getCommentCount();
                item.profilePicUrl = entry.getUser().getProfilePicUrl();
                item.username = entry.getUser().getUsername();
                item.fullName = entry.getUser().getFullName();
                item.verified = entry.getUser().isVerified();
                item.takenAt = entry.getTakenAt();
                item.viewCount = entry.getViewCount();
                item.liked = entry.hasLiked();
                item.isCarousel = isAlbum;
                item.userPk = entry.getUser().getPk();
                if (isAlbum) {
                    // Type 8 marks an album and overrides the 1 set above when the album entry
                    // also carried videos; onItemClick uses this value to choose the detail
                    // screen.
                    item.mediaType = 8;
                    item.carouselItems = new ArrayList<>();
                    int ind = 0;
                    for (CarouselChild child : children) {
                        // The index is raised before use, so numbering starts at 1: an album with
                        // id 42 and three children gives names ending _42_1, _42_2 and _42_3, each
                        // with its own extension.
                        ind++;
                        // A child counts as a video when its video list is non-null; the parent
                        // uses the list size instead.
                        boolean isVideo = child.getVideoVersions() != null;
                        List<ImageCandidate> candidates = child.getImageVersions().getCandidates();
                        ImageCandidate childBaseImg = candidates.get(0);
                        ImageCandidate childSmallImg = candidates.get(candidates.size() - 1);
                        CarouselItem cItem;
                        cItem = new CarouselItem(childBaseImg.getUrl(), childSmallImg.getUrl(), isVideo, (entry.getUser().getUsername()) + "_" + entry.getId() + "_" + ind + (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            cItem.videoUrl = child.getVideoVersions().get(0).getUrl();
                        }
                        item.carouselItems.add(cItem);
                    }
                }
                finalList.add(item);
            }
        }
        // The old list is dropped and replaced by a new object, which is why the adapter is given
        // the new list right after.
        posts = finalList;
        emptyText.setVisibility(View.GONE);
        loadingPage = false;
        adapter.setItems(posts);

        // A null cursor means no further page, and onScrolled then stops requesting more.
        maxId = data.getNextMaxId();
        refreshBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // Shows the empty message when the page produced no usable items, even though it was
        // hidden just above.
        updateEmptyView();
        swipeRefresh.setRefreshing(false);
    }
    /**
     * Applies a later page: converts entries exactly as replacePosts does and adds them to the end
     * of the existing list. It touches neither the empty message nor the refresh bar, so those
     * keep the state the first page left.
     */
    private void appendPosts(FeedResponse data) {
        if (adapter == null || posts == null || progressBar == null) return;
        // The cursor is advanced before conversion, so the next scroll asks for the page after
        // this one.
        maxId = data.getNextMaxId();
        ArrayList<MediaItem> finalList = new ArrayList<>();
        List<FeedItem> items = new ArrayList<>();
        items.addAll(data.getItems());
        items.addAll(data.getPrimaryItems());
        for (FeedItem wrappedEntry : items) {
            FeedItem entry = wrappedEntry.getMedia();
            MediaContainer imgContainer = entry.getImageVersions();
            List<CarouselChild> children = entry.getCarouselMedia();
            boolean isAlbum = false;
            if (children != null) {
                imgContainer = children.get(0).getImageVersions();
                isAlbum = true;
            }
            if (imgContainer != null) {
                ImageCandidate baseImg = imgContainer.getCandidates().get(0);
                ImageCandidate smallImg = imgContainer.getCandidates().get(imgContainer.getCandidates().size() - 1);
                List<VideoVersion> videos = entry.getVideoVersions();
                MediaItem item;
                if (videos.size() > 0) {
                    item = new MediaItem(baseImg.getUrl(), smallImg.getUrl(), videos.get(0).getUrl());
                    item.mediaType = 1;
                    item.fileName = (entry.getUser().getUsername()) + "_" + entry.getId() + ".mp4";
                    item.videoWidth = Integer.parseInt("" + videos.get(0).getWidth());
                    item.videoHeight = Integer.parseInt("" + videos.get(0).getHeight());
                } else {
                    item = new MediaItem(baseImg.getUrl(), smallImg.getUrl(), null);
                    item.fileName = (entry.getUser().getUsername()) + "_" + entry.getId() + ".jpg";
                }
                Caption cap = entry.getCaption();
                item.caption = cap != null ? cap.getText() : "";
                item.likeCount = entry.getLikeCount() + "";
                item.code = entry.getCode();
                item.mediaId = entry.getId();
                item.commentCount = "" + entry.getCommentCount();
                item.profilePicUrl = entry.getUser().getProfilePicUrl();
                item.username = entry.getUser().getUsername();
                item.fullName = entry.getUser().getFullName();
                item.verified = entry.getUser().isVerified();
                item.takenAt = entry.getTakenAt();
                item.viewCount = entry.getViewCount();
                item.liked = entry.hasLiked();
                item.isCarousel = isAlbum;
                item.userPk = entry.getUser().getPk();
                if (isAlbum) {
                    item.mediaType = 8;
                    item.carouselItems = new ArrayList<>();
                    int ind = 0;
                    for (CarouselChild child : children) {
                        ind++;
                        boolean isVideo = child.getVideoVersions() != null;
                        List<ImageCandidate> candidates = child.getImageVersions().getCandidates();
                        ImageCandidate childBaseImg = candidates.get(0);
                        ImageCandidate childSmallImg = candidates.get(candidates.size() - 1);
                        CarouselItem cItem;
                        cItem = new CarouselItem(childBaseImg.getUrl(), childSmallImg.getUrl(), isVideo, (entry.getUser().getUsername()) + "_" + entry.getId() + "_" + ind + (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            cItem.videoUrl = child.getVideoVersions().get(0).getUrl();
                        }
                        item.carouselItems.add(cItem);
                    }
                }
                finalList.add(item);
            }
        }

        // Items are added to the same list object the grid was given, so a refresh is enough and
        // no new list is passed in.
        posts.addAll(finalList);
        loadingPage = false;
        // Selection state is brought up to date for the grown list before the grid is redrawn.
        adapter.updateSelectionState();
        adapter.refresh();
        progressBar.setVisibility(View.GONE);
    }
    /**
     * Requests the first page, with no max_id; it runs on view creation, on swipe-to-refresh and
     * on each first-page retry. It shows the top bar but leaves loadingPage alone.
     */
    private void loadSavedPosts() {
        refreshBar.setVisibility(View.VISIBLE);
        // signRequest returns the request to send, so the variable is reassigned before
        // enqueueing.
        Request request = new Request.Builder().url(ApiClient.instance.getSavedPostsUrl()).get().build();
        request = ApiClient.instance.signRequest(request);
        MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new InitialLoadCallback());
    }
    private void updateEmptyView() {
        if (posts.size() <= 0) {
            emptyText.setText("You don't have any saved posts.");
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the current selection to the activity's download and then clears it; with nothing
     * selected it shows a hint instead, and with no adapter yet it does nothing.
     */
    public void downloadSelected() {
        if (adapter != null && adapter.getSelectedItems().size() > 0) {
            CollectionsProgram.currentInstance.startDownload(adapter.getSelectedItems());
            adapter.clearSelection();
        } else if (adapter != null) {
            Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the detail screen for the tapped cell. The item travels through the static
     * AppUtils.selectedItem rather than the intent; type 8 opens the album screen, 0 the image
     * screen and any other value, such as 1, the video screen.
     */
    @Override
    public void onItemClick(View view, int position) {
        MediaItem item = posts.get(position);
        AppUtils.selectedItem = item;
        Intent in = new Intent();
        if (item.mediaType == 8) {
            in.setClass(context, CarouselDetailsProgram.class);
        } else if (item.mediaType == 0) {
            in.setClass(context, ImageDetailsProgram.class);
        } else {
            in.setClass(context, VideoDetailsProgram.class);
        }
        startActivity(in);
        // An impression is counted on every item opened.
        CollectionsProgram.currentInstance.countAdImpression();
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    /**
     * Keeps the application context rather than the activity, so the fragment's long-lived
     * callbacks and toasts do not hold the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();
        // This static handle holds the most recently created fragment until it is destroyed.
        instance = this;
        super.onCreate(savedInstanceState);
    }

    /**
     * Views are built only the first time; when the fragment's view is created again the same
     * rootView is returned, so the grid keeps its items and no reload starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_allsaved, container, false);
            swipeRefresh = rootView.findViewById(R.id.swiperefresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadSavedPosts();
                }
            });
            refreshBar = rootView.findViewById(R.id.google_now);
            progressBar = rootView.findViewById(R.id.pbLoading);
            recyclerView = rootView.findViewById(R.id.recycler_view);
            adapter = new ImageGridAdapter(context, posts);
            adapter.setOnItemClickListener(this);
            adapter.setSelectionListener(new SelectionListener() {
                @Override
                public void onSelectionChanged(boolean isAnySelected) {
                    selectedAllVisible = isAnySelected;
                    CollectionsProgram.currentInstance.setSelectAllVisible(selectedAllVisible);
                }
            });
            // Spacing of 5 between cells in a grid of three columns.
            recyclerView.addItemDecoration(new GridSpacingDecoration(5));
            final NpaGridLayoutManager lm = new NpaGridLayoutManager(context, 3);
            recyclerView.setLayoutManager(lm);
            recyclerView.setHasFixedSize(true);
            // Ads are shown unless the hideAd preference is true; when hidden, adView stays null,
            // which the lifecycle methods check before pausing, resuming or destroying it.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hideAd", false)) {
                adView = (AdView) rootView.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // The ad view only becomes visible once an ad has actually loaded.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }
                });
            }
            recyclerView.setAdapter(adapter);
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Load the next page once the last item becomes visible
                    if (lm.getChildCount() > 0 && !loadingPage && maxId != null) {
                        int lastVisibleItem = lm.getChildCount() - 1;
                        View lastChild = lm.getChildAt(lastVisibleItem);
                        // The last attached child's adapter position is compared with the final
                        // index: with 30 items, a last visible position of 29 starts the next
                        // page.
                        boolean isLast = lm.getPosition(lastChild) == adapter.getItemCount() - 1;
                        if (isLast) {
                            // The flag is raised before the request is sent so the stream of
                            // scroll events that follows does not send duplicate requests.
                            loadingPage = true;
                            progressBar.setVisibility(View.VISIBLE);
                            // The cursor is encoded before being put into the max_id query
                            // parameter.
                            Request request = new Request.Builder().url(ApiClient.instance.getSavedPostsUrl() + "?max_id=" + ApiClient.instance.encode(maxId)).get().build();
                            request = ApiClient.instance.signRequest(request);
                            MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new LoadMoreCallback());
                        }
                    }
                }
            });
            // The same text view serves as the loading label and as the empty-list message.
            emptyText = rootView.findViewById(R.id.tvLoading);
            emptyText.setText("Loading saved posts...");
            emptyText.setTypeface(AppUtils.typeface);
            loadSavedPosts();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // The static handle is cleared only if it still points to this fragment, so a newer
        // instance is left in place.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Resumes the ad and installs a back-key handler on the root view, which has to be focusable
     * and focused for key events to reach it.
     */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back leaves selection mode instead of closing the screen
                        if (adapter != null && adapter.viewMode != View.GONE) {
                            // Any checkbox visibility other than View.GONE means selection mode
                            // is active.
                            adapter.setViewMode(View.GONE);
                            adapter.clearSelection();
                            return true;
                        }
                    }
                }
                // Returning false lets the back key go on to its normal handling when the grid is
                // not in selection mode.
                return false;
            }
        });
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stops the swipe spinner so it is not left running when the screen comes back.
        try {
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * The select-all control is shown only while this page is visible and something was selected;
     * CollectionsProgram.currentInstance must already be set when this is called.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        CollectionsProgram.currentInstance.setSelectAllVisible(isVisibleToUser ? selectedAllVisible : false);
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * OkHttp runs these callbacks off the main thread, so all view work is posted with
     * runOnUiThread, and nothing happens once the fragment has no activity.
     */
    class InitialLoadCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is made on the UI thread, so the delayed retry also runs there.
                    Handler handler = new Handler();
                    // Retry up to three times, one second apart
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            refreshRetryCount++;
                            // The count is raised before the test: failures one to three retry,
                            // and the fourth gives up, so there are at most four attempts in all.
                            if (refreshRetryCount < 4) {
                                loadSavedPosts();
                            } else {
                                // Giving up starts the count again, so a later refresh gets its
                                // retries too.
                                refreshRetryCount = 0;
                                if (refreshBar == null || emptyText == null) return;

                                refreshBar.setVisibility(View.GONE);
                                loadingMore = false;
                                loadingPage = false;
                                emptyText.setText("No posts retrieved. Please check internet, restart app or try again after some time");
                                if (context != null) {
                                    Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                                try {
                                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                                } catch (Exception e) {}
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // Any reply, whatever its HTTP status, resets the network failure count, and its body
            // goes to Gson unchecked.
            refreshRetryCount = 0;
            Gson gson = new Gson();
            FeedResponse data = null;
            try {
                // The body is read on the callback thread; only the finished FeedResponse is
                // passed to the UI thread.
                data = gson.fromJson(response.body().string(), FeedResponse.class);
                initialRetryCount = 0;
            } catch (JsonSyntaxException e) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                initialRetryCount++;
                                if (initialRetryCount < 4) {
                                    loadSavedPosts();
                                } else {
                                    if (refreshBar == null || emptyText == null) return;

                                    refreshBar.setVisibility(View.GONE);
                                    loadingMore = false;
                                    loadingPage = false;
                                    emptyText.setText("No posts retrieved. Please check internet, restart app or try again after some time");
                                    if (context != null) {
                                        Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                    try {
                                        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                                    } catch (Exception e) {}
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // data stays null when parsing failed and a retry is already scheduled; replies that
            // arrive after the activity is gone are dropped.
            if (data == null || getActivity() == null) return;

            getActivity().runOnUiThread(new ApplyInitialRunnable(data));
        }


        /**
         * Carries one parsed page to the UI thread, where replacePosts may touch views.
         */
        class ApplyInitialRunnable implements Runnable {
            final FeedResponse feed;

            ApplyInitialRunnable(FeedResponse data) {
                this.feed = data;
            }

            @Override
            public void run() {
                replacePosts(feed);
            }
        }
    }

    /**
     * Handles next-page replies with the same delay-and-retry scheme; a retry rebuilds the request
     * from the current maxId, which matches the one onScrolled sent because maxId only changes
     * when a page is applied. loadingPage stays true while retries are pending, so scrolling
     * starts no second request.
     */
    class LoadMoreCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    // Retry up to three times, one second apart
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            loadMoreRetryCountFailures++;
                            if (loadMoreRetryCountFailures < 4) {
                                // Retries are skipped when the application or its HTTP client is
                                // not available.
                                if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) return;
                                MyApplication.getInstance().getHttpClient().newCall(
                                        ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.getSavedPostsUrl() + "?max_id=" + ApiClient.instance.encode(maxId)).get().build())
                                ).enqueue(new LoadMoreCallback());
                            } else {
                                // After the fourth failure, loadingPage is cleared so that
                                // scrolling to the end again starts a new attempt.
                                if (progressBar == null) return;
                                progressBar.setVisibility(View.GONE);
                                loadingMore = false;
                                loadingPage = false;
                                if (context != null) {
                                    Toast.makeText(context, "No more data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // Any reply resets the network failure count, so the parse-failure count runs
            // separately.
            loadMoreRetryCountFailures = 0;
            Gson gson = new Gson();
            FeedResponse data = null;
            try {
                data = gson.fromJson(response.body().string(), FeedResponse.class);
                loadMoreRetryCount = 0;
            } catch (JsonSyntaxException e) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                loadMoreRetryCount++;
                                if (loadMoreRetryCount < 4) {
                                    if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) return;
                                    MyApplication.getInstance().getHttpClient().newCall(
                                            ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.getSavedPostsUrl() + "?max_id=" + ApiClient.instance.encode(maxId)).get().build())
                                    ).enqueue(new LoadMoreCallback());
                                } else {
                                    if (progressBar == null) return;

                                    progressBar.setVisibility(View.GONE);
                                    loadingMore = false;
                                    loadingPage = false;
                                    if (context != null) {
                                        Toast.makeText(context, "No more data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // A null result means a retry is already scheduled or the activity is gone; in either
            // case nothing is appended.
            if (data == null || getActivity() == null) return;

            getActivity().runOnUiThread(new ApplyLoadMoreRunnable(data));
        }

        /**
         * Carries one parsed later page to the UI thread for appendPosts.
         */
        class ApplyLoadMoreRunnable implements Runnable {
            final FeedResponse feed;

            ApplyLoadMoreRunnable(FeedResponse data) {
                this.feed = data;
            }

            @Override
            public void run() {
                appendPosts(feed);
            }
        }
    }
}
