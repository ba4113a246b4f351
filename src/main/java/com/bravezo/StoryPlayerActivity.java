/*
 * Plays the items of one story group full screen, one after another. onCreate wires the listeners
 * and then picks a source: a group already in memory goes straight to play, and otherwise
 * loadStories fetches the group and parses it off the main thread. play hands the item list to
 * showNext, which is the only step that advances. A tap, a finished video, a failed video and the
 * picture timer all reach it, the last two through handler and the one nextRunnable, so at most
 * one delayed advance is pending at a time.
 */
package com.bravezo;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import zx.xz.ApiClient;
import zx.xz.AppUtils;
import zx.xz.FeedItem;
import zx.xz.StoryGroup;

/**
 * Plays one story group: "position" -1 takes ProfileInfoProgram.storyData, any other position the
 * group at that index of AppUtils.storyGroups, whose items are fetched from the user's stories. A
 * suggested app's cell opens its store page instead. Pictures stay a few seconds, videos play to
 * their end; a tap goes on to the next item, and the screen closes after the last. The "ANIM.*"
 * extras give the tapped view's bounds on screen, which the screen grows from.
 */
public class StoryPlayerActivity extends AppCompatActivity {

    /**
     * How long a picture stays before nextRunnable advances, in milliseconds; videos never use it.
     */
    private static final int PICTURE_MILLIS = 5000;

    View rootView;
    ImageView storyImage;
    VideoView storyVideo;
    TextView userName;
    List<FeedItem> stories;
    /**
     * Index of the item on screen. showNext increments before reading, so starting at -1 makes the
     * first call show index 0.
     */
    int current = -1;
    Handler handler;
    /**
     * One shared instance, so that handler.removeCallbacks in showNext and onDestroy can cancel a
     * pending picture timer or a posted error skip.
     */
    final Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prog_story_player);
        handler = new Handler();
        rootView = findViewById(R.id.flStory);
        storyImage = findViewById(R.id.ivStory);
        storyVideo = findViewById(R.id.vvStory);
        userName = findViewById(R.id.tvStoryUser);
        userName.setTypeface(AppUtils.typeface);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stories stays null until play sets it, so a tap while the fetch is still running
                // is ignored instead of reaching stories.size() in showNext.
                if (stories != null) showNext();
            }
        });
        storyVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                showNext();
            }
        });
        // A video that can't be played is skipped, without the system's error dialog. The error
        // may come from inside setVideoURI, so the next item starts after it returns.
        storyVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handler.post(nextRunnable);
                return true;
            }
        });
        // The bounds only match the screen in the orientation they were taken in.
        if (savedInstanceState == null && getIntent().getIntExtra("ANIM.orientation", 0) == getResources().getConfiguration().orientation) {
            // The pre-draw callback runs after layout, so getWidth and getHeight in zoomIn are
            // already real. It removes itself first so the zoom runs only once.
            rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                    zoomIn();
                    return true;
                }
            });
        }

        int position = getIntent().getIntExtra("position", -1);
        // -1 is also the default when the intent has no "position" extra.
        if (position == -1) {
            play(ProfileInfoProgram.storyData);
        } else {
            StoryGroup group = AppUtils.storyGroups.get(position);
            if (group.suggested) {
                // A suggested cell is never played: the store page opens and the screen closes at
                // once.
                AppUtils.openUrl(this, AppUtils.resolveUrl(group.getAppId()));
                finish();
            } else {
                loadStories(group.getAuthor().getPk());
            }
        }
    }

    /** Grows the screen from the tapped view's bounds to its own, fading in. */
    void zoomIn() {
        // The tapped view's left and top minus the root's own screen position give the start
        // translation, and the size ratios give the start scale. Example: a 216x384 view at
        // (50,400) over a 1080x1920 root at (0,0) starts at scale 0.2 with translation (50,400),
        // then animates to scale 1 and translation 0 over 300 ms.
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        // With the pivot at the top-left corner, scaling leaves that corner in place, so the
        // translation alone puts it on the tapped view's corner.
        rootView.setPivotX(0.0f);
        rootView.setPivotY(0.0f);
        // The float cast avoids integer division, which would give 0 for any view smaller than the
        // root. A missing extra also gives a scale of 0.
        rootView.setScaleX((float) getIntent().getIntExtra("ANIM.width", 0) / rootView.getWidth());
        rootView.setScaleY((float) getIntent().getIntExtra("ANIM.height", 0) / rootView.getHeight());
        rootView.setTranslationX(getIntent().getIntExtra("ANIM.left", 0) - location[0]);
        rootView.setTranslationY(getIntent().getIntExtra("ANIM.top", 0) - location[1]);
        rootView.setAlpha(0.0f);
        rootView.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f).translationX(0).translationY(0).alpha(1.0f);
    }

    /**
     * The call is enqueued on OkHttp's threads. Both callbacks leave the main thread, so every
     * view change and every call to finish goes through runOnUiThread.
     */
    void loadStories(String userPk) {
        MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder()
                .url(ApiClient.instance.storiesUrl(userPk)).get().build())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Unable to fetch stories", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                StoryGroup group = null;
                try {
                    // Any response, whatever its status, is parsed the same way. A body that isn't
                    // valid JSON leaves group null, and play turns that into the "No stories"
                    // toast.
                    group = new com.google.gson.Gson().fromJson(response.body().string(), StoryGroup.class);
                } catch (JsonSyntaxException e) {
                }
                final StoryGroup result = group;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may close the screen while the request runs; without this check
                        // a finishing activity would start a video or a timer.
                        if (!isFinishing()) play(result);
                    }
                });
            }
        });
    }

    /** Starts the group's first item; without items the screen closes with a toast. */
    void play(StoryGroup group) {
        if (group == null || group.getItems() == null || group.getItems().isEmpty()) {
            Toast.makeText(getApplicationContext(), "No stories", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // With no author, the name view keeps whatever text the layout gave it.
        if (group.getAuthor() != null) userName.setText(group.getAuthor().getUsername());
        stories = group.getItems();
        showNext();
    }

    /** Shows the next item: a picture for a few seconds, a video until it ends; after the last, closes. */
    void showNext() {
        // Cancelling first means that a tap during a picture doesn't leave the old timer running,
        // which would skip the following item too.
        handler.removeCallbacks(nextRunnable);
        storyVideo.stopPlayback();
        current++;
        // After the last item, current equals stories.size(), so every later call also lands here
        // and finishes.
        if (current >= stories.size()) {
            finish();
            return;
        }
        FeedItem item = stories.get(current);
        // Any video version makes the item a video, and the first entry is used. A picture item
        // uses its first image candidate.
        if (!item.getVideoVersions().isEmpty()) {
            storyImage.setVisibility(View.GONE);
            storyVideo.setVisibility(View.VISIBLE);
            storyVideo.setVideoURI(Uri.parse(item.getVideoVersions().get(0).getUrl()));
            storyVideo.start();
        } else {
            storyVideo.setVisibility(View.GONE);
            storyImage.setVisibility(View.VISIBLE);
            Picasso.with(this).load(item.getImageVersions().getCandidates().get(0).getUrl()).into(storyImage);
            // Only pictures get a timer. Videos advance through the completion or error listener.
            handler.postDelayed(nextRunnable, PICTURE_MILLIS);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback keeps a pending timer from calling showNext after the activity is
        // gone.
        handler.removeCallbacks(nextRunnable);
        super.onDestroy();
    }
}
