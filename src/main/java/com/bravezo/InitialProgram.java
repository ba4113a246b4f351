/*
 * Runs the app's main screen: it sends a user with no session to the login screen, builds four
 * fragment tabs, and holds a download-progress dialog whose lower slot shows an ad. onCreate reads
 * ad and rating settings from default SharedPreferences, then setupViews builds the dialog, the
 * billing processor and the download button, and onPostCreate adds the tabs. Visible fragments
 * reach this activity through the static instance and call startDownloads, which either hands
 * download requests to a foreground service or runs a DownloadController that shows the dialog.
 * The ad slot is filled ahead of time, either from a preloaded network install ad or from a
 * rotation over MyApplication.cachedAds. Counters kept in preferences decide which ad source is
 * used, when an interstitial appears and when the rate dialog is offered.
 */
package com.bravezo;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.collections.HomeFragment;
import com.collections.LikedFragment;
import com.collections.ProfileFragment;
import com.collections.SearchFragment;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.listeners.AdsListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import zx.xz.AccountStore;
import zx.xz.AdItem;
import zx.xz.ApiClient;
import zx.xz.AppUtils;
import zx.xz.DownloadController;
import zx.xz.DownloadRequest;
import zx.xz.DownloadTask;
import zx.xz.ForegroundService;
import zx.xz.MediaItem;

/**
 * Acts as the click listener for the dialog buttons and ad views, as the billing callback handler,
 * and as the AdsListener that receives cached ads.
 */
