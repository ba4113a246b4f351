/*
 * Covers the login flow: a successful login, the error dialogs, an expired saved session and the
 * two-factor code step. submit fills LP's form, taps its login button and builds the
 * InitialProgram it starts, where the login result appears. messageDialog waits for the fragment
 * tagged dialog and returns its AlertDialog, and press taps the positive button and idles the main
 * looper so its handler runs. Session state is read back through fresh SessionStore and
 * AccountRepository instances, so the assertions see what was saved rather than any activity
 * field.
 */
package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.collections.CredentialExpiredDialog;
import com.collections.HomeFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zx.xz.AccountRepository;
import zx.xz.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    /** Fills the launcher's login form, taps Log In and starts the screen it opens. */
    static InitialProgram submit(String username, String password) {
        LP lp = Robolectric.buildActivity(LP.class).setup().get();
        ((EditText) lp.findViewById(R.id.etUsername)).setText(username);
        ((EditText) lp.findViewById(R.id.etPassword)).setText(password);
        lp.findViewById(R.id.btnLogin).performClick();
        // Robolectric does not start activities by itself, so the queued intent is handed to a new
        // InitialProgram.
        Intent next = shadowOf(lp).getNextStartedActivity();
        return Robolectric.buildActivity(InitialProgram.class, next).setup().get();
    }

    /** The login's message dialog (CredentialExpiredDialog) once it shows: its text and button. */
    static AlertDialog messageDialog(InitialProgram main) {
        // The dialog fragment is added after the asynchronous login reply, so the lookup by tag is
        // polled first.
        TestEnv.await(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return (AlertDialog) ((CredentialExpiredDialog) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** Taps the dialog's button; AlertDialog passes the tap on through the main looper. */
    static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the queued click handler, so callers can check its effects right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog) {
        // Reads the standard message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launcherLogsInAndShowsTheFeed() {
        InitialProgram main = submit("alice", "alice-pass");
        // The user id is saved only once the asynchronous login completes, hence the wait.
        TestEnv.await(() -> new SessionStore(main).getUserId() != null);
        assertEquals("101", new SessionStore(main).getUserId());
        assertEquals("Logged in as alice", ShadowToast.getTextOfLatestToast());
        TestEnv.await(() -> HomeFragment.instance.feedAdapter.getItemCount() > 1);
        // Signed in, the next start goes straight on to the feed of the saved session.
        LP again = Robolectric.buildActivity(LP.class).setup().get();
        // With a saved session, LP finishes at once and starts the next screen, which is then
        // built by hand.
        assertTrue(again.isFinishing());
        InitialProgram restarted = Robolectric.buildActivity(InitialProgram.class, shadowOf(again).getNextStartedActivity()).setup().get();
        // HomeFragment.instance is static, so the check ties it to the restarted activity and
        // skips the earlier one's fragment.
        TestEnv.await(() -> HomeFragment.instance.getActivity() == restarted && HomeFragment.instance.feedAdapter != null
                && HomeFragment.instance.feedAdapter.getItemCount() > 1);
    }

    @Test
    public void loginErrorsGiveTheirDialogs() {
        LP lp = Robolectric.buildActivity(LP.class).setup().get();
        ((EditText) lp.findViewById(R.id.etUsername)).setText("alice");
        lp.findViewById(R.id.btnLogin).performClick();
        // An empty password is caught before any request: there is a toast and no started
        // activity.
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lp).getNextStartedActivity());

        // Wrong password: "Login" forgets the saved account and reopens the form with the name filled in.
        InitialProgram main = submit("alice", "wrong");
        AlertDialog dialog = messageDialog(main);
        assertTrue(text(dialog), text(dialog).startsWith("Sorry, Password was incorrect for your account alice"));
        // A failed login saves no session.
        assertNull(new SessionStore(main).getUserId());
        press(dialog);
        // Pressing the button drops the stored password, finishes main and queues a fresh form
        // with the username kept.
        assertNull(new AccountRepository(main).getPassword("alice"));
        assertTrue(main.isFinishing());
        Intent relogin = shadowOf(main).getNextStartedActivity();
        LP form = Robolectric.buildActivity(LP.class, relogin).setup().get();
        assertEquals("alice", ((EditText) form.findViewById(R.id.etUsername)).getText().toString());

        // Unknown user (dave has no password).
        dialog = messageDialog(submit("dave", "x"));
        assertTrue(text(dialog).startsWith("The username you entered doesn't belong to an account"));

        // Checkpoint: without the service's app, "Open Instagram" opens the checkpoint page.
        main = submit("carol", "carol-pass");
        dialog = messageDialog(main);
        // This account's reply is a checkpoint, and the button's fallback is a view intent whose
        // data ends with the challenge path.
        assertEquals("Please open Instagram and verify your account", text(dialog));
        press(dialog);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().endsWith("/challenge/103/"));
    }

    @Test
    public void expiredSessionAsksToLogInAgain() {
        // A bare Activity serves only as a context for writing the session.
        Activity context = Robolectric.buildActivity(Activity.class).get();
        new SessionStore(context).saveSession("loggedin", "101", "alice", "csrf", "gone"); // no session cookie
        LP lp = Robolectric.buildActivity(LP.class).setup().get();
        // With the saved session LP forwards to the next screen, whose feed request fails; the
        // dialog and the loading text both report it.
        InitialProgram main = Robolectric.buildActivity(InitialProgram.class, shadowOf(lp).getNextStartedActivity()).setup().get();
        AlertDialog dialog = messageDialog(main);
        assertTrue(text(dialog), text(dialog).startsWith("Login credentials are expired for your account alice"));
        assertEquals("Response error, Check network and try Restart App", TestEnv.text(HomeFragment.instance.getView(), R.id.tvLoading));
        press(dialog);
        // After the press the session is cleared and the form reopens with the username filled in.
        assertNull(new SessionStore(main).getUserId());
        LP form = Robolectric.buildActivity(LP.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("alice", ((EditText) form.findViewById(R.id.etUsername)).getText().toString());
    }

    @Test
    public void twoFactorCodeCompletesTheLogin() {
        // This account's login asks for a code; the dialog holding etputOtp appears
        // asynchronously.
        InitialProgram main = submit("bob", "bob-pass");
        TestEnv.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.etputOtp) != null);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        // The dialog names the phone only by its masked last digits.
        assertTrue(((TextView) codeDialog.findViewById(R.id.tvNumberText)).getText().toString().contains("**** 42"));
        EditText code = (EditText) codeDialog.findViewById(R.id.etputOtp);

        // A wrong code gives a mismatch dialog and no session, while the same code dialog stays
        // open for a second try.
        code.setText("000000");
        codeDialog.findViewById(R.id.btnLogin).performClick();
        AlertDialog mismatch = messageDialog(main);
        assertTrue(text(mismatch).startsWith("Security code mismatched"));
        assertNull(new SessionStore(main).getUserId());
        press(mismatch);

        code.setText("123456");
        codeDialog.findViewById(R.id.btnLogin).performClick();
        TestEnv.await(() -> new SessionStore(main).getUserId() != null);
        assertEquals("102", new SessionStore(main).getUserId());
        // Success closes the code dialog and loads the feed.
        TestEnv.await(() -> !codeDialog.isShowing() && HomeFragment.instance.feedAdapter.getItemCount() > 1);
    }

    @Test
    public void aLoginReplyThatIsNotJsonEndsTheWait() {
        InitialProgram main = submit("bob", "bob-pass");
        TestEnv.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.etputOtp) != null);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.etputOtp)).setText("123456");
        // Makes the next two_factor_login request fail once, set up before the tap sends it.
        TestEnv.failNext("two_factor_login", 1, true);
        codeDialog.findViewById(R.id.btnLogin).performClick();
        // The latest dialog after the tap is the wait dialog; it must close and no session may be
        // saved, so a bad reply never leaves the screen waiting.
        Dialog wait = ShadowDialog.getLatestDialog();
        TestEnv.await(() -> !wait.isShowing());
        assertNull(new SessionStore(main).getUserId());
    }
}
