/*
 * Shows the user's saved collections in a two-column grid. The first page loads when the view is
 * created or on swipe-to-refresh, and further pages load when the grid is scrolled to its last
 * item. Each request is signed by ApiClient and sent on the shared OkHttp client.
 * InitialLoadCallback and LoadMoreCallback parse the body with Gson on the callback thread, then
 * hand the page to replaceCollections or appendCollections on the UI thread. Network and parse
 * failures are retried after one second, with fields shared across callbacks counting attempts,
 * while cursor carries the paging position from one page to the next request.
 */
package com.collections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.AdapterCallbacks;
import com.adapters.CollectionsAdapter;
import com.adapters.NpaGridLayoutManager;
import com.bravezo.CollectionsProgram;
import com.bravezo.HashTagImagesProgram;
import com.bravezo.MyApplication;
import com.bravezo.R;
import com.google.gson.JsonSyntaxException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import zx.xz.AppUtils;
import zx.xz.ApiClient;
import zx.xz.CollectionEntry;
import zx.xz.CollectionsResponse;
import zx.xz.ImageCandidate;
import zx.xz.MediaContainer;
import zx.xz.MediaItem;

/**
 * Fragment that acts as the grid's click listener, so a tapped tile opens that collection's
 * images.
 */
public class AllSavedFragment extends android.support.v4.app.Fragment implements AdapterCallbacks.OnItemClickListener {

    /**
     * context is the application context taken in onCreate, so it is not tied to the hosting
     * activity; collections is the list whose positions onItemClick indexes.
     */
    private TextView loadingText; private Context context; ArrayList<MediaItem> collections = new ArrayList<>();
    /**
     * cursor is the value sent as max_id for the next page; while it is null the scroll listener
     * requests nothing more.
     */
    RecyclerView recyclerView;CollectionsAdapter adapter; String cursor;
    private AdView adView;
    SmoothProgressBar topProgress;
    CircularProgressBar circularProgress;
    /**
     * Consecutive failed first-page requests; reset to zero on any response, whatever its status.
     */
    private int initialFailures;
    /**
     * Set when a next-page request starts and cleared when a page is applied or retries run out,
     * so repeated scroll events at the bottom send only one request.
     */
    boolean isLoadingMore;
    boolean isBusy;
    /**
     * Attempt counters for unparseable first-page bodies, unparseable next-page bodies, and failed
     * next-page requests; each allows three retries before giving up.
     */
    private int
            initialParseRetries, moreParseRetries,
            moreFailures;

