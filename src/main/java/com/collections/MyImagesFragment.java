/*
 * Shows the image files saved in one folder under the public Pictures directory as a three-column
 * grid, and lets the user share, repost, delete, hide into another app, or set them as wallpaper.
 * onCreateView starts a background scan that fills the static images list; when the scan finishes,
 * the adapter is built on that list and click callbacks come back here. Selection mode is a
 * boolean plus two menu groups (defaultMenu and editedMenu) that every path entering or leaving it
 * must switch together. Deletions run in AsyncTasks that change the files on a worker thread and
 * update the list and adapter on the UI thread.
 */
package com.collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.adapters.AdapterCallbacks;
import com.adapters.GridSpacingDecoration;
import com.adapters.NpaGridLayoutManager;
import com.bravezo.DialogHelper;
import com.bravezo.R;
import com.bravezo.SavedProgram;
import com.bravezo.ViewImageProgram;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import zx.xz.AppUtils;
import zx.xz.HintType;
import zx.xz.ImageItem;

/**
 * Receives taps and long presses from AdapterCallbacks. The adapter exists only after the folder
 * scan in onCreateView has finished, so any code path that calls adapter or menu depends on that
 * scan and on onCreateOptionsMenu having run first.
 */
public class MyImagesFragment extends android.support.v4.app.Fragment implements AdapterCallbacks.OnItemClickListener, AdapterCallbacks.OnItemLongClickListener
{
    /**
     * Assigned in onCreateView, so it points to the most recently created view of this fragment
     * and is null until one is created.
     */
    public static MyImagesFragment instance;

    private RecyclerView recyclerView;
    Context context;
    /**
     * Built in onCreateView from the public Pictures directory plus the folder_name string
     * resource; the background scan lists only this directory and does not look into subfolders.
     */
    private String picturesPath;
    private AdapterCallbacks adapter;
    TextView emptyText;
    /**
     * Static, so the list outlives any one fragment and can be reached without a reference to it.
     * The background scan appends to it and the adapter is built on it, so positions in the grid
     * are indexes into this list.
     */
    public static ArrayList<ImageItem> images = new ArrayList<>();

    private AdView adView;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    Menu menu;
    /**
     * Mirrors the "sortByPosition" preference: 0 means sort by modification time with the newest
     * first, and any other value means sort by file name.
     */
    boolean sortByName;
    /**
     * Kept in step with the visibility of the two menu groups. onCreateOptionsMenu reads it so
     * that a recreated menu shows the right group.
     */
    private boolean selectionMode;
    /**
     * Set from the button pressed in the hide dialog and read later in onActivityResult to decide
     * whether the hidden pictures leave the list.
     */
    private boolean deleteOriginal;
    /**
     * Result of the last directory scan. refreshImages re-sorts this array instead of listing the
     * folder again.
     */
    File[] imageFiles;
    /**
     * The item whose action dialog was opened last. onActivityResult removes this index when a
     * move finishes with nothing selected.
     */
    private int selectedPosition;

