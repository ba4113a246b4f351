package zx.xz;

/** A house ad from the config server (MyApplication.cachedSessions). */
public class AdItem {

    public String appName, description, buttonText, imageUrl, iconUrl, link;
}
