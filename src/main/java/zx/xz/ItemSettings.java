/*
 * Carries one boolean, downloadable, which is false until setDownloadable changes it.
 */
package zx.xz;

/** Per-item flags of a feed cell. */
public class ItemSettings {

    private boolean downloadable;

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }
}
