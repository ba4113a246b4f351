/*
 * Wraps one private preferences file. saveSession writes the five login values in a single
 * committed edit, and the getters read them back, returning null for any key never written.
 * Nothing here writes the profile picture or full name keys, so those two getters return null
 * until other code writes them.
 */
package zx.xz;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in account's session, kept in SharedPreferences; AccountStore reads the same keys. */
public class SessionStore {

    /**
     * Package-private so other classes in zx.xz can open the same file and keys.
     */
    static final String PREFS = "session";
    static final String KEY_STATUS = "status";
    static final String KEY_USER_ID = "userId";
    static final String KEY_USERNAME = "username";
    static final String KEY_CSRF_TOKEN = "csrfToken";
    static final String KEY_SESSION_ID = "sessionId";
    static final String KEY_PROFILE_PIC_URL = "profilePicUrl";
    static final String KEY_FULL_NAME = "fullName";

    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * All five puts go into one edit, so a reader never sees old and new session values mixed.
     * commit returns only after the write.
     */
    public void saveSession(String status, String userId, String username, String csrfToken, String sessionId) {
        prefs.edit().putString(KEY_STATUS, status).putString(KEY_USER_ID, userId).putString(KEY_USERNAME, username)
                .putString(KEY_CSRF_TOKEN, csrfToken).putString(KEY_SESSION_ID, sessionId).commit();
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, null);
    }

    public String getProfilePicUrl() {
        return prefs.getString(KEY_PROFILE_PIC_URL, null);
    }

    public String getFullName() {
        return prefs.getString(KEY_FULL_NAME, null);
    }
}
