/*
 * Holds one carousel child in the form the downloads use: DownloadController.toRequests reads
 * videoUrl for a video child and imageUrl otherwise, and saves under fileName.
 */
package zx.xz;

/** One child of a carousel post; videoUrl is set for a video child. */
public class CarouselItem {

    public String imageUrl, thumbnailUrl, videoUrl;
    public boolean isVideo;
    public String fileName;

    /**
     * videoUrl is not among the arguments, so it stays null until assigned on the field.
     */
    public CarouselItem(String imageUrl, String thumbnailUrl, boolean isVideo, String fileName) {
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.isVideo = isVideo;
        this.fileName = fileName;
    }
}
