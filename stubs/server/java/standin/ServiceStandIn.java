/*
 * Stand-in for what the app talks to and can't be had here: the photo-sharing service's private HTTP
 * API, and the app maker's server of the app config, suggested apps and house ads. It answers the
 * calls of zx.xz.ApiClient (paths and shapes: route() below) from its own data file
 * (stubs/server/data/data.json) and serves the media files of data/media. It checks passwords, the
 * two-factor code and the signature of signed bodies (the key is the stand-in value of
 * com.bravezo.NativeStrings, index 24), keeps sessions in a cookie, pages every list by max_id, and
 * keeps likes, saves, follows and new comments in memory while it runs.
 *
 * Run: java -cp <test classes, app classes, gson> standin.ServiceStandIn [port] [data dir]
 * (port 0 = any free one; the data dir defaults to stubs/server/data). In-process: start(port), stop().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ServiceStandIn {

    static final int PAGE = 6;
    private static HttpServer server;

    private final JsonObject data;
    private final File mediaDir;
    private final String key = signingKey();
    private final Map<String, String> sessions = new HashMap<>(), csrfTokens = new HashMap<>(), twoFactor = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextCommentId = 9001;

    private ServiceStandIn(File dataDir) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        mediaDir = new File(dataDir, "media");
    }

    public static int start(int port) throws IOException {
        return start(port, new File("stubs/server/data"));
    }

    /** Starts on this machine's loopback with fresh data and returns the port. */
    public static synchronized int start(int port, File dataDir) throws IOException {
        stop();
        ServiceStandIn service = new ServiceStandIn(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Service stand-in at http://localhost:" + port + "/");
    }

    private static String signingKey() {
        try {
            Method get = Class.forName("com.bravezo.NativeStrings").getDeclaredMethod("get");
            get.setAccessible(true);
            return ((String[]) get.invoke(null))[24];
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("com.bravezo.NativeStrings (stubs/java) must be on the class path", e);
        }
    }

    /** An answer: HTTP status, JSON body, cookies to set. */
    private static class Reply {
        final int code;
        final JsonElement body;
        final List<String> cookies = new ArrayList<>();

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            File file = new File(mediaDir, path.replaceFirst("^/media/", ""));
            if (path.startsWith("/media/") && !path.contains("..") && file.isFile()) {
                String name = file.getName();
                ex.getResponseHeaders().set("Content-Type",
                        name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg");
                send(ex, 200, Files.readAllBytes(file.toPath()));
                return;
            }
            Reply reply;
            synchronized (this) {
                reply = route(ex, path, form(ex.getRequestURI().getRawQuery()));
            }
            for (String cookie : reply.cookies) {
                ex.getResponseHeaders().add("Set-Cookie", cookie);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // Media paths in the data become URLs of this server, as the client reached it.
            String json = reply.body.toString().replace("\"/media/", "\"http://" + ex.getRequestHeaders().getFirst("Host") + "/media/");
            send(ex, reply.code, json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, fail(500, "server_error").body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        Matcher m = Pattern.compile("/apps/([^/]+)/(config|suggestions|ads)").matcher(path);
        if (m.matches()) {
            JsonElement found = data.getAsJsonObject(m.group(2)).get(m.group(1));
            return found == null ? fail(404, "not_found")
                    : m.group(2).equals("suggestions") ? ok("suggestions", found) : new Reply(200, found);
        }
        if (!path.startsWith("/api/v1/")) {
            return fail(404, "not_found");
        }
        String p = path.substring("/api/v1/".length());
        String agent = ex.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || !agent.contains(" Android (")) {
            return fail(400, "unsupported_user_agent");
        }
        boolean post = ex.getRequestMethod().equals("POST");
        JsonObject body = post ? signedBody(form(readBody(ex))) : null;
        if (post && body == null) {
            return fail(400, "invalid_signature", "error_type", "signature_invalid");
        }
        if (post && p.equals("accounts/login/")) {
            return login(body, ex.getRequestHeaders().getFirst("Host"));
        }
        if (post && p.equals("accounts/two_factor_login/")) {
            return twoFactorLogin(body);
        }
        String session = cookies(ex).get("sessionid");
        String viewer = session == null ? null : sessions.get(session);
        if (viewer == null) {
            return fail(403, "login_required");
        }
        if (post && !csrfTokens.get(session).equals(ex.getRequestHeaders().getFirst("X-CSRFToken"))) {
            return fail(403, "CSRF token missing or incorrect");
        }
        return post ? change(p, body, viewer) : read(p, query.get("max_id"), query.get("q"), viewer);
    }

    // ---- login ----

    private Reply login(JsonObject body, String host) {
        JsonObject user = find("users", "username", str(body, "username"));
        if (user == null || !user.has("password")) {
            return fail(400, "The username you entered doesn't belong to an account.", "error_type", "invalid_user");
        }
        if (!str(user, "password").equals(str(body, "password"))) {
            return fail(400, "The password you entered is incorrect.", "error_type", "bad_password");
        }
        if (bool(user, "checkpoint")) {
            return fail(400, "challenge_required", "error_type", "checkpoint_challenge_required",
                    "checkpoint_url", "http://" + host + "/challenge/" + str(user, "pk") + "/");
        }
        if (user.has("two_factor_code")) {
            String identifier = token();
            twoFactor.put(identifier, str(user, "username"));
            return fail(400, "Two factor authentication required.", "two_factor_required", true,
                    "two_factor_info", json("username", str(user, "username"), "two_factor_identifier", identifier,
                            "obfuscated_phone_number", str(user, "phone")));
        }
        return openSession(user);
    }

    private Reply twoFactorLogin(JsonObject body) {
        String identifier = str(body, "two_factor_identifier");
        JsonObject user = find("users", "username", twoFactor.get(identifier));
        if (user == null || !str(user, "username").equals(str(body, "username"))
                || !str(user, "password").equals(str(body, "password"))
                || !str(user, "two_factor_code").equals(str(body, "verification_code"))) {
            return fail(400, "Please check the security code and try again.", "error_type", "sms_code_validation_code_invalid");
        }
        twoFactor.remove(identifier);
        return openSession(user);
    }

    private Reply openSession(JsonObject user) {
        String session = token(), csrf = token();
        sessions.put(session, str(user, "pk"));
        csrfTokens.put(session, csrf);
        JsonObject loggedIn = user(str(user, "pk"));
        loggedIn.addProperty("csrf_token", csrf);
        loggedIn.addProperty("session_id", session);
        Reply reply = ok("logged_in_user", loggedIn);
        reply.cookies.add("sessionid=" + session + "; Path=/; HttpOnly");
        reply.cookies.add("csrftoken=" + csrf + "; Path=/");
        return reply;
    }

    /** The JSON of signed_body if its signature is the HMAC-SHA256 of the JSON with the key. */
    private JsonObject signedBody(Map<String, String> form) {
        String signed = form.get("signed_body");
        int dot = signed == null ? -1 : signed.indexOf('.');
        if (dot < 0 || !"4".equals(form.get("ig_sig_key_version"))) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String json = signed.substring(dot + 1);
            return hex(mac.doFinal(json.getBytes(StandardCharsets.UTF_8))).equals(signed.substring(0, dot))
                    ? new JsonParser().parse(json).getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- reads ----

    private Reply read(String p, String maxId, String q, String viewer) {
        Matcher m;
        if (p.equals("feed/timeline/")) {
            return feed(posts(post -> visible(post, viewer)
                    && (str(post, "owner").equals(viewer) || follows(viewer, str(post, "owner")))), maxId, viewer, false);
        }
        if ((m = match("feed/user/(\\w+)", p)) != null) {
            String owner = m.group(1);
            return !mayView(viewer, owner) ? fail(400, "Not authorized to view user")
                    : feed(posts(post -> visible(post, viewer) && str(post, "owner").equals(owner)), maxId, viewer, false);
        }
        if (p.equals("feed/liked/")) {
            return feed(posts(post -> visible(post, viewer) && has(post, "likers", viewer)), maxId, viewer, false);
        }
        if (p.equals("feed/saved/")) {
            return feed(posts(post -> visible(post, viewer) && has(post, "savers", viewer)), maxId, viewer, true);
        }
        if (p.equals("collections/list/") || p.equals("feed/collections/")) {
            List<JsonObject> mine = objects(data.getAsJsonArray("collections")).stream()
                    .filter(c -> str(c, "owner").equals(viewer)).collect(Collectors.toList());
            // Pinned collections come on the first page, before the paged list of the others.
            List<JsonObject> pinned = maxId != null ? new ArrayList<>()
                    : mine.stream().filter(c -> bool(c, "pinned")).collect(Collectors.toList());
            mine.removeIf(c -> bool(c, "pinned"));
            Reply reply = ok("pinned_items", array(pinned, this::collection));
            JsonObject body = (JsonObject) reply.body;
            body.add("items", array(page(mine, maxId, c -> str(c, "id"), body), this::collection));
            return reply;
        }
        if ((m = match("feed/collection/(\\w+)/", p)) != null) {
            JsonObject collection = find("collections", "id", m.group(1));
            if (collection == null || !str(collection, "owner").equals(viewer)) {
                return fail(404, "Collection not found");
            }
            List<String> ids = strings(collection, "posts");
            return feed(posts(post -> ids.contains(str(post, "id")) && visible(post, viewer)), maxId, viewer, true);
        }
        if ((m = match("usertags/(\\w+)/feed/", p)) != null) {
            String pk = m.group(1);
            return feed(posts(post -> visible(post, viewer) && has(post, "usertags", pk)), maxId, viewer, false);
        }
        if (p.equals("feed/only_me_feed/")) {
            return feed(posts(post -> bool(post, "archived") && str(post, "owner").equals(viewer)), maxId, viewer, false);
        }
        if (p.equals("feed/popular/")) {
            List<JsonObject> popular = posts(post -> visible(post, viewer));
            popular.sort(Comparator.comparingInt((JsonObject post) -> strings(post, "likers").size()).reversed());
            return feed(popular, maxId, viewer, false);
        }
        if ((m = match("feed/tag/([^/]+)/", p)) != null) {
            String tag = m.group(1).toLowerCase();
            return feed(posts(post -> visible(post, viewer) && has(post, "tags", tag)), maxId, viewer, false);
        }
        if ((m = match("feed/location/(\\w+)/", p)) != null) {
            String place = m.group(1);
            return feed(posts(post -> visible(post, viewer) && place.equals(str(post, "place"))), maxId, viewer, false);
        }
        if (p.equals("feed/reels_tray/")) {
            List<String> owners = new ArrayList<>();
            for (JsonObject stories : objects(data.getAsJsonArray("stories"))) {
                String owner = str(stories, "owner");
                if (owner.equals(viewer) || follows(viewer, owner)) {
                    owners.add(owner);
                }
            }
            return ok("tray", array(owners, this::reel));
        }
        if ((m = match("feed/user/(\\w+)/reel_media/", p)) != null) {
            return mayView(viewer, m.group(1)) ? new Reply(200, reel(m.group(1))) : fail(400, "Not authorized to view user");
        }
        if ((m = match("users/(\\w+)/info/", p)) != null) {
            String pk = m.group(1);
            JsonObject info = user(pk);
            if (info == null) {
                return fail(404, "User not found");
            }
            info.addProperty("media_count", posts(post -> str(post, "owner").equals(pk) && !bool(post, "archived")).size());
            info.addProperty("follower_count", followers(pk).size());
            info.addProperty("following_count", strings(find("users", "pk", pk), "following").size());
            info.add("hd_profile_pic_url_info", size("/media/avatar_" + pk + "_hd.png", 320));
            return ok("user", info);
        }
        if ((m = match("friendships/(\\w+)/(followers|following)/", p)) != null) {
            List<String> pks = m.group(2).equals("followers") ? followers(m.group(1))
                    : strings(find("users", "pk", m.group(1)), "following");
            Reply reply = ok();
            JsonObject body = (JsonObject) reply.body;
            body.add("users", array(page(pks, maxId, pk -> pk, body), this::user));
            body.addProperty("has_more", body.has("next_max_id"));
            return reply;
        }
        if (p.equals("users/search/")) {
            List<String> found = objects(data.getAsJsonArray("users")).stream()
                    .filter(user -> contains(str(user, "username"), q) || contains(str(user, "full_name"), q))
                    .map(user -> str(user, "pk")).collect(Collectors.toList());
            return ok("users", array(found, this::user), "has_more", false);
        }
        if (p.equals("tags/search/")) {
            Map<String, Integer> counts = new TreeMap<>();
            for (JsonObject post : posts(post -> !bool(post, "archived"))) {
                for (String tag : strings(post, "tags")) {
                    counts.merge(tag, 1, Integer::sum);
                }
            }
            List<String> tags = counts.keySet().stream().filter(tag -> contains(tag, q)).collect(Collectors.toList());
            return ok("results", array(tags, tag -> json("name", tag, "media_count", counts.get(tag))));
        }
        if (p.equals("location_search/")) {
            List<String> found = objects(data.getAsJsonArray("places")).stream()
                    .filter(place -> contains(str(place, "name"), q)).map(place -> str(place, "pk")).collect(Collectors.toList());
            return ok("items", array(found, this::place));
        }
        if ((m = match("media/(\\w+)/comments/", p)) != null) {
            JsonObject post = find("posts", "id", m.group(1));
            if (post == null) {
                return fail(404, "Media not found");
            }
            // Newest page first; each page reads oldest to newest.
            List<JsonObject> comments = objects(post.getAsJsonArray("comments"));
            comments.sort(Comparator.comparingLong((JsonObject c) -> c.get("created_at").getAsLong()).reversed());
            Reply reply = ok();
            JsonObject body = (JsonObject) reply.body;
            List<JsonObject> page = new ArrayList<>(page(comments, maxId, c -> str(c, "pk"), body));
            Collections.reverse(page);
            body.add("comments", array(page, c -> comment(c, viewer)));
            body.addProperty("has_more_comments", body.has("next_max_id"));
            return reply;
        }
        return fail(404, "Page not found");
    }

    private Reply feed(List<JsonObject> posts, String maxId, String viewer, boolean wrapped) {
        Reply reply = ok();
        JsonObject body = (JsonObject) reply.body;
        body.add("items", array(page(posts, maxId, post -> str(post, "id"), body),
                post -> wrapped ? json("media", item(post, viewer)) : item(post, viewer)));
        return reply;
    }

    /** The page after the entry the cursor names; sets next_max_id when more follow. */
    private static <T> List<T> page(List<T> all, String maxId, Function<T, String> id, JsonObject body) {
        int start = 0;
        if (maxId != null) {
            String after = new String(Base64.getDecoder().decode(maxId), StandardCharsets.UTF_8);
            for (int i = 0; i < all.size(); i++) {
                if (("after:" + id.apply(all.get(i))).equals(after)) {
                    start = i + 1;
                }
            }
        }
        int end = Math.min(all.size(), start + PAGE);
        if (end < all.size()) {
            body.addProperty("next_max_id", Base64.getEncoder().encodeToString(
                    ("after:" + id.apply(all.get(end - 1))).getBytes(StandardCharsets.UTF_8)));
        }
        return all.subList(start, end);
    }

    // ---- changes ----

    private Reply change(String p, JsonObject body, String viewer) {
        Matcher m;
        if ((m = match("friendships/create/(\\w+)/", p)) != null) {
            if (find("users", "pk", m.group(1)) == null) {
                return fail(404, "User not found");
            }
            toggle(find("users", "pk", viewer), "following", m.group(1), true);
            return ok("friendship_status", json("following", true));
        }
        JsonObject post = (m = match("media/(\\w+)/.*", p)) != null ? find("posts", "id", m.group(1)) : null;
        if (post == null) {
            return fail(404, "Media not found");
        }
        if ((m = match("media/\\w+/(like|unlike|save|unsave)/", p)) != null) {
            toggle(post, m.group(1).endsWith("like") ? "likers" : "savers", viewer, !m.group(1).startsWith("un"));
            return ok();
        }
        if ((m = match("media/\\w+/comments/(\\w+)/(like|unlike)/", p)) != null) {
            for (JsonObject comment : objects(post.getAsJsonArray("comments"))) {
                if (str(comment, "pk").equals(m.group(1))) {
                    toggle(comment, "likers", viewer, m.group(2).equals("like"));
                    return ok();
                }
            }
            return fail(404, "Comment not found");
        }
        if (match("media/\\w+/comment/", p) != null) {
            String text = str(body, "comment_text");
            if (text == null || text.trim().isEmpty()) {
                return fail(400, "Please write a comment.");
            }
            JsonObject comment = json("pk", String.valueOf(nextCommentId++), "user", viewer, "text", text,
                    "created_at", System.currentTimeMillis() / 1000, "likers", new JsonArray());
            post.getAsJsonArray("comments").add(comment);
            return ok("comment", comment(comment, viewer));
        }
        return fail(404, "Page not found");
    }

    // ---- JSON of the service ----

    private JsonObject item(JsonObject post, String viewer) {
        List<String> media = strings(post, "media");
        JsonObject item = media.size() > 1 ? json("media_type", 8, "carousel_media", array(media, this::picture))
                : picture(media.get(0));
        if (media.size() == 1) {
            boolean video = item.has("video_versions");
            item.addProperty("media_type", video ? 2 : 1);
            if (video) {
                item.addProperty("view_count", post.get("views").getAsLong());
            }
        }
        // Every post here reports itself as 320 by 320 whatever its picture, unlike the real
        // service, which gives each post's own width and height.
        json(item, "id", str(post, "id"), "code", str(post, "code"), "taken_at", post.get("taken_at").getAsLong(),
                "user", user(str(post, "owner")), "caption", post.has("caption") ? json("text", str(post, "caption")) : null,
                "like_count", strings(post, "likers").size(), "comment_count", post.getAsJsonArray("comments").size(),
                "has_liked", has(post, "likers", viewer), "has_viewer_saved", has(post, "savers", viewer),
                "original_width", 320, "original_height", 320, "location", post.has("place") ? place(str(post, "place")) : null);
        return item;
    }

    /** A picture ("colour") or a video ("video:colour", the colour being its cover). */
    private JsonObject picture(String media) {
        boolean video = media.startsWith("video:");
        String colour = video ? media.substring(6) : media;
        JsonArray candidates = new JsonArray();
        candidates.add(size("/media/" + colour + ".jpg", 320));
        candidates.add(size("/media/" + colour + "_s.jpg", 150));
        JsonArray videos = new JsonArray();
        // Every video here points to the same clip, given as a 160 by 160 square, unlike the real
        // service, which gives each video its own file and size.
        videos.add(size("/media/clip.mp4", 160));
        return json("image_versions2", json("candidates", candidates), "video_versions", video ? videos : null);
    }

    private static JsonObject size(String url, int side) {
        return json("url", url, "width", side, "height", side);
    }

    private JsonObject user(String pk) {
        JsonObject row = find("users", "pk", pk);
        return row == null ? null : json("pk", pk, "username", str(row, "username"), "full_name", str(row, "full_name"),
                "profile_pic_url", "/media/avatar_" + pk + ".png", "is_private", bool(row, "is_private"),
                "is_verified", bool(row, "is_verified"));
    }

    private JsonObject reel(String owner) {
        JsonObject stories = find("stories", "owner", owner);
        List<JsonObject> items = stories == null ? new ArrayList<>() : objects(stories.getAsJsonArray("items"));
        return json("id", owner, "user", user(owner), "items", array(items, story -> {
            JsonObject item = picture(str(story, "media"));
            return json(item, "id", str(story, "id"), "media_type", item.has("video_versions") ? 2 : 1,
                    "taken_at", story.get("taken_at").getAsLong(), "user", user(owner));
        }));
    }

    /** A collection shown by the picture of its first post (none when it is empty). */
    private JsonObject collection(JsonObject collection) {
        List<String> ids = strings(collection, "posts");
        JsonObject cover = null;
        if (!ids.isEmpty()) {
            JsonObject post = find("posts", "id", ids.get(0));
            cover = json(picture(strings(post, "media").get(0)), "id", str(post, "id"));
            cover.remove("video_versions");
        }
        return json("collection_id", str(collection, "id"), "collection_name", str(collection, "name"), "cover_media", cover);
    }

    private JsonObject place(String pk) {
        JsonObject row = find("places", "pk", pk);
        return json("name", str(row, "name"), "location", json("pk", pk, "lat", str(row, "lat"), "lng", str(row, "lng")));
    }

    private JsonObject comment(JsonObject row, String viewer) {
        return json("pk", str(row, "pk"), "text", str(row, "text"), "created_at", row.get("created_at").getAsLong(),
                "user", user(str(row, "user")), "has_liked_comment", has(row, "likers", viewer),
                "comment_like_count", strings(row, "likers").size());
    }

    // ---- the data ----

    /** Posts that pass the filter, newest first. */
    private List<JsonObject> posts(Predicate<JsonObject> filter) {
        List<JsonObject> posts = objects(data.getAsJsonArray("posts")).stream().filter(filter).collect(Collectors.toList());
        posts.sort(Comparator.comparingLong((JsonObject post) -> post.get("taken_at").getAsLong()).reversed());
        return posts;
    }

    /** Not archived, and its owner public, followed, or the viewer. */
    private boolean visible(JsonObject post, String viewer) {
        return !bool(post, "archived") && mayView(viewer, str(post, "owner"));
    }

    private boolean mayView(String viewer, String owner) {
        JsonObject user = find("users", "pk", owner);
        return user != null && (owner.equals(viewer) || follows(viewer, owner) || !bool(user, "is_private"));
    }

    private boolean follows(String follower, String pk) {
        return has(find("users", "pk", follower), "following", pk);
    }

    private List<String> followers(String pk) {
        return objects(data.getAsJsonArray("users")).stream().filter(user -> has(user, "following", pk))
                .map(user -> str(user, "pk")).collect(Collectors.toList());
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonObject object : objects(data.getAsJsonArray(list))) {
            if (value != null && value.equalsIgnoreCase(str(object, key))) {
                return object;
            }
        }
        return null;
    }

    private static void toggle(JsonObject object, String key, String value, boolean on) {
        if (!object.has(key)) {
            object.add(key, new JsonArray());
        }
        object.getAsJsonArray(key).remove(new JsonPrimitive(value));
        if (on) {
            object.getAsJsonArray(key).add(value);
        }
    }

    // ---- small helpers ----

    private static JsonObject json(Object... pairs) {
        return json(new JsonObject(), pairs);
    }

    /** Adds the key/value pairs to the object; a null value is left out. */
    private static JsonObject json(JsonObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value != null) {
                object.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value
                        : value instanceof Boolean ? new JsonPrimitive((Boolean) value)
                        : value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(value.toString()));
            }
        }
        return object;
    }

    private static Reply ok(Object... pairs) {
        return new Reply(200, json(json("status", "ok"), pairs));
    }

    private static Reply fail(int code, String message, Object... pairs) {
        return new Reply(code, json(json("message", message, "status", "fail"), pairs));
    }

    private static <T> JsonArray array(List<T> list, Function<T, JsonElement> json) {
        JsonArray array = new JsonArray();
        list.forEach(t -> array.add(json.apply(t)));
        return array;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        array.forEach(element -> objects.add(element.getAsJsonObject()));
        return objects;
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> strings = new ArrayList<>();
        if (object != null && object.has(key)) {
            object.getAsJsonArray(key).forEach(element -> strings.add(element.getAsString()));
        }
        return strings;
    }

    private static boolean has(JsonObject object, String key, String value) {
        return strings(object, key).contains(value);
    }

    private static String str(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).getAsBoolean();
    }

    private static boolean contains(String text, String query) {
        return text != null && query != null && !query.trim().isEmpty() && text.toLowerCase().contains(query.trim().toLowerCase());
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Fields of a query string or a form body. */
    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                int eq = cookie.indexOf('=');
                if (eq > 0) {
                    cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }
}
