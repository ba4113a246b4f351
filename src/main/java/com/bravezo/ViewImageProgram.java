/*
 * Shows the images of the list held by MyImagesFragment one per page in a swipeable, zoomable
 * pager, starting at the position passed in the intent. The toolbar and bottom bar let the user
 * step forward or back with wrap-around (or random jumps when shuffle is set), run a timed
 * slideshow, share, delete, repost or hand the image to another app to hide it. Page changes flow
 * through onPageSelected, which keeps currentPosition, currentIndex and the title in step. Every
 * action acts on currentIndex. The pause button's visibility doubles as the flag that a slideshow
 * is running, so each action checks it before cancelling slideshowTask and timer.
 */
package com.bravezo;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.collections.MyImagesFragment;
import uk.co.senab.photoview.PhotoView;
import com.customphotoview.ViewPagerFixed;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.swipebacklayout.SwipeBackActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import zx.xz.AppUtils;
import zx.xz.ImageItem;

/**
 * A swipe-back activity that is its own page-change and click listener, so every button and pager
 * event funnels into onPageSelected and onClick below.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ViewImageProgram extends SwipeBackActivity implements OnPageChangeListener, OnClickListener {

    /**
     * Set in onCreate to the newest activity, then used as the Context for dialogs, Picasso loads
     * and fade animations.
     */
    public static ViewImageProgram instance;
    View bottomBar;
    FrameLayout slideshowButton, pauseButton;
    ImagePagerAdapter adapter;
    TimerTask slideshowTask;
    /**
     * A cancelled Timer cannot schedule again, so the slideshow branch of onClick replaces this
     * with a fresh Timer on each start.
     */
    Timer timer = new Timer();
    ViewPagerFixed viewPager;
    Toolbar toolbar;
    /**
     * Taken once in onCreate; navigation and slideshow bounds use this count, while the adapter
     * reads images.size() live.
     */
    int imageCount;
    Random random;
    /**
     * Holds the same list object as MyImagesFragment.images, not a copy, so changes made through
     * that list show up here.
     */
    ArrayList<ImageItem> images = MyImagesFragment.images;
    /**
     * currentPosition drives next, previous and slideshow steps; currentIndex is the image that
     * share, delete, hide and repost act on. Both are assigned together in onCreate and
     * onPageSelected.
     */
    int currentPosition, slideshowInterval, currentIndex;
    boolean shuffle;
    private AdView adView;
    /**
     * Records which hide-dialog button was pressed so onActivityResult knows whether the image
     * left the list.
     */
    private boolean moveRequested;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for slideshows; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.prog_image_player);
        getSwipeBackLayout().setEdgeTrackingEnabled(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.BLACK);
        }
        instance = this;


        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // When "hideAd" is true, adView stays null, which is why onPause, onResume and onDestroy
        // null-check it.
        boolean isAdRemoved = prefs.getBoolean("hideAd", false);

        if (!isAdRemoved) {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // The ad view is revealed only once an ad has actually loaded.
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }


        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow_unpresed);
        random = new Random();
        slideshowInterval = 3000;
        // The adapter resizes every image to these cached dimensions, so they are measured here if
        // no earlier screen has stored them.
        if (AppUtils.screenWidth < 1 || AppUtils.screenHeight < 1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            AppUtils.screenWidth = displayMetrics.widthPixels;
            AppUtils.screenHeight = displayMetrics.heightPixels;
        }
        findViewById(R.id.rlNext).setOnClickListener(this);
        findViewById(R.id.rlPrevious).setOnClickListener(this);
        findViewById(R.id.rlExport).setOnClickListener(this);
        findViewById(R.id.rlDelete).setOnClickListener(this);
        slideshowButton = findViewById(R.id.btn_slideshow);
        slideshowButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.btn_pause);
        pauseButton.setOnClickListener(this);
        imageCount = images.size();
        viewPager = findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setPageTransformer(true, pageTransformer);
        adapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(adapter);
        // open at the position passed by the caller
        currentIndex = currentPosition = getIntent().getIntExtra("position", 0);
        viewPager.setCurrentItem(currentPosition);
        bottomBar = findViewById(R.id.rlBottom);
        // If the list is empty or the position is out of range, images.get throws and the title
        // falls back to blank.
        try {
            File f = new File(images.get(currentPosition).path);
            getSupportActionBar().setTitle(f.getName());
        } catch (Exception e) {
            getSupportActionBar().setTitle("");
        }
        // Passing the slideshow button itself runs the same onClick branch as a user tap.
        if (getIntent().getBooleanExtra("play", false)) {
            // start slideshow if play was requested on start
            onClick(slideshowButton);
        }
    }

    /**
     * Fades neighbouring pages during a swipe; pages more than one page width away are fully
     * transparent.
     */
    ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer() {

        private float fadeMinAlpha = 0.3f;

        @Override
        public void transformPage(View page, float position) {
            if (position < -1 || position > 1) {
                page.setAlpha(0);
            } else {
                // Alpha falls linearly from 1 at the centre to fadeMinAlpha at one page off, e.g.
                // position 0.5 gives (1 - 0.5) * 0.7 + 0.3 = 0.65.
                page.setAlpha((1 - Math.abs(position)) * (1 - fadeMinAlpha) + fadeMinAlpha);
            }
        }
    };

    /**
     * Sends one file to a single target package; if that package cannot take the intent,
     * startActivity throws, and the repost menu branch turns that into a toast.
     */
    private void shareToInstagram(String type, String filePath) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        Uri uri = Uri.fromFile(new File(filePath));
        shareIntent.setPackage("com.instagram.android");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(shareIntent);
    }

    /**
     * Reuses the delete dialog layout with relabelled buttons; both choices launch the same custom
     * action with request code 215, differing only in the doCut extra and moveRequested.
     */
    private void showHideOptions(final ArrayList<String> paths) {
        final Dialog dialog = new Dialog(instance, R.style.CustomDialogTheme);
        View v = instance.getLayoutInflater().inflate(R.layout.dialog_delete, null);
        TextView textView1 = v.findViewById(R.id.textView1);
        textView1.setText("HIDE OPTIONS");


        TextView tvDialogText = v.findViewById(R.id.tv_dialogText);
        tvDialogText.setTypeface(AppUtils.typeface);
        tvDialogText.setText("choose option for your selected picture.");
        dialog.setContentView(v);
        ((TextView) v.findViewById(R.id.tvDelete)).setText("MOVE");
        ((TextView) v.findViewById(R.id.tvCancel)).setText("KEEP A COPY");
        v.findViewById(R.id.rlDelete).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before launching so onActivityResult can tell a move from a copy.
                moveRequested = true;
                Intent shareIntent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                shareIntent.putExtra("doCut", true);
                shareIntent.putExtra("type", "insta_pics");
                shareIntent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
                try {
                    // When no activity answers the custom action, startActivityForResult throws
                    // and an update prompt is shown instead.
                    startActivityForResult(shareIntent, 215);
                } catch (Exception e) {
                    DialogHelper.showUpdateRequiredDialog(instance);
                }
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a copy kept, a successful result leaves the list and pager untouched.
                moveRequested = false;
                Intent shareIntent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                shareIntent.putExtra("doCut", false);
                shareIntent.putExtra("type", "insta_pics");
                shareIntent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
                try {
                    startActivityForResult(shareIntent, 215);
                } catch (Exception e) {
                    DialogHelper.showUpdateRequiredDialog(ViewImageProgram.this);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a non-cancelable progress dialog on the UI thread, deletes the file and rescans it on
     * a worker thread, then closes the viewer and drops the image from the fragment's list back on
     * the UI thread.
     */
    public class DeleteImageTask extends AsyncTask<Void, Void, Void> {
        String imagePath;
        ProgressDialog progressDialog;

        public DeleteImageTask(String imagePath) {
            this.imagePath = imagePath;
        }

        protected Void deleteImage(Void... params) {
            File imagefile = new File(imagePath);
            // The delete result is ignored; the media scan runs either way so the media index
            // matches whatever is on disk.
            imagefile.delete();
            AppUtils.scanFile(getApplicationContext(), new File(imagePath), "image/*");
            return null;
        }

        protected void onDeleteFinished(final Void result) {
            try
            {
                // Dismissal is guarded and wrapped because the dialog's window may already be gone
                // when the task finishes.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }catch (Exception e){

            }
            finish();
            refreshGallery();
            // currentIndex is read when the task completes, while the path was captured when the
            // task was built.
            MyImagesFragment.instance.removeImage(currentIndex);
            adapter.notifyDataSetChanged();
            // Called from here because onPostExecute only delegates to this method.
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the executor's worker thread, so it must not touch views.
            return deleteImage(params);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onDeleteFinished(aVoid);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ViewImageProgram.this);
            progressDialog.setMessage("deleting..");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            super.onPreExecute();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancelling the timer stops pending slideshow ticks from reaching views of a destroyed
        // activity.
        timer.cancel();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Hiding starts by stopping any running slideshow, then builds a one-element path list
            // for the current image.
            case R.id.action_lock: {

                // The pause button is only visible while a slideshow runs.
                // So slideshowTask is non-null here, and it must be stopped before leaving the
                // page.
                if (pauseButton.getVisibility() == View.VISIBLE) {
                    slideshowTask.cancel();
                    timer.cancel();
                    slideshowButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(images.get(currentIndex).path);

                // Hide options are offered only when the named package is installed; otherwise an
                // install prompt is shown.
                if (DialogHelper.isPackageInstalled("calc.gallery.lock", getPackageManager())) {
                    showHideOptions(paths);
                } else {
                    DialogHelper.showInstallDialog(instance);
                }

                break;
            }
            case R.id.action_repost:

                try {
                    shareToInstagram("image/*", images.get(currentIndex).path);
                } catch (Exception e) {

                    Toast.makeText(this, "Instagram is not installed on your phone to perform repost", Toast.LENGTH_LONG).show();
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Every item, handled or not, still reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * Builds a new PhotoView for each page on demand; saveState returns null, so no page state is
     * saved by the adapter.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        public ImagePagerAdapter(Context context) {

        }

        @Override
        public int getCount() {
            // Reads the list size live, unlike imageCount, so notifyDataSetChanged picks up
            // removals.
            return images.size();
        }

        @Override
        public Parcelable saveState() {
            return null;
        }


        @Override
        public Object instantiateItem(View container, int position) {
            String path = images.get(position).path;
            PhotoView photoView = new PhotoView(ViewImageProgram.this);
            // Picasso loads off the main thread, scaling to screen width and height minus 100
            // pixels; centerInside fits the whole image without cropping.
            Picasso.with(instance).load(new File(path)).resize(AppUtils.screenWidth, AppUtils.screenHeight - 100).centerInside()
                    .into(photoView);
            ((ViewPager) container).addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }

    }

    /**
     * Fades the toolbar and bottom bar together, choosing direction from the bottom bar's
     * visibility. fillAfter holds the end alpha, and only the bottom bar's visibility is switched
     * when the animation ends, so the next call sees the new state.
     */
    public void toggleControls() {
        Animation fadeOut = AnimationUtils.loadAnimation(instance, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(instance, android.R.anim.fade_in);
        fadeOut.setFillAfter(true);
        fadeIn.setFillAfter(true);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.startAnimation(fadeOut);
            toolbar.startAnimation(fadeOut);
        } else {
            bottomBar.startAnimation(fadeIn);
            toolbar.startAnimation(fadeIn);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 215 matches the hide dialog's request; only a move removes the image from the fragment's
        // list and closes the viewer.
        if (requestCode == 215 && resultCode == RESULT_OK) {
            if (moveRequested) {
                MyImagesFragment.instance.removeImage(currentIndex);
                adapter.notifyDataSetChanged();
                finish();
                refreshGallery();

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the application singleton to show an interstitial ad with the application context.
     */
    private void refreshGallery() {
        MyApplication.getInstance().showInterstitialAd(getApplicationContext());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Fires for swipes and for setCurrentItem calls, so button navigation and slideshow steps also
     * sync both indexes and the file-name title here.
     */
    @Override
    public void onPageSelected(int page) {

        currentIndex = currentPosition = page;
        try {
            File f = new File(images.get(currentPosition).path);
            getSupportActionBar().setTitle(f.getName());
        } catch (Exception e) {
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlExport:
                // A visible pause button means a slideshow is running, so it is stopped before the
                // share chooser opens.
                if (pauseButton.getVisibility() == View.VISIBLE) {
                    slideshowTask.cancel();
                    timer.cancel();
                    slideshowButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("image/*");
                // Shares a file URI of the current image through a chooser titled "Share Image".
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(images.get(currentIndex).path)));
                startActivity(Intent.createChooser(sendIntent, "Share Image"));
                break;
            case R.id.btn_pause:

                // The pause button is shown only by the slideshow branch, which assigns
                // slideshowTask first.
                slideshowTask.cancel();
                timer.cancel();
                slideshowButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);

                break;

            case R.id.rlDelete:

                if (pauseButton.getVisibility() == View.VISIBLE) {
                    slideshowTask.cancel();
                    timer.cancel();
                    slideshowButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
                // A confirmation dialog; only its delete button starts the background task.
                final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
                View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_delete, null);
                ((TextView) dialogView.findViewById(R.id.tv_dialogText)).setTypeface(AppUtils.typeface);
                dialog.setContentView(dialogView);
                dialogView.findViewById(R.id.rlDelete).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The path is captured at tap time, before the task runs.
                        DeleteImageTask deleteImageTask = new DeleteImageTask(
                                images.get(currentIndex).path);
                        // The thread pool executor lets this run alongside other tasks instead of
                        // queueing behind them.
                        deleteImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        dialog.dismiss();
                    }
                });
                dialogView.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.rlPrevious:

                // Wraps around: with 5 images, previous from 0 goes to 4, and next from 4 goes
                // back to 0.
                if (!shuffle) {
                    if (currentPosition > 0)
                        currentPosition--;
                    else
                        currentPosition = imageCount - 1;
                } else {
                    // Random picks fall in 0 to imageCount - 2; with one image the position is
                    // left unchanged.
                    if (imageCount > 1)
                        currentPosition = random.nextInt(imageCount - 1);
                }
                viewPager.setCurrentItem(currentPosition);
                break;
            case R.id.rlNext:
                if (!shuffle) {
                    if (currentPosition < imageCount - 1)
                        currentPosition++;
                    else
                        currentPosition = 0;
                } else {
                    if (imageCount > 1)
                        currentPosition = random.nextInt(imageCount - 1);
                }
                viewPager.setCurrentItem(currentPosition, true);
                break;
            case R.id.btn_slideshow:
                // Controls are faded out if visible so the slideshow runs full screen.
                if (bottomBar.getVisibility() == View.VISIBLE) {
                    toggleControls();
                }
                viewPager.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.fade_in));
                // A fresh Timer is needed because earlier pauses or stops cancelled the old one.
                timer = new Timer();
                slideshowTask = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's own thread, so each step is posted to the
                        // UI thread before touching views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stops at the last index and restores the controls and slideshow
                                // button. Example with 4 images from 0 and a 3000 ms interval:
                                // ticks at 3, 6 and 9 seconds reach pages 1, 2 and 3; the tick at
                                // 12 seconds sees 3 >= 3 and stops.
                                if (currentPosition >= imageCount - 1) {
                                    slideshowTask.cancel();
                                    timer.cancel();
                                    if (bottomBar.getVisibility() != View.VISIBLE) {
                                        toggleControls();
                                    }
                                    slideshowButton.setVisibility(View.VISIBLE);
                                    pauseButton.setVisibility(View.GONE);
                                } else {
                                    if (!shuffle) {
                                        // Moving the pager triggers onPageSelected, which advances
                                        // currentPosition, so the next tick reads the new value.
                                        viewPager.setCurrentItem(currentPosition + 1, true);
                                    } else {
                                        // With two or fewer images a shuffled tick changes
                                        // nothing, and the slideshow keeps running until paused.
                                        if (imageCount > 2)
                                            viewPager.setCurrentItem(random.nextInt(imageCount - 1), true);
                                    }
                                }
                            }
                        });
                    }
                };
                // The first step comes one interval after starting, then repeats every interval
                // (3000 ms from onCreate).
                timer.scheduleAtFixedRate(slideshowTask, slideshowInterval, slideshowInterval);
                slideshowButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
        }
    }

}
