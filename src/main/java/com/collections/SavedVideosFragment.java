/*
 * Lists the .mp4 and .mkv files in an app folder under the public Movies directory and shows them
 * as a two-column grid, with share, repost, delete, hide and multi-select actions. onCreateView
 * scans the folder on a background thread, sorts the files by date or name and builds the adapter
 * in onPostExecute. Later, reloadVideos re-sorts the scanned File array without scanning again.
 * The videos list is shared by the grid adapter, the menu actions, the activity result handler and
 * both delete tasks, and selectedPosition records the item last opened or long-pressed. Edit mode
 * swaps the defaultMenu and editedMenu groups and is left through cancel, Back, a finished bulk
 * delete or an OK result for request code 216.
 */
package com.collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.NpaGridLayoutManager;
import com.adapters.VideoGridAdapter;
import com.adapters.GridSpacingDecoration;
import com.bravezo.DialogHelper;
import com.bravezo.R;
import com.bravezo.SavedProgram;
import com.bravezo.VideoPlayerProgram;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import zx.xz.AppUtils;
import zx.xz.ImageItem;
import zx.xz.HintType;

/**
 * Implements the adapter's click and long-press callbacks; onPostExecute registers this fragment
 * on the adapter once the adapter exists.
 */
public class SavedVideosFragment extends android.support.v4.app.Fragment implements
		VideoGridAdapter.OnItemClickListener, VideoGridAdapter.OnItemLongClickListener {

	private RecyclerView recyclerView;
	/**
	 * Result of the last folder scan, or null when listFiles failed; reloadVideos sorts this array
	 * in place and rebuilds videos from it.
	 */
	File[] videoFiles;
	/**
	 * Items in display order, newest first when sorting by date. The initial scan fills it on a
	 * background thread before any adapter exists; after that, only UI-thread code changes it.
	 */
	ArrayList<ImageItem> videos = new ArrayList<ImageItem>();
	private VideoGridAdapter adapter;
	private AdView adView;
	/**
	 * Set in onCreate so other screens can reach the live fragment.
	 */
	public static SavedVideosFragment instance;

	/**
	 * Captured in onCreateOptionsMenu; every edit-mode toggle writes to it, so it must exist
	 * before those paths run.
	 */
	Menu optionsMenu;
	/**
	 * Derived from the "sortByPosition" preference; any stored value other than 0 means sort by
	 * name.
	 */
	boolean sortByName;

	Context context;
	TextView messageView;

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Read when the menu is re-created and by the Back key listener, so it must stay in step with
	 * the visible menu group.
	 */
	private boolean inEditMode;
	/**
	 * Remembers whether the last hide request chose MOVE, so onActivityResult knows whether to
	 * drop the entries.
	 */
	private boolean pendingCut;
	/**
	 * Set on open and on long-press; the single-item delete and the single-item MOVE result both
	 * act on this index.
	 */
	int selectedPosition;

	/**
	 * Restricts ACTION_SEND to one app package with setPackage. If that package is missing,
	 * startActivity throws, and the repost caller catches this to show a toast.
	 */
	private void shareToInstagram(String fileType, String path) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(fileType);
		Uri uri = Uri.fromFile(new File(path));
		shareIntent.setPackage("com.instagram.android");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(shareIntent);
	}

	/**
	 * Reuses the delete dialog layout with relabelled buttons. Both buttons launch the same custom
	 * action with request code 216 and differ only in the "doCut" extra. If no activity handles
	 * the action, the update-required dialog is shown instead.
	 */
	private void showHideOptions(final ArrayList<String> paths) {

		final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete, null);

		TextView tv = view.findViewById(R.id.textView1);
		tv.setTypeface(AppUtils.typeface);
		tv.setText("HIDE OPTIONS");

		tv = view.findViewById(R.id.tv_dialogText);
		tv.setTypeface(AppUtils.typeface);
		tv.setText("choose option for your selected video(s)");

		dialog.setContentView(view);

		// set specific text
		tv = view.findViewById(R.id.tvDelete);
		// The ids still say delete and cancel; only their labels change, so MOVE is the rlDelete
		// row and KEEP A COPY is rlCancel.
		tv.setText("MOVE");

		tv = view.findViewById(R.id.tvCancel);
		tv.setText("KEEP A COPY");

		View v = view.findViewById(R.id.rlDelete);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before launching so the later OK result removes the moved entries from the
				// grid.
				pendingCut = true;
				Intent shareIntent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
				shareIntent.putExtra("doCut", true);
				shareIntent.putExtra("type", "insta_vids");
				shareIntent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
				try {
					startActivityForResult(shareIntent, 216);
				} catch (Exception e) {
					DialogHelper.showUpdateRequiredDialog(SavedProgram.instance);
				}
				dialog.dismiss();
			}
		});

		v = view.findViewById(R.id.rlCancel);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// KEEP A COPY leaves the entries listed after an OK result, because pendingCut is
				// false.
				pendingCut = false;
				Intent shareIntent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
				shareIntent.putExtra("doCut", false);
				shareIntent.putExtra("type", "insta_vids");
				shareIntent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
				try {
					startActivityForResult(shareIntent, 216);
				} catch (Exception e) {
					DialogHelper.showUpdateRequiredDialog(SavedProgram.instance);
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Shows the message view only when the list is empty; it is called after the initial scan and
	 * after every list change.
	 */
	private void updateEmptyView() {
		if (videos.size() > 0)
			messageView.setVisibility(View.GONE);
		else {
			messageView.setText("You don't have any saved videos");
			messageView.setVisibility(View.VISIBLE);
		}
	}

	// /*************** handle item long press **********/
	private void showItemActions(final int position) {
		// The switch below depends on this order: index 0 is Share, 4 is Select Multiple.
		final CharSequence[] items = { "Share", "Repost", "Delete",
				"Hide into locker", "Select Multiple" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Take Action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0:
					// Share
					Intent itemIntent = new Intent(Intent.ACTION_SEND);
					Uri itemUri = Uri.fromFile(new File(videos.get(position).path));
					itemIntent.setType("video/*");
					itemIntent.putExtra(Intent.EXTRA_STREAM, itemUri);

					// The "randomThree" counter starts at 2 and is shared with multi-share. The
					// promo text is added only when the count is divisible by 3: the first share
					// reads 2 (no text) and stores 3, and the second reads 3 and adds the text.
					int count = prefs.getInt("randomThree", 2);
					if (count % 3 == 0)
						itemIntent.putExtra(Intent.EXTRA_TEXT,
								"Video shared from Instagram by BatchSave app."
										+ "\nshortlink.example/app");

					prefsEditor.putInt("randomThree", count + 1);
					prefsEditor.commit();

					startActivity(Intent.createChooser(itemIntent,
							"Share video using"));
					break;
				case 1:
					// repost to Instagram
					try {
						shareToInstagram("video/*",
								videos.get(position).path);
					} catch (Exception ex) {
						Toast.makeText(
								getActivity(),
								"Instagram is not installed on your phone to perform repost",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					DialogHelper.showDeleteDialog(SavedProgram.instance, new DialogHelper.DialogAction() {

						@Override
						public void onConfirm() {
				// Uses selectedPosition, which onItemLongPress set to this same position before
				// the dialog opened.
				new DeleteFileTask(selectedPosition).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
				
						}
					});

					break;
				case 3:
					// hide video
					ArrayList<String> paths = new ArrayList<String>();
					paths.add(videos.get(position).path);

					// Hiding needs the locker package; without it, an install prompt replaces the
					// options dialog.
					if (DialogHelper.isPackageInstalled("calc.gallery.lock", context
							.getPackageManager())) {
						showHideOptions(paths);
					} else {
						DialogHelper.showInstallDialog(SavedProgram.instance);
					}
					break;
				case 4:
					// Enters edit mode from a long-press, passing the pressed position to the
					// adapter, where the toolbar path passes -1.
					optionsMenu
							.setGroupVisible(
									R.id.defaultMenu,
									false);
					optionsMenu.setGroupVisible(
							R.id.editedMenu, true);
					inEditMode = true;
					adapter.enterEditMode(position, 0);
					break;
				}

			}
		});
		builder.show();
	}

	/**
	 * Redraws only the item last opened or long-pressed, and does nothing before the initial scan
	 * has built the adapter.
	 */
	public void refreshCurrentItem() {
		if (adapter != null)
			adapter.refreshItem(selectedPosition);
	}

	/**
	 * Launched through the activity, so the result for request code 123 arrives at the activity's
	 * onActivityResult, not this fragment's.
	 */
	@Override
	public void openVideo(int position) {
		selectedPosition = position;
		String path = videos.get(position).path;
		Intent intent = new Intent(getActivity(), VideoPlayerProgram.class);
		intent.putExtra("videoPath", path);
		intent.putExtra("index", position);
		getActivity().startActivityForResult(intent, 123);
		SavedProgram.instance.showAdIfAllowed();
	}

	/**
	 * Ascending by name or by modification time, then reversed for date order. For example, files
	 * modified at 10, 30 and 20 sort to 10, 20, 30 and display as 30, 20, 10. String.compareTo is
	 * case-sensitive, so "B.mp4" sorts before "a.mp4".
	 */
	public void reloadVideos(boolean update) {
		videos.clear();

		// sort
		if (videoFiles != null)
			Arrays.sort(videoFiles, new Comparator() {
				public int compareFiles(File o1, File o2) {
					if (sortByName)
						return o1.getName().compareTo(o2.getName());
					else
						return Long.valueOf(o1.lastModified()).compareTo(
								o2.lastModified());
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compareFiles((File) o1, (File) o2);
				}
			});

		// Files deleted or moved since the scan are left out.
		if (videoFiles != null) {
			for (File f : videoFiles)
				if (f.exists())
					videos.add(new ImageItem(f.getAbsolutePath()));
		}

		// Name order stays ascending; only date order is flipped to newest first.
		if (!sortByName)
			Collections.reverse(videos);

		// Expects the adapter built by the initial scan; the sort dialog path calls this only from
		// the menu.
		adapter.setItems(videos);

		// When update is true, the image fragment receives the same sort flag and refreshes with
		// false.
		if (MyImagesFragment.instance != null && update) {
			MyImagesFragment.instance.sortByName = sortByName;
			MyImagesFragment.instance.refreshImages(false);
		}
	}

	@Override
	public void onItemLongPress(int position) {
		selectedPosition = position;
		showItemActions(position);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an OK result for the hide request is handled here. If MOVE was chosen, any
		// multi-selection is removed from the list; otherwise the single long-pressed index is
		// removed by position.
		if (requestCode == 216 && resultCode == Activity.RESULT_OK) {
			if (pendingCut) {
				ArrayList<ImageItem> selected = adapter
						.getSelectedItems();
				if (selected.size() > 0) {
					videos.removeAll(selected);
				} else
					videos.remove(selectedPosition);
			}
			// Both MOVE and KEEP A COPY leave edit mode and clear the selection.
			inEditMode = false;
			optionsMenu
					.setGroupVisible(
							R.id.defaultMenu,
							true);
			optionsMenu.setGroupVisible(
					R.id.editedMenu, false);
			adapter.clearSelection();
			updateEmptyView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are loaded here because onCreateView reads "hideAd" and "sortByPosition"
		// from them.
		instance = this;
		setHasOptionsMenu(true);
		context = getActivity().getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		super.onCreate(savedInstanceState);
	}

	/**************** toolbar stuffs *********************/

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Group visibility is restored from inEditMode because the menu can be re-created while
		// editing.
		getActivity().getMenuInflater().inflate(R.menu.frag_toolbar, menu);
		this.optionsMenu = menu;

		if (!inEditMode) {
			menu.setGroupVisible(R.id.defaultMenu, true);
			menu.setGroupVisible(R.id.editedMenu, false);
		} else {
			menu.setGroupVisible(R.id.defaultMenu, false);
			menu.setGroupVisible(R.id.editedMenu, true);

		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_myvideos, container, false);

		// The banner loads only when ads are not disabled, and it becomes visible only after a
		// successful load. Otherwise adView stays null, which the lifecycle methods check.
		if (!prefs.getBoolean("hideAd", false)) {
			adView = view.findViewById(R.id.adView);
			adView.loadAd(new AdRequest.Builder().build());
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		}

		messageView = view.findViewById(R.id.tvLoading);
		messageView.setTypeface(AppUtils.typeface);

		// Folder path is the public Movies directory plus the app's folder-name resource.
		final String folderPath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
				+ "/"
				+ getActivity().getResources().getString(R.string.folder_name);

		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.addItemDecoration(new GridSpacingDecoration(5));

		int sortPosition = prefs.getInt("sortByPosition", 0);
		// any position other than 0 sorts by name
		sortByName = sortPosition != 0;

		// Creates the folder if needed, lists matching files, sorts them like reloadVideos and
		// fills videos. The adapter is built only afterwards on the UI thread, so the grid never
		// sees the list while it is being filled.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				File folder = new File(folderPath);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				// The suffix match is case-sensitive, so ".MP4" is skipped. listFiles returns null
				// if the path is not a readable directory, hence the null guards below.
				videoFiles = folder.listFiles(new FileFilter() {

					public boolean accept(File pathname) {
						String name = pathname.getName();
						return (name.endsWith(".mp4") || name
								.endsWith(".mkv"));
					}
				});

				if (videoFiles != null)
					Arrays.sort(videoFiles, new Comparator() {
						public int compareFiles(File o1, File o2) {
							if (sortByName)
								return o1.getName().compareTo(o2.getName());
							else
								return Long.valueOf(o1.lastModified())
										.compareTo(o2.lastModified());
						}

						@Override
						public int compare(Object o1, Object o2) {
							return compareFiles((File) o1, (File) o2);
						}
					});

				// No exists check here, unlike reloadVideos, since the files were just listed.
				if (videoFiles != null) {
					for (File f : videoFiles)
						videos.add(new ImageItem(f.getAbsolutePath()));
				}

				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// The fragment may have been detached while the scan ran; nothing is built in that
				// case.
				if (getActivity() != null && videos != null
						&& recyclerView != null) {
					
					// Reversal and the one-time downloads hint apply only when something was
					// found. The hint flag lives in SavedProgram's preferences and is cleared
					// after it is first shown.
					if (!videos.isEmpty()) {
						if (!sortByName)
							Collections.reverse(videos);
						
						if (SavedProgram.instance.prefs.getBoolean("hintDownload", true)) {
							DialogHelper.showQuickTipDialog(
									getActivity(),
									HintType.TYPE_DOWNLOADS);
							
							SavedProgram.instance.prefsEditor.putBoolean("hintDownload", false);
							SavedProgram.instance.prefsEditor.commit();
						}
					}

					// Until this point adapter is null, which is why refreshCurrentItem checks it.
					adapter = new VideoGridAdapter(getActivity(), videos);

					// Two columns; the spacing decoration was added before the scan started.
					NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(
							getActivity().getApplicationContext(), 2);

					recyclerView.setLayoutManager(layoutManager);
					recyclerView.setHasFixedSize(true);
					recyclerView.setAdapter(adapter);

					adapter.setOnItemClickListener(SavedVideosFragment.this);
					adapter.setOnItemLongClickListener(SavedVideosFragment.this);

					updateEmptyView();
				}

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return view;

	}

	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Edit mode is refused on an empty list, and no position is preselected (-1).
		case R.id.item_edit:
			// check if adapter has items
			if (videos.size() < 1) {
				Toast.makeText(getActivity(), "There is no items to edit",
						Toast.LENGTH_SHORT).show();
				return true;
			}

			optionsMenu
					.setGroupVisible(
							R.id.defaultMenu,
							false);
			optionsMenu.setGroupVisible(
					R.id.editedMenu, true);
			inEditMode = true;
			adapter.enterEditMode(-1, 0);
			break;
		case R.id.item_selectall:
			adapter.selectAll();
			break;
		case R.id.item_share: {
			// Builds one ACTION_SEND_MULTIPLE intent with a file URI for each selected path.
			ArrayList<String> selectedPaths = adapter.getSelectedPaths();

			if (selectedPaths.size() < 1) {
				Toast.makeText(context, "Select atLeast one item to share",
						Toast.LENGTH_SHORT).show();
				return true;
			}

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					"BatchSave videos share");
			shareIntent.setType("video/*");

			ArrayList<Uri> shareUris = new ArrayList<Uri>();
			for (String f : selectedPaths)
				shareUris.add(Uri.fromFile(new File(f)));

			// check share count
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor ed = prefs.edit();

			int shareCount = prefs.getInt("randomThree", 2);
			if (shareCount % 3 == 0)
				shareIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								"Videos shared from Instagram by BatchSave app." + "\nshortlink.example/app");

			shareCount++;
			ed.putInt("randomThree", shareCount);
			ed.commit();

			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
					shareUris);
			startActivity(Intent.createChooser(shareIntent, "Share "
					+ shareUris.size() + " videos using.."));

			break;
		}
		case R.id.item_play:
			// check if adapter has items
			if (videos.size() < 1) {
				Toast.makeText(context, "There is no items to play",
						Toast.LENGTH_SHORT).show();
				return true;
			}
			// Plays from the first item with plain startActivity, so no result comes back.
			selectedPosition = 0;
			String path = videos.get(0).path;
			Intent intent = new Intent(getActivity(), VideoPlayerProgram.class);
			intent.putExtra("videoPath", path);
			intent.putExtra("index", 0);
			startActivity(intent);
			break;
		case R.id.item_hide:
			// Uses the same locker check and options dialog as the single-item hide action.
			ArrayList<String> selectedPaths = adapter.getSelectedPaths();

			if (selectedPaths.isEmpty()) {
				Toast.makeText(context, "Please select some items to lock",
						Toast.LENGTH_SHORT).show();
				return true;
			}

			if (DialogHelper.isPackageInstalled("calc.gallery.lock", context
					.getPackageManager())) {
				showHideOptions(selectedPaths);
			} else {
				DialogHelper.showInstallDialog(SavedProgram.instance);
			}

			break;

		case R.id.item_cancel:
			inEditMode = false;
			optionsMenu
					.setGroupVisible(
							R.id.defaultMenu,
							true);
			optionsMenu.setGroupVisible(
					R.id.editedMenu, false);
			adapter.clearSelection();
			break;
		case R.id.item_delete:
			// Final so the confirm callback can pass this selection to DeleteAllTask.
			final ArrayList<ImageItem> selected = adapter
					.getSelectedItems();

			// toast message
			if (selected.size() < 1) {
				Toast.makeText(context, "No items selected to delete",
						Toast.LENGTH_SHORT).show();
				return true;
			}
			DialogHelper.showDeleteDialog(SavedProgram.instance, new DialogHelper.DialogAction() {

				@Override
				public void onConfirm() {

                 new DeleteAllTask(selected).executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
			
				}
			});
		
			break;
		case R.id.item_sort:
			// Captured when the dialog opens; choosing the same entry returns without saving or
			// re-sorting.
			final int sortPosition = prefs.getInt("sortByPosition", 0);

			FragmentManager fm = getActivity().getFragmentManager();
			SortDialogFragment dialog = new SortDialogFragment();
			Bundle args = new Bundle();
			args.putInt("position", sortPosition);
			dialog.setArguments(args);
			dialog.setListener(new SortDialogFragment.SortListener() {
				@Override
				public void onSortSelected(int position) {

					if (sortPosition == position)// same sort selected
						return;

					prefsEditor.putInt("sortByPosition", position);
					prefsEditor.commit();

					// Only 0 and 1 change sortByName now. Any other value is still saved, and the
					// next onCreateView treats it as name order.
					switch (position) {
					case 0:// by date
						sortByName = false;
						break;
					case 1: // by name
						sortByName = true;
						break;
					}

					// This re-sorts the already listed files that still exist; the folder is not
					// scanned again.
					reloadVideos(true);
				}
			});
			dialog.show(fm, "alert_dialog_radio");
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		// The key listener is re-attached on the root view at each resume so Back can leave edit
		// mode.
		if (adView != null)
			adView.resume();

		// handle back button of edit mode
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts on ACTION_UP only, so one press is handled once. Back is consumed only
				// while editing; otherwise false lets the activity handle it.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK && inEditMode) {
						inEditMode = false;
						optionsMenu
								.setGroupVisible(
										R.id.defaultMenu,
										true);
						optionsMenu.setGroupVisible(
								R.id.editedMenu, false);
						adapter.clearSelection();
						return true;
					}
				}
				return false;
			}
		});

		super.onResume();
	}

	// handle delete single item
	class DeleteFileTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Index into videos captured at construction; the confirm callback passes
		 * selectedPosition.
		 */
		int position;
		ProgressDialog progress;

		public DeleteFileTask(int position) {
			this.position = position;
		}

		/**
		 * Runs on the background thread. Only a successful delete triggers the media scan. The
		 * entry stays in videos; onDeleteFinished asks the adapter to refresh that index.
		 */
		protected Void deleteVideo(Void... params) {
			ImageItem item = videos.get(position);
			File file = new File(item.path);

			if (file.delete()) {
				AppUtils.scanFile(getActivity(), file,
						"video/*");
			}
			return null;
		}

		protected void onDeleteFinished(Void result) {
			
               // Dismissal and refresh run inside a catch-all, so a failure there is ignored and
               // super.onPostExecute still runs.
               try{
			if (progress != null && progress.isShowing())
				progress.dismiss();
		
			if (adapter != null)
				adapter.refreshItem(position);

			updateEmptyView();
               }catch(Exception ex){}
			super.onPostExecute(result);
		}

		/**
		 * The framework callbacks below only forward to the named helpers, which AsyncTask never
		 * calls itself.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			return deleteVideo(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onDeleteFinished(result);
		}
		
		@Override
		protected void onPreExecute() {
			// A non-cancellable horizontal dialog with max 1 is shown before the background delete
			// starts.
			progress = new ProgressDialog(getActivity());
			progress.setMessage("deleting..");
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.show(); // always show progress
			progress.setMax(1);
			super.onPreExecute();
		}
	}

	// delete items
	class DeleteAllTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * The adapter's selected items as passed in; the adapter is later told to remove all of
		 * them.
		 */
		ArrayList<ImageItem> videosToDelete;
		/**
		 * Only items whose file deletion succeeded; used to trim videos afterwards.
		 */
		ArrayList<ImageItem> deleted = new ArrayList<ImageItem>();
		ProgressDialog progress;

		public DeleteAllTask(ArrayList<ImageItem> videos) {
			this.videosToDelete = videos;
		}

		protected Void deleteVideos(Void... params) {
			int count = 0;
			for (ImageItem item : videosToDelete) {
				File file = new File(item.path);
				if (file.delete()) {
					// Only files actually deleted leave videos (on the UI thread, in
					// onDeleteVideosFinished), but count advances for every item so the bar
					// reaches its max. For example, with 3 selected and 1 failing, progress ends
					// at 3/3 and 2 items are removed.
					deleted.add(item);
					// broadcast file deleted
					AppUtils.scanFile(context, file,
							"video/*");
				}
				count++;
				// Delivered on the UI thread through onProgressUpdate to onDeleteProgress.
				publishProgress(count);
			}

			return null;
		}

		/**
		 * Leaves edit mode and restores the default menu group. videos loses only the deleted
		 * items, while the adapter receives the full selection.
		 */
		protected void onDeleteVideosFinished(Void result) {
			
                
			try{
			if (progress != null && progress.isShowing())
				progress.dismiss();
		
			inEditMode = false;
			videos.removeAll(deleted);
			updateEmptyView();
			adapter.removeItems(videosToDelete);
			adapter.clearSelection();
			optionsMenu
					.setGroupVisible(
							R.id.defaultMenu,
							true);
			optionsMenu.setGroupVisible(
					R.id.editedMenu, false);
               }catch(Exception ex){}
			super.onPostExecute(result);
		}

		/**
		 * values[0] is the running count published by deleteVideos, matching the max set in
		 * onPreExecute.
		 */
		protected void onDeleteProgress(Integer... values) {
			progress.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return deleteVideos(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onDeleteVideosFinished(result);
		}


		@Override
		protected void onPreExecute() {
			// The dialog is tied to SavedProgram.instance, and its max equals the number of
			// selected items.
			progress = new ProgressDialog(SavedProgram.instance);
			progress.setTitle("Deleting");
			progress.setMessage("Deleting videos...");
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.show();

			progress.setMax(videosToDelete.size());

			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			onDeleteProgress(values);
		}

	}
}