    /**
     * Kept across onCreateView calls so later calls return the same hierarchy without inflating
     * again or reloading.
     */
    View rootView;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Requests the first page with no max_id, so the reply replaces the whole list.
     * Swipe-to-refresh and the first-page retries also come through here.
     */
    private void loadCollections() {
        topProgress.setVisibility(View.VISIBLE);
        Request request = ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.collectionsUrl()).get().build());
        MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new InitialLoadCallback());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate; getActivity() is already set because the fragment is
        // attached by this point.
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call builds the views, wires the listeners and starts loading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_allsaved, container, false);
            swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadCollections();
                }
            });
            // The ad is loaded unless the "hideAd" preference is true (missing means false); when
            // skipped, adView stays null, which the lifecycle methods check for.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hideAd", false)) {

                adView = (AdView) rootView.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The ad view is revealed only once an ad has actually arrived.
                        adView.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }
                });

            }

            topProgress = rootView.findViewById(R.id.google_now);
            circularProgress = rootView.findViewById(R.id.pbLoading);
            recyclerView = rootView.findViewById(R.id.recycler_view);
            adapter = new CollectionsAdapter(context, collections);
            adapter.setOnItemClickListener(this);
            final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(context, 2);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            recyclerView.setAdapter(adapter);
            // Drives paging: every scroll event checks whether the last adapter item is on screen.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (layoutManager.getChildCount() > 0) {
                        // No request while one is pending or after a page returned a null cursor.
                        if (!isLoadingMore && cursor != null) {

                            // Request the next page once the last item is shown
                            int lastPos = layoutManager.getChildCount() - 1;
                            // The last child is the bottommost laid-out tile; comparing its
                            // adapter position with the final index detects the end. With 20
                            // items, a last child at position 19 means the bottom is reached.
                            View lastView = layoutManager.getChildAt(lastPos);
                            boolean isBottomReached = layoutManager.getPosition(lastView) == adapter.getItemCount() - 1;

                            if (isBottomReached) {

                                // Set before the request is queued so scroll events arriving
                                // meanwhile do not queue another.
                                isLoadingMore = true;
                                circularProgress.setVisibility(View.VISIBLE);
                                // Same endpoint as the first page, with the encoded cursor
                                // appended as max_id.
                                Request request = ApiClient.instance.signRequest
                                        (new Request.Builder()
                                                .url(ApiClient.instance.collectionsUrl() + "?max_id=" + ApiClient.instance.encode(cursor)).get()
                                                .build());

                                MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new LoadMoreCallback());
                            }
                        }
                    }
                }
            });
            loadingText = rootView.findViewById(R.id.tvLoading);
            loadingText.setText("Loading collections list...");
            loadingText.setTypeface(AppUtils.typeface);
            // The loading text is prepared before the first request so it shows until
            // replaceCollections hides it.
            loadCollections();
        }
        return rootView;
    }


    /**
     * Publishes the tapped item through AppUtils.selectedCollection and starts
     * HashTagImagesProgram with isBookmarks true plus the collection id and name, then counts an
     * ad impression on CollectionsProgram.currentInstance. position indexes collections directly,
     * so the list must match what the adapter shows.
     */
    @Override
    public void onItemClick(View view, int position) {
        MediaItem selectedItem = collections.get(position);
        AppUtils.selectedCollection= selectedItem;
        Intent in = new Intent(context, HashTagImagesProgram.class);
        in.putExtra("isBookmarks", true);
        in.putExtra("collectionId",selectedItem.collectionId);
        in.putExtra("collectionName",selectedItem.collectionName);
        startActivity(in);
        CollectionsProgram.currentInstance.countAdImpression();
    }

    /**
     * Handles next-page replies. OkHttp calls it off the main thread, so all view work is posted
     * with runOnUiThread.
     */
    class LoadMoreCallback implements Callback {
        @Override
        public void onFailure(Call call, final IOException e) {
            // With no activity the failure is dropped and nothing is retried.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is built on the UI thread, so the retry check runs on the main
                    // looper one second later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            moreFailures++;
                            // Failures 1 to 3 retry through collectionsFallbackUrl with the same
                            // cursor. The fourth hides the spinner, clears isLoadingMore so a
                            // later scroll can try again, and shows a toast.
                            if (moreFailures < 4) {
                                if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                    MyApplication.getInstance().getHttpClient().newCall
                                            (ApiClient.instance.signRequest(
                                                    new Request.Builder().url(ApiClient.instance.collectionsFallbackUrl() + "?max_id=" + ApiClient.instance.encode(cursor))
                                                            .get().build()
                                            )).enqueue(new LoadMoreCallback());
                                }
                            } else {
                                if (circularProgress != null) {
                                    circularProgress.setVisibility(View.GONE);
                                    isBusy = false;
                                    isLoadingMore = false;
                                    if (context != null)
                                        Toast.makeText(context, "No more collections received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // Any response, even one that later fails to parse, ends the failure streak.
            moreFailures = 0;
            CollectionsResponse page = null;

            try {
                // The body is read and parsed here on the callback thread; only
                // JsonSyntaxException leads to the retry path below.
                page = new com.google.gson.Gson().fromJson(response.body().string(), CollectionsResponse.class);
                moreParseRetries = 0;
            } catch (JsonSyntaxException e) {

                // Returning here leaves page null, so nothing is applied and no retry is
                // scheduled.
                if (getActivity() == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                moreParseRetries++;
                                // Same retry rule as onFailure: three retries on the fallback URL,
                                // then give up with a toast.
                                if (moreParseRetries < 4) {
                                    if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                        MyApplication.getInstance().getHttpClient()
                                                .newCall(ApiClient.instance.signRequest
                                                        (new Request.Builder().url(ApiClient.instance.collectionsFallbackUrl() + "?max_id=" + ApiClient.instance.encode(cursor))
                                                                .get().build()
                                                        )).enqueue(new LoadMoreCallback());
                                    }
                                } else {
                                    if (circularProgress != null) {
                                        circularProgress.setVisibility(View.GONE);
                                        isBusy = false;
                                        isLoadingMore = false;
                                        if (context != null)
                                            Toast.makeText(context, "No more collections received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // page is null only when parsing threw. In that case the retry path posted
            // above is the only follow-up.
            if (page != null) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new ApplyPageRunnable(page));
            }
        }

        /**
         * Carries a parsed page onto the UI thread so appendCollections touches views only there.
         */
        class ApplyPageRunnable implements Runnable {

            final CollectionsResponse response;

            ApplyPageRunnable(CollectionsResponse response) {
                this.response = response;
            }

            @Override
            public void run() {
                try {
                    // appendCollections declares IOException, so the call has to catch it; it is
                    // only printed.
                    appendCollections(response);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds one page to the end of the grid. Returns without changing anything if the view has not
     * been built yet.
     */
    private void appendCollections(CollectionsResponse response) throws IOException {
        if (adapter == null || collections == null || circularProgress == null) {
            return;
        }
        // The cursor is taken first; a null cursor from the last page stops further paging.
        cursor = response.getCursor();
        ArrayList<MediaItem> tempCollections = new ArrayList<>();
        ArrayList<CollectionEntry> entries = new ArrayList<>();
        // Pinned collections come before regular ones, and the grid keeps that order.
        entries.addAll(response.getPinnedCollections());
        entries.addAll(response.getCollections());
        for (CollectionEntry item : entries) {

            // Entries without an item or without image versions are skipped, so a page can add
            // fewer tiles than it has entries.
            if (item.getItem() != null) {
                MediaContainer container = item.getItem().getImageVersions();
                if (container != null) {
                    ImageCandidate baseImg, smallImg;
                    // baseImg is the middle candidate and smallImg the last. With 5 candidates
                    // baseImg is index 2; with 2 it is index 1; with 1 both are index 0. At least
                    // one candidate is assumed.
                    if (container.getCandidates().size()>1) {
                        baseImg = container.getCandidates().get(container.getCandidates().size()/2);
                    }
                    else {
                        baseImg = container.getCandidates().get(0);
                    }
                    // Tiles get the middle candidate as the main image and the last candidate as
                    // the small one.
                    smallImg = container.getCandidates().get(container.getCandidates().size() - 1);
                    MediaItem collectionItem = new MediaItem(
                            baseImg.getUrl(), smallImg.getUrl(), null);
                    collectionItem.collectionId= item.getCollectionId();
                    collectionItem.collectionName= item.getCollectionName();
                    tempCollections.add(collectionItem);
                }
            }
        }

        // New tiles are added to the existing list and the adapter is told they were appended,
        // rather than rebuilt.
        collections.addAll(tempCollections);
        isLoadingMore = false;

        adapter.notifyAppended();
        circularProgress.setVisibility(View.GONE);
    }

    /**
     * Handles first-page and refresh replies, retrying through loadCollections against the primary
     * URL.
     */
    class InitialLoadCallback implements Callback {
        @Override
        public void onFailure(Call call, final IOException e) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initialFailures++;
                            // Failures 1 to 3 reload the first page. On the fourth, the top bar is
                            // hidden, the message is shown in loadingText and a toast, and the
                            // refresh spinner is stopped.
                            if (initialFailures < 4) {
                                loadCollections();
                            } else {
                                topProgress.setVisibility(View.GONE);
                                isBusy = false;
                                isLoadingMore = false;
                                loadingText.setText("No collections retrieved. Please check internet, restart app or try again after some time");
                                if (context != null)
                                    Toast.makeText(context, "No collections retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                // Stopping the refresh spinner is best effort; any exception is
                                // swallowed so the failure message still stands.
                                try {
                                    if (swipeRefreshLayout != null)
                                        swipeRefreshLayout.setRefreshing(false);
                                } catch (Exception swipeException) {

                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // Any response ends the first-page failure streak, even if the body then fails to
            // parse.
            initialFailures = 0;
            CollectionsResponse page = null;
            try {
                page = new com.google.gson.Gson().fromJson(response.body().string(), CollectionsResponse.class);

                initialParseRetries = 0;
            } catch (JsonSyntaxException e) {

                if (getActivity() == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initialParseRetries++;
                                // Parse failures get the same rule: three reloads, then the same
                                // failure message and state.
                                if (initialParseRetries < 4) {
                                    loadCollections();
                                } else {
                                    topProgress.setVisibility(View.GONE);
                                    isBusy = false;
                                    isLoadingMore = false;
                                    loadingText.setText("No collections retrieved. Please check internet, restart app or try again after some time");
                                    if (context != null)
                                        Toast.makeText(context, "No collections retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    try {
                                        if (swipeRefreshLayout != null)
                                            swipeRefreshLayout.setRefreshing(false);
                                    } catch (Exception swipeException) {

                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // page is null only when parsing threw; the retry posted above is then the only
            // follow-up.
            if (page != null) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new ApplyListRunnable(page));
            }
        }

        /**
         * Carries a parsed first page onto the UI thread for replaceCollections.
         */
        class ApplyListRunnable implements Runnable {

            final CollectionsResponse response;

            ApplyListRunnable(CollectionsResponse response) {
                this.response = response;
            }

            @Override
            public void run() {
                replaceCollections(response);
            }
        }
    }

    /**
     * Replaces the whole list with the first page, for the initial load and swipe-to-refresh.
     * Returns early if any needed view is missing.
     */
    private void replaceCollections(CollectionsResponse response) {
        if (adapter == null || loadingText == null || topProgress == null || circularProgress == null) {
            return;
        }
        ArrayList<MediaItem> tempCollections = new ArrayList<>();
        ArrayList<CollectionEntry> entries = new ArrayList<>();
        entries.addAll(response.getPinnedCollections());
        entries.addAll(response.getCollections());
        for (CollectionEntry item : entries) {

            if (item.getItem() != null) {
                MediaContainer container = item.getItem().getImageVersions();
                if (container != null) {
                    ImageCandidate baseImg, smallImg;
                    if (container.getCandidates().size()>1) {
                        baseImg = container.getCandidates().get(container.getCandidates().size()/2);
                    }
                    else {
                        baseImg = container.getCandidates().get(0);
                    }
                    smallImg = container.getCandidates().get(container.getCandidates().size() - 1);
                    MediaItem collectionItem = new MediaItem(
                            baseImg.getUrl(), smallImg.getUrl(), null);
                    collectionItem.collectionId= item.getCollectionId();
                    collectionItem.collectionName= item.getCollectionName();
                    tempCollections.add(collectionItem);
                }
            }
        }

        // The field gets a new list instead of the old one being cleared.
        collections = tempCollections;

        loadingText.setVisibility(View.GONE);
        isLoadingMore = false;

        adapter.setItems(collections);
        // Taking the cursor from the first page restarts paging after a refresh.
        cursor = response.getCursor();
        topProgress.setVisibility(View.GONE);
        circularProgress.setVisibility(View.GONE);
        // Runs after the replace so an empty first page shows the no-collections message in place
        // of the loading text.
        updateEmptyState();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Shows "You don't have any collections." when the list is empty and hides the text otherwise;
     * called only after a full replace.
     */
    private void updateEmptyState() {
        if (collections.size() > 0) {
            loadingText.setVisibility(View.GONE);
        } else {
            loadingText.setText("You don't have any collections.");
            loadingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases the ad view if one was created.
     */
    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    /**
     * Stops any refresh animation left running when the fragment leaves the screen; exceptions are
     * ignored.
     */
    @Override
    public void onStop() {
        try {
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);
        } catch (Exception swipeException) {

        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // The ad view is paused and resumed with the fragment, only if it was created.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) adView.resume();
        super.onResume();

    }


}
