/*
 * Shows the comments of one image, whose id arrives as the "imgId" intent extra, in a RecyclerView
 * inside a SwipeRefreshLayout. Pages are fetched asynchronously with a cursor and appended, and
 * new comments are posted and inserted at the top. A vertical drag on the container can slide it
 * off screen and finish the activity. The comments list is shared by the adapter and every network
 * callback, and it is changed only inside runOnUiThread blocks. The paging state (nextCursor,
 * hasMore, isLoading) ties the scroll listener to loadComments, and finish() returns the number of
 * posted comments to the caller.
 */
package com.bravezo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;

import com.adapters.CommentsAdapter;
import com.listeners.OnLikeClickListener;
import com.listeners.OnUserClickListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import zx.xz.ApiClient;
import zx.xz.Author;
import zx.xz.Comment;
import zx.xz.CommentsPage;
import zx.xz.PostResponse;
import zx.xz.SessionStore;

/**
 * Implements OnTouchListener for the drag-to-dismiss gesture handled in onTouch.
 */
public class ViewCommentsActivity extends android.support.v7.app.AppCompatActivity implements View.OnTouchListener {

    protected Handler handler;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    LinearLayoutManager layoutManager;
    CommentsAdapter adapter;
    /**
     * The cursor sent as max_id when the next page is requested; it is replaced by every
     * successful page load.
     */
    String nextCursor, imageId;
    private boolean hasMore;
    /**
     * Set by the scroll listener before a page request and cleared when that page is handled, so
     * one scroll burst starts only one request.
     */
    private boolean isLoading;
    /**
     * How many items from the end the last visible row may be before the next page is requested.
     */
    private int prefetchThreshold = 5;
    private int totalItemCount;
    private int lastVisiblePosition;
    SmoothProgressBar progressBar;
    EditText commentInput;
    Button postButton;
    /**
     * Counts comments posted from this screen; finish() reports it back as "noOfCommentsAdded".
     */
    int addedCount;
    ArrayList<Comment> comments;
    /**
     * Raw screen Y of the previous touch event; onTouch updates it on every move, so differences
     * against it are per-event deltas.
     */
    private int touchStartY = 0;
    /**
     * Container height captured on ACTION_DOWN, used as the restore value and as the basis of the
     * quarter-height dismiss threshold.
     */
    private int initialHeight;
    private int startTranslationY = 0;
    /**
     * Set once a slide-out animation starts, so later move events no longer reposition the
     * container.
     */
    private boolean isClosing = false;
    private boolean isDraggingUp = false;
    private boolean isDraggingDown = false;
    private int screenHeight;

