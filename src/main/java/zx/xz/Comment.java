/*
 * Holds one comment as Gson reads it from the service's JSON. The setters let its text, author,
 * time and liked mark be set or changed after it is read.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

public class Comment {

    /**
     * As a String, the id is read from the JSON "pk" value whether it comes as a number or a
     * string.
     */
    @SerializedName("pk")
    private String id;

    @SerializedName("text")
    private String text;

    @SerializedName("user")
    private Author author;

    /** Seconds since 1970. */
    @SerializedName("created_at")
    private long timestamp;

    @SerializedName("has_liked_comment")
    private boolean liked;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }
}