public class InitialProgram extends AppCompatActivity implements
		View.OnClickListener, com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler,
		AdsListener {

	private static final String gmsAppId = "YOUR_ADMOB_APP_ID"; //replace with your admob app id
	private static String productId = "";

	/**
	 * Set by setupViews and again by onStart, so fragments and helpers always reach the most
	 * recently started activity.
	 */
	public static InitialProgram instance;
	AdLoader adLoader;
	NativeAppInstallAd installAd;
	public MenuItem selectAllItem;
	public ImageButton downloadButton;
	public Menu optionsMenu;
	SmoothProgressBar progressBar;
	private View downloadingView, finishedView;
	Dialog downloadDialog;
	private com.anjlab.android.iab.v3.BillingProcessor billingProcessor;
	/**
	 * adsRemoved mirrors the "hideAd" preference; continueDialogAds decides whether an ad is
	 * prepared again after the dialog closes.
	 */
	private boolean adsRemoved, continueDialogAds;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * True once expandAdContainer has opened the slot for the current dialog showing. A network ad
	 * that loads while this is true is stored but not shown.
	 */
	private boolean adDisplayed;
	RelativeLayout adContainer;
	String nativeAdId;
	/**
	 * adCount is the index of the cached ad shown last. showAdAfter and showMyNativeAdAfter are
	 * thresholds for the interstitial counter and the native-ad counter.
	 */
	int adCount, showAdAfter, showMyNativeAdAfter;

	/**
	 * nativeAdShown means a cached ad is already inflated in the slot; adShowing is set whenever
	 * either kind of ad is put into the slot.
	 */
	boolean nativeAdsEnabled, nativeAdShown, adShowing;
	// google play keys
	private static String licenseKey = null;
	private static String billingKey = null;
	String adClickUrl;
	/**
	 * Request code for the login screen, checked in onActivityResult. The codes 999 and 123 are
	 * used for other screens.
	 */
	private final int loginRequestCode = 147;
	boolean switchAccount;
	String username,userId;
	private AccountStore sessionManager;
	View rootView;

	/**
	 * Before API 17 there is no isDestroyed, so isFinishing serves as the closest check. The ad
	 * animations use this to avoid touching layout params once the activity is gone.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private boolean isActivityGone() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : isFinishing();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set when the activity is started by an account switch; the login check is then skipped
		// and the username is passed to the home tab.
		switchAccount = getIntent().getBooleanExtra("switchAcc", false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		sessionManager = new AccountStore(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// Each setting falls back to a default when absent, for example one interstitial step and
		// five native-ad steps.
		adsRemoved = prefs.getBoolean("hideAd", false);
		nativeAdsEnabled = prefs.getBoolean("nativeEnabled", false);
		continueDialogAds = prefs.getBoolean("continueDialogAds", true);
		showAdAfter = prefs.getInt("showAdAfter", 1);
		showMyNativeAdAfter = prefs.getInt("showMyNativeAdAfter", 5);
		nativeAdId = prefs.getString("nativeId", getResources().getString(R.string.na));
		prefsEditor = prefs.edit();
		userId = prefs.getString("userId", "1234567890");
		AppUtils.init(getApplicationContext());
		if (switchAccount) {
			username = getIntent().getStringExtra("username");
		} else {
			// With no session the login screen is launched and this activity finishes at once; the
			// return skips view setup so no tabs or dialog are built.
			if (!sessionManager.isLoggedIn()) {
				startActivityForResult(new Intent(getApplicationContext(), LP.class), loginRequestCode);
				finish();
				return;
			}
			boolean followUs = getIntent().getBooleanExtra("followUs", false);
			if (followUs) {
				// Runs only when the launching intent asks for it. Success is stored as
				// "isFollowing", a failure is ignored, and the response is closed in every case to
				// release the connection.
				ApiClient.instance.follow(userId, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {

					}

					@Override
					public void onResponse(Call call, Response response) {
						if (response.isSuccessful()) {
							prefsEditor.putBoolean("isFollowing", true);
							prefsEditor.commit();
						}
						response.close();

					}
				});
			}

			// Requests the app's entry from the API and leaves the result to DialogHelper's
			// update-check callback; this runs on each normal start but not after an account
			// switch.
			Request request = new Request.Builder().url(ApiClient.instance.baseUrl() + ApiClient.instance.appPath(getPackageName())).get().build();
			MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new DialogHelper.UpdateCheckCallback(this));
		}

		setupViews();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Screen width is stored here because both ad animations size the slot from it.
		AppUtils.screenWidth = displayMetrics.widthPixels;
		AppUtils.screenHeight = displayMetrics.heightPixels;
		// Forces the private ViewConfiguration flag to false, so the framework treats the device
		// as having no hardware menu key and the toolbar keeps its overflow button. Any reflection
		// failure is ignored.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}

		// Prepares an ad before the first download so that it is ready when the dialog opens.
		showNativeAdIfDue();
	}

	/**
	 * Also called from onActivityResult after a successful login. It inflates the layout, creates
	 * one download dialog that is reused, and wires the download button.
	 */
	private void setupViews() {
		setContentView(R.layout.prog_main);
		instance = this;
		rootView = findViewById(R.id.rlMain);
		MobileAds.initialize(this, gmsAppId);
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setElevation(0f);

		// Billing is set up only when the in-app billing service is available, and its callbacks
		// come back to this activity.
		AppUtils.billingEnabled = com.anjlab.android.iab.v3.BillingProcessor.isIabServiceAvailable(this);
		if (AppUtils.billingEnabled) {
			licenseKey = getResources().getString(R.string.lic_key);
			billingKey = getResources().getString(R.string.billing_id);
			productId = getResources().getString(R.string.prod_id);
			billingProcessor = new com.anjlab.android.iab.v3.BillingProcessor(this, licenseKey, billingKey, this);
		}
		// Restores the rotation position so that cached ads keep cycling across app starts.
		adCount = prefs.getInt("adCount", 0);
		View promptView = getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
		downloadDialog = new Dialog(this, R.style.CustomDialogTheme);
		downloadDialog.setContentView(promptView);
		// The dialog cannot be cancelled by back or outside touches; it closes only through
		// btnDone, btnView or an ad click.
		downloadDialog.setCancelable(false);

		// Closing the dialog resets both display flags so that the next download can expand the
		// slot again.
		downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				adShowing = false;
				adDisplayed = false;
				adContainer.setVisibility(View.GONE);

				// When continuing, the next ad is chosen and loaded now. Otherwise the network ad
				// is freed and the slot is collapsed and emptied.
				if (continueDialogAds) {
					showNativeAdIfDue();
				} else {
					if (installAd != null) {
						installAd.destroy();
						installAd = null;
					}
					adContainer.removeAllViews();
					adContainer.getLayoutParams().height = 0;
					nativeAdShown = false;
				}
			}
		});

		downloadingView = promptView.findViewById(R.id.llDownloading);
		finishedView = promptView.findViewById(R.id.llFinished);
		adContainer = promptView.findViewById(R.id.llAd);
		promptView.findViewById(R.id.btnDone).setOnClickListener(this);
		promptView.findViewById(R.id.btnView).setOnClickListener(this);
		// The ad loading task is started only while ads are not removed, with this activity passed
		// as its listener.
		if (!adsRemoved) {
			new DownloadTask(this, this, "batchsave")
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		progressBar = findViewById(R.id.google_now);
		downloadButton = findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fragmentManager = getSupportFragmentManager();

				if (fragmentManager != null) {
					List<Fragment> list = fragmentManager.getFragments();
					// Go backwards from current tab since that
					// fragment will appear at the end
					for (int i = list.size() - 1; i >= 0; --i) {
						Fragment tab = list.get(i);
						if (tab != null && tab.isVisible()) {
							if (tab instanceof HomeFragment)
								HomeFragment.instance.saveSelected();
							else if (tab instanceof LikedFragment)
								LikedFragment.instance.onSelectionAction();
							else if (tab instanceof ProfileFragment)
								ProfileFragment.instance.downloadSelected();
							// Only the top visible fragment acts, so a single press never triggers
							// two tabs.
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * Tabs are added after onCreate so that the tab host can find its content container in the
	 * inflated layout.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			FragmentTabHost tabHost = findViewById(android.R.id.tabhost);
			tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

			TabWidget tabWidget = tabHost.getTabWidget();
			tabWidget.setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
			Bundle homeTab = new Bundle();
			// Only the home tab receives arguments, and only after an account switch.
			if (switchAccount) {
				homeTab.putBoolean("fromSwitch", true);
				homeTab.putString("username", username);
			}

			StateListDrawable stateDrawable = (StateListDrawable) this.getResources()
					.getDrawable(R.drawable.feed_btn_selector_tab);
			// Tabs are added in the order home, search, liked, profile, each with an icon selector
			// and no label.
			tabHost.addTab(
					tabHost.newTabSpec("home").setIndicator("", stateDrawable), HomeFragment.class,
					homeTab);

			Bundle searchTab = new Bundle();
			stateDrawable = (StateListDrawable) this.getResources().getDrawable(
					R.drawable.search_btn_selector_tab);
			tabHost.addTab(
					tabHost.newTabSpec("search").setIndicator("", stateDrawable), SearchFragment.class, searchTab);

			Bundle likeTab = new Bundle();
			stateDrawable = (StateListDrawable) this.getResources().getDrawable(
					R.drawable.like_btn_selector_tab);
			tabHost.addTab(
					tabHost.newTabSpec("liked").setIndicator("", stateDrawable),
					LikedFragment.class, likeTab);

			Bundle profileTab = new Bundle();
			stateDrawable = (StateListDrawable) this.getResources().getDrawable(
					R.drawable.user_btn_selector_tab);
			tabHost.addTab(
					tabHost.newTabSpec("profile").setIndicator("", stateDrawable), ProfileFragment.class,
					profileTab);

			tabHost.getTabWidget().setStripEnabled(false);

			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				tabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
			}
		} catch (Exception e) {
			try {
				Toast.makeText(getApplicationContext(), "Please Restart App",
						Toast.LENGTH_SHORT).show();
				finish();
			} catch (Exception exx) {

			}
		}

	}

	/**
	 * Rotates through MyApplication.cachedAds one step per call and wraps to the start. For
	 * example, with 3 cached ads and a stored index of 2, the next call shows index 0. The index,
	 * wrapped or not, is written back to "adCount". Returns false when the cache is null or
	 * empty, so callers can fall back to a network ad.
	 */
	private boolean showNativeAd() {
		if (MyApplication.cachedAds != null && MyApplication.cachedAds.size() > 0) {
			adCount++;
			if (adCount >= MyApplication.cachedAds.size())
				adCount = 0;
			prefsEditor.putInt("adCount", adCount);
			prefsEditor.commit();
			AdItem adItem = MyApplication.cachedAds.get(adCount);

			String img = adItem.imageUrl;
			adClickUrl = adItem.link;
			adContainer.setBackgroundColor(Color.TRANSPARENT);
			adContainer.removeAllViews();
			View child = LayoutInflater.from(this).inflate(R.layout.raw_my_native_ads, adContainer, false);
			adContainer.addView(child);
			child.findViewById(R.id.btnHide).setOnClickListener(this);
			ImageView ivAd = child.findViewById(R.id.ivAd);
			ImageView ivAdIcon = child.findViewById(R.id.ivAdIcon);
			TextView tvAppName = child.findViewById(R.id.tvAppName);
			TextView tvDesc = child.findViewById(R.id.tvDesc);
			tvAppName.setText(adItem.appName);
			tvDesc.setText(adItem.description);
			Button btnInstall = child.findViewById(R.id.btnInstall);
			btnInstall.setOnClickListener(this);

			Typeface typeface = AppUtils.typeface;
			tvAppName.setTypeface(typeface);
			tvDesc.setTypeface(typeface);

			btnInstall.setText(adItem.buttonText);

			Picasso.with(getApplicationContext())
					.load(adItem.iconUrl).into(ivAdIcon);

			Picasso.with(getApplicationContext())
					.load(img).into(ivAd);

			// For these three button texts the whole container is not made clickable, so the ad
			// opens only from its button, which onClick sends straight to ACTION_VIEW.
			if (!adItem.buttonText.equalsIgnoreCase("Read more") &&
					!adItem.buttonText.equalsIgnoreCase("Visit") &&
					!adItem.buttonText.equalsIgnoreCase("Sign up")) {
				adContainer.setOnClickListener(this);
			}
			nativeAdShown = true;
			// It expands immediately only if the dialog is already open and nothing fills the
			// slot. Otherwise nativeAdShown lets startDownloads expand it later.
			if (downloadDialog != null && downloadDialog.isShowing() && !adDisplayed)
				expandAdContainer();

			return true;
		}
		return false;
	}

	/**
	 * Chooses the ad source from the "nativeAdCount" counter. With native ads enabled and a
	 * threshold of 5, stored counts 0 to 5 load a network ad; at count 6 a cached ad is tried, and
	 * if it shows, the count is reset so that 1 is stored. The counter is written on every call
	 * unless ads are removed.
	 */
	private void showNativeAdIfDue() {
		if (!adsRemoved) {
			int nativeAdCount = prefs.getInt("nativeAdCount", 0);
			if (nativeAdsEnabled && nativeAdCount <= showMyNativeAdAfter) {
				nativeAdShown = false;
				loadInstallAd();
			} else {
				// Reached on every call when native ads are disabled. A failed cached ad then
				// makes loadInstallAd a no-op, because that method also requires nativeAdsEnabled.
				boolean adLoaded = showNativeAd();
				if (adLoaded)
					nativeAdCount = 0;
				else
					loadInstallAd();
			}

			prefsEditor.putInt("nativeAdCount", nativeAdCount + 1);
			prefsEditor.commit();
		}
	}

	/**
	 * Frees any earlier network ad before loading a new one, so at most one is held. A loaded ad
	 * is shown at once only if the dialog is open and the slot is empty; otherwise it waits in
	 * installAd for startDownloads.
	 */
	private void loadInstallAd() {
		if (!adsRemoved) {
			if (nativeAdsEnabled) {
				nativeAdShown = false;
				if (installAd != null) {
					installAd.destroy();
					installAd = null;
				}
				// nativeId
				AdLoader.Builder builder = new AdLoader.Builder(this, nativeAdId);
				VideoOptions videoOptions = new VideoOptions.Builder()
						.setStartMuted(false)
						.build();
				NativeAdOptions adOptions = new NativeAdOptions.Builder()
						.setVideoOptions(videoOptions)
						.build();
				builder.withNativeAdOptions(adOptions);

				builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
					@Override
					public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
						installAd = ad;
						if (downloadDialog != null && downloadDialog.isShowing() && !adDisplayed)
							showInstallAd(ad);
					}
				});

				adLoader = builder.withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						showNativeAd();
					}
				})
						.build();


				adLoader.loadAd(new AdRequest.Builder().build());
			}
		}
	}

	/**
	 * Binds the ad's headline, body, button text and icon to the install-ad layout. Unlike
	 * expandAdContainer it leaves adDisplayed unset, so the dialog's dismiss listener is the only
	 * place that clears the slot state.
	 */
	private void showInstallAd(NativeAppInstallAd ad) {
		adShowing = true;
		NativeAppInstallAdView adView = (NativeAppInstallAdView) getLayoutInflater()
				.inflate(R.layout.ad_app_install, null);

		adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
		adView.setBodyView(adView.findViewById(R.id.appinstall_body));
		adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
		adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
		adView.setMediaView(adView.findViewById(R.id.appinstall_media));

		((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
		((TextView) adView.getBodyView()).setText(ad.getBody());
		((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
		((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());

		adView.setNativeAd(ad);

		adContainer.setBackgroundResource(R.drawable.white_threedp);
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (!isActivityGone()) {
					// The height grows with the animation from 0 to the screen width minus the
					// dialog margin. For example, width 1080 and margin 120 give 480 px halfway
					// and 960 px at the end.
					adContainer.getLayoutParams().height = (int) (interpolatedTime * (AppUtils.screenWidth - getResources().getDimension(R.dimen.dialog_height_margin)));
					adContainer.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		anim.setDuration(300);
		adContainer.startAnimation(anim);
		adContainer.setVisibility(View.VISIBLE);
		adContainer.removeAllViews();
		adContainer.addView(adView);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Called on return from the downloads screen. With count 2 or 6 and "neverRate" unset, the
		// rate dialog is shown; the count is then raised, so the prompt appears on the third and
		// seventh returns.
		if (requestCode == 999) {
			int count = prefs.getInt("rateCount", 0);
			boolean neverRate = prefs.getBoolean("neverRate", false);
			if ((count == 2 || prefs.getInt("rateCount", 0) == 6) && !neverRate)
				DialogHelper.showRateDialog(instance, prefs);
			prefsEditor.putInt("rateCount", count + 1);
			prefsEditor.commit();
		}
		if (requestCode == loginRequestCode) {
			// After a successful login the views are built now, since onCreate returned early; a
			// cancelled login closes the app screen.
			if (resultCode == RESULT_OK)
				setupViews();
			else if (resultCode == RESULT_CANCELED)
				finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		selectAllItem = menu.findItem(R.id.action_selectall);
		// While ads are not removed, select-all shows the pro icon, and choosing it opens the pro
		// dialog instead of selecting.
		if (!adsRemoved)
			selectAllItem.setIcon(R.drawable.ic_select_all_pro);
		return true;
	}

	/**
	 * An empty selection only shows a snackbar. When "hideDialog" is set, the items are turned
	 * into DownloadRequests and sent to the foreground service. Otherwise the reusable dialog
	 * shows progress while a DownloadController does the work.
	 */
	public void startDownloads(ArrayList<MediaItem> sources) {
		if (sources.size() > 0) {
			if (prefs.getBoolean("hideDialog", false)) {
				Intent intent = new Intent(this, ForegroundService.class);
				intent.setAction("com.bravezo.foregroundservice.action.startforeground");
				ArrayList<DownloadRequest> list = new ArrayList<DownloadRequest>();
				for (MediaItem item : sources) {
					// A carousel (8) downloads each of its children, as in the dialog path. Type 1
					// items download their video URL. Every other type downloads the image URL, and
					// the boolean marks which kind it is.
					if (item.mediaType == 8)
						list.addAll(DownloadController.toRequests(item));
					else if (item.mediaType == 1)
						list.add(new DownloadRequest(item.videoUrl,
								item.fileName, true));
					else
						list.add(new DownloadRequest(item.imageUrl,
								item.fileName, false));
				}
				intent.putExtra("listSources", list);
				startService(intent);
				String message;
				// The service's running flag is read just after startService, so the message
				// reflects whether a service was already active.
				if (ForegroundService.isRunning)
					message = "Added to download queue";
				else
					message = "Downloading in background";
				Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
			} else {
				DownloadController downloadController = new DownloadController(this, new DownloadController.DownloadCallback() {
					@Override
					public void onDownloadFinished() {
						finishedView.setVisibility(View.VISIBLE);
						downloadingView.setVisibility(View.GONE);
					}

					@Override
					public void onDownloadFailed(boolean isCancelled) {
						Snackbar.make(rootView, isCancelled ? "This profile is private. Can not access data." : "Cancelled", Snackbar.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onQueued() {

						String message;
						if (ForegroundService.isRunning)
							message = "Added to download queue";
						else
							message = "Downloading in background";
						Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
					}
				});
				// The dialog is reset to its downloading state before the controller starts,
				// because a previous run may have left the finished view showing.
				finishedView.setVisibility(View.GONE);
				downloadingView.setVisibility(View.VISIBLE);
				downloadController.startDownload(sources, adsRemoved, downloadDialog);
				// Whichever ad was prepared earlier is revealed now: a cached ad by expanding the
				// slot, or a stored network ad by binding it.
				if (nativeAdShown)
					expandAdContainer();
				else {
					if (installAd != null)
						showInstallAd(installAd);
				}
			}
		} else {
			Snackbar.make(rootView, "Select some items first to Download", Snackbar.LENGTH_SHORT)
					.show();
		}

	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Releases the billing connection and the network ad that this activity holds.
		if (billingProcessor != null)
			billingProcessor.release();
		if (installAd != null) {
			installAd.destroy();
		}
		super.onDestroy();
	}

	public void setSelectAllVisible(boolean visible) {
		// The menu may not exist yet when fragments call this, so a missing item is skipped.
		if (selectAllItem != null)
			selectAllItem.setVisible(visible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.action_downloads:
			startActivityForResult(new Intent(getApplicationContext(),
					SavedProgram.class), 999);
			break;

		// Select-all follows the same rule as the download button and applies to the top visible
		// fragment's adapter only.
		case R.id.action_selectall:
			if (!adsRemoved)
				DialogHelper.showProDialog(this);
			else {
				FragmentManager manager = getSupportFragmentManager();
				if (manager != null) {
					List<Fragment> list = manager.getFragments();
					for (int i = list.size() - 1; i >= 0; --i) {
						Fragment tab = list.get(i);
						if (tab != null && tab.isVisible()) {
							if (tab instanceof HomeFragment) {
								HomeFragment.instance.feedAdapter.selectAll();
							} else if (tab instanceof LikedFragment) {
								LikedFragment.instance.adapter.selectAll();
							} else if (tab instanceof ProfileFragment) {
								ProfileFragment.instance.postsAdapter.selectAll();
							}
							break;
						}
					}
				}
			}
			break;
		case R.id.action_archived:
			Intent inte = new Intent(getApplicationContext(),
					HashTagImagesProgram.class);
			inte.putExtra("isArchived", true);
			startActivityForResult(inte, 123);

			break;
		case R.id.action_clear_history:
			SearchFragment.instance.showClearHistoryDialog();

			break;
		case R.id.action_popular:
			Intent in = new Intent(getApplicationContext(),
					HashTagImagesProgram.class);
			in.putExtra("popular", true);
			startActivityForResult(in, 123);
			break;
		case R.id.action_settings:
			startActivityForResult(new Intent(getApplicationContext(),
					SettingsProgram.class), 123);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onStart() {
		// Resets the shared reference on each start, so static callers reach the activity now in
		// front.
		instance = this;
		super.onStart();
	}

	/**
	 * Opens the slot to the same height as showInstallAd over 100 ms, and marks it displayed so
	 * that a later network ad load does not replace it.
	 */
	public void expandAdContainer() {
		adShowing = true;
		adDisplayed = true;
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (!isActivityGone()) {
					adContainer.getLayoutParams().height = (int) (interpolatedTime * (AppUtils.screenWidth - instance.getResources().getDimension(R.dimen.dialog_height_margin)));
					adContainer.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		anim.setDuration(100);
		adContainer.startAnimation(anim);
		adContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Collapses and empties the slot but leaves the dialog open.
	 */
	public void hideNativeAdBanner() {
		adContainer.getLayoutParams().height = 0;
		adContainer.requestLayout();
		adContainer.setBackgroundResource(R.drawable.shape_transparent);
		adContainer.setVisibility(View.GONE);
		adContainer.removeAllViews();
	}

	// dialog click listener
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnDone:
			downloadDialog.dismiss();
			adContainer.setVisibility(View.GONE);
			DialogHelper.showRateOnce(this, prefs);
			break;
		case R.id.btnHide:
			hideNativeAdBanner();

			break;
		// Both the install button and the clickable container close the dialog before leaving for
		// the ad link. Only the button can use the three special texts, so a container click
		// always goes through AppUtils.resolveUrl.
		case R.id.btnInstall:
		case R.id.llAd:
			downloadDialog.dismiss();
			adContainer.setVisibility(View.GONE);
			if (view instanceof Button) {
				String text = ((Button)view).getText().toString();
				if (text.equalsIgnoreCase("Read more") ||
						text.equalsIgnoreCase("Visit") ||
						text.equalsIgnoreCase("Sign up")) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(adClickUrl)));
					return;
				}
			}
			AppUtils.openUrl(this, AppUtils.resolveUrl(adClickUrl));
			break;
		case R.id.btnView:
			downloadDialog.dismiss();
			adContainer.setVisibility(View.GONE);
			startActivity(new Intent(getApplicationContext(),
					SavedProgram.class));
			break;
		}
	}

	@Override
	public void onProductPurchased(String key, com.anjlab.android.iab.v3.TransactionDetails info) {
	}

	/**
	 * The purchase check runs off the main thread; the result is always stored as "hideAd". If the
	 * product is owned, the ad caches, interstitial and flags are cleared, and the select-all icon
	 * is changed at once.
	 */
	@Override
	public void onPurchaseHistoryRestored() {
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				return billingProcessor.isPurchased(productId);
			}

			protected void onPostExecute(Boolean result) {
				prefsEditor.putBoolean("hideAd", result);
				prefsEditor.commit();
				if (result) {
					MyApplication.cachedAds = null;
					nativeAdShown = false;
					MyApplication.getInstance().clearInterstitialAd();
					adsRemoved = true;
					selectAllItem.setIcon(R.drawable.downloads_select_all);
				}
				super.onPostExecute(result);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Counts ad opportunities and shows an interstitial once the count reaches showAdAfter, then
	 * restarts at 0. With the default of 1, stored counts go 0, 1, then an interstitial and 0, so
	 * every second call shows an ad.
	 */
	public void recordAdShown() {
		int adShown = prefs.getInt("adShowCount", 0);
		if (adShown < showAdAfter) {
			prefsEditor.putInt("adShowCount", adShown + 1);
			prefsEditor.commit();
		} else {
			prefsEditor.putInt("adShowCount", 0);
			prefsEditor.commit();
			MyApplication.getInstance().showInterstitialAd(getApplicationContext());
		}
	}

	@Override
	public void onBillingError(int respCode, Throwable t) {

	}

	@Override
	public void onAdsFailed() {
		// Clears the cached-ad flag, so startDownloads falls back to a stored network ad.
		nativeAdShown = false;
	}

	/**
	 * Drops every ad source at runtime. It uses selectAllItem and HomeFragment.instance directly,
	 * so it expects the menu and the home tab to exist already.
	 */
	public void disableAds() {
		MyApplication.getInstance().clearInterstitialAd();
		MyApplication.cachedAds = null;
		nativeAdShown = false;
		if (adLoader != null)
			adLoader = null;
		if (installAd != null) {
			installAd.destroy();
			installAd = null;
		}
		adsRemoved = true;
		HomeFragment.instance.removeSuggestions();
		selectAllItem.setIcon(R.drawable.downloads_select_all);
	}

	@Override
	public void onAdsLoaded(ArrayList<AdItem> ads) {
		// A null list keeps the previous cache rather than clearing it.
		if (ads != null)
			MyApplication.cachedAds = ads;
	}

	/**
	 * Fetches the product listing off the main thread and, when it is found, stores the price text
	 * and ownership. Only the stored value changes here; adsRemoved in memory keeps its value
	 * until onCreate reads "hideAd" again.
	 */
	@Override
	public void onBillingInitialized() {
		new AsyncTask<Void,Void,com.anjlab.android.iab.v3.SkuDetails>() {
			@Override
			protected com.anjlab.android.iab.v3.SkuDetails doInBackground(Void... params) {
				return billingProcessor.getPurchaseListingDetails(productId);
			}

			@Override
			protected void onPostExecute(com.anjlab.android.iab.v3.SkuDetails details) {
				if (details != null) {
					boolean owned = billingProcessor.isPurchased(productId);
					prefsEditor.putString("price", details.priceText);
					prefsEditor.putBoolean("hideAd", owned);
					prefsEditor.commit();
				}
				super.onPostExecute(details);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	boolean backPressedOnce;

	/**
	 * The first back press only arms the flag and shows a hint; a second press within 2000 ms
	 * exits, and after that time the flag resets.
	 */
	@Override
	public void onBackPressed() {
		if (backPressedOnce) {
			super.onBackPressed();
		} else {
			backPressedOnce = true;
			Toast.makeText(this, "back again to exit", Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					backPressedOnce = false;
				}
			}, 2000);
		}
	}

	public void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	public void setDownloadButtonVisibility(int visibility) {
		downloadButton.setVisibility(visibility);
	}

	/**
	 * Clears the stored session and closes the screen, so the next launch goes to the login
	 * screen.
	 */
	public void logoutAndFinish() {
		sessionManager.clear();
		finish();
	}
}
