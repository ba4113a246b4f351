/*
 * Shows a three-column grid of liked media fetched page by page over HTTP, with pull-to-refresh,
 * loading more on scroll, multi-selection for download and a details screen on tap. requestPage
 * sends the first request with InitialPageCallback, whose ReplacePageTask runs replaceItems on the
 * UI thread to swap in a new list. Scrolling to the last cell sends a max_id request with
 * NextPageCallback, whose AppendPageTask runs appendItems. Both callbacks parse with Gson and
 * retry after a one-second delay on network or parse failure before showing a give-up message.
 * nextMaxId, isLoadingMore and items are shared by these paths and the scroll listener.
 */
package com.collections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.AdapterCallbacks;
import com.adapters.GridSpacingDecoration;
import com.adapters.ImageGridAdapter;
import com.adapters.NpaGridLayoutManager;
import com.bravezo.CarouselDetailsProgram;
import com.bravezo.ImageDetailsProgram;
import com.bravezo.InitialProgram;
import com.bravezo.MyApplication;
import com.bravezo.R;
import com.bravezo.VideoDetailsProgram;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.listeners.SelectionListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import zx.xz.AppUtils;
import zx.xz.ApiClient;
import zx.xz.CarouselChild;
import zx.xz.CarouselItem;
import zx.xz.Caption;
import zx.xz.FeedItem;
import zx.xz.FeedResponse2;
import zx.xz.ImageCandidate;
import zx.xz.MediaContainer;
import zx.xz.MediaItem;
import zx.xz.VideoVersion;

public class LikedFragment extends Fragment implements AdapterCallbacks.OnItemClickListener
{
	/**
	 * Last created instance, set in onCreate, so other screens can reach this fragment statically.
	 */
	public static LikedFragment instance;
	
	CircularProgressBar progressBar;
	SmoothProgressBar refreshBar;
	RecyclerView recyclerView;

	public ImageGridAdapter adapter;
	SwipeRefreshLayout swipeRefresh;
	
	/**
	 * Pagination cursor taken from the last parsed page; while it is null, which is the case until
	 * the first page arrives, the scroll listener sends no next-page request.
	 */
	String nextMaxId;
		
	/**
	 * isLoadingMore keeps the scroll listener from sending a second next-page request while one is
	 * in flight; it is set there and cleared when a page is appended or the retries give up.
	 * isRefreshing is only ever cleared.
	 */
	boolean isRefreshing,isLoadingMore;

	private Context context;
	View rootView;
	
	/**
	 * Kept so onResume can restore the select-all action when the fragment comes back.
	 */
	private boolean selectionActive;

	/**
	 * Counts parse failures of the first page; reset to 0 after a successful parse.
	 */
	private int initialRetries;
	/**
	 * Counts parse failures of next pages; reset to 0 after a successful parse.
	 */
	private int nextRetries;
	private TextView statusText;

	/**
	 * Backing list given to the adapter in onCreateView; appendItems adds to it in place, while
	 * replaceItems assigns a new list and passes it on with adapter.setItems.
	 */
	ArrayList<MediaItem> items = new ArrayList<MediaItem>();

