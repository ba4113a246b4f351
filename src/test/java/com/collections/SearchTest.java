/*
 * Drives the search tab's three result kinds (users, hashtags and places), each with its own tab
 * button and result list, against the test server. openSearchTab must run first in every test: it
 * logs in, stores the activity in main, which open() reads, and makes AsyncTasks run inline.
 * search() picks a tab, types text and taps the "search for" row, then waits until the progress
 * bar hides and the list shows. Each tab keeps its own history of opened results, shown when the
 * search is closed and cleared from the menu one tab at a time.
 */
package com.collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.bravezo.HashTagImagesProgram;
import com.bravezo.InitialProgram;
import com.bravezo.ProfileInfoProgram;
import com.bravezo.R;
import com.bravezo.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Set by openSearchTab and read by open(), which takes the next intent started from this
     * activity.
     */
    private InitialProgram main;

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    @Test
    public void eachTabFindsAndOpensItsResultKeepsHistoryAndTheMenuClearsIt() {
        SearchFragment s = openSearchTab();
        RecyclerView users = search(s, s.usersButton, "bo", s.usersList);
        assertEquals("bob", rowTitle(users, 0));
        // Opening a user row starts the profile screen with that user's id as userId.
        Intent profile = open(users, 0);
        assertEquals(ProfileInfoProgram.class.getName(), profile.getComponent().getClassName());
        assertEquals("102", profile.getStringExtra("userId"));

        // The tag extra carries the bare name, while the history row shows it with a leading "#".
        Intent tag = open(search(s, s.hashTagsButton, "suns", s.tagsList), 0);
        assertEquals("sunset", tag.getStringExtra("tagName"));

        RecyclerView places = search(s, s.locationButton, "harbour", s.placesList);
        assertEquals(2, places.getAdapter().getItemCount());
        Intent place = open(places, 0);
        assertEquals(HashTagImagesProgram.class.getName(), place.getComponent().getClassName());
        assertEquals("Harbour Park", place.getStringExtra("placeName"));
        assertEquals("301", place.getStringExtra("locId"));
        // Coordinates are passed as strings, not as numbers.
        assertEquals("51.5033", place.getStringExtra("lat"));
        assertEquals("-0.1196", place.getStringExtra("lng"));

        // Closing the search shows the tab's history; the menu's clear action empties that tab's only.
        s.closeButton.performClick();
        // The places history holds one row because only one place was opened.
        TestEnv.await(() -> s.placesList.getVisibility() == View.VISIBLE && s.placesList.getAdapter().getItemCount() == 1);
        shadowOf(main).clickMenuItem(R.id.action_clear_history);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure want to clear Places history data?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the clear run before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, s.placesList.getAdapter().getItemCount());
        // The users tab still holds the user opened earlier, showing that the clear touched the
        // places history only.
        s.usersButton.performClick();
        TestEnv.await(() -> s.usersList.getAdapter().getItemCount() == 1);
        assertEquals("bob", rowTitle(s.usersList, 0));
        assertEquals("102", open(s.usersList, 0).getStringExtra("userId"));
    }

    @Test
    public void historyListsEachOpenedTagOnceNewestFirstAndOpensFromThere() {
        SearchFragment s = openSearchTab();
        // "suns" is opened twice but is listed once. The most recently opened tag comes first, so
        // sunset comes before city.
        for (String text : new String[] {"suns", "cit", "suns"}) {
            open(search(s, s.hashTagsButton, text, s.tagsList), 0);
        }
        s.closeButton.performClick();
        TestEnv.await(() -> s.tagsList.getVisibility() == View.VISIBLE && s.tagsList.getAdapter().getItemCount() == 2);
        assertEquals("#sunset", rowTitle(s.tagsList, 0));
        assertEquals("#city", rowTitle(s.tagsList, 1));
        assertEquals("city", open(s.tagsList, 1).getStringExtra("tagName"));
    }

    @Test
    public void anEmptyBoxSearchesNothingWhileATabSwitchWithTextSearchesThatTab() {
        SearchFragment s = openSearchTab();
        // A place name typed on the users tab finds no users.
        assertEquals(0, search(s, s.usersButton, "harbour", s.usersList).getAdapter().getItemCount());
        // Switching tabs with text still in the box repeats that query on the new tab, here
        // finding two places.
        s.locationButton.performClick();
        TestEnv.await(() -> s.placesList.getAdapter().getItemCount() == 2);
        // The text deleted by hand: the search key and a tab switch have no query left.
        s.searchInput.setText("");
        s.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter value to search", ShadowToast.getTextOfLatestToast());
        // The switch starts no search, so the progress bar stays hidden.
        s.hashTagsButton.performClick();
        assertEquals(View.GONE, s.progressBar.getVisibility());
    }

    @Test
    public void aSearchRetriesADroppedCallAndGivesUpAfterFourTries() {
        SearchFragment s = openSearchTab();
        // The next three tag searches fail, and the fourth try succeeds.
        TestEnv.failNext("tags/search", 3, false);
        RecyclerView tags = search(s, s.hashTagsButton, "suns", s.tagsList);
        assertEquals("#sunset", rowTitle(tags, 0));
        // Four failures in a row use up every try, and the tab gives up with a toast and hides the
        // progress bar.
        TestEnv.failNext("users/search", 4, false);
        s.usersButton.performClick();
        TestEnv.awaitTicking(() -> "No data retrieved. Please check internet, restart app or try again after some time"
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, s.progressBar.getVisibility());
    }

    private SearchFragment openSearchTab() {
        main = TestEnv.login("alice", "alice-pass");
        SearchFragment search = TestEnv.openTab(main, "search");
        // A tab's history loads at once, as it does long before a person has typed a query.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return search;
    }

    /** Picks the tab (which searches the last query there), types the text, taps the "search for ..." row. */
    private static RecyclerView search(SearchFragment s, View tab, String text, RecyclerView list) {
        tab.performClick();
        TestEnv.awaitTicking(() -> s.progressBar.getVisibility() == View.GONE);
        s.searchInput.setText(text);
        // The "search for" row shows only once the box holds text.
        assertEquals(View.VISIBLE, s.userNameLayout.getVisibility());
        s.userNameLayout.performClick();
        TestEnv.awaitTicking(() -> s.progressBar.getVisibility() == View.GONE && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static String rowTitle(RecyclerView list, int position) {
        // Reads the item_title text of the row at that position.
        return ((TextView) TestEnv.cell(list, position).findViewById(R.id.item_title)).getText().toString();
    }

    private Intent open(RecyclerView list, int position) {
        TestEnv.cell(list, position).performClick();
        return shadowOf(main).getNextStartedActivity();
    }
}
