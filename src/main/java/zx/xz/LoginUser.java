/*
 * Gson fills all four fields from the login reply; they are the values SessionStore.saveSession
 * takes after the status.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

/** The account a login opened, with its session. */
public class LoginUser {

    /**
     * Read from the key pk but kept as a string, since saveSession stores the id as a String.
     */
    @SerializedName("pk")
    private String userId;

    @SerializedName("username")
    private String username;

    @SerializedName("csrf_token")
    private String csrfToken;

    @SerializedName("session_id")
    private String sessionId;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    public String getSessionId() {
        return sessionId;
    }
}
