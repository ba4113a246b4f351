/*
 * Lists the users of the followers or following route in a RecyclerView, one cursor page at a
 * time. loadUsers is the only fetch: onCreate's first call, pull-to-refresh and the scroll
 * listener all go through it. isLoading is set before each request and cleared on every outcome on
 * the UI thread, which keeps the scroll listener from starting a second page while one is in
 * flight. The adapter holds the same users list that pages are added to, so adapter.refresh()
 * after each change is enough to show them.
 */
package com.bravezo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.AdapterCallbacks;
import com.adapters.UserAdapter;
import com.google.gson.JsonSyntaxException;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import zx.xz.ApiClient;
import zx.xz.AppUtils;
import zx.xz.Author;
import zx.xz.UserSearchResponse;

/**
 * The followers ("fromFollowers") or the following ("fromFollowing") of the user given by the
 * "userId" extra, page by page as the list scrolls; a tap opens that user's profile.
 */
public class ViewLikesActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    LinearLayoutManager layoutManager;
    SmoothProgressBar progressBar;
    UserAdapter adapter;
    /**
     * The list is shared with UserAdapter and only changed inside runOnUiThread.
     */
    ArrayList<Author> users = new ArrayList<>();
    /**
     * nextCursor comes from the last page received and is sent back as max_id to get the page
     * after it.
     */
    String userId, nextCursor;
    /**
     * hasMore stays false until the first page arrives, so scrolling asks for nothing before then.
     */
    boolean fromFollowers, hasMore, isLoading;

    /** The first page (more false, which replaces the list) or the page after nextCursor. */
    void loadUsers(final boolean more) {
        // These are set before enqueueing, so a scroll event that arrives while the request runs
        // already sees isLoading.
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        String url = fromFollowers ? ApiClient.instance.followersUrl(userId) : ApiClient.instance.followingUrl(userId);
        MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder()
                .url(url + (more ? "?max_id=" + ApiClient.instance.encode(nextCursor) : "")).get().build())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showError("Check your connection and Try again");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Parsing happens on the network thread; only the list and view changes move
                    // to the UI thread.
                    final UserSearchResponse page = new com.google.gson.Gson().fromJson(response.body().string(), UserSearchResponse.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A refresh replaces the list only when the new page has arrived, so
                            // the old rows stay on screen while it loads.
                            if (!more) users.clear();
                            users.addAll(page.getUsers());
                            nextCursor = page.getNextCursor();
                            hasMore = page.hasMore();
                            adapter.refresh();
                            progressBar.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                            isLoading = false;
                        }
                    });
                } catch (JsonSyntaxException e) {
                    showError("Failed to get users, Try again");
                }
            }

            // Shared by both failure paths. Resetting isLoading here matters, because the scroll
            // listener would otherwise never ask for a page again.
            private void showError(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        isLoading = false;
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The comments screen shares this layout; its comment bar stays hidden here.
        setContentView(R.layout.activity_view_likes);
        fromFollowers = getIntent().getBooleanExtra("fromFollowers", false);
        userId = getIntent().getStringExtra("userId");
        progressBar = findViewById(R.id.google_now);
        recyclerView = findViewById(R.id.recycleView);
        refreshLayout = findViewById(R.id.main_layout);
        TextView title = findViewById(R.id.tvTitle);
        title.setTypeface(AppUtils.typeface);
        title.setText(fromFollowers ? "Followers" : "Following");
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the first page, which clears the list when it arrives.
                loadUsers(false);
            }
        });

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new UserAdapter(this, users);
        adapter.setOnItemClickListener(new AdapterCallbacks.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Intent i = new Intent(getApplicationContext(), ProfileInfoProgram.class);
                // The tapped row's pk becomes the profile screen's "userId" extra.
                i.putExtra("userId", users.get(position).getPk());
                startActivity(i);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The next page is asked for once the last row is on screen.
                if (!isLoading && hasMore && layoutManager.findLastVisibleItemPosition() >= users.size() - 1) {
                    // Example: with 20 users loaded, the last visible position is 19 and 19 >= 20
                    // - 1, so the next page is requested.
                    loadUsers(true);
                }
            }
        });
        // The first page loads on creation; until it arrives, hasMore is false and scrolling loads
        // nothing.
        loadUsers(false);
    }
}
