/*
 * Runs a search screen with three tabs (users, hashtags and places), where the flags
 * searchingHashTags and searchingPlaces pick the tab and both false means users. Typing only fills
 * the query and shows a "search for" row. Tapping that row or the keyboard's search action sends a
 * signed OkHttp request for the active tab. The tab's callback parses the JSON with Gson on the
 * network thread and posts the list to the UI thread, where results for a tab no longer selected
 * are dropped. With no query, each tab shows its saved SearchHistory instead, and tapping an item
 * records it there before opening a detail screen. Failed or unparseable replies are retried after
 * one second, counted per tab.
 */
package com.collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adapters.AdapterCallbacks;
import com.bravezo.HashTagImagesProgram;
import com.bravezo.InitialProgram;
import com.bravezo.MyApplication;
import com.bravezo.ProfileInfoProgram;
import com.bravezo.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import zx.xz.Place;
import zx.xz.PlaceSearchResponse;
import zx.xz.TagSearchResponse;
import zx.xz.HashTag;
import zx.xz.UserSearchResponse;
import zx.xz.Author;
import zx.xz.AppUtils;
import zx.xz.ApiClient;
import zx.xz.SearchHistory;

/**
 * Serves as text watcher for the search box, as click listener for the tab buttons, the search row
 * and the close button, and as item click listener for the users list; the tag and place lists get
 * their own anonymous listeners in onCreateView.
 */
public class SearchFragment extends Fragment implements TextWatcher, View.OnClickListener, AdapterCallbacks.OnItemClickListener {
    /**
     * Application context taken in onCreate and used for toasts, layout managers, intents and the
     * history store; the retry paths check it for null before showing their toast.
     */
    private Context appContext;
    EditText searchInput;
    ImageButton closeButton;
    FrameLayout userNameLayout;
    TextView userNameText;
    ImageView processImage;
    SmoothProgressBar progressBar;

    Button hashTagsButton, usersButton, locationButton;

    /**
     * query mirrors the search box, set in onTextChanged and emptied by the close button; every
     * retry re-reads this field, so a retry searches the current text rather than the text of the
     * request that failed.
     */
    String query,nextCursor;
    /**
     * Assigned in onCreate, so it refers to the most recently created instance.
     */
    public static SearchFragment instance;
    /**
     * Backing lists for the three adapters; each is replaced wholesale by a copy of a search reply
     * or by the history store's list, and item clicks index into whichever list the field holds at
     * that moment.
     */
    ArrayList<Author> userItems = new ArrayList<Author>();
    ArrayList<HashTag> tagItems = new ArrayList<HashTag>();
    ArrayList<Place> placeItems = new ArrayList<Place>();

    RecyclerView usersList, tagsList, placesList;

    View rootView;
    SearchHistory historyStore;


    com.adapters.UserAdapter userAdapter;
    com.adapters.HashTagAdapter tagAdapter;
    com.adapters.PlaceAdapter placeAdapter;

    /**
     * Hides the soft keyboard for the window the given view belongs to; the activity is used only
     * to reach the input method service.
     */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * The two tab flags are set together by the tab buttons, so at most one is true and both false
     * selects users; hasMore is filled from each user search reply.
     */
    boolean hasMore, searchingHashTags, searchingPlaces;
    /**
     * Retry counters, one pair per tab: the Fail counters count network failures and the Parse
     * counters count replies Gson could not read; each chain stops once its counter reaches 4.
     */
    int userParseRetries, userFailRetries, tagFailRetries, tagParseRetries, placeFailRetries, placeParseRetries;

