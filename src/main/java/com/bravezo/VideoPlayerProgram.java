/*
 * Plays one local video file whose path comes from the launching intent. A thumbnail, built on a
 * worker thread, shows until the first tap, which swaps in the video surface. Playback state is
 * kept in isPlaying, showingThumbnail and videoDuration, and a handler-posted runnable copies the
 * player position to the seek bar and elapsed-time label every 500 ms. The prepared and completion
 * listeners set and reset that state. Menu actions share, repost, delete, or hand the file to
 * another app through request code 216, and a banner ad loads unless the "hideAd" preference is
 * true.
 */
package com.bravezo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.ThumbnailUtils;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.andexert.library.RippleView;
import com.andexert.library.RippleView.OnRippleCompleteListener;
import com.collections.SavedVideosFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.swipebacklayout.SwipeBackActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import zx.xz.AppUtils;

public class VideoPlayerProgram extends SwipeBackActivity implements
		OnSeekBarChangeListener {
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at the same activity, so
	 * destroying an older screen does not null out a newer one.
	 */
	public static VideoPlayerProgram instance;
	/**
	 * Stays null when the "hideAd" preference is true, which is why every lifecycle call on it is
	 * null-guarded.
	 */
	private AdView adView;

	/**
	 * Requires the "videoPath" extra to be present, since new File with a null path throws
	 * NullPointerException. The action bar title becomes the file name only when the file exists
	 * on disk.
	 */
	private void initViews() {
		videoView = findViewById(R.id.vvScreen);
		thumbnailView = findViewById(R.id.ivScreen);
		seekBar = findViewById(R.id.sbVideo);
		seekBar.setOnSeekBarChangeListener(this);
		startTimeText = findViewById(R.id.tvStartVideo);
		endTimeText = findViewById(R.id.tvEndVideo);
		
		startTimeText.setTypeface(AppUtils.typeface);
		endTimeText.setTypeface(AppUtils.typeface);

		videoContainer = findViewById(R.id.flVideoView);
		// The container and the round button share one listener, so tapping either one toggles
		// playback the same way.
		videoContainer.setOnClickListener(playClickListener );

		playButton = findViewById(R.id.btnPlayVideo);
		playButton.setOnClickListener(playClickListener);

		videoPath = getIntent().getStringExtra("videoPath");

		File f = new File(videoPath);
		if (f != null && f.exists()) {
			getSupportActionBar().setTitle(f.getName() + "");
		}
	}

	/**
	 * Holds the text after the last dot, e.g. "mkv" for "/x/clip.mkv". With no dot, lastIndexOf
	 * gives -1 and the whole path is kept.
	 */
	String fileExtension;

	VideoView videoView;
	ImageView thumbnailView;
	RelativeLayout videoContainer;
	ImageButton playButton;

	SeekBar seekBar;
	TextView startTimeText;
	TextView endTimeText;
	String videoPath = "";
	/**
	 * Records what the user last asked for rather than the player's own state; the completion
	 * listener resets it to false.
	 */
	boolean isPlaying = false;
	/**
	 * Length in milliseconds, 0 until onPrepared runs; it is also the seek bar's maximum.
	 */
	int videoDuration = 0;
	Handler handler = new Handler();
	boolean showingThumbnail = true;
	OnClickListener playClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (showingThumbnail) {
				thumbnailView.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
				showingThumbnail = false;
			}
			if (!isPlaying) {
				// Starts from wherever the bar sits, so a drag made while paused, or the reset to
				// 0 after completion, decides the resume point.
				videoView.seekTo(seekBar.getProgress());
				videoView.start();
				handler.postDelayed(progressUpdater, 500);
				playButton.setVisibility(View.GONE);
			} else {
				videoView.pause();
				handler.removeCallbacks(progressUpdater);
				playButton.setVisibility(View.VISIBLE);
			}
			// Flipped after both branches, so each tap alternates between start and pause.
			isPlaying = !isPlaying;
		}
	};

	Runnable stopProgressUpdates = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(stopProgressUpdates);
		}
	};

	/**
	 * Reschedules itself every 500 ms while the player is playing. It stops when the position
	 * equals the duration, or when the player has stopped, in which case the bar and label are
	 * pinned to the full duration.
	 */
	Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (videoView.isPlaying()) {
				int videoCurrentPosition = videoView.getCurrentPosition();
				seekBar.setProgress(videoCurrentPosition);
				try {
					startTimeText.setText(formatTime(videoCurrentPosition) + "");
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// An exact match is needed. For example, position 12000 with duration 12000 resets
				// the bar and label to zero and posts no further update.
				if (videoCurrentPosition == videoDuration) {
					seekBar.setProgress(0);
					startTimeText.setText("00:00");
					handler.removeCallbacks(progressUpdater);
				} else
					handler.postDelayed(progressUpdater, 500);
			} else {
				seekBar.setProgress(videoDuration);
				try {
					startTimeText.setText(formatTime(videoDuration) + "");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				handler.removeCallbacks(progressUpdater);
			}
		}
	};

	@SuppressLint({ "NewApi", "DefaultLocale" })
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String formatTime(long milliSeconds) {
		// Whole minutes, then the seconds left over, both zero-padded. For 125000 ms that is 2 and
		// 125 - 120 = 5, giving "02:05". Minutes are not capped at 60, so 3725000 ms gives
		// "62:05".
		return String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
				TimeUnit.MILLISECONDS.toSeconds(milliSeconds)
						- TimeUnit.MINUTES
								.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes(milliSeconds)));
	}

	/**
	 * Reuses the delete dialog layout with relabelled buttons. Both buttons send the same implicit
	 * action with the path list and type "insta_vids", differing only in "doCut" and
	 * deleteRequested. If launching fails for any reason, the update-required dialog is shown
	 * instead.
	 */
	private void showOptionsDialog(final ArrayList<String> path) {
		final Dialog dialog = new Dialog(VideoPlayerProgram.this,R.style.CustomDialogTheme);
		View view = getLayoutInflater().inflate(R.layout.dialog_delete, null);
		TextView tvTitle = view.findViewById(R.id.textView1);
		tvTitle.setTypeface(AppUtils.typeface);
		tvTitle.setText("HIDE OPTIONS");
		TextView tvmessage = view.findViewById(R.id.tv_dialogText);
		tvmessage.setTypeface(AppUtils.typeface);
		tvmessage.setText("choose option for your video");
		dialog.setContentView(view);
		TextView tvMove = view.findViewById(R.id.tvDelete);
		tvMove.setText("MOVE");
		TextView tvKeepCopy = view.findViewById(R.id.tvCancel);
		tvKeepCopy.setText("KEEP A COPY");
		view.findViewById(R.id.rlDelete).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Must be set before launching, because onActivityResult reads it to
						// decide whether this screen closes.
						deleteRequested = true;
						Intent returnIntent = new Intent(
								"ACTION_INSTA_SHARE_ACTIVITY");
						returnIntent.putExtra("doCut", true);
						returnIntent.putExtra("type", "insta_vids");
						returnIntent.putStringArrayListExtra(Intent.EXTRA_STREAM,
								path);
						try {
							// The request code 216 has to match the value checked in
							// onActivityResult.
							VideoPlayerProgram.this.startActivityForResult(
									returnIntent, 216);
						} catch (Exception e) {
							DialogHelper
									.showUpdateRequiredDialog(VideoPlayerProgram.this);
						}
						dialog.dismiss();
					}
				});
		view.findViewById(R.id.rlCancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteRequested = false;
						Intent returnIntent = new Intent(
								"ACTION_INSTA_SHARE_ACTIVITY");
						returnIntent.putExtra("doCut", false);
						returnIntent.putExtra("type", "insta_vids");
						returnIntent.putStringArrayListExtra(Intent.EXTRA_STREAM,
								path);
						try {
							VideoPlayerProgram.this.startActivityForResult(
									returnIntent, 216);
						} catch (Exception e) {
							DialogHelper
									.showUpdateRequiredDialog(VideoPlayerProgram.this);
						}
						dialog.dismiss();
					}
				});

		dialog.show();

	}

	/**
	 * Confirming the dialog deletes the file and calls AppUtils.scanFile on it. It then refreshes
	 * the saved-videos tab if one exists, closes the screen and shows an interstitial. Cancel only
	 * dismisses the dialog.
	 */
	private void showDeleteDialog() {
		final Dialog dialog = new Dialog(VideoPlayerProgram.this,R.style.CustomDialogTheme);
		View view = getLayoutInflater().inflate(R.layout.delete_dialog, null);
		TextView tvmessage = view.findViewById(R.id.tv_dialogText);
		tvmessage.setTypeface(AppUtils.typeface);
		tvmessage.setText("Delete this video permanently?");
		dialog.setContentView(view);
		((RippleView) view.findViewById(R.id.rlDelete))
				.setOnRippleCompleteListener(new OnRippleCompleteListener() {

					@Override
					public void onComplete(RippleView rippleView) {
						dialog.dismiss();

						final File f = new File(videoPath);
						f.delete();

						AppUtils.scanFile(instance, f, "video/*");
						if (SavedVideosFragment.instance != null) {
							SavedVideosFragment.instance.refreshCurrentItem();
						}
						// refreshGallery uses the application context, not this activity, so it
						// runs after finish.
						finish();
						refreshGallery();
					}
				});

		((RippleView) view.findViewById(R.id.rlCancel))
				.setOnRippleCompleteListener(new OnRippleCompleteListener() {

					@Override
					public void onComplete(RippleView rippleView) {
						dialog.dismiss();
					}
				});

		dialog.show();
	}

	/**
	 * Sends a file URI with the fixed type "video/mp4" whatever the extension is. Any exception
	 * from the chooser ends in a toast rather than a crash.
	 */
	private void shareVideo() {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);

		Uri path = Uri.fromFile(new File(videoPath));

		share.setType("video/mp4");
		share.putExtra(Intent.EXTRA_STREAM, path);

		try {
			startActivity(Intent.createChooser(share, "Share Video using"));
		} catch (Exception e) {
			Toast.makeText(this, "No app found to share video",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Despite its name, this only asks the application object to show an interstitial ad; it does
	 * no gallery or media work.
	 */
	private void refreshGallery() {
		MyApplication.getInstance().showInterstitialAd(getApplicationContext());
	}

	boolean deleteRequested;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the locker hand-off result with RESULT_OK is handled. After "keep a copy",
		// deleteRequested is false, so the screen stays open.
		if (requestCode == 216 && resultCode == Activity.RESULT_OK) {
			if (deleteRequested) {
				// videoIndex defaults to 0 when the "index" extra is absent, so this branch runs
				// in that case too, whenever the saved-videos tab exists.
				if (videoIndex >= 0 && SavedVideosFragment.instance != null) {

					SavedVideosFragment.instance.refreshCurrentItem();
				}

				finish();
				refreshGallery();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Pausing first keeps audio from running while the activity closes.
		if (videoView != null && videoView.isPlaying())
			videoView.pause();
		try {
			super.onBackPressed();
		} catch (IllegalStateException e) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_video_player);
		getSwipeBackLayout().setEdgeTrackingEnabled(1);

		AdRequest adRequest;
		// The preference defaults to false, so ads load unless "hideAd" has been explicitly set to
		// true.
		if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hideAd", false))
		{
			adView = (AdView) findViewById(R.id.adView);
			adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// The banner is made visible only once an ad has actually loaded.
			adView.setAdListener(new AdListener() {
		        @Override
		        public void onAdLoaded() {
		        	adView.setVisibility(View.VISIBLE);
		            super.onAdLoaded();
		        }
		    });
		}
		
		
		instance = this;
		Intent intent = getIntent();
		videoPath = intent.getStringExtra("videoPath");
		// Defaults to 0 when absent, which onActivityResult treats as a valid index.
		videoIndex = intent.getIntExtra("index", 0);
		initViews();
		fileExtension = videoPath.substring(videoPath.lastIndexOf(".") + 1);
		showingThumbnail = true;
		// Using the thread pool executor keeps the thumbnail from queueing behind other AsyncTasks
		// on the default serial executor. The empty argument array is ignored, because the task
		// reads videoPath directly.
		new ThumbnailTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});

		videoView.setVideoPath(videoPath);

		seekBar.setProgress(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Returning true marks the error as handled. VideoView therefore shows no dialog of its
		// own, and the completion listener is not called for this failure.
		videoView.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(getApplicationContext(),
						"Video Player Not Supproting", Toast.LENGTH_SHORT)
						.show();
				View dialogview = getLayoutInflater().inflate(
						R.layout.player_dialog, null);
				TextView dialogMessage = dialogview
						.findViewById(R.id.tv_dialogText);
				TextView tvCancel = dialogview.findViewById(R.id.tvCancel);
				tvCancel.setTypeface(AppUtils.typeface);
				TextView tvOpen = dialogview.findViewById(R.id.tvDelete);
				tvOpen.setTypeface(AppUtils.typeface);
				// The cast requires the layout's text to be a plain string; styled text would make
				// getText return a different CharSequence type. The message becomes, for example,
				// ".mkv " followed by that text.
				String rawMessage = (String) dialogMessage.getText();
				dialogMessage.setTypeface(AppUtils.typeface);
				dialogMessage.setText("." + fileExtension + " " + rawMessage);
				final Dialog dialog = new Dialog(VideoPlayerProgram.this,
						android.R.style.Theme_Translucent_NoTitleBar);
				dialog.setContentView(dialogview);
				((RippleView) dialogview.findViewById(R.id.rlIntent))
						.setOnRippleCompleteListener(new OnRippleCompleteListener() {

							@Override
							public void onComplete(RippleView rv) {
								dialog.dismiss();
								Intent intent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(videoPath));
								// Replaces the data set in the constructor with a file URI, typed
								// "video/" plus the extension, e.g. "video/mkv".
								intent.setDataAndType(
										Uri.fromFile(new File(videoPath)), "video/"
												+ fileExtension);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(
											VideoPlayerProgram.this,
											"No app found to play video",
											Toast.LENGTH_SHORT).show();
								}

							}
						});
				((RippleView) dialogview.findViewById(R.id.rlCancel))
						.setOnRippleCompleteListener(new OnRippleCompleteListener() {

							@Override
							public void onComplete(RippleView rv) {
								dialog.dismiss();
							}
						});

				dialog.show();
				return true;
			}
		});

		videoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				videoDuration = videoView.getDuration();
				// With the maximum set to the duration, bar progress is already in milliseconds
				// and can go straight to seekTo.
				seekBar.setMax(videoDuration);
				startTimeText.setText("00:00");
				try {
					endTimeText.setText(formatTime(videoDuration) + "");
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});

		videoView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Returns the screen to its opening state: thumbnail shown, bar and label at zero,
				// and updates stopped. The next tap then plays from the start.
				playButton.setVisibility(View.VISIBLE);
				seekBar.setProgress(0);
				startTimeText.setText("00:00");
				handler.removeCallbacks(progressUpdater);
				isPlaying = false;
				thumbnailView.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
				showingThumbnail = true;
			}
		});

		findViewById(R.id.btnOpenWith).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(videoPath));
						// Unlike the error dialog, this always declares "video/mp4".
						intent.setDataAndType(
								Uri.fromFile(new File(videoPath)), "video/mp4");
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(VideoPlayerProgram.this,
									"No app found to play video",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.video_view, menu);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		// Clears keep-screen-on and destroys the banner. videoView.suspend releases the player
		// held for this file.
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
	   if (adView != null) { adView.destroy(); } 
		if (instance == this) instance = null;
	
		if (videoView != null) {
			videoView.suspend();
			videoView.destroyDrawingCache();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch falls through to the superclass call, whose value is returned.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.action_share) {
			shareVideo();
		} else if (item.getItemId() == R.id.action_repost) {
			AppUtils.repost(this, "video/*", videoPath);
		} else if (item.getItemId() == R.id.action_delete) {
			showDeleteDialog();
		} else if (item.getItemId() == R.id.action_lock) {

			ArrayList<String> paths = new ArrayList<String>();
			paths.add(videoPath);
			// The options dialog appears only when package "calc.gallery.lock" is installed;
			// otherwise an install prompt is shown.
			boolean lockerInstalled = DialogHelper.isPackageInstalled(
					"calc.gallery.lock", getPackageManager());
			if (!lockerInstalled) {
				DialogHelper.showInstallDialog(instance);
			} else {
				showOptionsDialog(paths);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (adView != null) {
		    adView.pause();
		}
		super.onPause();
	}

	/**
	 * Position changes during a drag are ignored; seeking happens only when the finger lifts.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onResume() {
		if (adView != null) {
		    adView.resume();
		}
		super.onResume();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks to the released position and updates the label. Playback restarts only if the user
		// had it playing; when paused, only the position and label change.
		int progress = seekBar.getProgress();
		videoView.seekTo(progress);
		try {
			startTimeText.setText(formatTime(progress) + "");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (isPlaying)
			videoView.start();
	}

	/**
	 * Read from the "index" extra and used only in the non-negative check in onActivityResult.
	 */
	int videoIndex;

	/**
	 * doInBackground builds a full-screen-kind thumbnail from videoPath on a worker thread, and
	 * onPostExecute sets it on the main thread. If the platform returns null for an unreadable
	 * file, the image view is simply left without a bitmap.
	 */
	public class ThumbnailTask extends AsyncTask {
		protected Bitmap loadThumbnail(String... params) {
			return ThumbnailUtils.createVideoThumbnail(videoPath,
					MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		}

		protected void showThumbnail(Bitmap result) {
			thumbnailView.setImageBitmap(result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadThumbnail((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showThumbnail((Bitmap) result);
		}
	}
}
