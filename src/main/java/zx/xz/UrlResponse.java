/*
 * Gson fills both fields from a profile reply, and either is null when its key is missing. Check
 * status before relying on user.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

/** A user's profile: status "ok" and the user with counts and the HD picture. */
public class UrlResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("user")
    private Author user;

    public String getStatus() {
        return status;
    }

    public Author getUser() {
        return user;
    }
}
