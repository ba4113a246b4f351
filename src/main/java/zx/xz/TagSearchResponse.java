/*
 * A tag search reply read from its results key; the list stays empty when that key is absent.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TagSearchResponse {

    @SerializedName("results")
    private List<HashTag> tags = new ArrayList<>();

    public List<HashTag> getTags() {
        return tags;
    }
}
