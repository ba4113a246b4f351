/*
 * Holds one page of collections as Gson reads it. Both lists start empty, so a page missing either
 * key still gives an empty list rather than null. The cursor marks where the next page starts.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A page of the signed-in user's saved collections; pinned ones come on the first page. */
public class CollectionsResponse {

    @SerializedName("items")
    private List<CollectionEntry> collections = new ArrayList<>();

    @SerializedName("pinned_items")
    private List<CollectionEntry> pinnedCollections = new ArrayList<>();

    @SerializedName("next_max_id")
    private String cursor;

    public List<CollectionEntry> getCollections() {
        return collections;
    }

    public List<CollectionEntry> getPinnedCollections() {
        return pinnedCollections;
    }

    /** The cursor of the next page; null on the last page. */
    public String getCursor() {
        return cursor;
    }
}
