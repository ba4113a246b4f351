/*
 * Checks how the app acts on the remote config reply: which preference values it stores, which
 * update or install prompt it shows, when it asks for a rating after returning from downloads or
 * finishing a download, and which house ad the download dialog shows. Config replies are fed
 * straight to DialogHelper.UpdateCheckCallback.onResponse as responses built by config, so prompts
 * are checked without waiting on a request. The rating counters carry over between calls within a
 * test, so the order of calls in each test is itself the sequence being checked.
 */
package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import zx.xz.AdItem;

/** The remote config and the update prompts, the rate dialogs, the house ads of the download dialog. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    @Test
    public void aStartStoresTheServiceConfigAndPromptsNothingForTheSameVersion() {
        // Login shows dialogs of its own; the latest is kept to prove the later start adds no
        // prompt.
        TestEnv.login("alice", "alice-pass");
        Dialog shown = ShadowDialog.getLatestDialog();
        // A later start of the logged-in app asks for the config.
        InitialProgram main = Robolectric.buildActivity(InitialProgram.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // nativeId is awaited as the sign that the config reply has been stored; the other values
        // are read after it.
        TestEnv.await(() -> prefs.contains("nativeId"));
        assertEquals("stand-in-native-unit", prefs.getString("nativeId", null));
        assertEquals("1234567890", prefs.getString("userId", null));
        assertEquals(2, prefs.getInt("showAdAfter", 0));
        assertEquals(3, prefs.getInt("showMyNativeAdAfter", 0));
        assertTrue(prefs.getBoolean("twoFactorLogin", false));
        assertFalse(prefs.getBoolean("nativeEnabled", true));
        assertTrue(prefs.getBoolean("continueDialogAds", false));
        // Idling lets any queued prompt show; an unchanged latest dialog means none did for the
        // same version.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    static Response config(String json) {
        // Wraps the JSON as a response for the config URL, so the callback can be fed without the
        // server.
        return TestEnv.reply("http://localhost/apps/com.bravezo/config", json);
    }

    @Test
    public void aNewerVersionPromptsTheUpdateAndAnUpgradeTheInstallOfTheNewApp() throws Exception {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // A higher verCode brings an update prompt, and the reply's values are already stored when
        // the dialog shows.
        new DialogHelper.UpdateCheckCallback(main).onResponse(null, config("{\"verCode\":2,\"doUpgrade\":1,"
                + "\"newPackName\":\"com.example.next\",\"dialogMessage\":\"Version two is here, with fixes.\","
                + "\"actionText\":\"GET IT\",\"instaUserId\":\"42\",\"showAdAfter\":4}"));
        assertEquals("42", prefs.getString("userId", null));
        assertEquals(4, prefs.getInt("showAdAfter", 0));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("GET IT", ((TextView) update.findViewById(R.id.tvLogout)).getText().toString());
        assertEquals("Version two is here, with fixes.", ((TextView) update.findViewById(R.id.tvTitle)).getText().toString());
        // The prompt's button is a ripple frame, hence tapRipple; it opens this app's store page
        // and closes the dialog.
        TestEnv.tapRipple(update.findViewById(R.id.flLogout));
        assertEquals("market://details?id=com.bravezo", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(update.isShowing());
        // The same version with an upgrade: the install prompt of the new app; a short message gives the default text.
        new DialogHelper.UpdateCheckCallback(main).onResponse(null, config(
                "{\"verCode\":1,\"doUpgrade\":1,\"newPackName\":\"com.example.next\",\"dialogMessage\":\"New!\"}"));
        // A new dialog with the default INSTALL text, since the message is short; its link then
        // targets newPackName.
        Dialog install = ShadowDialog.getLatestDialog();
        assertNotSame(update, install);
        assertEquals("INSTALL", ((TextView) install.findViewById(R.id.tvLogout)).getText().toString());
        TestEnv.tapRipple(install.findViewById(R.id.flLogout));
        assertEquals("market://details?id=com.example.next", shadowOf(main).getNextStartedActivity().getDataString());
        // No prompt for a closed screen, nothing kept from a config without its required fields.
        Activity gone = Robolectric.buildActivity(Activity.class).setup().destroy().get();
        new DialogHelper.UpdateCheckCallback(gone).onResponse(null, config(
                "{\"verCode\":9,\"doUpgrade\":0,\"dialogMessage\":\"Version nine is here.\"}"));
        assertSame(install, ShadowDialog.getLatestDialog());
        // Without dialogMessage this reply is dropped whole, so showAdAfter stays at 4 despite the
        // 7 it carries.
        new DialogHelper.UpdateCheckCallback(main).onResponse(null, config("{\"verCode\":9,\"doUpgrade\":0,\"showAdAfter\":7}"));
        assertEquals(4, prefs.getInt("showAdAfter", 0));
        assertSame(install, ShadowDialog.getLatestDialog());
    }

    /** Opens the downloads screen from the menu and comes back; true if a rate dialog then shows. */
    static boolean backFromDownloads(InitialProgram main) {
        // The latest alert before the round trip is kept so an old dialog is not counted as new.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        Intent downloads = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SavedProgram.class.getName(), downloads.getComponent().getClassName());
        // Delivering RESULT_OK for the downloads intent runs main's result handling, which counts
        // returns and may show the rate dialog.
        shadowOf(main).receiveResult(downloads, Activity.RESULT_OK, null);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        // True only for a new alert that is showing.
        return after != null && after != before && after.isShowing();
    }

    static void answer(int button) {
        // Taps the given button of the latest alert, then idles so its handler runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theThirdAndSeventhReturnFromTheDownloadsAskForARatingUntilTwiceRefused() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The first and second returns ask nothing; the third asks.
        assertFalse(backFromDownloads(main));
        assertFalse(backFromDownloads(main));
        assertTrue(backFromDownloads(main));
        assertEquals(main.getString(R.string.rate_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Neutral keeps counting: returns four to six ask nothing and the seventh asks.
        answer(DialogInterface.BUTTON_NEUTRAL);
        for (int i = 4; i <= 6; i++) {
            assertFalse(backFromDownloads(main));
        }
        assertTrue(backFromDownloads(main));
        // "No" starts the count again, a second "No" ends the asking.
        answer(DialogInterface.BUTTON_NEGATIVE);
        // After the first No, two more returns pass quietly and the third asks again.
        assertFalse(backFromDownloads(main));
        assertFalse(backFromDownloads(main));
        assertTrue(backFromDownloads(main));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The second No stores neverRate, and eight more returns show nothing.
        assertTrue(prefs.getBoolean("neverRate", false));
        for (int i = 0; i < 8; i++) {
            assertFalse(backFromDownloads(main));
        }
    }

    /** Selects the feed's first post and downloads it; returns the progress dialog when the file is saved. */
    static Dialog downloadFirstPost(InitialProgram main) {
        // The long press selects feed cell 0, and the download button saves it behind the progress
        // dialog.
        TestEnv.feedCell(main, 0).performLongClick();
        main.findViewById(R.id.btn_download).performClick();
        Dialog progress = main.downloadDialog;
        assertTrue(progress.isShowing());
        TestEnv.await(() -> progress.findViewById(R.id.llFinished).getVisibility() == View.VISIBLE);
        return progress;
    }

    @Test
    public void theDoneOfADownloadAsksForARatingUntilRated() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // Done on a finished download brings the rate dialog; rlCancel closes it without rating.
        downloadFirstPost(main).findViewById(R.id.btnDone).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.rlCancel).performClick();
        downloadFirstPost(main).findViewById(R.id.btnDone).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(rate, again);
        // rlRate opens this app's store page; after that Done shows no rate dialog, so the
        // download dialog stays the latest and is closed.
        again.findViewById(R.id.rlRate).performClick();
        assertEquals("market://details?id=com.bravezo", shadowOf(main).getNextStartedActivity().getDataString());
        downloadFirstPost(main).findViewById(R.id.btnDone).performClick();
        assertSame(main.downloadDialog, ShadowDialog.getLatestDialog());
        assertFalse(main.downloadDialog.isShowing());
    }

    @Test
    public void theHouseAdsOfTheServiceShowInTheDownloadDialogAndOpenTheirLink() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        // cachedAds is filled asynchronously from the service after login.
        TestEnv.await(() -> MyApplication.cachedAds != null);
        assertEquals(2, MyApplication.cachedAds.size());
        assertEquals("Photo Vault", MyApplication.cachedAds.get(0).appName);
        downloadFirstPost(main).findViewById(R.id.btnDone).performClick();
        // Cancel on the rate dialog closes it, which readies the next ad.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlCancel).performClick();
        // The dialog's closing readies the next house ad, which the next download dialog shows.
        Dialog progress = downloadFirstPost(main);
        View ad = progress.findViewById(R.id.llAd);
        assertEquals(View.VISIBLE, ad.getVisibility());
        String name = ((TextView) ad.findViewById(R.id.tvAppName)).getText().toString();
        AdItem shown = null;
        // The shown ad is found by its displayed name; if names repeat, the last match wins.
        for (AdItem item : MyApplication.cachedAds) {
            if (item.appName.equals(name)) {
                shown = item;
            }
        }
        // Install closes the dialog and opens the ad's link, web or store, chosen by the entry's
        // button text as the expected value shows.
        ad.findViewById(R.id.btnInstall).performClick();
        assertFalse(progress.isShowing());
        assertEquals(shown.buttonText.equals("Visit") ? "http://example.com/collage" : "market://details?id=com.example.photovault",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
