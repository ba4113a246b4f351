/*
 * Drives SettingsProgram under Robolectric against the server that TestEnv.startServer starts once
 * for the class, always after TestEnv.login has produced a logged-in InitialProgram. The first
 * test clicks the settings rows in turn and checks each effect: the background switch, the PIN
 * rows through AppLockActivity, the remove-ads dialog, help, and the logout dialog. The second
 * test saves a second account, picks it from the switch-account list and follows the started
 * InitialProgram through its code dialog until the session changes. Each check reads
 * shadowOf(...).getNextStartedActivity(), which hands out started intents one at a time in order,
 * so every click is checked against the intent it produced.
 */
package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.BriviRa.NeedHelpProgram;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import zx.xz.AccountRepository;
import zx.xz.AccountStore;
import zx.xz.ForegroundService;
import zx.xz.MediaItem;
import zx.xz.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs once before any activity exists, so the base URL property is set before the app reads
     * it.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    /**
     * Takes the oldest intent not yet read that the activity started; if nothing was started, the
     * null intent throws and the test fails there.
     */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsRunTheirActions() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class).setup().get();

        // Background downloads: a download then goes to the service.
        settings.findViewById(R.id.cbBackground).performClick();
        // The checkbox click above must come first: this one-URL download is expected to start
        // ForegroundService only with the box checked.
        main.startDownloads(new ArrayList<>(java.util.Collections.singletonList(new MediaItem("http://localhost/a.jpg", null, null))));
        // The started service is read from main, not settings, because startDownloads runs on
        // main.
        assertEquals(ForegroundService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // App lock: set, then change and remove are offered.
        assertEquals(View.GONE, settings.findViewById(R.id.tvChangePin).getVisibility());
        settings.findViewById(R.id.tvSetPin).performClick();
        // The same intent, carrying fromSet, then builds the lock screen, so it opens in the mode
        // the settings row asked for.
        Intent setPin = shadowOf(settings).getNextStartedActivity();
        assertTrue(setPin.getBooleanExtra("fromSet", false));
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, setPin).setup().get();
        // Eight digits go through the lock screen's key views, each char picked from PIN_KEYS by
        // its digit value.
        TestEnv.typePin(lock, "12341234");
        // Feeds the lock screen's result code back as if it returned to settings; the rows change
        // only after this, so the visibility checks must follow it.
        shadowOf(settings).receiveResult(setPin, shadowOf(lock).getResultCode(), null);
        assertEquals(View.GONE, settings.findViewById(R.id.tvSetPin).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tvRemovePin).getVisibility());
        settings.findViewById(R.id.tvChangePin).performClick();
        // Change and remove each start the lock screen with their own flag, fromReset and
        // fromDisable.
        assertTrue(shadowOf(settings).getNextStartedActivity().getBooleanExtra("fromReset", false));
        settings.findViewById(R.id.tvRemovePin).performClick();
        assertTrue(shadowOf(settings).getNextStartedActivity().getBooleanExtra("fromDisable", false));

        // Remove ads: only the pro dialog; the app stays unpaid.
        settings.findViewById(R.id.tvRemoveAds).performClick();
        Dialog pro = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.pro_text_setting), ((TextView) pro.findViewById(R.id.tvNote)).getText());
        pro.findViewById(R.id.tvDone).performClick();
        assertFalse(pro.isShowing());
        // Done only closes the dialog; "hideAd" is never written true, so the default false comes
        // back.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("hideAd", false));

        settings.findViewById(R.id.tvHelp).performClick();
        assertEquals(NeedHelpProgram.class.getName(), started(settings));

        // Log out: "Oops, No!" keeps the session, "Yes" ends it and opens the login form.
        settings.findViewById(R.id.tvLogout).performClick();
        Dialog logout = ShadowDialog.getLatestDialog();
        // A plain performClick would not reach the RippleView's listener, so the cancel is tapped
        // as a finger would.
        TestEnv.tapRipple(logout.findViewById(R.id.flCancel));
        assertFalse(logout.isShowing());
        // A new AccountStore reads the stored state, so this shows the cancel left the session in
        // place.
        assertTrue(new AccountStore(settings).isLoggedIn());
        settings.findViewById(R.id.tvLogout).performClick();
        // The second logout click opens a new dialog, so getLatestDialog is read again instead of
        // reusing the closed one.
        TestEnv.tapRipple(ShadowDialog.getLatestDialog().findViewById(R.id.flLogout));
        assertFalse(new AccountStore(settings).isLoggedIn());
        // Logging out finishes main as well as settings, and starts LP from settings.
        assertTrue(main.isFinishing());
        assertEquals(LP.class.getName(), started(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void switchAccountLogsInTheSavedAccount() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class).setup().get();
        // Saved after login, so the repository holds both alice and bob when the list is built.
        new AccountRepository(settings).saveAccount("bob", "bob-pass");
        settings.findViewById(R.id.tvSwitchAccount).performClick();
        AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = accounts.getListView();
        assertEquals(1, list.getAdapter().getCount()); // the current account is not offered
        // Clicks row 0 with a view taken from the adapter; with one entry, that row is bob.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Runs the work the click posted, after which main is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals("bob", next.getStringExtra("username"));
        // Building InitialProgram from the intent that names bob starts that account's login.
        Robolectric.buildActivity(InitialProgram.class, next).setup();
        // The code dialog appears only after the server answers, so the test waits for a dialog
        // that has etputOtp.
        TestEnv.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etputOtp) != null);
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.etputOtp)).setText("123456");
        code.findViewById(R.id.btnLogin).performClick();
        // Waits until the stored session's user id becomes "102".
        TestEnv.await(() -> "102".equals(new SessionStore(settings).getUserId()));
        assertTrue(settings.isFinishing()); // the login closes the settings screen
        // Both saved passwords remain after the switch; picking bob does not drop alice's entry.
        assertEquals("bob-pass", new AccountRepository(settings).getPassword("bob"));
        assertEquals("alice-pass", new AccountRepository(settings).getPassword("alice"));
    }
}
