package zx.xz;

/** A house ad from the config server (MyApplication.cachedAds). */
public class AdItem {

    public String appName, description, buttonText, imageUrl, iconUrl, link;
}
