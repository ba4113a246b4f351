/*
 * Gson fills three independent fields, and any key the reply lacks leaves its field null. Check
 * status before relying on comment or message.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

/** The reply to a new comment: status "ok" and the comment, or the service's message. */
public class PostResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("comment")
    private Comment comment;

    @SerializedName("message")
    private String message;

    public String getStatus() {
        return status;
    }

    public Comment getComment() {
        return comment;
    }

    public String getMessage() {
        return message;
    }
}
