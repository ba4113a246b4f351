/*
 * Fixes three values when init runs: the package name, the base URL and a user agent. Every URL
 * method joins baseUrl, the "api/v1/" prefix and a route. signRequest adds the common headers to
 * every call. post builds a form with the signature key version and signed_body, and
 * signPostRequest then adds the CSRF token.
 */
package zx.xz;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bravezo.MyApplication;
import com.bravezo.R;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * The service's private API (its stand-in, with every route: standin.ServiceStandIn in stubs/server):
 * the URLs of its calls, the headers its requests carry, the signing of POST bodies, and the app's own
 * links and texts. The base URL is the string resource api_base_url, which the system property
 * "api.base.url" replaces. init(Context) must run before the first call (AppUtils.init runs it).
 */
public class ApiClient {

    /**
     * Set by init; running init again replaces it with a new instance.
     */
    public static ApiClient instance;

    /**
     * Prefix of the service's routes. The app config, suggestions and ads routes sit directly
     * under baseUrl instead.
     */
    private static final String API = "api/v1/";
    private static final String SIGNATURE_KEY_VERSION = "4";

    private final String packageName;
    private final String baseUrl;
    private final String userAgent;

    private ApiClient(Context context) {
        packageName = context.getPackageName();
        String url = System.getProperty("api.base.url", context.getString(R.string.api_base_url));
        // A trailing slash is added when missing, so every route can be appended without a doubled
        // or missing "/".
        baseUrl = url.endsWith("/") ? url : url + "/";
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be found, "0" stands as the version in the user agent.
            version = "0";
        }
        // The format is package/version, then Android, then in brackets the SDK level/release, the
        // maker and the model.
        userAgent = packageName + "/" + version + " Android (" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE
                + "; " + Build.MANUFACTURER + "; " + Build.MODEL + ")";
    }

    public static void init(Context context) {
        instance = new ApiClient(context.getApplicationContext());
    }

    /** The request with the headers every call to the service carries. */
    public Request signRequest(Request request) {
        // header() replaces any earlier value of the same name instead of adding a second one.
        return request.newBuilder().header("User-Agent", userAgent).header("Accept-Language", "en-US").build();
    }

    /**
     * A POST to the service: the common headers and, once signed in (guest false), the CSRF token
     * of the session's csrftoken cookie. Login and two-factor (guest true) have no session yet.
     */
    public Request signPostRequest(Request request, boolean guest) {
        Request signed = signRequest(request);
        if (!guest) {
            // The cookie jar is asked for the request's own URL. The first csrftoken cookie found
            // is used; with none, the request goes out without the header.
            for (Cookie cookie : MyApplication.getInstance().getHttpClient().cookieJar().loadForRequest(request.url())) {
                if (cookie.name().equals("csrftoken")) {
                    return signed.newBuilder().header("X-CSRFToken", cookie.value()).build();
                }
            }
        }
        return signed;
    }

    /** Hex HMAC-SHA256 of the body; the signed_body field is sign(json, key) + "." + json. */
    public static String sign(String body, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            // b & 0xff turns a negative byte into 0..255, so %02x always prints two digits (byte
            // -1 gives "ff"), and the 32-byte MAC becomes 64 hex characters.
            for (byte b : mac.doFinal(body.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // Both checked exceptions become an unchecked one, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public String signatureKeyVersion() {
        return SIGNATURE_KEY_VERSION;
    }

    /** A cursor or a query made safe for a URL. */
    public String encode(String value) {
        try {
            // This is form encoding: a space becomes "+", so "a b" gives "a+b".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The app's config, relative to baseUrl(). */
    public String appPath(String pkg) {
        // Unlike the other routes, this one is relative; the caller joins it to baseUrl().
        return "apps/" + pkg + "/config";
    }

    public String suggestionsUrl(String pkg) {
        return baseUrl + "apps/" + pkg + "/suggestions";
    }

    /** The house ads of the named ad set. */
    public String adsUrl(String appName) {
        return baseUrl + "apps/" + appName + "/ads";
    }

    public String loginUrl() {
        return baseUrl + API + "accounts/login/";
    }

    public String twoFactorUrl() {
        return baseUrl + API + "accounts/two_factor_login/";
    }

    /** The signed-in user's home feed. */
    public String feedUrl() {
        return baseUrl + API + "feed/timeline/";
    }

    /** A user's posts; the id ends the URL, so a query may follow it. */
    public String feedUrl(String userId) {
        return baseUrl + API + "feed/user/" + userId;
    }

    /** The story tray of the home feed. */
    public String storiesUrl() {
        return baseUrl + API + "feed/reels_tray/";
    }

    /** One user's stories. */
    public String storiesUrl(String userId) {
        return baseUrl + API + "feed/user/" + userId + "/reel_media/";
    }

    public String profileUrl(String userId) {
        return baseUrl + API + "users/" + userId + "/info/";
    }

    public String getLikedFeedUrl() {
        return baseUrl + API + "feed/liked/";
    }

    public String getSavedPostsUrl() {
        return baseUrl + API + "feed/saved/";
    }

    public String collectionsUrl() {
        return baseUrl + API + "collections/list/";
    }

    /** The same list under the older path, tried when the first fails. */
    public String collectionsFallbackUrl() {
        return baseUrl + API + "feed/collections/";
    }

    public String collectionFeedUrl(String collectionId) {
        return baseUrl + API + "feed/collection/" + collectionId + "/";
    }

    /** Posts in which the user is tagged. */
    public String taggedFeedUrl(String userPk) {
        return baseUrl + API + "usertags/" + userPk + "/feed/";
    }

    public String archivedFeedUrl() {
        return baseUrl + API + "feed/only_me_feed/";
    }

    public String popularFeedUrl() {
        return baseUrl + API + "feed/popular/";
    }

    public String hashtagFeedUrl(String tag) {
        // The tag is one path segment, so it is encoded with the same form encoding as the
        // queries.
        return baseUrl + API + "feed/tag/" + encode(tag) + "/";
    }

    public String locationFeedUrl(String locationId) {
        return baseUrl + API + "feed/location/" + locationId + "/";
    }

    public String userSearchUrl(String query) {
        return baseUrl + API + "users/search/?q=" + encode(query);
    }

    public String tagSearchUrl(String query) {
        return baseUrl + API + "tags/search/?q=" + encode(query);
    }

    public String placeSearchUrl(String query) {
        return baseUrl + API + "location_search/?q=" + encode(query);
    }

    public String followersUrl(String userId) {
        return baseUrl + API + "friendships/" + userId + "/followers/";
    }

    public String followingUrl(String userId) {
        return baseUrl + API + "friendships/" + userId + "/following/";
    }

    public String getCommentsUrl(String mediaId) {
        return baseUrl + API + "media/" + mediaId + "/comments/";
    }

    public void follow(String userId, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", userId);
        post(baseUrl + API + "friendships/create/" + userId + "/", body, callback);
    }

    public void setCommentLiked(boolean liked, String mediaId, String commentId, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("media_id", mediaId);
        body.addProperty("comment_id", commentId);
        // Example: liking comment "c2" on media "m1" posts to baseUrl +
        // "api/v1/media/m1/comments/c2/like/"; unliking ends in "/unlike/".
        post(getCommentsUrl(mediaId) + commentId + (liked ? "/like/" : "/unlike/"), body, callback);
    }

    /** The reply is a PostResponse. */
    public void postComment(String mediaId, String text, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("comment_text", text);
        post(baseUrl + API + "media/" + mediaId + "/comment/", body, callback);
    }

    /** A signed POST in the signed-in session, as the login form is built. */
    private void post(String url, JsonObject body, Callback callback) {
        // The same JSON text is both signed and sent after the dot, so it is serialised once and
        // reused.
        String json = body.toString();
        Request request = new Request.Builder().url(url).post(new FormBody.Builder()
                .add("ig_sig_key_version", signatureKeyVersion())
                .add("signed_body", sign(json, MyApplication.getInstance().jniStrings.get(24)) + "." + json).build())
                .build();
        // guest is false, so the CSRF token is added when the session has the cookie. The callback
        // runs on OkHttp's thread, not the main thread.
        MyApplication.getInstance().getHttpClient().newCall(signPostRequest(request, false)).enqueue(callback);
    }

    public String getRateUrl() {
        // A store-app URI for this app's own package.
        return "market://details?id=" + packageName;
    }

    public String getRateFallbackUrl() {
        // The same store page for this package, as a web URL.
        return "http://play.google.com/store/apps/details?id=" + packageName;
    }

    public String getUpdateMessage() {
        return "A new version of this app is available, with fixes and improvements. Please update to keep everything working.";
    }

    public String getInstallMessage() {
        return "Try our new app: it's free on Google Play.";
    }
}
