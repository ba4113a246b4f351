/*
 * Holds a user as Gson reads it from the service's JSON, each field filled from the key in its
 * @SerializedName. A key missing from the JSON leaves a String null, a count 0 and a flag false.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

/** A user of the service: the owner of a post, story or comment, a search result, a profile. */
public class Author {

    @SerializedName("pk")
    private String pk;

    @SerializedName("username")
    private String username;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("profile_pic_url")
    private String profilePicUrl;

    @SerializedName("is_private")
    private boolean privateAccount;

    @SerializedName("is_verified")
    private boolean verified;

    @SerializedName("media_count")
    private int mediaCount;

    @SerializedName("follower_count")
    private int followerCount;

    @SerializedName("following_count")
    private int followingCount;

    /** A JSON object {url, width, height}; read as a map. */
    @SerializedName("hd_profile_pic_url_info")
    private Object hdProfilePicInfo;

    /**
     * Builds an Author from fields already known, so the counts, flags and HD picture keep those
     * defaults.
     */
    public Author(String pk, String username, String profilePicUrl, String fullName) {
        this.pk = pk;
        this.username = username;
        this.profilePicUrl = profilePicUrl;
        this.fullName = fullName;
    }

    public String getPk() {
        return pk;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    /** The full name, or the username when the user gave no name. */
    public String getDisplayName() {
        // An empty full name counts as missing too, so a user whose name is "" shows the username.
        return fullName != null && fullName.length() > 0 ? fullName : username;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public boolean isPrivate() {
        return privateAccount;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public Object getHdProfilePicInfo() {
        return hdProfilePicInfo;
    }
}
