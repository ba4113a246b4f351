package com.bravezo;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.adapters.TitledPagerAdapter;
import com.collections.SavedPostsFragment;
import com.sliding.SlidingTabLayout;
import com.swipebacklayout.SwipeBackActivity;

import java.util.ArrayList;

import zx.xz.DownloadController;
import zx.xz.ForegroundService;
import zx.xz.MediaItem;

/**
 * The saved collections: tab 0 lists the collections (AllSavedFragment), tab 1 all saved posts
 * (SavedPostsFragment). The fragments reach this screen through currentInstance.
 */
public class CollectionsProgram extends SwipeBackActivity implements View.OnClickListener {

    public static CollectionsProgram currentInstance;

    SharedPreferences prefs;
    /**
     * Any first title other than "PICTURES" makes TitledPagerAdapter give the collections pair.
     */
    CharSequence[] pageTitles = {"COLLECTIONS", "ALL POSTS"};
    ViewPager pager;
    SlidingTabLayout tabLayout;
    View downloadButton;
    MenuItem selectAllItem;
    Dialog downloadDialog;
    boolean adsHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prog_collections);
        // Set before the pages are made: they call back through it.
        currentInstance = this;
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adsHidden = prefs.getBoolean("hideAd", false);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        downloadButton = findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(this);
        downloadDialog = DialogHelper.createProgressDialog(this);
        downloadDialog.findViewById(R.id.btnDone).setOnClickListener(this);
        downloadDialog.findViewById(R.id.btnView).setOnClickListener(this);

        pager = findViewById(R.id.pager);
        pager.setAdapter(new TitledPagerAdapter(getSupportFragmentManager(), pageTitles, pageTitles.length));
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.text_black);
            }
        });
        tabLayout.setViewPager(pager);
    }

    /**
     * Select-all and the download button are shown while saved posts are selected.
     */
    public void setSelectAllVisible(boolean visible) {
        if (selectAllItem != null)
            selectAllItem.setVisible(visible);
        downloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Downloads the selected saved posts with the progress dialog, or with "hideDialog" in the
     * background through ForegroundService.
     */
    public void startDownload(ArrayList<MediaItem> items) {
        if (prefs.getBoolean("hideDialog", false)) {
            DownloadController.startInBackground(this, items);
            Snackbar.make(pager, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
            return;
        }
        new DownloadController(this, new DownloadController.DownloadCallback() {
            @Override
            public void onDownloadFinished() {
                // The controller has switched the dialog to its finished panel.
            }

            @Override
            public void onDownloadFailed(boolean isCancelled) {
                Snackbar.make(pager, isCancelled ? "Download Cancelled" : "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onQueued() {
                Snackbar.make(pager, "Added to download queue", Snackbar.LENGTH_SHORT).show();
            }
        }).startDownload(items, adsHidden, downloadDialog);
    }

    /**
     * Counts taps that open a post or a collection with the tab host's ad count (this screen is
     * opened from its profile tab).
     */
    public void countAdImpression() {
        InitialProgram.instance.recordAdShown();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_download:
                SavedPostsFragment.instance.downloadSelected();
                break;
            case R.id.btnView:
                downloadDialog.dismiss();
                startActivity(new Intent(getApplicationContext(), SavedProgram.class));
                break;
            case R.id.btnDone:
                downloadDialog.dismiss();
                DialogHelper.showRateOnce(this, prefs);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hashtags, menu);
        selectAllItem = menu.findItem(R.id.action_selectall);
        // While ads are shown, select-all is a pro feature.
        if (!adsHidden) {
            selectAllItem.setIcon(R.drawable.ic_select_all_pro);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_selectall) {
            if (!adsHidden) {
                DialogHelper.showProDialog(this);
                return true;
            }
            SavedPostsFragment.instance.adapter.selectAll();
        } else if (item.getItemId() == R.id.action_saved) {
            startActivity(new Intent(getApplicationContext(), SavedProgram.class));
        }
        return super.onOptionsItemSelected(item);
    }
}
