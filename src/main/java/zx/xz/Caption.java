/*
 * Holds the text of a post's caption, read by Gson from its "text" key.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

public class Caption {

    @SerializedName("text")
    private String text;

    public String getText() {
        return text;
    }
}
