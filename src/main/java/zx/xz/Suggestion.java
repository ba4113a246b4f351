/*
 * Gson fills six string fields from a suggestions reply by their snake_case keys. Nothing is
 * computed, and a missing key makes its getter return null.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

/** An app the developer suggests, shown as a cell of the story row. */
public class Suggestion {

    @SerializedName("username")
    private String username;

    @SerializedName("profile_pic_url")
    private String profilePicUrl;

    @SerializedName("detail")
    private String detail;

    @SerializedName("button_text")
    private String buttonText;

    /**
     * appId and iconUrl match the two extra values StoryGroup stores for a suggested group.
     */
    @SerializedName("app_id")
    private String appId;

    @SerializedName("icon_url")
    private String iconUrl;

    public String getUsername() {
        return username;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getDetail() {
        return detail;
    }

    public String getButtonText() {
        return buttonText;
    }

    /** The app's package name or its store link. */
    public String getAppId() {
        return appId;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
