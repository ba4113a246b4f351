/*
 * Being Serializable lets a whole list of these travel as one Intent extra to ForegroundService.
 */
package zx.xz;

import java.io.Serializable;

/** One file to download: its url, the name to save it under and whether it is a video. */
public class DownloadRequest implements Serializable {

    public String url;
    public String fileName;
    public boolean isVideo;

    public DownloadRequest(String url, String fileName, boolean isVideo) {
        this.url = url;
        this.fileName = fileName;
        this.isVideo = isVideo;
    }
}
