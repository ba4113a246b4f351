package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of posts (timeline, a user's posts, liked, hashtag, place, popular, archived, tagged): the
 * entries are the posts themselves. Primary items are the ones the service ranks first (top posts
 * of a hashtag).
 */
public class FeedResponse2 {

    @SerializedName("items")
    private List<FeedItem> items = new ArrayList<>();

    @SerializedName("ranked_items")
    private List<FeedItem> primaryItems = new ArrayList<>();

    @SerializedName("next_max_id")
    private String nextMaxId;

    public List<FeedItem> getItems() {
        return items;
    }

    public List<FeedItem> getPrimaryItems() {
        return primaryItems;
    }

    /** The cursor of the next page; null on the last page. */
    public String getNextMaxId() {
        return nextMaxId;
    }
}
