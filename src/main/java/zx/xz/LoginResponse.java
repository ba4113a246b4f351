/*
 * The login reply as Gson maps it: a status string and the account found under "logged_in_user".
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("logged_in_user")
    private LoginUser user;

    public String getStatus() {
        return status;
    }

    public LoginUser getUser() {
        return user;
    }
}
