/*
 * Shows saved content in a two-tab pager (pictures and videos) and places full-screen ads between
 * the ad network's native app-install ads and the app's own cached ads. showAdIfAllowed and
 * maybeShowAd choose which source to try and keep a rotation counter in shared preferences.
 * loadNativeAd fetches an ad into nativeAd, while showMyNativeAd builds adDialog without showing
 * it. Either prepared ad is displayed only when onActivityResult receives request code 123. Clicks
 * on the own ad's view or install button reach onClick, which opens adUrl.
 */
package com.bravezo;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adapters.TitledPagerAdapter;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.sliding.ShiningButton;
import com.sliding.SlidingTabLayout;
import com.swipebacklayout.SwipeBackActivity;

import zx.xz.AdItem;
import zx.xz.AppUtils;
import zx.xz.HintType;

public class SavedProgram extends SwipeBackActivity implements
		View.OnClickListener {
	
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	ViewPager pager;
	TitledPagerAdapter pagerAdapter;
	SlidingTabLayout tabLayout;
	/**
	 * The length of this array sets the page count passed to the adapter, and its order matches
	 * the tabs.
	 */
	CharSequence[] pageTitles={"PICTURES","VIDEOS"};
	private boolean hideAds;

	/**
	 * Assigned in onCreate and never cleared here, so it keeps pointing at the last created
	 * activity even after that activity finishes.
	 */
	public static SavedProgram instance;

	private boolean nativeEnabled;
	String nativeAdId;
	AdLoader adLoader;
	NativeAppInstallAd nativeAd;
	Typeface typeface;
	Dialog adDialog;
	
	/**
	 * Holds the link of the own ad currently built into adDialog, and onClick opens it.
	 */
	String adUrl;
	
	Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prog_saved);
		instance=this;
		
		typeface = Typeface
				.createFromAsset(getAssets(), "RoboBold.ttf");
		
		// swipe back from the left edge
		getSwipeBackLayout().setEdgeTrackingEnabled(1);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Screen size is stored globally in AppUtils for other code to read.
		AppUtils.screenWidth = metrics.widthPixels;
		AppUtils.screenHeight = metrics.heightPixels;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		hideAds = prefs.getBoolean("hideAd", false);
		nativeEnabled=prefs.getBoolean("nativeEnabled", false);
		
		showAdAfter=prefs.getInt("showAdAfter", 1);
		// Falls back to the resource string when no id has been saved.
		nativeAdId=prefs.getString("nativeId",getResources().getString(R.string.na));
		
		// maybeShowAd compares this threshold against the stored nativeAdCount.
		showMyNativeAdAfter=prefs.getInt("showMyNativeAdAfter", 3);

		toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		pager = findViewById(R.id.pager);
						
		prefsEditor = prefs.edit();
		// The tip is shown once, because the flag is written as false right after the first
		// display.
		if (prefs.getBoolean("hintDownload", true)) {
					DialogHelper.showQuickTipDialog(SavedProgram.this,
							HintType.TYPE_DOWNLOADS);
					prefsEditor.putBoolean("hintDownload", false);
					prefsEditor.commit();
		}
		
		
		pagerAdapter = new TitledPagerAdapter(getSupportFragmentManager(),pageTitles,pageTitles.length);	
		pager.setAdapter(pagerAdapter);
		
		tabLayout=findViewById(R.id.tabLayout);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.text_black);
			}
		});
		tabLayout.setViewPager(pager);
		
		
		// The intent's "position" extra picks the starting tab and defaults to 0. Any exception is
		// ignored, leaving the pager on its first page.
		try{
			pager.setCurrentItem(getIntent().getIntExtra("position", 0));
		}catch (Exception ignored){}
		

		
	}
	
	private void showNativeAdDialog(final NativeAppInstallAd ad) {
		// The dialog is shown at once. The asset views are then registered with adView and filled
		// from ad, and setNativeAd is called only after all assets are bound.
		final NativeAppInstallAdView adView = (NativeAppInstallAdView) getLayoutInflater().inflate(R.layout.raw_native_ads_full, null);
		final Dialog dialog=new Dialog(SavedProgram.this, R.style.CustomDialogTheme);
		dialog.setContentView(adView);
		dialog.show();
		
		adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
		adView.setBodyView(adView.findViewById(R.id.appinstall_body));
		adView.setCallToActionView(adView
				.findViewById(R.id.appinstall_call_to_action));
		adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
		adView.setMediaView(adView.findViewById(R.id.appinstall_media));
		
		((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
		((TextView) adView.getBodyView()).setText(ad.getBody());
		((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
		((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon()
				.getDrawable());
		
		adView.setNativeAd(ad);
		adView.findViewById(R.id.skip_ad).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
	}
	
	private void loadNativeAd() {
		// No request is made when ads are hidden or native ads are disabled.
		if(hideAds||!nativeEnabled){
			
		}else{
			myAdShowing=false;
			// Any earlier ad is destroyed before a new request, so only one loaded ad is ever
			// held.
			if (nativeAd != null) {
				nativeAd.destroy();
				nativeAd = null;
			}
			AdLoader.Builder builder = new AdLoader.Builder(this,
					nativeAdId);
			
			VideoOptions videoOptions = new VideoOptions.Builder()
			.setStartMuted(false).build();
			
			NativeAdOptions adOptions = new NativeAdOptions.Builder()
			.setVideoOptions(videoOptions).build();	

			builder.withNativeAdOptions(adOptions);

			// A loaded ad waits in nativeAd until onActivityResult shows it.
			builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
				@Override
				public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
					nativeAd = ad;
				}
			});
			
			adLoader = builder.withAdListener(
					new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							showMyNativeAd();
						}
					}).build();

			
			adLoader.loadAd(new AdRequest.Builder()
					.addTestDevice("14E45EF220FF2764EA9218B5ADFF576B")
					.addTestDevice("5747C8E85FE0750875A9A959AC1963FC")
					.addTestDevice("752AA9EE33AE194C24D6711770467F63")
					.addTestDevice("14E45EF220FF2764EA9218B5ADFF576B").build());
		}

	}
	
	int adCount;
	
	
	int showAdAfter,showMyNativeAdAfter;
	/**
	 * Returns true only when the cache is non-empty and a dialog was built. adCount advances
	 * before use and wraps to 0 at the cache size, so with 3 cached ads and adCount 0 successive
	 * calls pick indices 1, 2, 0, 1. The value is saved under "adCount" only when it did not wrap.
	 */
	private boolean showMyNativeAd(){
		boolean isAdShown=false;
		if(MyApplication.cachedAds!=null&&MyApplication.cachedAds.size()>0){
		adCount++;
		if(adCount>=MyApplication.cachedAds.size()){
			adCount=0;
		}else{
			prefsEditor.putInt("adCount", adCount);
			prefsEditor.commit();
		}
		AdItem adItem=MyApplication.cachedAds.get(adCount);
		String imgUrl=adItem.imageUrl;
		adUrl=adItem.link;
		View adView=LayoutInflater.from(this).inflate(R.layout.raw_my_native_ads_full, null);
		adDialog=new Dialog(SavedProgram.this, R.style.CustomDialogTheme);
		adDialog.setContentView(adView);
		
		ImageView imgAd=adView.findViewById(R.id.ivAd);
		ImageView imgIcon=adView.findViewById(R.id.ivAdIcon);
		TextView tvTitle=adView.findViewById(R.id.tvAppName);
		TextView tvDesc=adView.findViewById(R.id.tvDesc);

		tvTitle.setText(adItem.appName);
		tvDesc.setText(adItem.description);

		ShiningButton btnInstall = adView.findViewById(R.id.btnInstall);
		btnInstall.setOnClickListener(this);
		
		tvTitle.setTypeface(typeface);
		tvDesc.setTypeface(AppUtils.typeface);

		btnInstall.setText(adItem.buttonText);
		btnInstall.setTypeface(AppUtils.typeface);
		
		// The whole ad view becomes clickable only for labels other than these three, because
		// onClick opens those buttons' URL directly.
		if(!adItem.buttonText.equalsIgnoreCase("Read more")&&!adItem.buttonText.equalsIgnoreCase("Visit")&&
				!adItem.buttonText.equalsIgnoreCase("Sign up")){
			adView.setOnClickListener(this);
		}


		adView.findViewById(R.id.skip_ad).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing myAdShowing keeps onActivityResult from showing this dialog again.
				myAdShowing=false;
				adDialog.dismiss();

			}
		});


		Picasso.with(getApplicationContext()).load(adItem.iconUrl).into(imgIcon);
		Picasso.with(getApplicationContext()).load(imgUrl).placeholder(new ColorDrawable(0xffeaeaea)).into(imgAd);
		myAdShowing=true;
		isAdShown=true;
		}
		return isAdShown;
	}
	
	boolean myAdShowing;
	
	private void maybeShowAd(){
			if(hideAds){

			}else{
				int nativeAdCount=prefs.getInt("nativeAdCount", 0);
				// Example: with showMyNativeAdAfter at 3 and a stored count of 4, the network ad
				// counts as disabled and the own ad is tried first. If one is built, the count
				// resets to 0 and is stored as 1 below, so the next call prefers the network ad
				// again when nativeEnabled is set.
				boolean isNativeDisabled=nativeAdCount>showMyNativeAdAfter;
				if(!(nativeEnabled&&!isNativeDisabled)){
					if(showMyNativeAd()){
						nativeAdCount=0;
					}else{
						loadNativeAd();
					}
				}else{
					// Clearing the flag makes onActivityResult use nativeAd or build a fresh own
					// ad instead of reusing an old adDialog.
					myAdShowing=false;
					loadNativeAd();
				}
				// The count goes up on every call, whichever source was chosen.
				prefsEditor.putInt("nativeAdCount", ++nativeAdCount);
				prefsEditor.commit();
			}
	}
	
	public void showAdIfAllowed(){
		if(hideAds){

		}else{
			maybeShowAd();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==123){
			// An own ad that is already built but not showing comes first. Next is a loaded
			// network ad, and last a freshly built own ad, which is shown only if the cache held
			// one.
			if(myAdShowing&&adDialog!=null&&!adDialog.isShowing()){
				adDialog.show();
			}else{
				if(nativeAd!=null){
					showNativeAdDialog(nativeAd);
				}else{
					myAdShowing=false;
					showMyNativeAd();
					if(myAdShowing){
						adDialog.show();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		try{
		// If the superclass back handling throws IllegalStateException, the activity is finished
		// directly instead.
		super.onBackPressed();}catch (IllegalStateException e) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// The own ad's root view (when made clickable) and its install button both arrive here.
		case R.id.adView:
		case R.id.btnInstall:
			// Buttons labelled with these three texts open adUrl directly. All other clicks go
			// through resolveUrl.
			if(v instanceof ShiningButton){
				String actionTitle=((ShiningButton) v).getText().toString();
				if(actionTitle.equalsIgnoreCase("Read more")||
						actionTitle.equalsIgnoreCase("Visit")||
						actionTitle.equalsIgnoreCase("Sign up")){
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(adUrl)));
					return;
				}
			}
			AppUtils.openUrl(this,
					AppUtils.resolveUrl(adUrl));
			
			break;

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    int id = menuItem.getItemId();

	    // The toolbar's up arrow behaves like the back button.
	    if (id==android.R.id.home) {
	    	onBackPressed();
	        return true;
	    }

	    return super.onOptionsItemSelected(menuItem);
	}

}
