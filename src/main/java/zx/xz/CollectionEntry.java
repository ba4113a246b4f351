/*
 * Holds a saved collection as Gson reads it: its id and name, and the post shown as its cover,
 * read from "cover_media" as a FeedItem.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

/** A saved collection, shown by its cover post. */
public class CollectionEntry {

    @SerializedName("collection_id")
    private String collectionId;

    @SerializedName("collection_name")
    private String collectionName;

    @SerializedName("cover_media")
    private FeedItem item;

    public String getCollectionId() {
        return collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /** Null for an empty collection. */
    public FeedItem getItem() {
        return item;
    }
}
