/*
 * Holds one page as Gson reads it. Both lists start empty, so a page without one of the keys gives
 * an empty list, and nextMaxId marks where the next page starts. FeedResponse2 reuses these fields
 * for pages whose entries are the posts themselves.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A page of saved posts or of one collection's posts: each entry wraps its post (getMedia()). */
public class FeedResponse {

    @SerializedName("items")
    private List<FeedItem> items = new ArrayList<>();

    @SerializedName("ranked_items")
    private List<FeedItem> primaryItems = new ArrayList<>();

    @SerializedName("next_max_id")
    private String nextMaxId;

    public List<FeedItem> getItems() {
        return items;
    }

    /** The entries the service ranks first (top posts of a hashtag). */
    public List<FeedItem> getPrimaryItems() {
        return primaryItems;
    }

    /** The cursor of the next page; null on the last page. */
    public String getNextMaxId() {
        return nextMaxId;
    }
}