    /**
     * Depends only on the static list's size, so callers must change the list before calling it.
     */
    private void updateEmptyView()
    {
        //show the empty text if there are no pictures..
        if (images.size() > 0)
            emptyText.setVisibility(View.GONE);
        else
        {
            emptyText.setText("You don't have any saved pictures");
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * startActivity throws ActivityNotFoundException when no activity in that one package accepts
     * ACTION_SEND. The only caller catches this and shows a toast instead.
     */
    private void shareToInstagram(String type,String path)
    {
        Intent instaIntent = new Intent(android.content.Intent.ACTION_SEND);
        instaIntent.setType(type);
        Uri uri = Uri.fromFile(new File(path));
        // Restricting the intent to a single package skips the chooser and sends the file straight
        // to that app.
        instaIntent.setPackage("com.instagram.android");
        instaIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        startActivity(instaIntent);
    }

    /**
     * Reuses the delete dialog layout with new labels. The rlDelete row, labelled MOVE, asks the
     * other app to remove the originals, and the rlCancel row, labelled KEEP A COPY, leaves them
     * in place.
     */
    private void showLockOptions(final ArrayList<String> paths)
    {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete,null);

        TextView textView1 = view.findViewById(R.id.textView1);
        textView1.setText("HIDE OPTIONS");

        TextView tv_dialogText = view.findViewById(R.id.tv_dialogText);
        tv_dialogText.setTypeface(AppUtils.typeface);
        tv_dialogText.setText("choose option for your selected picture(s)");

        dialog.setContentView(view);

        ((TextView)view.findViewById(R.id.tvDelete)).setText("MOVE");
        ((TextView)view.findViewById(R.id.tvCancel)).setText("KEEP A COPY");

        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both rows share this listener, so the id of the clicked view is the only thing
                // that tells the two choices apart.
                deleteOriginal = view.getId() == R.id.rlDelete;

                //hand the selected pictures to the locker app
                Intent intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                // "doCut" carries the move-or-copy choice to the receiving app. The same flag is
                // kept in deleteOriginal so the result handler can act on it.
                intent.putExtra("doCut",deleteOriginal);
                intent.putExtra("type","insta_pics");

                intent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
                // If no activity handles the custom action, the start fails and the
                // update-required dialog is shown instead. The dialog below is dismissed in both
                // cases.
                try
                {
                    startActivityForResult(intent, 215);
                }
                catch (Exception e)
                {
                    DialogHelper.showUpdateRequiredDialog(SavedProgram.instance);
                }

                dialog.dismiss();
            }
        };

        view.findViewById(R.id.rlDelete).setOnClickListener(clickListener);
        view.findViewById(R.id.rlCancel).setOnClickListener(clickListener);

