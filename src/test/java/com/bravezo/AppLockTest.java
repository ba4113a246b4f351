/*
 * Runs the PIN lock screen in each of its modes, each picked by a boolean extra named after the
 * mode. The tests cover setting a PIN, unlocking at start, changing and removing it, and the
 * forgotten-PIN logout. The PIN and its on flag live in the default preferences under "password"
 * and "isPin", which the tests seed or read directly. One local server, started once per class,
 * backs the login calls.
 */
package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import zx.xz.AccountRepository;
import zx.xz.AccountStore;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    /**
     * The mode name becomes the extra's key with value true; lock("fromSet") builds an intent with
     * fromSet=true and runs the activity through setup (create, start, resume).
     */
    static AppLockActivity lock(String mode) {
        Intent intent = new Intent().putExtra(mode, true);
        return Robolectric.buildActivity(AppLockActivity.class, intent).setup().get();
    }

    static String prompt(AppLockActivity lock) {
        return ((TextView) lock.findViewById(R.id.tvNumLimit)).getText().toString();
    }

    static SharedPreferences prefs(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** Ends the lock screen's shake and dot animations. */
    static void settle() {
        // Moves the main looper's clock one second ahead, so delayed animation steps run before
        // the test types again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pinSetInSettingsIsAskedForAtStart() {
        TestEnv.login("alice", "alice-pass");
        AppLockActivity set = lock("fromSet");
        // In set mode, the forget link shows a hint dialog instead of offering logout.
        set.findViewById(R.id.tvForget).performClick();
        assertEquals("App Protector Hint", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText());
        // Typing 129 and then a delete leaves 12. With 34 the first entry is 1234, so the screen
        // asks to repeat it, and typing 1234 again finishes with RESULT_OK.
        TestEnv.typePin(set, "129");
        set.findViewById(R.id.rlDelete).performClick();
        settle();
        TestEnv.typePin(set, "34");
        assertEquals("Repeat pin", prompt(set));
        TestEnv.typePin(set, "1234");
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());

        // With a PIN saved, starting the launcher goes straight to the lock screen, and the test
        // builds that screen from the same intent.
        LP start = Robolectric.buildActivity(LP.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), next.getComponent().getClassName());
        AppLockActivity unlock = Robolectric.buildActivity(AppLockActivity.class, next).setup().get();
        assertEquals("Enter Your Pin Code", prompt(unlock));
        // A wrong PIN keeps the screen open, clears the dots once settled and starts nothing.
        TestEnv.typePin(unlock, "1111");
        settle();
        assertFalse(unlock.isFinishing());
        assertEquals(0, ((LinearLayout) unlock.findViewById(R.id.ll_dots)).getChildCount());
        assertNull(shadowOf(unlock).getNextStartedActivity());
        unlock.onBackPressed(); // back leaves for the home screen, the lock stays
        assertTrue(shadowOf(unlock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(unlock.isFinishing());
        // Two quick deletes take both digits and both dots, while the dots still fade.
        TestEnv.typePin(unlock, "12");
        unlock.findViewById(R.id.rlDelete).performClick();
        unlock.findViewById(R.id.rlDelete).performClick();
        assertEquals(0, ((LinearLayout) unlock.findViewById(R.id.ll_dots)).getChildCount());
        // The right PIN finishes the lock and moves on to InitialProgram.
        TestEnv.typePin(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertEquals(InitialProgram.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeAndRemoveAskForTheOldPin() {
        // A bare Activity only supplies a context for the default preferences; the seed gives the
        // screens below a saved PIN of 1234.
        Activity context = Robolectric.buildActivity(Activity.class).get();
        prefs(context).edit().putString("password", "1234").putBoolean("isPin", true).commit();

        AppLockActivity change = lock("fromReset");
        assertEquals("Enter your old pin", prompt(change));
        TestEnv.typePin(change, "9999");
        settle();
        assertEquals("Enter your old pin", prompt(change));
        TestEnv.typePin(change, "1234");
        assertEquals("Enter new pin", prompt(change));
        // 5678 followed by a different repeat, 5670, is refused and restarts at the set prompt, so
        // the new PIN must be typed twice more.
        TestEnv.typePin(change, "5678");
        TestEnv.typePin(change, "5670");
        assertEquals("Repeat pin didn't matched", ShadowToast.getTextOfLatestToast());
        assertEquals("Set 4 digit pin", prompt(change));
        settle();
        // Eight digits at once: 5678 as the new PIN, then 5678 as its repeat, saved over 1234.
        TestEnv.typePin(change, "56785678");
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("5678", prefs(context).getString("password", null));

        // Removing now needs the changed PIN: 1234 is refused, and 5678 clears isPin and sets
        // password to "000".
        AppLockActivity remove = lock("fromDisable");
        TestEnv.typePin(remove, "1234");
        settle();
        assertFalse(remove.isFinishing());
        TestEnv.typePin(remove, "5678");
        assertEquals(Activity.RESULT_OK, shadowOf(remove).getResultCode());
        assertFalse(prefs(context).getBoolean("isPin", true));
        assertEquals("000", prefs(context).getString("password", null));
    }

    @Test
    public void forgotPinLogsOut() {
        InitialProgram main = TestEnv.login("alice", "alice-pass");
        prefs(main).edit().putString("password", "1234").putBoolean("isPin", true).commit();
        AppLockActivity unlock = lock("none");
        unlock.findViewById(R.id.tvForget).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming runs the logout; idling the main looper lets its posted work finish before
        // the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout clears the session, the stored password, the PIN flag and the main screen, then
        // returns to LP.
        assertFalse(new AccountStore(main).isLoggedIn());
        assertNull(new AccountRepository(main).getPassword("alice"));
        assertFalse(prefs(main).getBoolean("isPin", true));
        assertTrue(main.isFinishing());
        assertEquals(LP.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
        // Logged out, the launcher shows the login form again.
        LP start = Robolectric.buildActivity(LP.class).setup().get();
        // No next activity means LP stayed on its form and skipped the lock, since no PIN remains.
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
