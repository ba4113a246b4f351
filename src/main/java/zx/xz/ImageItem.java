/*
 * Holds only a file path, set by the constructor and left public for later change.
 */
package zx.xz;

/** A saved picture or video file on the phone. */
public class ImageItem {

    public String path;

    public ImageItem(String path) {
        this.path = path;
    }
}