        dialog.show();
    }

    @Override
    public void showActionDialog(final int position)
    {
        // Stored so that onActivityResult knows which single item to drop if it is moved while
        // nothing is selected.
        selectedPosition = position;
        // The order here fixes the values of which in the switch below: 0 Share, 1 Repost, 2
        // Delete, 3 Set as wallpaper, 4 Hide into locker, 5 Select Multiple.
        final CharSequence[] items = {"Share","Repost","Delete","Set as wallpaper","Hide into locker","Select Multiple"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Take Action");
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        File file = new File(images.get(position).path);
                        Uri uri = Uri.fromFile(file);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);

                        // The "randomThree" counter starts at 2 and goes up on every share. The
                        // promotional text is added only when the value read is divisible by 3.
                        // For example, the first share reads 2 and adds no text, the second reads
                        // 3 and adds it, and the fifth reads 6 and adds it again.
                        int num = preferences.getInt("randomThree", 2);

                        if (num % 3 == 0)
                            intent.putExtra(Intent.EXTRA_TEXT, "Picture shared from Instagram by BatchSave app." + "\nlink.example/app");

                        // Saved with commit, which writes to disk synchronously, so the next share
                        // reads the new value. The multi-share menu item uses the same key, so
                        // both paths advance one shared counter.
                        preferencesEditor.putInt("randomThree", ++num);
                        preferencesEditor.commit();

                        startActivity(Intent.createChooser(intent, "Share Picture Via.."));
                        break;

                    case 1://repost

                        try
                        {
                            // Any exception while starting the activity, including a missing app,
                            // is reported as the app not being installed.
                            shareToInstagram("image/*", images.get(position).path);
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(getActivity(), "Instagram is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 2://delete
                        DialogHelper.showDeleteDialog(SavedProgram.instance, new DialogHelper.DialogAction()
                        {
                            @Override
                            public void onConfirm()
                            {
                                // Runs on the thread pool only after the user confirms, so the
                                // list is not touched if the dialog is cancelled.
                                new DeleteImageTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                        break;

                    case 3:// set as wallpaper

                        // The task is a raw AsyncTask, so doInBackground and onPostExecute take
                        // Object and forward to the typed helper methods. The decoding and the
                        // WallpaperManager calls run off the UI thread.
                        new AsyncTask()
                        {
                            protected Void applyWallpaper(Void... params)
                            {
                                // Decodes the whole file at full size. If decodeFile cannot read
                                // it, it returns null, and that null is passed on to setBitmap.
                                Bitmap wallpaper = BitmapFactory.decodeFile(images.get(position).path);

                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getActivity());
                                try
                                {
                                    wallpaperManager.setBitmap(wallpaper);
                                    // Only an IOException is caught, and it is just printed, so
                                    // the "Wallpaper Set" toast appears even when setting the
                                    // wallpaper failed.
                                    wallpaperManager.suggestDesiredDimensions(AppUtils.wallpaperWidth, AppUtils.wallpaperHeight);
                                }
                                catch (IOException e1)
                                {
                                    e1.printStackTrace();
                                }
                                return null;
                            }

                            protected void onWallpaperApplied(Void voids)
                            {
                                Toast.makeText(getActivity(), "Wallpaper Set", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            protected void onPreExecute()
                            {
                                Toast.makeText(getActivity(), "Applying...", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            protected void onPostExecute(Object voids)
                            {
                                onWallpaperApplied((Void) voids);
                            }

                            @Override
                            protected Object doInBackground(Object[] params)
                            {
                                // Called with no arguments, so the varargs parameter of
                                // applyWallpaper is an empty array.
                                return applyWallpaper();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;

                    case 4://hide pictures
                        final ArrayList<String> paths = new ArrayList<>();
                        paths.add(images.get(position).path);

                        // Hiding needs a specific locker package. If that package is missing, the
                        // user is sent to install it instead of seeing the move-or-copy dialog.
                        if (!DialogHelper.isPackageInstalled("calc.gallery.lock", context.getPackageManager()))
                            DialogHelper.showInstallDialog(SavedProgram.instance);
                        else
                            showLockOptions(paths);
                        break;

                    // Switches both menu groups and the flag together, then marks the long-pressed
                    // item as the first selection.
                    case 5:
                        menu.setGroupVisible(R.id.defaultMenu, false);
                        menu.setGroupVisible(R.id.editedMenu, true);
                        selectionMode = true;
                        adapter.selectItem(position, 0);
                        break;
                }
            }
        });

        builder.show();
    }

    @Override
    public void onItemClick(View view, int position)
    {
        //show viewImageProgram ...
        Intent intent = new Intent(context, ViewImageProgram.class);
        // Only the position is passed, so the viewer has to find the image by that index in the
        // list order this fragment set up.
        intent.putExtra("position", position);
        // Started through the activity, so the result for request 123 goes to the activity and not
        // to this fragment's onActivityResult.
        getActivity().startActivityForResult(intent,123);
        SavedProgram.instance.showAdIfAllowed();
    }

    /**
     * This re-sorts the file array from the last directory scan; it does not list the folder
     * again, and files deleted or moved since then are left out. When refreshVideos is true, the
     * videos tab is given the same sort flag and reloaded, but only if it exists.
     */
    public void refreshImages(boolean refreshVideos)
    {
        // The shared static list is cleared first, so for a short time the adapter's data is empty
        // until setItems is called below.
        images.clear();

        if (imageFiles != null)
        {
            // Sorts ascending, either by name or by last-modified time. Names use
            // String.compareTo, which is case-sensitive, so "B.jpg" sorts before "a.jpg".
            Arrays.sort(imageFiles, new Comparator()
            {
                public int compareFiles(File file1, File file2)
                {
                    if (sortByName)
                        return file1.getName().compareTo(file2.getName());
                    else
                        return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
                }

                @Override
                public int compare(Object object1, Object object2)
                {
                    return compareFiles((File) object1, (File) object2);
                }
            });
        }

        if (imageFiles != null)
            for (File file : imageFiles)
            {
                if (file.exists())
                    images.add(new ImageItem(file.getAbsolutePath()));
            }

        // Date order is reversed after filtering so the newest comes first. Files modified at
        // times 100, 300 and 200 sort to 100, 200, 300 and are shown as 300, 200, 100. Name order
        // is never reversed.
        if (!sortByName)
            Collections.reverse(images);

        // adapter must already exist. It is created only when the background scan in onCreateView
        // completes.
        adapter.setItems(images);

        // Copies this fragment's sort choice into the videos tab so both tabs stay in the same
        // order.
        if (SavedVideosFragment.instance != null && refreshVideos)
        {
            SavedVideosFragment.instance.sortByName = sortByName;
            SavedVideosFragment.instance.reloadVideos(false);
        }

    }


    public void removeImage(int position)
    {
        adapter.removeItem(position);
        updateEmptyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 215 is the request code used in showLockOptions, so this only runs after the locker app
        // reports success.
        if(requestCode==215 && resultCode==Activity.RESULT_OK)
        {
            // A copy leaves the originals in place, so the list is changed only for a move.
            if(deleteOriginal)
            {
                ArrayList<ImageItem> selected = adapter.getSelectedItems();
                // Several selected items are removed as a group. With no selection, the single
                // item from the action dialog is removed by its index instead.
                if (selected.size() > 0)
                    images.removeAll(selected);
                else
                    images.remove(selectedPosition);
            }

            // Selection mode ends after every successful hide, whether it was a move or a copy.
            selectionMode = false;
            menu.setGroupVisible(R.id.defaultMenu, true);
            menu.setGroupVisible(R.id.editedMenu, false);
            adapter.clearSelection();

            updateEmptyView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Deletes one item that was chosen from the action dialog. The position is fixed when the task
     * is created and used on both threads.
     */
    class DeleteImageTask extends AsyncTask
    {
        int position;
        ProgressDialog progressDialog;

        public DeleteImageTask(int position)
        {
            this.position = position;
        }

        /**
         * Reads the path from the static list on the worker thread. The media scan runs only when
         * File.delete reports success.
         */
        protected Void deleteImage(Void... params)
        {
            ImageItem image = images.get(position);
            File file = new File(image.path);
            // Rescanning the deleted path lets the media store drop its entry for the file.
            if (file.delete())
                AppUtils.scanFile(getActivity(), new File(image.path), "image/*");
            return null;
        }

        /**
         * Any exception in the UI update is swallowed, so a failure here leaves the list and the
         * grid unchanged without any message.
         */
        protected void onDeleteFinished(Void aVoid)
        {
            try {
                if(progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // The grid item at the stored position is removed once the task finishes, and then
                // the empty-state text is updated.
                if(adapter!=null)
                    adapter.removeItem(position);
                updateEmptyView();
            } catch (Exception e) {
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute()
        {
            // A horizontal progress dialog that cannot be cancelled keeps the user from acting
            // while the file is being deleted. Its maximum is 1 because only one file is involved.
            progressDialog= new ProgressDialog(getActivity());
            progressDialog.setMessage("deleting..");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(1);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return deleteImage();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onDeleteFinished((Void) result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        // The application context is kept, not the activity. It is used for preferences, intents
        // and toasts.
        context = getActivity().getApplicationContext();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferencesEditor = preferences.edit();
        // The preferences must be loaded here because onCreateView reads "hideAd" and
        // "sortByPosition" from them.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu reference is kept because selection mode changes later switch its groups
        // directly.
        getActivity().getMenuInflater().inflate(R.menu.frag_toolbar, menu);
        this.menu = menu;

        // Rebuilding the menu restores whichever group matches the current mode.
        if (!selectionMode)
        {
            menu.setGroupVisible(R.id.defaultMenu, true);
            menu.setGroupVisible(R.id.editedMenu, false);
        }
        else
        {
            menu.setGroupVisible(R.id.defaultMenu, false);
            menu.setGroupVisible(R.id.editedMenu, true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tab_myimages, container, false);

        // The static instance is published here, before the scan starts, so other classes can
        // reach this fragment while the images are still loading.
        instance = this;

        // Ads are requested only when the "hideAd" preference is false. Otherwise adView stays
        // null, and the pause, resume and destroy calls are skipped.
        boolean showAds = !preferences.getBoolean("hideAd", false);

        if (showAds)
        {
            adView = view.findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());

            // The ad view is made visible only after an ad has actually loaded.
            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }

        // Clears what a previous fragment instance loaded into the static list before the new scan
        // adds to it.
        images.clear();
        // A stored sort value of 0 means date order. Any other value switches to name order.
        sortByName = preferences.getInt("sortByPosition", 0) != 0;

        emptyText = view.findViewById(R.id.tvLoading);
        picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getActivity().getResources().getString(R.string.folder_name);
        emptyText.setTypeface(AppUtils.typeface);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new GridSpacingDecoration(5));

        // Listing and sorting the folder run on the thread pool. Building the adapter and setting
        // up the RecyclerView happen on the UI thread when the task completes.
        new AsyncTask()
        {
            protected Void loadImages(Void... params)
            {
                File appDir = new File(picturesPath);

                // listFiles returns null if the folder does not exist or cannot be read. In that
                // case nothing is added and the empty-state text is shown.
                imageFiles = appDir.listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File file)
                    {
                        String name = file.getName();
                        // The suffix test is case-sensitive, so files ending in ".JPG" or ".jpeg"
                        // are not listed.
                        return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif");
                    }
                });

                if (imageFiles != null)// sort them
                {
                    Arrays.sort(imageFiles, new Comparator()
                    {
                        public int compareFiles(File file1, File file2)
                        {
                            if (sortByName)
                                return file1.getName().compareTo(file2.getName());
                            else
                                return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
                        }

                        @Override
                        public int compare(Object object1, Object object2)
                        {
                            return compareFiles((File) object1, (File) object2);
                        }
                    });
                }

                if (imageFiles != null)
                    for (File file : imageFiles)
                    {
                        // Unlike refreshImages, this loop does not check that each file exists,
                        // because the array was just produced by the listing.
                        images.add(new ImageItem(file.getAbsolutePath()));
                    }
                return null;
            }

            protected void onImagesLoaded(Void aVoid)
            {

                // The fragment may have been detached while the scan was running. Without an
                // activity, nothing is set up.
                if(getActivity()==null || images==null || recyclerView==null)
                    return;

                if(!images.isEmpty())
                {

                    // The reversal happens here on the UI thread, after all background appends are
                    // done, so date order again shows the newest first.
                    if(!sortByName)
                        Collections.reverse(images);

                    //show hint tip for downloads
                    if (SavedProgram.instance.prefs.getBoolean("hintDownload", true))
                    {
                        // The downloads tip appears once, the first time a non-empty folder loads.
                        // Afterwards "hintDownload" is stored as false.
                        DialogHelper.showQuickTipDialog(getActivity(), HintType.TYPE_DOWNLOADS);

                        SavedProgram.instance.prefsEditor.putBoolean("hintDownload", false);
                        SavedProgram.instance.prefsEditor.commit();
                    }

                }

                // The adapter wraps the same static list that later code changes, so adding to or
                // removing from images also changes the adapter's data.
                adapter = new AdapterCallbacks(getActivity(), images);

                // use a grid layout
                RecyclerView.LayoutManager layoutManager = new NpaGridLayoutManager(context, 3);
                // Three columns with a 5-unit spacing decoration. setHasFixedSize tells the
                // RecyclerView that changes to the data do not change its own size.
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(adapter);

                // Taps open the viewer, and long presses reach showActionDialog through the
                // adapter.
                adapter.setOnItemClickListener(MyImagesFragment.this);
                adapter.setOnItemLongClickListener(MyImagesFragment.this);

                // Decides between the empty-state text and the grid only after the adapter is in
                // place.
                updateEmptyView();
                super.onPostExecute(aVoid);
            }

            @Override
            protected void onPostExecute(Object result)
            {
                onImagesLoaded((Void) result);
            }

            @Override
            protected Object doInBackground(Object[] params)
            {
                return loadImages();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void onDestroy()
    {
        // adView is set only when ads are shown, so the null check covers the case where ads are
        // hidden.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }


    /**
     * Deletes a list of selected items with a progress bar and then leaves selection mode.
     */
    class DeleteImagesTask extends AsyncTask
    {
        ProgressDialog progressDialog;
        /**
         * This field hides the static images list inside the task. Inside the task, images means
         * the selection passed in, and the shared list has to be named as MyImagesFragment.images.
         */
        ArrayList<ImageItem> images;
        ArrayList<ImageItem> deleted = new ArrayList<>();

        /**
         * The list is used by reference, so changing it during the run would change which files
         * are deleted.
         */
        public DeleteImagesTask(ArrayList<ImageItem> imagesList)
        {
            images = imagesList;
        }

        /**
         * Runs on the worker thread and publishes a running count after each file, whether or not
         * that file was deleted.
         */
        protected Void deleteImages(Void... params)
        {
            int i = 0;
            for (ImageItem image : images)
            {
                File file = new File(image.path);

                // Only files that were really deleted are dropped from the shared list (on the UI
                // thread, in onDeleteFinished) and rescanned so the media store forgets them.
                if(file.delete())
                {
                    deleted.add(image);
                    AppUtils.scanFile(context, file, "image/*");
                }

                i++;
                // With three selected files, progress moves to 1, 2 and 3 even if one deletion
                // fails. In that case deleted holds only two items.
                publishProgress(new Integer[]{i});
            }

            return null;
        }

        /**
         * Any exception is swallowed, so a failure partway leaves the menu groups and the
         * selection as they were.
         */
        protected void onDeleteFinished(Void aVoid)
        {
            try
            {
                if(progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();

                //leave selection mode
                selectionMode = false;

                // Only the files that were really deleted leave the shared list. A file that could
                // not be deleted stays listed.
                MyImagesFragment.images.removeAll(deleted);
                updateEmptyView();
                // The adapter is given the full selection passed to the task, not just the deleted
                // items.
                adapter.removeItems(images);
                adapter.clearSelection();

                menu.setGroupVisible(R.id.defaultMenu, true);
                menu.setGroupVisible(R.id.editedMenu, false);
            } catch (Exception e)
            {
            }
            super.onPostExecute(aVoid);
        }

        /**
         * publishProgress boxes the count as a one-element Integer array, so values[0] is the
         * number of files processed so far.
         */
        protected void updateProgress(Integer... values)
        {
            progressDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute()
        {
            // The dialog is tied to the activity held in SavedProgram.instance, not to
            // getActivity().
            progressDialog = new ProgressDialog(SavedProgram.instance);
            progressDialog.setTitle("Deleting");
            progressDialog.setMessage("Deleting files...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // The maximum is set after show. It matches the number of files, so the last progress
            // update fills the bar.
            progressDialog.setMax(images.size());
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object[] values)
        {
            updateProgress((Integer[])values);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return deleteImages();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onDeleteFinished((Void) result);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.item_sort:
                // The current choice is passed to the dialog so it can preselect it. It is also
                // compared with the pick so that nothing is redone when the choice is unchanged.
                final int currentSort = preferences.getInt("sortByPosition",0);

                FragmentManager fragmentManager = getActivity().getFragmentManager();
                SortDialogFragment sortDialog = new SortDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putInt("position", currentSort);
                sortDialog.setArguments(bundle);

                sortDialog.setListener(new SortDialogFragment.SortListener()
                {
                    @Override
                    public void onSortSelected(int position)
                    {
                        // A changed choice is stored first, then used to set the sort flag, and
                        // the grid is re-sorted.
                        if (currentSort != position)
                        {
                            preferencesEditor.putInt("sortByPosition", position);
                            preferencesEditor.commit();
                            // Only positions 0 and 1 are handled. Any other value is stored, but
                            // sortByName keeps its previous value.
                            switch (position)
                            {
                                case 0:
                                    sortByName = false;
                                    break;

                                case 1:
                                    sortByName = true;
                                    break;
                            }

                            // Passing true also re-sorts the videos tab with the same setting.
                            refreshImages(true);
                        }
                    }
                });
                sortDialog.show(fragmentManager, "alert_dialog_radio");
                break;

            case R.id.item_cancel:
                selectionMode = false;
                menu.setGroupVisible(R.id.defaultMenu, true);
                menu.setGroupVisible(R.id.editedMenu, false);
                adapter.clearSelection();
                break;

            case R.id.item_delete:
                // The selection is read now. The delete task runs only if the user confirms the
                // dialog.
                final ArrayList<ImageItem> selected = adapter.getSelectedItems();
                if (selected.size() < 1)
                {
                    Toast.makeText(context, "No items selected to delete", Toast.LENGTH_SHORT).show();
                    return true;
                }

                DialogHelper.showDeleteDialog(SavedProgram.instance, new DialogHelper.DialogAction()
                {
                    @Override
                    public void onConfirm()
                    {
                        // The task runs on the thread pool, and the menu and list are updated in
                        // its onDeleteFinished.
                        new DeleteImagesTask(selected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                break;

            case R.id.item_hide:
                // Works on the paths of the selected items. The single-item hide in the action
                // dialog builds its own one-item list instead.
                ArrayList<String> paths = adapter.getSelectedPaths();
                if (paths.isEmpty())
                {
                    Toast.makeText(context, "Please select some items to lock", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // The same package check as the single-item path. Without the locker app, the
                // install dialog is shown instead.
                if (!DialogHelper.isPackageInstalled("calc.gallery.lock", context.getPackageManager()))
                    DialogHelper.showInstallDialog(SavedProgram.instance);
                else
                    showLockOptions(paths);
                break;

            case R.id.item_selectall:

                adapter.selectAll();

                break;

            case R.id.item_edit:

                if (images.size() < 1)
                {
                    Toast.makeText(getActivity(), "There is no items to edit", Toast.LENGTH_SHORT).show();
                    return true;
                }

                menu.setGroupVisible(R.id.defaultMenu, false);
                menu.setGroupVisible(R.id.editedMenu, true);
                selectionMode = true;
                // Enters selection mode with nothing chosen, passing -1 to the adapter instead of
                // a real position.
                adapter.selectItem(-1, 0);
                break;

            case R.id.item_share:
                ArrayList<String> selectedPaths=adapter.getSelectedPaths();
                if(selectedPaths.size()<1)
                {
                    Toast.makeText(context, "Select atLeast one item to share", Toast.LENGTH_SHORT).show();
                    return true;
                }

                Intent intent = new Intent();
                // Sends several file URIs in one intent. The MIME type is set to image/jpeg even
                // though PNG and GIF files can also be selected.
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_SUBJECT, "BatchSave pictures share");
                intent.setType("image/jpeg");

                ArrayList<Uri> uris = new ArrayList<>();
                for (String path : selectedPaths)
                {
                    uris.add(Uri.fromFile(new File(path)));
                }

                // A local preferences object hides the field here. Both refer to the default
                // preferences, so the "randomThree" counter is the same one the single share uses.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();

                // The same every-third-share rule as in the single share: the text is added only
                // when the value read is divisible by 3.
                int num = preferences.getInt("randomThree", 2);

                if (num % 3 == 0)
                    intent.putExtra(Intent.EXTRA_TEXT, "Pictured shared from Instagram by BatchSave app." + "\nlink.example/app");

                editor.putInt("randomThree", ++num);
                editor.commit();

                // The URI list goes in as a parcelable array list, which ACTION_SEND_MULTIPLE
                // expects for EXTRA_STREAM.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, "Share " + uris.size() + " pictures using.."));
                break;

            case R.id.item_play:

                if (images.size() < 1)
                {
                    Toast.makeText(context, "There is no items to play", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // The "play" extra starts the viewer in slideshow mode. It is started through the
                // activity with request code 123, like a normal tap.
                Intent playIntent = new Intent(context, ViewImageProgram.class);
                playIntent.putExtra("play", true);
                getActivity().startActivityForResult(playIntent,123);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {

        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (adView != null)
            adView.resume();

        // The root view needs focus to receive key events. Without it, this listener would never
        // see the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        // Set again on every resume. The listener replaces any earlier one, so only one is ever
        // active.
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean resetSelectionMode = false;
                // Only the key-up of back is acted on, and only while in selection mode. The
                // key-down and back outside selection mode return false, so the activity handles
                // them as usual.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && selectionMode)
                {
                    resetSelectionMode = true;
                    selectionMode = false;
                    menu.setGroupVisible(R.id.defaultMenu, true);
                    menu.setGroupVisible(R.id.editedMenu, false);
                    adapter.clearSelection();
                }
                // Returning true consumes the back press, so leaving selection mode does not also
                // close the screen.
                return resetSelectionMode;
            }
        });

        super.onResume();
    }
}
