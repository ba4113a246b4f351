/*
 * One video version Gson reads from JSON: its URL and pixel size. width and height read as 0 when
 * the reply omits them.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

public class VideoVersion {

    @SerializedName("url")
    private String url;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
