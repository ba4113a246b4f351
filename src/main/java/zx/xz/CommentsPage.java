/*
 * Holds one page of comments as Gson reads it; hasMoreComments tells whether an older page
 * remains, and nextMaxId is its cursor. Unlike the lists in FeedResponse, comments has no starting
 * value, so it is null when the JSON lacks the key.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of a post's comments: the newest page first, each page oldest to newest. */
public class CommentsPage {

    @SerializedName("comments")
    private List<Comment> comments;

    @SerializedName("next_max_id")
    private String nextMaxId;

    @SerializedName("has_more_comments")
    private boolean moreComments;

    public List<Comment> getComments() {
        return comments;
    }

    public String getNextMaxId() {
        return nextMaxId;
    }

    public boolean hasMoreComments() {
        return moreComments;
    }
}
