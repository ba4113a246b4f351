/*
 * Gson fills the picture versions and, for a video child, the video versions too. A null video
 * list is what marks a picture.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One picture or video of a carousel post. */
public class CarouselChild {

    @SerializedName("image_versions2")
    private MediaContainer imageVersions;

    @SerializedName("video_versions")
    private List<VideoVersion> videoVersions;

    public MediaContainer getImageVersions() {
        return imageVersions;
    }

    /** Null for a picture. */
    public List<VideoVersion> getVideoVersions() {
        return videoVersions;
    }
}
