/*
 * Reads the session that SessionStore writes, from the same preferences file and under the same
 * keys. clear() removes every key in that file, not just the status.
 */
package zx.xz;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether an account is signed in: the session SessionStore saves (same SharedPreferences keys). */
public class AccountStore {

    private final SharedPreferences prefs;

    public AccountStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(SessionStore.PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // Both conditions must hold: a "loggedin" status without a stored user id counts as signed
        // out.
        return "loggedin".equals(prefs.getString(SessionStore.KEY_STATUS, null))
                && prefs.getString(SessionStore.KEY_USER_ID, null) != null;
    }

    public String getCurrentUsername() {
        return prefs.getString(SessionStore.KEY_USERNAME, null);
    }

    /** Forgets the session: nobody is signed in afterwards. */
    public void clear() {
        prefs.edit().clear().commit();
    }
}