    /**
     * Network callbacks call this before touching the UI; it uses isDestroyed on API 17 and up and
     * falls back to isFinishing on older releases.
     */
    private boolean isActivityGone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return ViewCommentsActivity.this.isDestroyed();
        } else {
            return ViewCommentsActivity.this.isFinishing();
        }
    }

    /**
     * Animates the container's y from where the finger left it to minus its own height, so it ends
     * just above the top edge, then finishes.
     */
    public void slideUpAndFinish(int currentY) {
        isClosing = true;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(refreshLayout, "y", currentY, -refreshLayout.getHeight());
        objectAnimator.setDuration(300);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    /**
     * Moves the container from currentY to the display height plus its own height, so it is fully
     * below the screen. For a 1920 px display and an 1800 px container the end y is 3720.
     */
    public void slideDownAndFinish(int currentY) {
        isClosing = true;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(refreshLayout, "y", currentY, height + refreshLayout.getHeight());
        objectAnimator.setDuration(300);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    /**
     * With onScroll false this loads the first page and shows the progress bar; with onScroll true
     * it appends max_id from nextCursor to fetch the following page. The request is signed by
     * ApiClient and enqueued, so both callbacks run off the UI thread, and every UI change is
     * posted with runOnUiThread.
     */
    void loadComments(final boolean onScroll) {
        if (!onScroll) progressBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder()
                .url(ApiClient.instance.getCommentsUrl(imageId) + (onScroll ?
                        "?max_id=" + ApiClient.instance.encode(nextCursor) : ""))
                .get().build())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any network failure, whether on the first page or a later one, ends the screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(getApplicationContext(), "Check your connection and Try again", Toast.LENGTH_SHORT).show();
                        ViewCommentsActivity.this.finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When the activity is already gone the response is only closed. Otherwise the
                // body is read and parsed into a CommentsPage, and malformed JSON ends the screen
                // with a message.
                if (!isActivityGone()) try {
                    handleComments(new com.google.gson.Gson().fromJson(response.body().string(), CommentsPage.class));
                } catch (JsonSyntaxException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            Toast.makeText(ViewCommentsActivity.this, "Failed to get comments, Try again", Toast.LENGTH_SHORT).show();
                            ViewCommentsActivity.this.finish();
                        }
                    });
                }
                else response.close();
            }

            // On the UI thread, a null page ends the screen. Otherwise the page replaces the list
            // (first load or refresh) or is appended (scroll), and nextCursor and hasMore are
            // updated for the next request.
            private void handleComments(final CommentsPage page) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        if (page == null) {
                            Toast.makeText(getApplicationContext(), "No Comments", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            if (onScroll) {
                                // Drops the null placeholder the scroll listener appended; after
                                // the removal, size() equals the placeholder's old index, which is
                                // the position reported to the adapter.
                                comments.remove(comments.size() - 1);
                                adapter.notifyItemRemoved(comments.size());
                            } else comments.clear();
                            nextCursor = page.getNextMaxId();
                            hasMore = page.hasMoreComments();
                            ArrayList<Comment> pageComments = new ArrayList<>();
                            if (page.getComments() != null) {
                                for (Comment comment : page.getComments()) {
                                    pageComments.add(comment);
                                }
                                // Each page's comments are reversed before being appended, so
                                // order is flipped within a page but pages still follow in fetch
                                // order.
                                Collections.reverse(pageComments);
                                comments.addAll(pageComments);
                                adapter.setComments(comments);
                            }
                            if (!onScroll) progressBar.setVisibility(View.GONE);
                            // Cleared only on this path; the null-page path finishes the activity
                            // instead.
                            isLoading = false;
                        }
                    }
                });
            }
        });
    }

    @Override
    public void finish() {
        // The result is set only when at least one comment was posted, so otherwise the caller
        // sees the default result. Both slide animations and back navigation end here.
        if (addedCount > 0) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("noOfCommentsAdded", addedCount);
            this.setResult(Activity.RESULT_OK, resultIntent);
        }
        super.finish();
    }

    /**
     * Starts the container one screen height below its place and animates it to zero translation
     * over 570 ms with an overshoot, pivoting on the top-left corner.
     */
    public void animateIn() {
        refreshLayout.setPivotX(0.0f);
        refreshLayout.setPivotY(0.0f);
        refreshLayout.setTranslationX(0.0f);
        refreshLayout.setTranslationY(screenHeight);
        refreshLayout.animate()
                .setDuration(570)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .translationX(0)
                .translationY(0)
                .setInterpolator(new OvershootInterpolator(1.5f));
    }

    @Override
    public void onBackPressed() {
        refreshLayout.setBackgroundColor(Color.TRANSPARENT);
        // Starts the downward slide from y 10 instead of following a finger position.
        slideDownAndFinish(10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the status bar on API 16 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_view_likes);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        progressBar = findViewById(R.id.google_now);

        recyclerView = findViewById(R.id.recycleView);
        refreshLayout = findViewById(R.id.main_layout);
        // Pull-to-refresh reloads the first page, which clears and replaces the list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                progressBar.setVisibility(View.VISIBLE);
                loadComments(false);
            }
        });
        refreshLayout.setOnTouchListener(this);
        postButton = findViewById(R.id.bt_Comment);
        commentInput = findViewById(R.id.et_Comment);
        TextView title = findViewById(R.id.tvTitle);
        title.setText("Comments");
        if (savedInstanceState == null) {
            // The entry animation runs once, just before the first draw, when the layout has
            // sizes; it is skipped when the activity is being recreated from saved state.
            refreshLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing the listener first keeps later redraws from restarting the
                    // animation.
                    refreshLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    animateIn();
                    return true;
                }
            });
        }
        handler = new Handler();

        comments = new ArrayList<>();
        imageId = getIntent().getStringExtra("imgId");
        // This runs before the adapter exists, but the response handlers post their work with
        // runOnUiThread from a background thread, and that work runs only after onCreate has
        // returned and the adapter has been set.
        loadComments(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CommentsAdapter(this, comments);
        adapter.setOnUserClickListener(new OnUserClickListener() {
            @Override
            public void onUserClick(int position) {
                // Opens the profile screen for the tapped comment's author, passing the author's
                // pk as "userId".
                String userId = comments.get(position).getAuthor().getPk();
                Intent i = new Intent(getApplicationContext(), ProfileInfoProgram.class);
                i.putExtra("userId", userId);
                i.putExtra("fromDetails", true);
                startActivity(i);
            }
        });
        adapter.setOnLikeClickListener(new OnLikeClickListener() {
            @Override
            public void onLikeClick(int position) {
                // The like state is flipped and redrawn locally before the request is sent. The
                // request callbacks are empty, so the server's answer never changes the local
                // state.
                Comment comment = comments.get(position);
                String commentId = comment.getId();
                boolean liked = !comment.isLiked();
                comment.setLiked(liked);
                adapter.notifyItemChanged(position);
                ApiClient.instance.setCommentLiked(liked, imageId, commentId, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {

                    }
                });
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 20 items and the last visible row at 15, 20 <= 15 + 5 holds, so a
                // new page is requested if hasMore is true and no load is already running.
                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (!isLoading) {
                    if (totalItemCount <= lastVisiblePosition + prefetchThreshold) {

                        if (hasMore) {
                            isLoading = true;

                            // show the progress bar and load the next page
                            comments.add(null);
                            adapter.notifyItemInserted(comments.size() - 1);

                            loadComments(true);
                        }
                    }
                }

            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The post button is shown only while the input has some non-whitespace text.
                if (commentInput.getText().toString().trim().equals("")) {
                    postButton.setVisibility(View.GONE);
                } else {
                    postButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input is rejected here as well, although the text sent below is
                // the untrimmed input.
                if (commentInput.getText().toString().trim().length() < 1) {
                    Toast.makeText(ViewCommentsActivity.this, "Please enter comment text first", Toast.LENGTH_SHORT).show();
                } else {
                    final String text = commentInput.getText().toString();
                    // The post is sent asynchronously. Right after it is queued, the input is
                    // cleared and the keyboard hidden, without waiting for the result.
                    ApiClient.instance.postComment(imageId, text, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ViewCommentsActivity.this, "Failed to post comment, Check internet connection", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!isActivityGone()) try {
                                if (comments != null && recyclerView != null && adapter != null) {
                                    PostResponse postResponse = new com.google.gson.Gson().fromJson(response.body().string(), PostResponse.class);
                                    // On status "ok" the returned comment gets timestamp 0, is
                                    // counted in addedCount, and is inserted at the top. Any other
                                    // status shows the server message if there is one.
                                    if (postResponse.getStatus().equals("ok")) {
                                        Comment comment = postResponse.getComment();
                                        comment.setTimestamp(0);
                                        addedCount++;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                comments.add(0, comment);
                                                recyclerView.scrollToPosition(0);
                                                try {
                                                    // If the positional insert throws, the whole list is
                                                    // redrawn instead.
                                                    adapter.notifyItemInserted(0);
                                                } catch (Exception e) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    } else {
                                        if (postResponse.getMessage() != null)
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(ViewCommentsActivity.this, "" + postResponse.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                    }
                                }
                            } catch (JsonSyntaxException e) {
                                // When the reply is not valid JSON, a comment is built locally
                                // from the stored session user and the typed text, counted, and
                                // inserted at the top as if the post had succeeded.
                                Comment comment = new Comment();
                                SessionStore store = new SessionStore(ViewCommentsActivity.this);
                                comment.setAuthor(new Author(store.getUserId(), store.getUsername(), store.getProfilePicUrl(), store.getFullName()));
                                comment.setText(text);
                                comment.setTimestamp(0);
                                addedCount++;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        comments.add(0, comment);
                                        recyclerView.scrollToPosition(0);
                                        try {
                                            adapter.notifyItemInserted(0);
                                        } catch (Exception e1) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                            else response.close();
                        }
                    });
                    // These run as soon as the request is queued, before any response arrives.
                    commentInput.setText("");
                    commentInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(R.id.comment_layout).getWindowToken(), 0);

                }
            }
        });
        // The comment input row is shown only after all listeners are attached.
        findViewById(R.id.comment_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw Y is in screen coordinates, so it is not affected by the container moving under the
        // finger.
        int y = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Records the starting height, finger position and container y that the move and
                // up handlers measure against.
                initialHeight = refreshLayout.getHeight();
                touchStartY = y;
                startTranslationY = (int) refreshLayout.getY();
                refreshLayout.setBackgroundColor(Color.TRANSPARENT);
                break;

            case MotionEvent.ACTION_UP:
                // Releasing after an upward drag puts the container back at y 0. Releasing after a
                // downward drag also restores the black background and the height captured on
                // touch-down.
                if (isDraggingUp) {
                    refreshLayout.setY(0);
                    isDraggingUp = false;
                }
                if (isDraggingDown) {
                    refreshLayout.setY(0);
                    refreshLayout.setBackgroundColor(Color.BLACK);
                    refreshLayout.getLayoutParams().height = initialHeight;
                    refreshLayout.requestLayout();
                    isDraggingDown = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // (y - touchStartY) is the movement since the previous event: negative when the
                // finger moves up, positive when it moves down.
                if (!isClosing) {
                    int currentY = (int) refreshLayout.getY();

                    // Going up.
                    if (touchStartY > y) {
                        if (!isDraggingUp) {
                            isDraggingUp = true;
                        }

                        // Grow the container back toward its original height when going up.
                        if (refreshLayout.getHeight() < initialHeight) {
                            refreshLayout.getLayoutParams().height = refreshLayout.getHeight() - (y - touchStartY);
                            refreshLayout.requestLayout();
                        } else {
                            // At full height, moving up more than a quarter of the start height
                            // past the touch-down y dismisses upward. With a 1600 px height the
                            // limit is 400, so a start y of 0 and a current y of -401 starts the
                            // slide.
                            if (startTranslationY - currentY > initialHeight / 4) {
                                slideUpAndFinish(currentY);
                                break;
                            }
                        }
                        refreshLayout.setY(refreshLayout.getY() + (y - touchStartY));
                    } else {
                        // Going down
                        if (!isDraggingDown) {
                            isDraggingDown = true;
                        }
                        // An equal Y also lands in this branch. Once the container has moved more
                        // than a quarter of its start height from where the touch began, it slides
                        // out downward.
                        if (Math.abs(startTranslationY - currentY) > initialHeight / 4) {
                            slideDownAndFinish(currentY);
                            break;
                        }
                        // The container moves down by the delta and shrinks by the same amount, so
                        // its top follows the finger while its bottom edge stays roughly in place.
                        refreshLayout.setY(refreshLayout.getY() + (y - touchStartY));
                        refreshLayout.getLayoutParams().height = refreshLayout.getHeight() - (y - touchStartY);
                        refreshLayout.requestLayout();
                    }

                    // Skipped when a slide-out started, because break leaves the switch first.
                    touchStartY = y;
                }
                break;
        }

        // Every event is consumed, so the container keeps receiving the rest of each gesture.
        return true;
    }
}
