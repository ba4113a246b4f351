/*
 * Holds a post or story item as Gson reads it from the service's JSON, every field taken from the
 * key in its @SerializedName. The same type serves two shapes: a post itself, and a saved-feed
 * entry whose own fields stay unset while media holds the post. Missing keys leave objects null,
 * numbers 0 and flags false.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One post of a feed or one story item. A photo has no video versions (an empty list); a carousel
 * has carousel media and takes its pictures from them. Entries of saved feeds wrap the post in
 * getMedia().
 */
public class FeedItem {

    @SerializedName("id")
    private String id;

    @SerializedName("code")
    private String code;

    /**
     * Nested as the same type, so a wrapper entry reaches its post through getMedia(), one level
     * down.
     */
    @SerializedName("media")
    private FeedItem media;

    /**
     * Read as an untyped Object, so Gson keeps whatever JSON it holds as maps, lists or
     * primitives.
     */
    @SerializedName("injected")
    private Object promotion;

    @SerializedName("image_versions2")
    private MediaContainer imageVersions;

    /**
     * Starts empty, so a post whose JSON lacks the key reads as a list with no entries, not null;
     * an explicit JSON null would still replace it.
     */
    @SerializedName("video_versions")
    private List<VideoVersion> videoVersions = new ArrayList<>();

    @SerializedName("carousel_media")
    private List<CarouselChild> carouselMedia;

    @SerializedName("user")
    private Author user;

    @SerializedName("caption")
    private Caption caption;

    @SerializedName("like_count")
    private int likeCount;

    @SerializedName("comment_count")
    private int commentCount;

    @SerializedName("view_count")
    private long viewCount;

    @SerializedName("taken_at")
    private long takenAt;

    @SerializedName("has_liked")
    private boolean liked;

    @SerializedName("has_viewer_saved")
    private boolean saved;

    @SerializedName("original_width")
    private int originalWidth;

    @SerializedName("original_height")
    private int originalHeight;

    @SerializedName("location")
    private Place location;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public FeedItem getMedia() {
        return media;
    }

    /** Set on sponsored entries, which the feed leaves out. */
    public Object getPromotion() {
        return promotion;
    }

    /** Null for a carousel, whose pictures are in its children. */
    public MediaContainer getImageVersions() {
        return imageVersions;
    }

    public List<VideoVersion> getVideoVersions() {
        return videoVersions;
    }

    /** Null unless the post is a carousel. */
    public List<CarouselChild> getCarouselMedia() {
        return carouselMedia;
    }

    public Author getUser() {
        return user;
    }

    /** Null when the post has no caption. */
    public Caption getCaption() {
        return caption;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public long getViewCount() {
        return viewCount;
    }

    /** Seconds since 1970. */
    public long getTakenAt() {
        return takenAt;
    }

    public boolean hasLiked() {
        return liked;
    }

    public boolean isSaved() {
        return saved;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    /** Null when the post names no place. */
    public Place getLocation() {
        return location;
    }
}