    /**
     * Shows the progress bar, builds a GET for the user search URL, has ApiClient sign it and
     * enqueues it on the shared client, so this returns at once and UserSearchCallback handles the
     * reply on an OkHttp thread.
     */
    private void loadUsers(String searchText) {
        progressBar.setVisibility(View.VISIBLE);

        MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.userSearchUrl(searchText)).get().build())).enqueue(new UserSearchCallback());

    }

    // Retries a failed request up to three more times, one second apart
    class UserSearchCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            // Without an activity there is nothing to post to, so a failure while detached is
            // dropped with no retry and no message.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Handler is built inside runOnUiThread because a Handler needs the
                        // current thread's Looper, which the OkHttp callback thread lacks; this
                        // puts the delayed retry on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Worked count: the first three failures raise the counter to 1, 2
                                // and 3 and each triggers loadUsers again; the fourth makes it 4,
                                // which ends the chain by hiding the progress bar and showing a
                                // long toast.
                                userFailRetries++;
                                if (userFailRetries < 4) {
                                    loadUsers(query);
                                } else {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    if (appContext != null)
                                        Toast.makeText(appContext, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 1000);

                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any reply, even one that will not parse, clears the failure count, so only
            // consecutive network failures add up toward the limit.
            userFailRetries = 0;
            UserSearchResponse result = null;
            try {
                // Parsing runs on the callback thread; body().string() reads the whole body and
                // its IOException leaves this method. A JsonSyntaxException leaves result null, so
                // nothing is shown and the delayed retry below takes over.
                result = new Gson().fromJson(response.body().string(), UserSearchResponse.class);
                // Only a successful parse clears the parse count; network failures never change
                // it.
                userParseRetries = 0;
            } catch (JsonSyntaxException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    userParseRetries++;
                                    if (userParseRetries < 4) {
                                        loadUsers(query);
                                    } else {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                        if (appContext != null)
                                            Toast.makeText(appContext, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }
            if (result != null) {
                if (getActivity() != null) {
                    // Paging values are written from the callback thread before the list is posted
                    // to the UI thread.
                    nextCursor = result.getNextCursor();
                    hasMore = result.hasMore();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new UserListRunnable(result));
                }
            }
        }

        /**
         * Carries one parsed reply to the UI thread so the adapter and views are changed only
         * there.
         */
        class UserListRunnable implements Runnable {

            final UserSearchResponse result;

            UserListRunnable(UserSearchResponse result) {
                this.result = result;
            }

            @Override
            public void run() {
                // Results of a tab left before they came are dropped.
                if (!searchingHashTags && !searchingPlaces) showUsers(result.getUsers());
            }
        }

    }

    /**
     * Copies the reply into a fresh list so userItems does not share the response's list, then
     * hides the search row and the other two lists, shows the users list and hides the progress
     * bar.
     */
    private void showUsers(List<Author> list) {
        userItems = new ArrayList<Author>(list);
        userNameLayout.setVisibility(View.GONE);
        userAdapter.setItems(userItems);
        userAdapter.refresh();
        tagsList.setVisibility(View.GONE);
        placesList.setVisibility(View.GONE);
        usersList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads saved users on the thread pool executor, so it can run alongside other AsyncTasks,
     * then shows them on the main thread; it does not change the progress bar or the search row.
     */
    private void loadUserHistory() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // The field is reassigned on the background thread and only read afterwards in
                // onPostExecute on the main thread.
                userItems = historyStore.getUsers();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Reverses the order the store returned; a list of size 0 or 1 is left untouched.
                if (userItems.size() > 1)
                    Collections.reverse(userItems);
                userAdapter.setItems(userItems);
                userAdapter.refresh();
                usersList.setVisibility(View.VISIBLE);
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Follows the same failure, parse and posting steps as UserSearchCallback, with its own pair
     * of counters and loadPlaces for retries; it reads no paging values from the reply.
     */
    class PlaceSearchCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Example: after three failed retries the counter reaches 4 on the
                                // fourth failure, and the places search stops with a toast.
                                placeFailRetries++;
                                if (placeFailRetries < 4) {
                                    loadPlaces(query);
                                } else {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    if (appContext != null)
                                        Toast.makeText(appContext, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 1000);

                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Resets only the place failure count; user and tag counters are independent, so a
            // failing tab does not affect the others.
            placeFailRetries = 0;
            PlaceSearchResponse result = null;
            try {
                result = new Gson().fromJson(response.body().string(), PlaceSearchResponse.class);
                placeParseRetries = 0;
            } catch (JsonSyntaxException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    placeParseRetries++;
                                    if (placeParseRetries < 4) {
                                        // Like every retry, this uses the query current when the
                                        // one-second delay ends.
                                        loadPlaces(query);
                                    } else {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                        if (appContext != null)
                                            Toast.makeText(appContext, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }
            if (result != null) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new PlaceListRunnable(result));
            }
        }

        /**
         * Drops the reply unless the places tab is still selected when the UI thread runs this.
         */
        class PlaceListRunnable implements Runnable {
            final PlaceSearchResponse result;

            PlaceListRunnable(PlaceSearchResponse result) {
                this.result = result;
            }

            @Override
            public void run() {
                if (searchingPlaces) showPlaces(result.getPlaces());
            }
        }
    }

    /**
     * Same request path as loadUsers against the place search URL, answered by PlaceSearchCallback
     * on an OkHttp thread.
     */
    private void loadPlaces(String searchText) {
        progressBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.placeSearchUrl(searchText)).get().build()))
                .enqueue(new PlaceSearchCallback());
    }

    /**
     * Copies the tag reply into tagItems, shows only the tags list, hides the search row and ends
     * the progress bar.
     */
    private void showTags(List<HashTag> list) {
        userNameLayout.setVisibility(View.GONE);
        tagItems = new ArrayList<HashTag>(list);
        tagAdapter.setItems(tagItems);
        tagAdapter.refresh();
        tagsList.setVisibility(View.VISIBLE);
        usersList.setVisibility(View.GONE);
        placesList.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Loads saved places in the background and shows them on the main thread in reversed store
     * order, as loadUserHistory does for users.
     */
    private void loadPlaceHistory() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                placeItems = historyStore.getPlaces();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (placeItems.size() > 1)
                    Collections.reverse(placeItems);
                placeAdapter.setItems(placeItems);
                placeAdapter.refresh();
                placesList.setVisibility(View.VISIBLE);
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Same request path as loadUsers against the tag search URL, answered by TagSearchCallback.
     */
    private void loadTags(String searchText) {
        progressBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient().newCall(ApiClient.instance.signRequest(new Request.Builder().url(ApiClient.instance.tagSearchUrl(searchText)).get().build()))
                .enqueue(new TagSearchCallback());
    }

    /**
     * Copies the place reply into placeItems, shows only the places list, hides the search row and
     * ends the progress bar.
     */
    private void showPlaces(List<Place> list) {
        userNameLayout.setVisibility(View.GONE);
        placeItems = new ArrayList<Place>(list);
        placeAdapter.setItems(placeItems);
        placeAdapter.refresh();
        placesList.setVisibility(View.VISIBLE);
        tagsList.setVisibility(View.GONE);
        usersList.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Loads saved tags in the background and shows them in reversed store order, as
     * loadUserHistory does for users.
     */
    private void loadTagHistory() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                tagItems = historyStore.getTags();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (tagItems.size() > 1)
                    Collections.reverse(tagItems);
                tagAdapter.setItems(tagItems);
                tagAdapter.refresh();
                tagsList.setVisibility(View.VISIBLE);
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Asks before wiping the active tab's history; the tab is chosen in the same order used
     * elsewhere, places first, then hashtags, otherwise users. Without an activity no dialog can
     * be built, so only a short toast appears.
     */
    public void showClearHistoryDialog() {
        if (getActivity() == null) {
            if (appContext != null) {
                Toast.makeText(appContext, "Something went wrong, Restart App!", Toast.LENGTH_SHORT).show();
            }
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("Are you sure want to clear " + (searchingPlaces ? "Places" : searchingHashTags ? "Hashtags" : "Users") + " history data?");
            alertDialogBuilder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();

                    // The store is cleared for the active tab in every branch, but the visible
                    // list is emptied only when there is no query, because with a query the list
                    // holds search results rather than history.
                    if (searchingHashTags) {
                        historyStore.clearTags();
                        if (query == null || query.length() < 1) {
                            tagItems.clear();
                            tagAdapter.refresh();
                        }
                    } else if (searchingPlaces) {
                        historyStore.clearPlaces();
                        if (query == null || query.length() < 1) {
                            placeItems.clear();
                            placeAdapter.refresh();
                        }
                    } else {
                        historyStore.clearUsers();
                        if (query == null || query.length() < 1) {
                            userItems.clear();
                            userAdapter.refresh();
                        }
                    }
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });

            alertDialogBuilder.create().show();
        }
    }

    /**
     * Serves only the users list; position indexes userItems as currently set. The user's pk goes
     * as a string under userId with fromSearch set to true, and the user is added to history
     * before the profile screen starts.
     */
    @Override
    public void onItemClick(View view, int position) {
        Author item = userItems.get(position);
        Intent intent = new Intent(appContext, ProfileInfoProgram.class);
        intent.putExtra("userId", "" + item.getPk());
        intent.putExtra("fromSearch", true);
        historyStore.add(item);
        startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * One handler for the three tab buttons, the search row and the close button, told apart by
     * view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each tab case marks its own button, clears the other two backgrounds, sets both
            // flags, shows its list, then searches the query if there is one or otherwise loads
            // that tab's history.
            case R.id.btnUsers:
                searchInput.setHint("Search for Users");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                hashTagsButton.setBackgroundDrawable(null);
                locationButton.setBackgroundDrawable(null);
                searchingHashTags = false;
                searchingPlaces = false;
                tagsList.setVisibility(View.GONE);
                placesList.setVisibility(View.GONE);
                usersList.setVisibility(View.VISIBLE);
                if (query != null && query.length() > 0) {
                    loadUsers(query);
                } else {
                    loadUserHistory();
                }
                break;

            case R.id.btnHashTags:
                searchInput.setHint("Search for Tags");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                usersButton.setBackgroundDrawable(null);
                locationButton.setBackgroundDrawable(null);
                searchingHashTags = true;
                searchingPlaces = false;
                tagsList.setVisibility(View.VISIBLE);
                placesList.setVisibility(View.GONE);
                usersList.setVisibility(View.GONE);
                if (query != null && query.length() > 0) {
                    loadTags(query);
                } else {
                    loadTagHistory();
                }

                break;

            case R.id.btnLocation:
                searchInput.setHint("Search for Places");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                hashTagsButton.setBackgroundDrawable(null);
                usersButton.setBackgroundDrawable(null);
                searchingHashTags = false;
                searchingPlaces = true;
                tagsList.setVisibility(View.GONE);
                usersList.setVisibility(View.GONE);
                placesList.setVisibility(View.VISIBLE);
                if (query != null && query.length() > 0) {
                    loadPlaces(query);
                } else {
                    loadPlaceHistory();
                }


                break;

            // Reached by tapping the search row or, through the editor listener, by the keyboard's
            // search action. Example: with query "cat" on the places tab, loadPlaces("cat") runs;
            // with an empty query only a toast appears.
            case R.id.flUserName:

                hideKeyboard(getActivity(), view);
                userNameLayout.setVisibility(View.GONE);
                if (query != null && query.length() > 0) {
                    if (searchingHashTags) {
                        loadTags(query);
                    } else if (searchingPlaces) {
                        loadPlaces(query);
                    } else
                        loadUsers(query);
                } else {
                    Toast.makeText(appContext, "Please enter value to search", Toast.LENGTH_SHORT).show();
                }
                break;

            // setText with the empty query fires onTextChanged, which resets query and shows the
            // tab's list; the lists are then hidden again and the history load shows the active
            // tab's list when it finishes.
            case R.id.btnClose:
                hideKeyboard(getActivity(), view);
                query = "";
                searchInput.setText(query);
                searchInput.clearFocus();
                tagsList.setVisibility(View.GONE);
                placesList.setVisibility(View.GONE);
                usersList.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                if (searchingHashTags) {
                    loadTagHistory();
                } else if (searchingPlaces) {
                    loadPlaceHistory();
                } else {
                    loadUserHistory();
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static instance and the application context are set before super.onCreate;
        // getActivity() is already non-null here since a fragment is attached before onCreate
        // runs.
        instance = this;
        // Applicationcontext
        appContext = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and wired only once; later calls return the same rootView with its
        // lists and adapters as they were left.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_search, container, false);
            progressBar = rootView.findViewById(R.id.google_now);
            searchInput = rootView.findViewById(R.id.etSearch);
            searchInput.setTypeface(AppUtils.typeface);
            searchInput.addTextChangedListener(this);
            userNameLayout = rootView.findViewById(R.id.flUserName);
            userNameLayout.setOnClickListener(this);
            // Routes the keyboard's search action to the search row's click case; other actions
            // return false so default handling applies.
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        onClick(userNameLayout);
                        return true;
                    }
                    return false;
                }
            });
            closeButton = rootView.findViewById(R.id.btnClose);
            closeButton.setOnClickListener(this);

            hashTagsButton = rootView.findViewById(R.id.btnHashTags);
            usersButton = rootView.findViewById(R.id.btnUsers);
            locationButton = rootView.findViewById(R.id.btnLocation);
            hashTagsButton.setOnClickListener(this);
            usersButton.setOnClickListener(this);
            locationButton.setOnClickListener(this);
            usersButton.setTypeface(AppUtils.typeface);
            hashTagsButton.setTypeface(AppUtils.typeface);
            locationButton.setTypeface(AppUtils.typeface);

            usersList = rootView.findViewById(R.id.lvListUser);
            usersList.setLayoutManager(new LinearLayoutManager(appContext));
            // Adapters start on the current lists; later results and history reach them through
            // setItems.
            userAdapter = new com.adapters.UserAdapter(getActivity(), userItems);
            userAdapter.setOnItemClickListener(this);
            usersList.setAdapter(userAdapter);

            tagsList = rootView.findViewById(R.id.lvHashTag);
            tagsList.setLayoutManager(new LinearLayoutManager(appContext));
            tagAdapter = new com.adapters.HashTagAdapter(getActivity(), tagItems);
            // Opens the tag images screen for the tapped tag by name and records the tag in
            // history first.
            tagAdapter.setOnItemClickListener(new AdapterCallbacks.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(appContext, HashTagImagesProgram.class);
                    intent.putExtra("tagName", tagItems.get(position).getName());
                    historyStore.add(tagItems.get(position));
                    startActivity(intent);
                }
            });
            tagsList.setAdapter(tagAdapter);

            placesList = rootView.findViewById(R.id.lvPlaces);
            placesList.setLayoutManager(new LinearLayoutManager(appContext));
            placeAdapter = new com.adapters.PlaceAdapter(getActivity(), placeItems);
            // Opens the same images screen for a place, passing its name, coordinates and location
            // id, and records the place in history.
            placeAdapter.setOnItemClickListener(new AdapterCallbacks.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(appContext, HashTagImagesProgram.class);
                    intent.putExtra("placeName", placeItems.get(position).getName());
                    intent.putExtra("lat", placeItems.get(position).getLocation().getLat());
                    intent.putExtra("lng", placeItems.get(position).getLocation().getLng());
                    intent.putExtra("locId", placeItems.get(position).getLocation().getId());
                    historyStore.add(placeItems.get(position));
                    startActivity(intent);
                }
            });
            placesList.setAdapter(placeAdapter);

            userNameText = rootView.findViewById(R.id.tvUserName);
            userNameText.setTypeface(AppUtils.typeface);
            processImage = rootView.findViewById(R.id.ivProcess);

            // The history store must exist before loadUserHistory, whose background step reads it;
            // users is the default tab, so its history shows first.
            historyStore = new SearchHistory(appContext);
            loadUserHistory();
        }
        return rootView;
    }

    /**
     * Sets up the host activity's title, elevation and menu for this screen through its static
     * instance; any exception is caught and ignored, so a missing host piece does not stop the
     * resume.
     */
    @Override
    public void onResume() {
        try {
            if (InitialProgram.instance != null) {
                InitialProgram.instance.setActionBarTitle("Search");
                InitialProgram.instance.getSupportActionBar().setElevation(0.0F);
                InitialProgram.instance.setSelectAllVisible(false);
                // The options menu may not be built yet, hence the null check before showing the
                // clear history item.
                if (InitialProgram.instance.optionsMenu != null) {
                    InitialProgram.instance.optionsMenu.findItem(R.id.action_clear_history).setVisible(true);
                }
                InitialProgram.instance.setDownloadButtonVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    /**
     * Hides the clear history item and restores the download button on the host; any exception,
     * such as a null host or menu, is ignored.
     */
    @Override
    public void onStop() {
        try {
            InitialProgram.instance.optionsMenu.findItem(R.id.action_clear_history).setVisible(false);
            InitialProgram.instance.setDownloadButtonVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
        super.onStop();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        // query follows the text: deleting it all by hand leaves no query, so a tab switch shows
        // that tab's history and the search key asks for a value.
        if (charSequence.length() > 0) {
            // Any text hides all three lists and shows the search row instead, so a search runs
            // only when the row is tapped or search is pressed.
            tagsList.setVisibility(View.GONE);
            placesList.setVisibility(View.GONE);
            usersList.setVisibility(View.GONE);
            userNameLayout.setVisibility(View.VISIBLE);
            query = charSequence.toString();
            if (query.length() > 0) {
                userNameLayout.setVisibility(View.VISIBLE);
            } else {
                userNameLayout.setVisibility(View.GONE);
            }
            // Example: with query "cat" the row reads "search for cat" on places, "search for
            // #cat" on hashtags and "search for user cat" on users.
            userNameText.setText(searchingPlaces ? "search for " + query : searchingHashTags ? "search for #" + query : "search for user " + query);
            userNameText.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);

        } else {
            // With the box empty, the active tab's list is shown again with whatever items it last
            // held, search results or history.
            query = "";
            closeButton.setVisibility(View.GONE);
            if (searchingHashTags) {
                tagsList.setVisibility(View.VISIBLE);
                placesList.setVisibility(View.GONE);
                usersList.setVisibility(View.GONE);
            } else if (searchingPlaces) {
                tagsList.setVisibility(View.GONE);
                placesList.setVisibility(View.VISIBLE);
                usersList.setVisibility(View.GONE);
            } else {
                tagsList.setVisibility(View.GONE);
                placesList.setVisibility(View.GONE);
                usersList.setVisibility(View.VISIBLE);
            }
            userNameText.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Follows the same failure, parse and posting steps as the other two callbacks, with its own
     * tag counters and loadTags for retries.
     */
    class TagSearchCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                tagFailRetries++;
                                if (tagFailRetries < 4) {
                                    loadTags(query);
                                } else {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    if (appContext != null)
                                        Toast.makeText(appContext, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 1000);

                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Resets only the tag failure count; the tag parse count is cleared below only on a
            // successful parse.
            tagFailRetries = 0;
            TagSearchResponse result = null;
            try {
                result = new Gson().fromJson(response.body().string(), TagSearchResponse.class);
                tagParseRetries = 0;
            } catch (JsonSyntaxException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    tagParseRetries++;
                                    if (tagParseRetries < 4) {
                                        // Retries with the current query; the fourth consecutive
                                        // parse failure stops the chain with a toast.
                                        loadTags(query);
                                    } else {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                        if (appContext != null)
                                            Toast.makeText(appContext, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }
            if (result != null) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new TagListRunnable(result));
            }
        }

        /**
         * Shows the tags only if the hashtag tab is still selected when the UI thread runs this;
         * otherwise the reply is dropped.
         */
        class TagListRunnable implements Runnable {
            final TagSearchResponse result;

            TagListRunnable(TagSearchResponse result) {
                this.result = result;
            }

            @Override
            public void run() {
                if (searchingHashTags) showTags(result.getTags());
            }
        }
    }
}
