// Stand-in for the app backend's database: in-memory tables seeded from seed.json, and the JSON views
// of its records that the app's utils.JsonParser reads (relative to the asking user).
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Store {

    static final long DAY = 86400000L;
    // Seed values of these keys are days from the start of the server; the store keeps epoch millis.
    private static final List<String> DATES = Arrays.asList(
            "creation_date", "date_of_birth", "ban_end", "last_activity", "last_read", "date");

    private final Map<String, Map<Long, JSONObject>> tables = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 10000;
    final String root;

    Store(String root) throws Exception {
        this.root = root;
        JSONObject seed;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(BackendServer.readAll(in), "UTF-8"));
        }
        long now = System.currentTimeMillis();
        for (Iterator<?> t = seed.keys(); t.hasNext(); ) {
            String table = (String) t.next();
            Map<Long, JSONObject> rows = table(table);
            JSONArray arr = seed.getJSONArray(table);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.getJSONObject(i);
                for (String k : DATES)
                    if (r.has(k)) r.put(k, now + (long) (r.getDouble(k) * DAY));
                if (table.equals("pins") && !r.has("parent")) r.put("parent", 0);
                if (table.equals("followers") && !r.has("last_read")) r.put("last_read", now);
                rows.put(r.getLong("id"), r);
            }
        }
    }

    // ---- tables (also the test API) ----

    public synchronized Map<Long, JSONObject> table(String name) {
        Map<Long, JSONObject> t = tables.get(name);
        if (t == null) tables.put(name, t = new LinkedHashMap<>());
        return t;
    }

    public synchronized JSONObject get(String table, long id) {
        return table(table).get(id);
    }

    /** The rows whose fields equal the given values: where("followers", "bar", 1, "user", 2). */
    public synchronized List<JSONObject> where(String table, Object... kv) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject r : table(table).values()) {
            boolean ok = true;
            for (int i = 0; i < kv.length && ok; i += 2)
                ok = String.valueOf(r.opt((String) kv[i])).equals(String.valueOf(kv[i + 1]));
            if (ok) res.add(r);
        }
        return res;
    }

    public JSONObject first(String table, Object... kv) {
        List<JSONObject> l = where(table, kv);
        return l.isEmpty() ? null : l.get(0);
    }

    synchronized JSONObject add(String table, Object... kv) {
        JSONObject r = new JSONObject();
        try {
            r.put("id", ++nextId);
            for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        table(table).put(nextId, r);
        return r;
    }

    synchronized void remove(String table, JSONObject r) {
        if (r != null) table(table).remove(r.optLong("id"));
    }

    public String token(long userId) {
        JSONObject u = get("users", userId);
        return u == null ? null : u.optString("token");
    }

    JSONObject userByToken(String token) {
        return token == null || token.isEmpty() ? null : first("users", "token", token);
    }

    /** An uploaded file, or a seeded medium drawn as a solid-colour image in the format its name says. */
    synchronized byte[] file(String name) {
        byte[] data = files.get(name);
        JSONObject m = first("media", "name", name);
        if (data != null || m == null) return data;
        int w = m.optInt("width", 64), h = m.optInt("height", 64);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, Integer.parseInt(m.optString("color", "#888888").substring(1), 16));
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, name.endsWith(".gif") ? "gif" : name.matches(".*\\.jpe?g$") ? "jpg" : "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        files.put(name, data = out.toByteArray());
        return data;
    }

    // ---- relations ----

    public JSONObject friendship(long a, long b) {
        JSONObject f = first("friendships", "user", a, "friend", b);
        return f != null ? f : first("friendships", "user", b, "friend", a);
    }

    public boolean friends(long a, long b) {
        JSONObject f = friendship(a, b);
        return f != null && f.optBoolean("accepted");
    }

    public boolean ignores(long a, long b) {
        return first("ignores", "user", a, "ignored", b) != null;
    }

    public JSONObject member(long bar, long user) {
        return first("followers", "bar", bar, "user", user);
    }

    public boolean banned(JSONObject follower) {
        return follower != null && follower.optLong("ban_end") > System.currentTimeMillis();
    }

    /** Private chats (type 3) with exactly the given two members. */
    JSONObject chatBetween(long a, long b) {
        for (JSONObject f : where("followers", "user", a)) {
            JSONObject bar = get("bars", f.optLong("bar"));
            if (bar != null && bar.optInt("type") == 3 && member(bar.optLong("id"), b) != null) return bar;
        }
        return null;
    }

    long partner(long bar, long me) {
        for (JSONObject f : where("followers", "bar", bar))
            if (f.optLong("user") != me) return f.optLong("user");
        return 0;
    }

    /** Top-level pins of a group that the user has not seen: newer than their last read and not their own. */
    int unread(long bar, long me) {
        JSONObject f = member(bar, me);
        if (f == null) return 0;
        int n = 0;
        for (JSONObject p : where("pins", "bar", bar, "parent", 0))
            if (p.optLong("sender") != me && p.optLong("creation_date") > f.optLong("last_read")) n++;
        return n;
    }

    // ---- views ----

    String api(String path) {
        return root + "/api" + path;
    }

    String media(String name) {
        return name == null || name.isEmpty() ? "" : name.contains("://") ? name : root + "/media/" + name;
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    JSONObject links(String... relHref) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < relHref.length; i += 2)
            if (relHref[i + 1] != null) o.put(relHref[i], obj("href", api(relHref[i + 1])));
        return o;
    }

    JSONObject user(long id, long me) throws JSONException {
        JSONObject u = get("users", id);
        if (u == null) return null;
        long seen = u.optLong("creation_date"); // last seen: the newest activity in any of the user's groups
        for (JSONObject f : where("followers", "user", id)) seen = Math.max(seen, f.optLong("last_activity", f.optLong("last_read", seen)));
        return obj("id", id, "username", u.getString("username"), "last_activity", date(seen), "slug", u.getString("username").toLowerCase(Locale.US),
                "first_name", u.optString("first_name"), "second_name", u.optString("second_name"),
                "creation_date", date(u.optLong("creation_date")),
                "date_of_birth", u.has("date_of_birth") ? date(u.getLong("date_of_birth")) : null,
                "avatar_url", media(u.optString("avatar")), "email", u.optString("email"), "sex", u.optString("sex", "na"),
                "aboutme", u.optString("aboutme"), "country", place("countries", u.optLong("country")),
                "province", place("provinces", u.optLong("province")), "city", place("cities", u.optLong("city")),
                "is_reported_by_user", first("user_reports", "user", me, "reported", id) != null,
                "is_friend_with_user", friends(me, id),
                "_links", links("self", "/users/" + id, "friendships", "/users/" + id + "/friendships?accepted=1",
                        "sentNotifications", "/users/" + id + "/notifications"));
    }

    JSONObject category(long id) throws JSONException {
        JSONObject c = get("categories", id);
        return c == null ? null : obj("id", id, "translation_key", c.getString("translation_key"),
                "original_name", c.optString("original_name", c.getString("translation_key")), "color", c.getString("color"));
    }

    JSONObject bar(long id, long me) throws JSONException {
        JSONObject b = get("bars", id);
        if (b == null) return null;
        int type = b.optInt("type", 1);
        JSONObject embedded = obj("category", category(b.optLong("category")));
        long other = type == 3 ? partner(id, me) : 0;
        if (other > 0)
            embedded.put("followers", new JSONArray().put(obj("_embedded", obj("user", user(other, me)))));
        JSONObject pin = get("pins", b.optLong("broadcast_pin"));
        return obj("id", id, "name", b.getString("name"), "slug", b.optString("slug", b.getString("name").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-")),
                "creation_date", date(b.optLong("creation_date")), "avatar_url", media(b.optString("avatar")),
                "num_followers", where("followers", "bar", id).size(), "publish", b.optInt("publish", 2),
                "is_followed_by_user", member(id, me) != null, "unread_count", unread(id, me),
                "enabled", other == 0 || friends(me, other) && !ignores(me, other) && !ignores(other, me),
                "_embedded", embedded,
                "_links", links("self", "/bars/" + id, "owner", "/users/" + b.optLong("owner"), "groupType", "/group-types/" + type,
                        "broadcastPin", pin == null ? null : "/pins/" + pin.getLong("id")));
    }

    JSONObject follower(JSONObject f, long me) throws JSONException {
        long ban = f.optLong("ban_end");
        return obj("id", f.getLong("id"), "admin", f.optBoolean("admin"),
                "last_activity", date(f.optLong("last_activity", f.optLong("last_read"))),
                "ban_end", ban > 0 ? date(ban) : null,
                "silent_notifications", f.optBoolean("silent_notifications"), "notify_messages", f.optBoolean("notify_messages", true),
                "notify_owner_enters", f.optBoolean("notify_owner_enters"),
                "_embedded", obj("user", user(f.getLong("user"), me), "bar", bar(f.getLong("bar"), me)),
                "_links", links("user", "/users/" + f.getLong("user"), "bar", "/bars/" + f.getLong("bar")));
    }

    JSONObject resource(long id) throws Exception {
        JSONObject r = get("resources", id);
        if (r == null) return null;
        String iframe = r.optString("url_iframe");
        return obj("id", id, "type", r.getString("type"), "url", media(r.optString("url")),
                "path", r.has("path") ? media(r.getString("path")) : null,
                "url_iframe", iframe.isEmpty() ? null : URLEncoder.encode(iframe, "UTF-8"),
                "thumbnail", r.has("thumbnail") ? media(r.getString("thumbnail")) : null,
                "title", r.optString("title"), "description", r.optString("description"), "provider", r.optString("provider"));
    }

    JSONObject message(long id) throws Exception {
        JSONObject m = get("messages", id);
        return m == null ? null : obj("id", id, "text", m.optString("text"), "attachment", resource(m.optLong("attachment")));
    }

    JSONObject like(JSONObject l) throws JSONException {
        return obj("id", l.getLong("id"), "_links", links("user", "/users/" + l.getLong("user"), "pin", "/pins/" + l.getLong("pin")));
    }

    JSONObject pin(long id, long me) throws Exception {
        JSONObject p = get("pins", id);
        if (p == null) return null;
        long bar = p.optLong("bar"), sender = p.optLong("sender");
        JSONArray likes = new JSONArray();
        for (JSONObject l : where("likes", "pin", id)) likes.put(like(l));
        JSONObject reader = member(bar, sender == me ? partner(bar, me) : me);
        return obj("id", id, "creation_date", date(p.optLong("creation_date")), "like_count", likes.length(),
                "view_count", p.optLong("view_count"), "comment_count", where("pins", "parent", id).size(),
                "repin_count", p.optLong("repin_count"), "likes", likes,
                "is_reported_by_user", first("pin_reports", "user", me, "pin", id) != null,
                "is_liked_by_user", first("likes", "user", me, "pin", id) != null,
                "is_read", reader == null || reader.optLong("last_read") >= p.optLong("creation_date"),
                "_embedded", obj("message", message(p.optLong("message")), "sender", user(sender, me), "bar", bar(bar, me)),
                "_links", links("self", "/pins/" + id, "bar", "/bars/" + bar, "parent", p.optLong("parent") > 0 ? "/pins/" + p.optLong("parent") : null));
    }

    JSONObject friendship(JSONObject f, long viewer) throws JSONException {
        long a = f.getLong("user"), b = f.getLong("friend");
        return obj("id", f.getLong("id"), "accepted", f.optBoolean("accepted"),
                "_links", links("user", "/users/" + a, "friend", "/users/" + b),
                "_embedded", obj("user", user(a, viewer), "friend", user(a == viewer ? b : a, viewer)));
    }

    JSONObject notification(JSONObject n, long me) throws Exception {
        JSONObject e = obj("user", user(n.optLong("from"), me), "bar", bar(n.optLong("bar"), me), "pin", pin(n.optLong("pin"), me));
        return obj("id", n.getLong("id"), "is_read", n.optBoolean("is_read"),
                "notification", obj("id", n.getLong("id"), "date", date(n.optLong("date")),
                        "type_notification", obj("type", n.getString("type")), "_embedded", e));
    }

    JSONObject location(JSONObject l) throws JSONException {
        return obj("id", l.getLong("id"), "native_name", l.getString("native_name"), "name", l.optString("name", l.getString("native_name")));
    }

    JSONObject place(String table, long id) throws JSONException {
        JSONObject l = get(table, id);
        return l == null ? null : location(l);
    }

    void notify(long to, String type, long from, long bar, long pin) {
        if (to != from && to > 0)
            add("notifications", "user", to, "from", from, "bar", bar, "pin", pin, "type", type, "is_read", false,
                    "date", System.currentTimeMillis());
    }
}
