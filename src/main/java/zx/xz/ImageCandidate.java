/*
 * One served size of a picture, read by Gson; only its URL is kept.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

public class ImageCandidate {

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
