/*
 * Stand-in for what the app talks to and can't be had here: the photo-sharing service's private HTTP
 * API, and the app maker's server of the app config, suggested apps and house ads. It answers the
 * calls of zx.xz.ApiClient (paths and shapes: notes/api-contract.md) from its own data file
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
        return start(port, new File(System.getProperty("standin.data", "stubs/server/data")));
    }

    /** Starts on this machine's loopback with fresh data and returns the port. */
    public static synchronized int start(int port, File dataDir) throws IOException {
        stop();
        ServiceStandIn service = new ServiceStandIn(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool());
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
            if (path.startsWith("/media/") && !path.contains("..")) {
                File file = new File(mediaDir, path.substring(7));
                if (file.isFile()) {
                    String name = file.getName();
                    ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp4") ? "video/mp4"
                            : name.endsWith(".png") ? "image/png" : "image/jpeg");
                    send(ex, 200, Files.readAllBytes(file.toPath()));
                    return;
                }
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
            send(ex, 500, fail("server_error").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        boolean post = ex.getRequestMethod().equals("POST");
        Matcher m = Pattern.compile("/apps/([^/]+)/(config|suggestions|ads)").matcher(path);
        if (m.matches()) {
            JsonElement found = data.getAsJsonObject(m.group(2)).get(m.group(1));
            if (found == null) {
                return new Reply(404, fail("not_found"));
            }
            if (m.group(2).equals("suggestions")) {
                JsonObject reply = ok();
                reply.add("suggestions", found);
                return new Reply(200, reply);
            }
            return new Reply(200, found);
        }
        if (!path.startsWith("/api/v1/")) {
            return new Reply(404, fail("not_found"));
        }
        String p = path.substring("/api/v1/".length());
        String agent = ex.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || !agent.contains(" Android (")) {
            return new Reply(400, fail("unsupported_user_agent"));
        }
        JsonObject body = null;
        if (post) {
            body = signedBody(form(readBody(ex)));
            if (body == null) {
                JsonObject reply = fail("invalid_signature");
                reply.addProperty("error_type", "signature_invalid");
                return new Reply(400, reply);
            }
            if (p.equals("accounts/login/")) {
                return login(body, ex);
            }
            if (p.equals("accounts/two_factor_login/")) {
                return twoFactorLogin(body);
            }
        }
        Map<String, String> cookies = cookies(ex);
        String session = cookies.get("sessionid");
        String viewer = session == null ? null : sessions.get(session);
        if (viewer == null) {
            return new Reply(403, fail("login_required"));
        }
        if (post && !csrfTokens.get(session).equals(ex.getRequestHeaders().getFirst("X-CSRFToken"))) {
            return new Reply(403, fail("CSRF token missing or incorrect"));
        }
        return post ? change(p, body, viewer) : read(p, query.get("max_id"), query.get("q"), viewer);
    }

    // ---- login ----

    private Reply login(JsonObject body, HttpExchange ex) {
        JsonObject user = userByName(str(body, "username"));
        if (user == null || !user.has("password")) {
            return loginError("invalid_user", "The username you entered doesn't belong to an account.");
        }
        if (!user.get("password").getAsString().equals(str(body, "password"))) {
            return loginError("bad_password", "The password you entered is incorrect.");
        }
        if (bool(user, "checkpoint")) {
            Reply reply = loginError("checkpoint_challenge_required", "challenge_required");
            ((JsonObject) reply.body).addProperty("checkpoint_url",
                    "http://" + ex.getRequestHeaders().getFirst("Host") + "/challenge/" + str(user, "pk") + "/");
            return reply;
        }
        if (user.has("two_factor_code")) {
            String identifier = token();
            twoFactor.put(identifier, str(user, "username"));
            JsonObject info = new JsonObject();
            info.addProperty("username", str(user, "username"));
            info.addProperty("two_factor_identifier", identifier);
            info.addProperty("obfuscated_phone_number", str(user, "phone"));
            JsonObject reply = fail("Two factor authentication required.");
            reply.addProperty("two_factor_required", true);
            reply.add("two_factor_info", info);
            return new Reply(400, reply);
        }
        return openSession(user);
    }

    private Reply twoFactorLogin(JsonObject body) {
        String username = twoFactor.get(str(body, "two_factor_identifier"));
        JsonObject user = userByName(str(body, "username"));
        if (username == null || user == null || !username.equals(str(user, "username"))
                || !str(user, "password").equals(str(body, "password"))
                || !str(user, "two_factor_code").equals(str(body, "verification_code"))) {
            return loginError("sms_code_validation_code_invalid", "Please check the security code and try again.");
        }
        twoFactor.remove(str(body, "two_factor_identifier"));
        return openSession(user);
    }

    private Reply openSession(JsonObject user) {
        String session = token(), csrf = token();
        sessions.put(session, str(user, "pk"));
        csrfTokens.put(session, csrf);
        JsonObject loggedIn = user(str(user, "pk"));
        loggedIn.addProperty("csrf_token", csrf);
        loggedIn.addProperty("session_id", session);
        JsonObject body = ok();
        body.add("logged_in_user", loggedIn);
        Reply reply = new Reply(200, body);
        reply.cookies.add("sessionid=" + session + "; Path=/; HttpOnly");
        reply.cookies.add("csrftoken=" + csrf + "; Path=/");
        return reply;
    }

    private static Reply loginError(String type, String message) {
        JsonObject body = fail(message);
        body.addProperty("error_type", type);
        return new Reply(400, body);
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
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(signed.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equals(signed.substring(0, dot))
                    ? new JsonParser().parse(signed.substring(dot + 1)).getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- reads ----

    private Reply read(String p, String maxId, String q, String viewer) {
        Matcher m;
        if (p.equals("feed/timeline/")) {
            return feed(posts(post -> visible(post, viewer) && (str(post, "owner").equals(viewer)
                    || follows(viewer, str(post, "owner")))), maxId, viewer, false);
        }
        if ((m = match("feed/user/(\\w+)", p)) != null) {
            String owner = m.group(1);
            if (user(owner) == null || !mayView(viewer, owner)) {
                return new Reply(400, fail("Not authorized to view user"));
            }
            return feed(posts(post -> visible(post, viewer) && str(post, "owner").equals(owner)), maxId, viewer, false);
        }
        if (p.equals("feed/liked/")) {
            return feed(posts(post -> visible(post, viewer) && has(post, "likers", viewer)), maxId, viewer, false);
        }
        if (p.equals("feed/saved/")) {
            return feed(posts(post -> visible(post, viewer) && has(post, "savers", viewer)), maxId, viewer, true);
        }
        if (p.equals("collections/list/") || p.equals("feed/collections/")) {
            JsonObject reply = ok();
            JsonArray pinned = new JsonArray();
            List<JsonObject> others = new ArrayList<>();
            for (JsonObject collection : objects(data.getAsJsonArray("collections"))) {
                if (str(collection, "owner").equals(viewer)) {
                    if (bool(collection, "pinned") && maxId == null) {
                        pinned.add(collectionEntry(collection));
                    } else if (!bool(collection, "pinned")) {
                        others.add(collection);
                    }
                }
            }
            reply.add("pinned_items", pinned);
            reply.add("items", array(page(others, maxId, c -> str(c, "id"), reply), this::collectionEntry));
            reply.addProperty("more_available", reply.has("next_max_id"));
            return new Reply(200, reply);
        }
        if ((m = match("feed/collection/(\\w+)/", p)) != null) {
            JsonObject collection = collection(m.group(1), viewer);
            if (collection == null) {
                return new Reply(404, fail("Collection not found"));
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
            JsonArray tray = new JsonArray();
            for (JsonElement story : data.getAsJsonArray("stories")) {
                String owner = str(story.getAsJsonObject(), "owner");
                if (owner.equals(viewer) || follows(viewer, owner)) {
                    tray.add(reel(owner));
                }
            }
            JsonObject reply = ok();
            reply.add("tray", tray);
            return new Reply(200, reply);
        }
        if ((m = match("feed/user/(\\w+)/reel_media/", p)) != null) {
            return user(m.group(1)) == null || !mayView(viewer, m.group(1))
                    ? new Reply(400, fail("Not authorized to view user")) : new Reply(200, reel(m.group(1)));
        }
        if ((m = match("users/(\\w+)/info/", p)) != null) {
            String pk = m.group(1);
            if (user(pk) == null) {
                return new Reply(404, fail("User not found"));
            }
            JsonObject info = user(pk);
            info.addProperty("media_count", posts(post -> str(post, "owner").equals(pk) && !bool(post, "archived")).size());
            info.addProperty("follower_count", followers(pk).size());
            info.addProperty("following_count", strings(find("users", "pk", pk), "following").size());
            JsonObject hd = new JsonObject();
            hd.addProperty("url", "/media/avatar_" + pk + "_hd.png");
            hd.addProperty("width", 320);
            hd.addProperty("height", 320);
            info.add("hd_profile_pic_url_info", hd);
            JsonObject reply = ok();
            reply.add("user", info);
            return new Reply(200, reply);
        }
        if ((m = match("friendships/(\\w+)/(followers|following)/", p)) != null) {
            List<String> pks = m.group(2).equals("followers") ? followers(m.group(1)) : strings(find("users", "pk", m.group(1)), "following");
            JsonObject reply = ok();
            reply.add("users", array(page(pks, maxId, pk -> pk, reply), this::user));
            reply.addProperty("has_more", reply.has("next_max_id"));
            return new Reply(200, reply);
        }
        if (p.equals("users/search/")) {
            List<String> found = new ArrayList<>();
            for (JsonElement user : data.getAsJsonArray("users")) {
                if (contains(str(user.getAsJsonObject(), "username"), q) || contains(str(user.getAsJsonObject(), "full_name"), q)) {
                    found.add(str(user.getAsJsonObject(), "pk"));
                }
            }
            JsonObject reply = ok();
            reply.add("users", array(found, this::user));
            reply.addProperty("has_more", false);
            return new Reply(200, reply);
        }
        if (p.equals("tags/search/")) {
            Map<String, Integer> counts = new HashMap<>();
            for (JsonObject post : posts(post -> !bool(post, "archived"))) {
                for (String tag : strings(post, "tags")) {
                    counts.merge(tag, 1, Integer::sum);
                }
            }
            JsonArray results = new JsonArray();
            counts.keySet().stream().filter(tag -> contains(tag, q)).sorted().forEach(tag -> {
                JsonObject result = new JsonObject();
                result.addProperty("name", tag);
                result.addProperty("media_count", counts.get(tag));
                results.add(result);
            });
            JsonObject reply = ok();
            reply.add("results", results);
            return new Reply(200, reply);
        }
        if (p.equals("location_search/")) {
            JsonArray items = new JsonArray();
            for (JsonElement place : data.getAsJsonArray("places")) {
                if (contains(str(place.getAsJsonObject(), "name"), q)) {
                    items.add(place(str(place.getAsJsonObject(), "pk")));
                }
            }
            JsonObject reply = ok();
            reply.add("items", items);
            return new Reply(200, reply);
        }
        if ((m = match("media/(\\w+)/comments/", p)) != null) {
            JsonObject post = post(m.group(1));
            if (post == null) {
                return new Reply(404, fail("Media not found"));
            }
            // Newest page first; each page reads oldest to newest.
            List<JsonObject> comments = objects(post.getAsJsonArray("comments"));
            comments.sort(Comparator.comparingLong((JsonObject c) -> c.get("created_at").getAsLong()).reversed());
            JsonObject reply = ok();
            List<JsonObject> page = new ArrayList<>(page(comments, maxId, c -> str(c, "pk"), reply));
            java.util.Collections.reverse(page);
            reply.add("comments", array(page, c -> comment(c, viewer)));
            reply.addProperty("has_more_comments", reply.has("next_max_id"));
            return new Reply(200, reply);
        }
        return new Reply(404, fail("Page not found"));
    }

    private Reply feed(List<JsonObject> posts, String maxId, String viewer, boolean wrapped) {
        JsonObject reply = ok();
        reply.add("items", array(page(posts, maxId, post -> str(post, "id"), reply), post -> {
            JsonObject item = item(post, viewer);
            if (!wrapped) {
                return item;
            }
            JsonObject entry = new JsonObject();
            entry.add("media", item);
            return entry;
        }));
        reply.addProperty("more_available", reply.has("next_max_id"));
        return new Reply(200, reply);
    }

    /** The page after the entry the cursor names; sets next_max_id when more follow. */
    private static <T> List<T> page(List<T> all, String maxId, Function<T, String> id, JsonObject reply) {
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
            reply.addProperty("next_max_id", Base64.getEncoder().encodeToString(
                    ("after:" + id.apply(all.get(end - 1))).getBytes(StandardCharsets.UTF_8)));
        }
        return all.subList(start, end);
    }

    // ---- changes ----

    private Reply change(String p, JsonObject body, String viewer) {
        Matcher m;
        if ((m = match("friendships/create/(\\w+)/", p)) != null) {
            if (find("users", "pk", m.group(1)) == null) {
                return new Reply(404, fail("User not found"));
            }
            toggle(find("users", "pk", viewer), "following", m.group(1), true);
            JsonObject status = new JsonObject();
            status.addProperty("following", true);
            JsonObject reply = ok();
            reply.add("friendship_status", status);
            return new Reply(200, reply);
        }
        if ((m = match("media/(\\w+)/(like|unlike|save|unsave)/", p)) != null) {
            JsonObject post = post(m.group(1));
            if (post == null) {
                return new Reply(404, fail("Media not found"));
            }
            String action = m.group(2);
            toggle(post, action.endsWith("like") ? "likers" : "savers", viewer, !action.startsWith("un"));
            return new Reply(200, ok());
        }
        if ((m = match("media/(\\w+)/comments/(\\w+)/(like|unlike)/", p)) != null) {
            JsonObject post = post(m.group(1));
            JsonObject comment = null;
            for (JsonObject c : post == null ? new ArrayList<JsonObject>() : objects(post.getAsJsonArray("comments"))) {
                comment = str(c, "pk").equals(m.group(2)) ? c : comment;
            }
            if (comment == null) {
                return new Reply(404, fail("Comment not found"));
            }
            toggle(comment, "likers", viewer, m.group(3).equals("like"));
            return new Reply(200, ok());
        }
        if ((m = match("media/(\\w+)/comment/", p)) != null) {
            JsonObject post = post(m.group(1));
            String text = str(body, "comment_text");
            if (post == null) {
                return new Reply(404, fail("Media not found"));
            }
            if (text == null || text.trim().isEmpty()) {
                return new Reply(400, fail("Please write a comment."));
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("pk", String.valueOf(nextCommentId++));
            comment.addProperty("user", viewer);
            comment.addProperty("text", text);
            comment.addProperty("created_at", System.currentTimeMillis() / 1000);
            comment.add("likers", new JsonArray());
            post.getAsJsonArray("comments").add(comment);
            JsonObject reply = ok();
            reply.add("comment", comment(comment, viewer));
            return new Reply(200, reply);
        }
        return new Reply(404, fail("Page not found"));
    }

    // ---- JSON of the service ----

    private JsonObject item(JsonObject post, String viewer) {
        JsonObject item = new JsonObject();
        item.addProperty("id", str(post, "id"));
        item.addProperty("code", str(post, "code"));
        List<String> media = strings(post, "media");
        if (media.size() > 1) {
            item.addProperty("media_type", 8);
            item.add("carousel_media", array(media, this::picture));
        } else {
            JsonObject picture = picture(media.get(0));
            item.addProperty("media_type", picture.has("video_versions") ? 2 : 1);
            for (String key : picture.keySet()) {
                item.add(key, picture.get(key));
            }
            if (picture.has("video_versions")) {
                item.addProperty("view_count", post.get("views").getAsLong());
            }
        }
        item.addProperty("taken_at", post.get("taken_at").getAsLong());
        item.add("user", user(str(post, "owner")));
        if (post.has("caption")) {
            JsonObject caption = new JsonObject();
            caption.addProperty("text", str(post, "caption"));
            item.add("caption", caption);
        }
        item.addProperty("like_count", strings(post, "likers").size());
        item.addProperty("comment_count", post.getAsJsonArray("comments").size());
        item.addProperty("has_liked", has(post, "likers", viewer));
        item.addProperty("has_viewer_saved", has(post, "savers", viewer));
        item.addProperty("original_width", 320);
        item.addProperty("original_height", 320);
        if (post.has("place")) {
            item.add("location", place(str(post, "place")));
        }
        return item;
    }

    /** A picture ("colour") or a video ("video:colour", the colour being its cover). */
    private JsonObject picture(String media) {
        boolean video = media.startsWith("video:");
        String colour = video ? media.substring(6) : media;
        JsonArray candidates = new JsonArray();
        candidates.add(size("/media/" + colour + ".jpg", 320));
        candidates.add(size("/media/" + colour + "_s.jpg", 150));
        JsonObject versions = new JsonObject();
        versions.add("candidates", candidates);
        JsonObject picture = new JsonObject();
        picture.add("image_versions2", versions);
        if (video) {
            JsonArray videos = new JsonArray();
            videos.add(size("/media/clip.mp4", 160));
            picture.add("video_versions", videos);
        }
        return picture;
    }

    private static JsonObject size(String url, int side) {
        JsonObject size = new JsonObject();
        size.addProperty("url", url);
        size.addProperty("width", side);
        size.addProperty("height", side);
        return size;
    }

    private JsonObject user(String pk) {
        JsonObject row = find("users", "pk", pk);
        if (row == null) {
            return null;
        }
        JsonObject user = new JsonObject();
        user.addProperty("pk", pk);
        user.addProperty("username", str(row, "username"));
        user.addProperty("full_name", str(row, "full_name"));
        user.addProperty("profile_pic_url", "/media/avatar_" + pk + ".png");
        user.addProperty("is_private", bool(row, "is_private"));
        user.addProperty("is_verified", bool(row, "is_verified"));
        return user;
    }

    private JsonObject reel(String owner) {
        JsonObject reel = new JsonObject();
        reel.addProperty("id", owner);
        reel.add("user", user(owner));
        JsonArray items = new JsonArray();
        JsonObject stories = find("stories", "owner", owner);
        for (JsonObject story : stories == null ? new ArrayList<JsonObject>() : objects(stories.getAsJsonArray("items"))) {
            JsonObject item = picture(str(story, "media"));
            item.addProperty("id", str(story, "id"));
            item.addProperty("media_type", item.has("video_versions") ? 2 : 1);
            item.addProperty("taken_at", story.get("taken_at").getAsLong());
            item.add("user", user(owner));
            items.add(item);
        }
        reel.add("items", items);
        return reel;
    }

    /** A collection shown by its first post (none when it is empty). */
    private JsonObject collectionEntry(JsonObject collection) {
        JsonObject entry = new JsonObject();
        entry.addProperty("collection_id", str(collection, "id"));
        entry.addProperty("collection_name", str(collection, "name"));
        List<String> ids = strings(collection, "posts");
        if (!ids.isEmpty()) {
            JsonObject post = post(ids.get(0));
            JsonObject cover = picture(strings(post, "media").get(0));
            cover.remove("video_versions");
            cover.addProperty("id", str(post, "id"));
            entry.add("cover_media", cover);
        }
        return entry;
    }

    private JsonObject place(String pk) {
        JsonObject row = find("places", "pk", pk);
        JsonObject location = new JsonObject();
        location.addProperty("pk", pk);
        location.addProperty("lat", str(row, "lat"));
        location.addProperty("lng", str(row, "lng"));
        JsonObject place = new JsonObject();
        place.addProperty("name", str(row, "name"));
        place.add("location", location);
        return place;
    }

    private JsonObject comment(JsonObject row, String viewer) {
        JsonObject comment = new JsonObject();
        comment.addProperty("pk", str(row, "pk"));
        comment.addProperty("text", str(row, "text"));
        comment.addProperty("created_at", row.get("created_at").getAsLong());
        comment.add("user", user(str(row, "user")));
        comment.addProperty("has_liked_comment", has(row, "likers", viewer));
        comment.addProperty("comment_like_count", strings(row, "likers").size());
        return comment;
    }

    // ---- the data ----

    private List<JsonObject> posts(Predicate<JsonObject> filter) {
        List<JsonObject> posts = objects(data.getAsJsonArray("posts")).stream().filter(filter).collect(Collectors.toList());
        posts.sort(Comparator.comparingLong((JsonObject post) -> post.get("taken_at").getAsLong()).reversed());
        return posts;
    }

    private JsonObject post(String id) {
        return find("posts", "id", id);
    }

    /** Not archived, and its owner public, followed, or the viewer. */
    private boolean visible(JsonObject post, String viewer) {
        return !bool(post, "archived") && mayView(viewer, str(post, "owner"));
    }

    private boolean mayView(String viewer, String owner) {
        return owner.equals(viewer) || follows(viewer, owner) || !bool(find("users", "pk", owner), "is_private");
    }

    private boolean follows(String follower, String pk) {
        return has(find("users", "pk", follower), "following", pk);
    }

    private List<String> followers(String pk) {
        List<String> followers = new ArrayList<>();
        for (JsonObject user : objects(data.getAsJsonArray("users"))) {
            if (has(user, "following", pk)) {
                followers.add(str(user, "pk"));
            }
        }
        return followers;
    }

    private JsonObject collection(String id, String owner) {
        JsonObject collection = find("collections", "id", id);
        return collection != null && str(collection, "owner").equals(owner) ? collection : null;
    }

    private JsonObject userByName(String username) {
        return username == null ? null : find("users", "username", username.toLowerCase());
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonObject object : objects(data.getAsJsonArray(list))) {
            if (value.equals(str(object, key))) {
                return object;
            }
        }
        return null;
    }

    private static void toggle(JsonObject object, String key, String value, boolean on) {
        if (!object.has(key)) {
            object.add(key, new JsonArray());
        }
        JsonArray values = object.getAsJsonArray(key);
        values.remove(new com.google.gson.JsonPrimitive(value));
        if (on) {
            values.add(value);
        }
    }

    // ---- small helpers ----

    private static <T> JsonArray array(List<T> list, Function<T, JsonElement> json) {
        JsonArray array = new JsonArray();
        for (T t : list) {
            array.add(json.apply(t));
        }
        return array;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        for (JsonElement element : array) {
            objects.add(element.getAsJsonObject());
        }
        return objects;
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> strings = new ArrayList<>();
        if (object != null && object.has(key)) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                strings.add(element.getAsString());
            }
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
        return text != null && query != null && !query.trim().isEmpty()
                && text.toLowerCase().contains(query.trim().toLowerCase());
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static JsonObject ok() {
        JsonObject ok = new JsonObject();
        ok.addProperty("status", "ok");
        return ok;
    }

    private static JsonObject fail(String message) {
        JsonObject fail = new JsonObject();
        fail.addProperty("message", message);
        fail.addProperty("status", "fail");
        return fail;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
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
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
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
