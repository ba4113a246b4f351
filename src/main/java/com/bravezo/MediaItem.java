/*
 * Holds one media entry whose name, enabled flag, URLs, timestamp and path are set by the
 * constructor. hidden and pinned start false and retryCount starts at 0. timestamp has no getter
 * and is reachable only inside the package.
 */
package com.bravezo;

public class MediaItem {
    public boolean enabled;
    public boolean hidden;
    public boolean pinned;
    public int retryCount =0;
    public String name, url, thumbnailUrl,path;
    long timestamp;

    public MediaItem(String name, boolean enabled, String url, String thumbnailUrl, long timestamp,String path) {
        this.name = name;
        this.enabled = enabled;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.timestamp = timestamp;
        this.path=path;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

}
