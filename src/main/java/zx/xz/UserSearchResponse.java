/*
 * Besides the users list, which starts empty, it carries a paging pair: hasMore says whether
 * another page exists, and getNextCursor gives the value from next_max_id.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Users found by a search; a page of followers or following has the same shape. */
public class UserSearchResponse {

    @SerializedName("users")
    private List<Author> users = new ArrayList<>();

    /**
     * A primitive, so a reply without has_more reads as false.
     */
    @SerializedName("has_more")
    private boolean more;

    @SerializedName("next_max_id")
    private String nextCursor;

    public List<Author> getUsers() {
        return users;
    }

    public boolean hasMore() {
        return more;
    }

    public String getNextCursor() {
        return nextCursor;
    }
}