	/**
	 * Runs on the HTTP client's background thread, so all view work is posted to the UI thread
	 * through getActivity and skipped when the fragment is detached.
	 */
	class InitialPageCallback implements Callback
	{
		@Override public void onFailure(Call call,IOException e) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// A Handler made inside the UI runnable binds to the main looper, so the
						// delayed retry also runs on the main thread. Example: failures one to
						// three raise pageRetries to 1, 2 and 3 and retry; the fourth makes it 4
						// and gives up.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								pageRetries++;
								if(pageRetries < 4) requestPage();
								else
								{
									// Giving up starts the count again, so a later refresh gets
									// its retries too.
									pageRetries = 0;
									// The views are null if onCreateView never ran, so the give-up
									// UI is only touched when they exist.
									if(refreshBar != null && statusText != null) {
										refreshBar.setVisibility(View.GONE);
										isRefreshing = false;
										isLoadingMore = false;
										statusText.setText("No data retrieved. Please check internet, restart app or try again after some time");
										if(context!=null) Toast.makeText(context,"No data retrieved. Please check internet, restart app or try again after some time",Toast.LENGTH_LONG).show();
										try
										{
											if(swipeRefresh!=null) swipeRefresh.setRefreshing(false);
										}
										catch(Exception ex)
										{

										}
									}
								}
							}
						}, 1000);
					}

				});
			}
		}
		
		@Override public void onResponse(Call call,Response response) throws IOException {
			// Any response, even one that later fails to parse, resets the network retry count.
			pageRetries=0;
			FeedResponse2 resp = null;
			try
			{
				// On JsonSyntaxException resp stays null, so no ReplacePageTask is posted and only
				// the delayed retry below runs.
				resp = new Gson().fromJson(response.body().string(),  FeedResponse2.class);
				initialRetries = 0;
			}
			catch(JsonSyntaxException ex)
			{
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									initialRetries++;
									// Parse failures keep their own counter but resend through
									// requestPage, the same as network failures.
									if(initialRetries < 4) requestPage();
									else
									{
										if(refreshBar != null && statusText != null) {
											refreshBar.setVisibility(View.GONE);
											isRefreshing = false;
											isLoadingMore = false;
											statusText.setText("No data retrieved. Please check internet, restart app or try again after some time");
											if(context!=null) Toast.makeText(context,"No data retrieved. Please check internet, restart app or try again after some time",Toast.LENGTH_LONG).show();
											try
											{
												if(swipeRefresh!=null) swipeRefresh.setRefreshing(false);
											}
											catch(Exception ex)
											{

											}
										}
									}
								}
							}, 1000);
						}

					});
				}
			}
			
			if (getActivity() != null && resp!=null) {
				getActivity().runOnUiThread(new ReplacePageTask(resp));
			}
		}
		
		/**
		 * Carries the parsed page to the UI thread, where replaceItems may touch views and the
		 * adapter.
		 */
		class ReplacePageTask implements Runnable
		{
			FeedResponse2 response;

			ReplacePageTask(FeedResponse2 response)
			{
				this.response = response;
			}
			
			@Override
			public void run() {
				try {
					replaceItems(response);
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
				
			}
			
		}
	}

	/**
	 * Converts each feed item to a MediaItem and adds the batch after the existing items, for
	 * later pages. If a view is already gone it returns early and isLoadingMore stays set. Items
	 * from getItems come before those from getPrimaryItems, and an entry with no image container
	 * is skipped.
	 */
	private void appendItems(FeedResponse2 response) throws IOException
	{
		if(adapter == null || items == null || progressBar == null) return;
		
		nextMaxId = response.getNextMaxId();
		
		ArrayList<MediaItem> tempItems = new ArrayList<MediaItem>();
		
		List<FeedItem> feeditemList = new ArrayList<FeedItem>();
		feeditemList.addAll(response.getItems());
		feeditemList.addAll(response.getPrimaryItems());
		
		for (FeedItem feedItem : feeditemList)
		{   
			MediaItem details = null;
			MediaContainer media =  feedItem.getImageVersions();
			List<CarouselChild> carouselMedia = feedItem.getCarouselMedia();
			
			boolean isCarousel = false;

			if(carouselMedia != null)
			{
				isCarousel = true;
				// A carousel takes its thumbnail from its first child, so the child list must not
				// be empty.
				media = carouselMedia.get(0).getImageVersions();
			}
			
			if(media != null)
			{
				// The first candidate becomes the base URL and the last the small one; with a
				// single candidate both get the same URL.
				ImageCandidate baseImg = media.getCandidates().get(0);
				ImageCandidate smallImg = media.getCandidates().get(media.getCandidates().size() - 1);
				
				List<VideoVersion> videoVersions = feedItem.getVideoVersions();
				// getVideoVersions must return a list here; a non-empty one makes the item a video
				// of type 1, while image items keep whatever type the constructor sets.
				if(videoVersions.size() > 0) 
				{
					details = new MediaItem(baseImg.getUrl(),smallImg.getUrl(),videoVersions.get(0).getUrl());
					details.mediaType = 1;
					// File names join user name and code, e.g. user ann with code Bx1 gives
					// ann_Bx1.mp4.
					details.fileName = feedItem.getUser().getUsername()+"_"+feedItem.getCode()+".mp4";
					// Width and height are parsed from their string form, so parseInt throws
					// NumberFormatException unless that form is a plain integer.
					details.videoWidth = Integer.parseInt(""+videoVersions.get(0).getWidth());details.videoHeight = Integer.parseInt(""+videoVersions.get(0).getHeight());
				}
				else 
				{
					details = new MediaItem(baseImg.getUrl(),smallImg.getUrl(),null);
					details.fileName = feedItem.getUser().getUsername()+"_"+feedItem.getCode()+".jpg";
				}

				Caption caption =  feedItem.getCaption();
				// A missing caption becomes an empty string, so readers of caption need no null
				// check.
				details.caption = (caption != null) ? caption.getText() : "";

				// Counts are stored as strings built by concatenation.
				details.likeCount  = "" + feedItem.getLikeCount();
				details.mediaId = feedItem.getId();
				details.commentCount = "" + feedItem.getCommentCount();
				details.userPk = feedItem.getUser().getPk();
				details.username = feedItem.getUser().getUsername();
				details.fullName = feedItem.getUser().getFullName();
				details.profilePicUrl = feedItem.getUser().getProfilePicUrl();
				details.takenAt = feedItem.getTakenAt();
				details.originalHeight = feedItem.getOriginalHeight();
				details.originalWidth = feedItem.getOriginalWidth();

				details.isCarousel = isCarousel;
				details.isPrivate = feedItem.getUser().isPrivate();


				// Type 8 overrides the video type set above and sends the item to the carousel
				// details screen in onItemClick.
				if(isCarousel)
				{
					details.mediaType = 8;
					details.carouselItems = new ArrayList<CarouselItem>();
					// The child number starts at 1, so the children of ann_Bx1 are named
					// ann_Bx1_1.jpg, ann_Bx1_2.mp4 and so on.
					int carouselId = 0;
					for(CarouselChild child : carouselMedia)
					{
						carouselId++;
						// A child counts as video when its video list is non-null, whereas the
						// parent item checks the list size.
						boolean isVideo = (child.getVideoVersions() != null);

						List<ImageCandidate> cands = child.getImageVersions().getCandidates();

						CarouselItem carousel = new CarouselItem(cands.get(0).getUrl(),cands.get(cands.size() - 1).getUrl(),
								isVideo,feedItem.getUser().getUsername()+"_"+feedItem.getCode()+"_"+carouselId+(isVideo ? ".mp4" : ".jpg"));

						if(isVideo)
						{
							carousel.videoUrl = child.getVideoVersions().get(0).getUrl();
						}

						details.carouselItems.add(carousel);
					}
				}

				tempItems.add(details);
			}
		}
		
		// Added in one call after the loop, so an exception while converting leaves items
		// unchanged.
		items.addAll(tempItems);
        
        isLoadingMore = false;
		adapter.updateSelectionState();
		adapter.notifyDataSetChanged();
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Same conversion as appendItems, but the result replaces the whole list, for the first page
	 * and for pull-to-refresh. It returns early when the views are gone.
	 */
	private void replaceItems(FeedResponse2 response) throws IOException
	{
		if(adapter == null || statusText == null || refreshBar == null) return;
		
		nextMaxId = response.getNextMaxId();
		
		ArrayList<MediaItem> tempItems = new ArrayList<MediaItem>();

		List<FeedItem> feeditemList = new ArrayList<FeedItem>();
		feeditemList.addAll(response.getItems());
		feeditemList.addAll(response.getPrimaryItems());
		
		for (FeedItem feedItem : feeditemList)
		{   MediaItem details = null;
			MediaContainer media =  feedItem.getImageVersions();

			List<CarouselChild> carouselMedia = feedItem.getCarouselMedia();
			
			boolean isCarousel = false;
			
			if(carouselMedia != null)
			{
				isCarousel = true;
				media = carouselMedia.get(0).getImageVersions();
			}

			if(media != null)
			{
				ImageCandidate baseImg = media.getCandidates().get(0);
				ImageCandidate smallImg = media.getCandidates().get(media.getCandidates().size() - 1);
				
				List<VideoVersion> videoVersions = feedItem.getVideoVersions();
				if(videoVersions.size() > 0) 
				{
					details = new MediaItem(baseImg.getUrl(),smallImg.getUrl(),videoVersions.get(0).getUrl());
					details.mediaType = 1;
					details.fileName = feedItem.getUser().getUsername()+"_"+feedItem.getCode()+".mp4";
					details.videoWidth = Integer.parseInt(""+videoVersions.get(0).getWidth());details.videoHeight = Integer.parseInt(""+videoVersions.get(0).getHeight());
				}
				else 
				{
					details = new MediaItem(baseImg.getUrl(),smallImg.getUrl(),null);
					details.fileName = feedItem.getUser().getUsername()+"_"+feedItem.getCode()+".jpg";
				}

				Caption caption =  feedItem.getCaption();

				details.caption = (caption != null) ? caption.getText() : "";

				details.likeCount  = "" + feedItem.getLikeCount();
				details.mediaId = feedItem.getId();
				details.commentCount = "" + feedItem.getCommentCount();
				details.userPk = feedItem.getUser().getPk();
				details.username = feedItem.getUser().getUsername();
				details.fullName = feedItem.getUser().getFullName();
				details.takenAt = feedItem.getTakenAt();
				details.originalHeight = feedItem.getOriginalHeight();
				details.originalWidth = feedItem.getOriginalWidth();
				details.profilePicUrl = feedItem.getUser().getProfilePicUrl();
				details.isCarousel = isCarousel;
				details.isPrivate = feedItem.getUser().isPrivate();


				if(isCarousel)
				{
					details.mediaType = 8;
					details.carouselItems = new ArrayList<>();
					int carouselId = 0;
					for(CarouselChild child : carouselMedia)
					{
						carouselId++;
						boolean isVideo = (child.getVideoVersions() != null);

						List<ImageCandidate> cands = child.getImageVersions().getCandidates();

						CarouselItem carousel = new CarouselItem(cands.get(0).getUrl(),cands.get(cands.size() - 1).getUrl(),
								isVideo,feedItem.getUser().getUsername()+"_"+feedItem.getCode()+"_"+carouselId+(isVideo ? ".mp4" : ".jpg"));

						if(isVideo)
						{
							carousel.videoUrl = child.getVideoVersions().get(0).getUrl();
						}

						details.carouselItems.add(carousel);
					}
				}

				tempItems.add(details);
			}
		}	
		
		// A new list object; adapter.setItems hands it over so that onItemClick indexes the same
		// list the adapter shows.
		items = tempItems;

        statusText.setVisibility(View.GONE);
		adapter.setItems(items);
        isLoadingMore = false;
		refreshBar.setVisibility(View.GONE);

		// Runs after items is reassigned, so an empty page shows "No Items".
		updateEmptyState();
		// swipeRefresh is set in onCreateView together with statusText and refreshBar, which the
		// guard above already checked.
		swipeRefresh.setRefreshing(false);
	}
	
	/**
	 * Network failure count of the first-page request; reset when any response arrives and when
	 * the retries give up.
	 */
	private int pageRetries;
	/**
	 * Sends the first-page request without max_id; called by pull-to-refresh, by onCreateView when
	 * arguments exist, and by the retries. Does nothing before the views exist or without an HTTP
	 * client.
	 */
	private void requestPage()
	{
		if(refreshBar == null || MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) return;
		refreshBar.setVisibility(View.VISIBLE);
		// ApiClient signs the built request before it is enqueued; the callback then runs off the
		// main thread.
		Request request = ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.getLikedFeedUrl()).get().build());
		MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new InitialPageCallback());
	}

	/**
	 * Shows the "No Items" text when the list is empty, hides it otherwise.
	 */
	private void updateEmptyState()
	{
		if(items != null && statusText != null)
		{
			if(items.size() > 0) statusText.setVisibility(View.GONE);
			else
			{
				statusText.setText("No Items");
				statusText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Network failure count of next-page requests, reset only when a response arrives.
	 */
	private int moreRetries;

	/**
	 * Counterpart of InitialPageCallback for max_id pages; its retries rebuild the request from
	 * the current nextMaxId instead of calling requestPage.
	 */
	class NextPageCallback implements Callback
	{
		@Override public void onFailure(Call call,IOException e) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() 
					{
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() 
						{
							public void run() 
							{
								moreRetries++;
								if(moreRetries < 4)
								{
									if(MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) return;
									Request request = ApiClient.instance.signRequest(new Request.Builder().
											url(ApiClient.instance.getLikedFeedUrl() + "?max_id=" + ApiClient.instance.encode(nextMaxId)).get().build());

									MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new NextPageCallback());
								}
								else 
								{
									// Giving up clears isLoadingMore, so scrolling to the end
									// again starts a fresh attempt.
									if(progressBar != null)
									{
										progressBar.setVisibility(View.GONE);
										isRefreshing = false;
										isLoadingMore = false;
										if(context!=null) Toast.makeText(context,"No more data retrieved. Please check internet, restart app or try again after some time",Toast.LENGTH_LONG).show();
									}
								}
							}
						}, 1000);
					}
				});
			}
		}
		
		@Override public void onResponse(Call call,Response response) throws IOException {
			// A response resets the network count even if parsing then fails.
			moreRetries = 0;
			FeedResponse2 resp = null;
			try
			{
				resp = new Gson().fromJson(response.body().string(),  FeedResponse2.class);
				nextRetries = 0;
			}
			catch(JsonSyntaxException ex)
			{
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() 
						{
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() 
							{
								public void run() 
								{
									nextRetries++;
									// Like the first-page case, the fourth parse failure stops the
									// retries.
									if(nextRetries < 4)
									{
										if(MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) return;
										Request request = ApiClient.instance.signRequest(new Request.Builder().
												url(ApiClient.instance.getLikedFeedUrl() + "?max_id=" + ApiClient.instance.encode(nextMaxId)).get().build());

										MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new NextPageCallback());
									}
									else 
									{
										if(progressBar != null)
										{
											progressBar.setVisibility(View.GONE);
											isRefreshing = false;
											isLoadingMore = false;
											if(context!=null) Toast.makeText(context,"No more data retrieved. Please check internet, restart app or try again after some time",Toast.LENGTH_LONG).show();
										}
									}
								}
							}, 1000);
						}

					});
				}
			}
			
			if (getActivity() != null && resp != null) {
				getActivity().runOnUiThread(new AppendPageTask(resp));
			}
		}
		
		/**
		 * Carries the parsed page to the UI thread, where appendItems updates the adapter and
		 * hides the progress bar.
		 */
		class AppendPageTask implements Runnable
		{
			FeedResponse2 response;

			AppendPageTask(FeedResponse2 response)
			{
				this.response = response;
			}
			
			@Override
			public void run() {
				try {
					appendItems(response);
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
				
			}
			
		}
	}

	/**
	 * Starts downloading the selected items.
	 */
	public void onSelectionAction()
	{
		// Passes the adapter's selected items to the host's startDownloads, then clears the
		// selection so the grid leaves selection mode.
		if(adapter != null) 
		{
			InitialProgram.instance.startDownloads(adapter.getSelectedItems());
			adapter.clearSelection();
		}
		else Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Opens the details screen for the clicked item.
	 */
	@Override
	public void onItemClick(View view, int position)
	{
		// position indexes items, which must be the list the adapter displays.
		MediaItem details = items.get(position);
		// The chosen item reaches the details screen through a static field in AppUtils, not
		// through intent extras.
		AppUtils.selectedItem = details;
		Intent intent = new Intent();
		// Type 8 opens the carousel screen, 0 the image screen and any other value, such as 1, the
		// video screen.
		if(details.mediaType == 8) intent.setClass(context,CarouselDetailsProgram.class);
		else if(details.mediaType == 0) intent.setClass(context,ImageDetailsProgram.class);
		else intent.setClass(context,VideoDetailsProgram.class);
		startActivity(intent);
		InitialProgram.instance.recordAdShown();
	}
	
	public void refreshAdapter()
	{
		adapter.refresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Stores the application context, so toasts and the adapter do not hold the activity.
		instance = this;
		context = getActivity().getApplicationContext();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		// The view is built once and reused on later calls, so the adapter, listeners and loaded
		// items survive a return from the back stack, and the first page is requested only on
		// first creation.
		if (rootView == null) 
		{
			rootView = inflater.inflate(R.layout.frag_liked, container, false);
			swipeRefresh = rootView.findViewById(R.id.swiperefresh);
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
			{
				@Override
				public void onRefresh() 
				{
					requestPage();
				}
			});
			refreshBar = rootView.findViewById(R.id.google_now);
			progressBar = rootView.findViewById(R.id.pbLoading);
			recyclerView = rootView.findViewById(R.id.recycler_view);
			adapter = new ImageGridAdapter(context, items);
			adapter.setOnItemClickListener(this);
			adapter.setSelectionListener(new SelectionListener() {

				@Override
				public void onSelectionChanged(boolean isActive) {
					selectionActive = isActive;
					InitialProgram.instance.setSelectAllVisible(selectionActive);
				}
				
			});
			
			recyclerView.addItemDecoration(new GridSpacingDecoration(5));
			
			// Three columns, with spacing of 5 added by the decoration above.
			final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(context, 3);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setHasFixedSize(true);
			recyclerView.setAdapter(adapter);
			
			recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
			{
				
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView,int newState)
				{
					super.onScrollStateChanged(recyclerView,newState);
				}
				
				@Override
				public void onScrolled(RecyclerView recyclerView,int dx,int dy)
				{
					super.onScrolled(recyclerView,dx,dy);
					
					// Loads more only when a cursor exists, nothing is loading and at least one
					// cell is attached.
					if(layoutManager.getChildCount() > 0 && !isLoadingMore && nextMaxId != null)
					{
					    // The last attached child is mapped to its adapter position; with 30
					    // items, a last child at position 29 equals getItemCount() - 1, so the
					    // next page is requested.
					    int lastVisiblePos = layoutManager.getChildCount() - 1;
					    View lastVisibleView = layoutManager.getChildAt(lastVisiblePos);
					    
					        int position = layoutManager.getPosition(lastVisibleView);
					        
					        boolean isLastItemVisible = position == adapter.getItemCount() - 1;
				        
					       if(isLastItemVisible)
							{
					    	    isLoadingMore = true;
					    	    
			                    progressBar.setVisibility(View.VISIBLE);
			                    
			    				Request request = ApiClient.instance.signRequest(new Request.Builder().
			    						url(ApiClient.instance.getLikedFeedUrl() + "?max_id=" + ApiClient.instance.encode(nextMaxId)).get().build());
			    				
			    				MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new NextPageCallback());
							}
					   
					}
				}
			});
			statusText = rootView.findViewById(R.id.tvLoading);
			statusText.setTypeface(AppUtils.typeface);
			// The first page loads only when arguments were supplied; otherwise the grid waits for
			// a pull-to-refresh.
			if(getArguments() != null)
			{
				requestPage();
			}
		}

		return rootView;
	}
	
	@Override
	public void onResume()
	{
		InitialProgram.instance.setActionBarTitle("Liked");
		InitialProgram.instance.getSupportActionBar().setElevation(AppUtils.dpToPx(4.0F,InitialProgram.instance));
		InitialProgram.instance.setSelectAllVisible(selectionActive);
		// Taking focus lets the root view receive the back key through the listener below.
		this.getView().setFocusableInTouchMode(true);
		this.getView().requestFocus();
		this.getView().setOnKeyListener( new View.OnKeyListener()
		{

			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event )
			{

				// Acts on key release only. View mode GONE counts as inactive, and back is
				// consumed only when switching to it from another mode.
				if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
				{
					// leave selection mode on back
					if(adapter != null && adapter.viewMode != View.GONE)
					{
						// Leaving selection mode also clears the selection, and returning true
						// keeps the activity from handling the same back press.
						adapter.setViewMode(View.GONE);
						adapter.clearSelection();
						return true;
					}
					

				}

				return false;
			}
		} );
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		try
		{
			// Stops the refresh spinner when the fragment stops; any exception from doing so is
			// ignored.
			if(swipeRefresh!=null) swipeRefresh.setRefreshing(false);
		}
		catch(Exception ex)
		{

		}
		
		super.onStop();
	}
}
