/*
 * author and items come from the tray JSON under "user" and "items". The public suggested field
 * and the appId and iconUrl setters let code turn a group into an app cell, with the app itself
 * set as author.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One user's stories. The home tray also holds suggested apps as groups (suggested = true) whose
 * author is the app and which carry its app id and icon.
 */
public class StoryGroup {

    @SerializedName("user")
    private Author author;

    @SerializedName("items")
    private List<FeedItem> items;

    public boolean suggested;

    /**
     * Holds the app's id for a suggested group; it stays null for a user's group unless it is set.
     */
    private String appId;

    private String iconUrl;

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
