/*
 * A plain mutable holder that the code building a grid fills field by field. Only the three URLs
 * come through the constructor; every other field keeps its default (null, 0 or false) until it is
 * set.
 */
package zx.xz;

import java.util.ArrayList;

/**
 * One post in a grid: a photo (mediaType 0), a video (1) or a carousel (8) whose children are in
 * carouselItems. Also used for a collection cell (collectionId/collectionName).
 */
public class MediaItem {

    public String imageUrl, thumbnailUrl, videoUrl;
    public int mediaType;
    public String fileName;
    public int videoWidth, videoHeight;
    public int originalWidth, originalHeight;
    /**
     * These counts are kept as text, unlike viewCount, which is a long.
     */
    public String caption, likeCount, commentCount;
    public String code, mediaId;
    public String username, fullName, profilePicUrl, userPk;
    public boolean isPrivate, isCarousel, liked, saved, verified;
    public long takenAt, viewCount;
    public Place location;
    public ArrayList<CarouselItem> carouselItems;
    public ItemSettings settings;
    public String collectionId, collectionName;

    public MediaItem(String imageUrl, String thumbnailUrl, String videoUrl) {
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrl = videoUrl;
    }
}
