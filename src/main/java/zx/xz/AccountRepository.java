/*
 * Keeps username→password pairs as strings in the private "accounts" preferences file, one key per
 * username. Saving a username again replaces its password, getPassword gives null for an unknown
 * name, and getUsernames copies every key of the file. Writes use commit(), which finishes before
 * it returns, so a read right after sees the change.
 */
package zx.xz;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/** Accounts that signed in on this phone, with their passwords (for a later sign-in, e.g. switch account). */
public class AccountRepository {

    private final SharedPreferences prefs;

    public AccountRepository(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    public void saveAccount(String username, String password) {
        prefs.edit().putString(username, password).commit();
    }

    public void removeAccount(String username) {
        prefs.edit().remove(username).commit();
    }

    public String getPassword(String username) {
        return prefs.getString(username, null);
    }

    public ArrayList<String> getUsernames() {
        // The copy is a fresh list in no set order, so changing it doesn't touch the stored
        // accounts.
        return new ArrayList<>(prefs.getAll().keySet());
    }

    public void deleteAll() {
        prefs.edit().clear().commit();
    }
}
