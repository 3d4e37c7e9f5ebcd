// Stand-in for the app backend's REST API (what http.HttpClient calls under BASE_URL = ROOT/api), including
// the outside services the app reaches through it (image search, oEmbed, YouTube, link shortener), the media
// files and the short links. Every answer is computed from the Store; every write changes it.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Store.obj;

class Api {

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A non-JSON answer: media bytes or a redirect. */
    static class Raw {
        final int status;
        final byte[] body;
        final String type, location;

        Raw(int status, byte[] body, String type, String location) {
            this.status = status;
            this.body = body;
            this.type = type;
            this.location = location;
        }
    }

    static class Req {
        String method, path, self;
        String[] g;
        final Map<String, List<String>> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        long me;

        long me() {
            if (me <= 0) throw new Fail(401, "no valid session token");
            return me;
        }

        boolean has(String k) {
            return !all(k).isEmpty();
        }

        /** Values of k, k[] and k[n]. */
        List<String> all(String k) {
            List<String> res = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : p.entrySet())
                if (e.getKey().replaceFirst("\\[\\d*]$", "").equals(k)) res.addAll(e.getValue());
            return res;
        }

        String s(String k, String def) {
            List<String> v = all(k);
            return v.isEmpty() ? def : v.get(0);
        }

        String s(String k) {
            String v = s(k, null);
            if (v == null) throw new Fail(400, "missing " + k);
            return v;
        }

        long l(String k, long def) {
            return has(k) ? l(k) : def;
        }

        long l(String k) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad " + k);
            }
        }

        boolean b(String k) {
            String v = s(k, "false");
            return v.equals("1") || v.equalsIgnoreCase("true");
        }

        long id(int i) {
            return g[i].equals("me") ? me() : Long.parseLong(g[i]);
        }
    }

    interface H {
        Object on(Req r) throws Exception;
    }

    interface View {
        Object of(JSONObject row, long me) throws Exception;
    }

    private final Store st;
    private final List<Object[]> routes = new ArrayList<>();

    Object call(Req r) throws Exception {
        boolean known = false;
        for (Object[] rt : routes) {
            Matcher m = ((Pattern) rt[1]).matcher(r.path);
            if (!m.matches()) continue;
            known = true;
            if (!rt[0].equals(r.method)) continue;
            r.g = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) r.g[i] = m.group(i);
            synchronized (st) {
                return ((H) rt[2]).on(r);
            }
        }
        throw new Fail(known ? 405 : 404, "no route " + r.method + " " + r.path);
    }

    private void on(String method, String path, H h) {
        routes.add(new Object[]{method, Pattern.compile((path.startsWith("/media") || path.startsWith("/l/") ? "" : "/api") + path), h});
    }

    // ---- helpers ----

    private static <T> T found(T o) {
        if (o == null) throw new Fail(404, "not found");
        return o;
    }

    private static void check(boolean ok, int status, String message) {
        if (!ok) throw new Fail(status, message);
    }

    private JSONObject row(String table, long id) {
        return found(st.get(table, id));
    }

    private JSONObject page(Req r, List<JSONObject> rows, View v) throws Exception {
        int limit = (int) Math.max(1, r.l("limit", 10)), page = (int) Math.max(1, r.l("page", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(rows.size(), page * limit); i++) items.put(v.of(rows.get(i), r.me));
        return obj("page", page, "limit", limit, "pages", (rows.size() + limit - 1) / limit, "total", rows.size(),
                "_links", obj("self", obj("href", r.self)), "_embedded", obj("items", items));
    }

    /** A list that must come whole (the caller sends no page). */
    private JSONObject whole(Req r, List<JSONObject> rows, View v) throws Exception {
        r.p.put("limit", Collections.singletonList(String.valueOf(Math.max(1, rows.size()))));
        r.p.remove("page");
        return page(r, rows, v);
    }

    private static List<JSONObject> sorted(List<JSONObject> rows, Comparator<JSONObject> c) {
        rows.sort(c);
        return rows;
    }

    private static Comparator<JSONObject> newest(String key) {
        return (a, b) -> Long.compare(b.optLong(key), a.optLong(key));
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private boolean isAdmin(long bar, long user) {
        JSONObject f = st.member(bar, user);
        JSONObject b = st.get("bars", bar);
        return f != null && f.optBoolean("admin") || b != null && b.optLong("owner") == user;
    }

    /** The group, if the user may see it: 404 unknown, 403 private and not a member. */
    private JSONObject visibleBar(long id, long me) {
        JSONObject b = row("bars", id);
        check(b.optInt("type", 1) == 1 || st.member(id, me) != null, 403, "private group");
        return b;
    }

    private boolean nameTaken(String name, long except) throws Exception {
        for (JSONObject b : st.table("bars").values())
            if (b.optInt("type", 1) != 3 && b.optLong("id") != except && b.getString("name").equalsIgnoreCase(name.trim())) return true;
        return false;
    }

    private JSONObject join(long bar, long user, boolean admin) {
        long now = System.currentTimeMillis();
        return st.add("followers", "bar", bar, "user", user, "admin", admin, "silent_notifications", false,
                "notify_messages", true, "notify_owner_enters", false, "last_read", now, "last_activity", now);
    }

    /** Publications the user may see: top-level pins with an attachment, in groups open to them, not from users they block. */
    private List<JSONObject> feed(long me, Predicate<JSONObject> filter) throws Exception {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject p : st.table("pins").values()) {
            JSONObject b = st.get("bars", p.optLong("bar")), m = st.get("messages", p.optLong("message"));
            if (p.optLong("parent") == 0 && b != null && m != null && m.optLong("attachment") > 0 && b.optInt("type", 1) != 3
                    && (b.optInt("type", 1) == 1 || st.member(b.getLong("id"), me) != null)
                    && !st.ignores(me, p.optLong("sender")) && filter.test(p))
                res.add(p);
        }
        return sorted(res, newest("creation_date"));
    }

    private Comparator<JSONObject> hot() {
        return Comparator.comparingInt((JSONObject p) -> -(st.where("likes", "pin", p.optLong("id")).size()
                + st.where("pins", "parent", p.optLong("id")).size())).thenComparing(newest("creation_date"));
    }

    private JSONObject post(long me, long bar, long message, long parent) throws Exception {
        JSONObject p = st.add("pins", "message", message, "sender", me, "bar", bar, "parent", parent,
                "creation_date", System.currentTimeMillis(), "view_count", 0, "repin_count", 0);
        JSONObject f = st.member(bar, me);
        if (f != null) f.put("last_read", p.getLong("creation_date")).put("last_activity", p.getLong("creation_date"));
        return p;
    }

    private JSONObject chat(long me, long other) throws Exception {
        JSONObject chat = st.chatBetween(me, other);
        if (chat != null) return chat;
        JSONObject cat = st.first("categories", "translation_key", "friends");
        chat = st.add("bars", "name", st.get("users", me).getString("username") + " & " + st.get("users", other).getString("username"),
                "type", 3, "owner", me, "category", cat == null ? 0 : cat.getLong("id"), "creation_date", System.currentTimeMillis());
        join(chat.getLong("id"), me, true);
        join(chat.getLong("id"), other, false).put("last_read", 0);
        return chat;
    }

    private void removePin(JSONObject p) throws Exception {
        long id = p.getLong("id");
        for (JSONObject reply : st.where("pins", "parent", id)) removePin(reply);
        for (String t : new String[]{"likes", "pin_reports"}) for (JSONObject x : st.where(t, "pin", id)) st.remove(t, x);
        for (JSONObject b : st.where("bars", "broadcast_pin", id)) b.remove("broadcast_pin");
        st.remove("pins", p);
    }

    /** Whether the text holds every word of the query. */
    private static boolean words(String text, String query) {
        for (String w : lower(query).trim().split("\\s+"))
            if (!lower(text).contains(w)) return false;
        return true;
    }

    private static String query(String url, String key) {
        Matcher m = Pattern.compile("[?&]" + key + "=([^&#]*)").matcher(url);
        return m.find() ? m.group(1) : null;
    }

    private JSONObject video(String url) {
        Matcher m = Pattern.compile("(?:[?&]v=|/embed/|youtu\\.be/)([\\w-]+)").matcher(url);
        return m.find() ? st.first("videos", "vid", m.group(1)) : null;
    }

    Api(Store store) {
        st = store;

        // ---- users ----
        on("GET", "/users/me", r -> {
            JSONObject u = st.user(r.me(), r.me), raw = st.get("users", r.me);
            return u.put("token", raw.getString("token")).put("token_socket", raw.optString("token_socket", raw.getString("token")));
        });
        on("GET", "/users/(\\d+)", r -> found(st.user(r.id(1), r.me)));
        on("GET", "/users", r -> {
            String q = lower(r.s("username", ""));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject u : st.table("users").values())
                if (lower(u.getString("username") + " " + u.optString("first_name") + " " + u.optString("second_name")).contains(q)
                        && !st.ignores(u.getLong("id"), r.me)) rows.add(u);
            return page(r, rows, (u, me) -> st.user(u.getLong("id"), r.me));
        });
        on("PATCH", "/users/me", r -> {
            JSONObject u = st.get("users", r.me());
            for (String k : new String[]{"avatar_url", "aboutme", "first_name", "second_name", "email", "sex"})
                if (r.has(k)) u.put(k.equals("avatar_url") ? "avatar" : k, r.s(k));
            if (r.has("username")) {
                JSONObject other = st.first("users", "username", r.s("username"));
                check(other == null || other == u, 409, "username taken");
                u.put("username", r.s("username"));
            }
            String[] places = {"country", "countries", "province", "provinces", "city", "cities"};
            for (int i = 0; i < places.length; i += 2)
                if (r.has(places[i])) u.put(places[i], row(places[i + 1], r.l(places[i])).getLong("id"));
            return st.user(r.me, r.me);
        });
        on("GET", "/users/(\\d+)/notifications", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject n : st.where("notifications", "user", r.id(1)))
                if (!r.b("unread") || !n.optBoolean("is_read")) rows.add(n);
            return page(r, sorted(rows, newest("date")), (n, me) -> st.notification(n, r.me));
        });
        on("POST", "/users/(\\d+)/reports", r -> {
            long id = row("users", r.id(1)).getLong("id");
            check(st.first("user_reports", "user", r.me(), "reported", id) == null, 409, "already reported");
            return obj("id", st.add("user_reports", "user", r.me, "reported", id, "reason", r.s("reason", "")).getLong("id"));
        });
        on("POST", "/users/me/ignores", r -> {
            long other = row("users", r.l("user")).getLong("id");
            check(!st.ignores(r.me(), other), 409, "already blocked");
            return obj("id", st.add("ignores", "user", r.me, "ignored", other).getLong("id"), "_embedded", obj("user", st.user(other, r.me)));
        });
        on("GET", "/users/me/ignores", r -> page(r, st.where("ignores", "user", r.me()),
                (i, me) -> obj("id", i.getLong("id"), "_embedded", obj("user", st.user(i.getLong("ignored"), me)))));
        on("DELETE", "/users/me/ignores/(\\d+)", r -> {
            st.remove("ignores", found(st.first("ignores", "user", r.me(), "ignored", r.id(1))));
            return new JSONObject();
        });
        on("GET", "/presences", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (String id : r.all("user")) {
                JSONObject u = st.get("users", Long.parseLong(id));
                if (u != null && u.optBoolean("online")) rows.add(u);
            }
            return page(r, rows, (u, me) -> obj("_links", st.links("user", "/users/" + u.getLong("id"))));
        });

        // ---- friendships ----
        on("GET", "/users/(\\d+)/friendships", r -> {
            long id = r.id(1);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject f : st.table("friendships").values())
                if ((f.optLong("user") == id || f.optLong("friend") == id) && (!r.has("accepted") || f.optBoolean("accepted") == r.b("accepted")))
                    rows.add(f);
            return page(r, rows, (f, me) -> st.friendship(f, id));
        });
        on("POST", "/users/me/friendships", r -> {
            long other = row("users", r.l("friend")).getLong("id");
            check(other != r.me() && st.friendship(r.me, other) == null, 409, "relation exists");
            JSONObject f = st.add("friendships", "user", r.me, "friend", other, "accepted", false);
            st.notify(other, "petition_friend", r.me, 0, 0);
            return st.friendship(f, r.me);
        });
        on("PATCH", "/users/(\\d+)/friendships/(\\d+)", r -> {
            JSONObject f = found(st.first("friendships", "user", r.id(1), "friend", r.id(2)));
            check(r.me() == r.id(2), 403, "only the asked user accepts");
            f.put("accepted", r.b("accepted"));
            if (f.getBoolean("accepted")) st.notify(r.id(1), "new_friend", r.me, 0, 0);
            return st.friendship(f, r.me);
        });
        on("DELETE", "/users/(\\d+)/friendships/(\\d+)", r -> {
            check(r.me() == r.id(1) || r.me == r.id(2), 403, "not your friendship");
            st.remove("friendships", found(st.friendship(r.id(1), r.id(2))));
            return new JSONObject();
        });
        on("GET", "/users/(\\d+)/relations/(\\d+)", r -> {
            JSONArray res = new JSONArray();
            for (long[] ab : new long[][]{{r.id(1), r.id(2)}, {r.id(2), r.id(1)}}) {
                JSONObject f = st.first("friendships", "user", ab[0], "friend", ab[1]);
                res.put(f == null ? obj("code", 404, "message", "no relation") : st.friendship(f, r.id(1)));
            }
            return res;
        });

        // ---- categories, discovery ----
        on("GET", "/categories", r -> whole(r, new ArrayList<>(st.table("categories").values()), (c, me) -> st.category(c.getLong("id"))));
        on("GET", "/bars", r -> {
            List<String> cats = r.all("category");
            String name = lower(r.s("name", "")), exact = r.s("name_exact", null);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : st.table("bars").values())
                if (b.optInt("type", 1) != 3 && (cats.isEmpty() || cats.contains(String.valueOf(b.optLong("category"))))
                        && lower(b.getString("name")).contains(name) && (exact == null || b.getString("name").equalsIgnoreCase(exact.trim())))
                    rows.add(b);
            if (r.s("sort", "").startsWith("creationDate"))
                sorted(rows, r.s("sort").endsWith("-") ? newest("creation_date") : newest("creation_date").reversed());
            else
                sorted(rows, Comparator.comparingInt(b -> -st.where("followers", "bar", b.optLong("id")).size()));
            return page(r, rows, (b, me) -> st.bar(b.getLong("id"), r.me));
        });
        on("GET", "/suggested-groups", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : st.table("bars").values())
                if (b.optInt("type", 1) == 1 && st.member(b.getLong("id"), r.me) == null) rows.add(b);
            sorted(rows, Comparator.comparingInt(b -> -st.where("followers", "bar", b.optLong("id")).size()));
            return page(r, rows, (b, me) -> obj("_embedded", obj("bar", st.bar(b.getLong("id"), r.me))));
        });
        on("POST", "/users/me/follows", r -> {
            JSONArray joined = new JSONArray();
            for (String id : r.all("bars")) {
                JSONObject b = st.get("bars", Long.parseLong(id));
                if (b != null && b.optInt("type", 1) == 1 && st.member(b.getLong("id"), r.me()) == null) {
                    join(b.getLong("id"), r.me, false);
                    st.notify(b.optLong("owner"), "somebody_follows_your_group", r.me, b.getLong("id"), 0);
                    joined.put(b.getLong("id"));
                }
            }
            return obj("followed", joined);
        });
        on("GET", "/users/(\\d+)/follows", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject f : st.where("followers", "user", r.id(1))) {
                JSONObject b = st.get("bars", f.optLong("bar"));
                if (b != null && b.optInt("type", 1) != 3) rows.add(f);
            }
            return page(r, rows, (f, me) -> st.follower(f, r.me));
        });

        // ---- a group ----
        on("GET", "/bars/(\\d+)", r -> st.bar(visibleBar(r.id(1), r.me).getLong("id"), r.me));
        on("POST", "/bars", r -> {
            String name = r.s("name").trim();
            check(!name.isEmpty(), 400, "empty name");
            check(!nameTaken(name, 0), 409, "name taken");
            long cat = row("categories", r.l("category")).getLong("id");
            JSONObject b = st.add("bars", "name", name, "type", 1, "category", cat, "owner", r.me(), "publish", r.l("publish", 2),
                    "creation_date", System.currentTimeMillis());
            join(b.getLong("id"), r.me, true);
            for (JSONObject f : st.table("friendships").values())
                if (f.optBoolean("accepted") && (f.optLong("user") == r.me || f.optLong("friend") == r.me))
                    st.notify(f.optLong("user") == r.me ? f.optLong("friend") : f.optLong("user"), "friend_has_created_group", r.me, b.getLong("id"), 0);
            return st.bar(b.getLong("id"), r.me);
        });
        on("PATCH", "/bars/(\\d+)", r -> {
            JSONObject b = row("bars", r.id(1));
            long id = b.getLong("id");
            check(isAdmin(id, r.me()), 403, "not an admin");
            if (r.has("name")) {
                check(!nameTaken(r.s("name"), id), 409, "name taken");
                b.put("name", r.s("name").trim());
            }
            if (r.has("publish")) b.put("publish", r.l("publish"));
            if (r.has("category")) b.put("category", row("categories", r.l("category")).getLong("id"));
            if (r.has("avatar_url")) b.put("avatar", r.s("avatar_url"));
            if (r.has("broadcast_pin")) {
                long pin = r.l("broadcast_pin");
                if (pin <= 0) b.remove("broadcast_pin");
                else b.put("broadcast_pin", row("pins", pin).getLong("id"));
            }
            return st.bar(id, r.me);
        });
        on("DELETE", "/bars/(\\d+)", r -> {
            JSONObject b = row("bars", r.id(1));
            long id = b.getLong("id");
            check(b.optLong("owner") == r.me(), 403, "not the owner");
            for (JSONObject p : st.where("pins", "bar", id)) if (st.get("pins", p.getLong("id")) != null) removePin(p);
            for (String t : new String[]{"followers", "visits", "invitations"}) for (JSONObject x : st.where(t, "bar", id)) st.remove(t, x);
            st.remove("bars", b);
            return new JSONObject();
        });

        // ---- members ----
        on("GET", "/bars/(\\d+)/followers", r -> {
            long id = row("bars", r.id(1)).getLong("id");
            String q = lower(r.s("username", ""));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject f : st.where("followers", "bar", id)) {
                JSONObject u = st.get("users", f.optLong("user"));
                if (u != null && lower(u.getString("username")).contains(q) && (!r.b("admin") || isAdmin(id, u.getLong("id")))
                        && (!r.b("banned") || st.banned(f))) rows.add(f);
            }
            // the caller's own record first, then admins
            sorted(rows, Comparator.comparingInt((JSONObject f) -> f.optLong("user") == r.me ? 0 : f.optBoolean("admin") ? 1 : 2));
            return page(r, rows, (f, me) -> st.follower(f, r.me));
        });
        on("GET", "/bars/(\\d+)/followers/(\\d+|me)", r -> st.follower(found(st.member(r.id(1), r.id(2))), r.me));
        on("POST", "/bars/(\\d+)/followers", r -> {
            JSONObject b = row("bars", r.id(1));
            long id = b.getLong("id");
            check(st.member(id, r.me()) == null, 409, "already a member");
            if (b.optInt("type", 1) != 1)
                check(r.has("hash") && st.first("invitations", "hash", r.s("hash"), "bar", id) != null, 403, "private group: no valid invitation");
            JSONObject f = join(id, r.me, false);
            st.notify(b.optLong("owner"), "somebody_follows_your_group", r.me, id, 0);
            return st.follower(f, r.me);
        });
        on("DELETE", "/bars/(\\d+)/followers/me", r -> {
            st.remove("followers", found(st.member(r.id(1), r.me())));
            return new JSONObject();
        });
        on("PATCH", "/bars/(\\d+)/followers/me", r -> {
            JSONObject f = found(st.member(r.id(1), r.me()));
            for (String k : new String[]{"silent_notifications", "notify_messages", "notify_owner_enters"})
                if (r.has(k)) f.put(k, r.b(k));
            return st.follower(f, r.me);
        });
        on("PATCH", "/bars/(\\d+)/followers/(\\d+)", r -> {
            JSONObject f = found(st.member(r.id(1), r.id(2)));
            check(r.id(2) == r.me() || isAdmin(r.id(1), r.me), 403, "not an admin");
            long ban = r.l("ban");
            if (ban == 2) {
                check(!st.banned(f), 409, "already banned");
                f.put("ban_end", System.currentTimeMillis() + Store.DAY);
            } else if (ban == 1) f.remove("ban_end");
            return st.follower(f, r.me);
        });

        // ---- visits, invitations ----
        View visit = (v, me) -> obj("id", v.getLong("id"), "visit_count", v.optInt("visit_count"),
                "_embedded", obj("bar", st.bar(v.optLong("bar"), me)));
        on("GET", "/bars/(\\d+)/visits", r -> whole(r, st.where("visits", "bar", r.id(1), "user", r.l("user", r.me)), visit));
        on("POST", "/bars/(\\d+)/visits", r -> {
            long user = r.l("user", r.me());
            check(st.first("visits", "bar", r.id(1), "user", user) == null, 409, "visit exists");
            return visit.of(st.add("visits", "bar", row("bars", r.id(1)).getLong("id"), "user", user, "visit_count", 1), r.me);
        });
        on("PATCH", "/bars/(\\d+)/visits/(\\d+)", r -> {
            JSONObject v = found(st.first("visits", "bar", r.id(1), "user", r.id(2)));
            return visit.of(v.put("visit_count", r.l("visit_count")), r.me);
        });
        on("GET", "/invitations/([^/]+)", r -> {
            JSONObject inv = found(st.first("invitations", "hash", r.g[1]));
            return obj("id", inv.getLong("id"), "hash", inv.getString("hash"),
                    "_embedded", obj("bar", st.bar(inv.getLong("bar"), r.me), "sender", st.user(inv.optLong("sender"), r.me)));
        });
        on("POST", "/invitations", r -> {
            JSONArray res = new JSONArray().put(new JSONObject());
            String text = r.s("text");
            int sent = 0;
            for (String id : r.all("users")) {
                long other = Long.parseLong(id);
                if (other == r.me() || st.get("users", other) == null || st.ignores(other, r.me)) continue;
                boolean isNew = st.chatBetween(r.me, other) == null;
                JSONObject chat = chat(r.me, other);
                post(r.me, chat.getLong("id"), st.add("messages", "text", text, "attachment", 0).getLong("id"), 0);
                sent++;
                if (isNew) res.put(st.bar(chat.getLong("id"), r.me));
            }
            res.getJSONObject(0).put("sent", sent);
            return res;
        });

        // ---- pins ----
        View pin = (p, me) -> st.pin(p.getLong("id"), me);
        on("GET", "/pins", r -> page(r, feed(r.me, p -> !r.b("followed") || st.member(p.optLong("bar"), r.me) != null), pin));
        on("GET", "/pins/hot", r -> page(r, sorted(feed(r.me, p -> true), hot()), pin));
        on("GET", "/bars/(\\d+)/pins", r -> {
            long id = visibleBar(r.id(1), r.me).getLong("id");
            return page(r, feed(r.me, p -> p.optLong("bar") == id), pin);
        });
        on("GET", "/users/(\\d+)/pins", r -> page(r, feed(r.me, p -> p.optLong("sender") == r.id(1)), pin));
        on("GET", "/suggested-pins", r -> page(r, sorted(feed(r.me, p -> st.member(p.optLong("bar"), r.me) == null), hot()),
                (p, me) -> obj("pin", st.pin(p.getLong("id"), me))));
        on("GET", "/pins/(\\d+)", r -> {
            JSONObject p = row("pins", r.id(1));
            visibleBar(p.optLong("bar"), r.me);
            return st.pin(p.getLong("id"), r.me);
        });
        on("POST", "/pins", r -> {
            long parent = r.l("parent", 0), message = row("messages", r.l("message")).getLong("id");
            JSONObject b = visibleBar(parent > 0 ? row("pins", parent).optLong("bar") : r.l("bar"), r.me());
            long bar = b.getLong("id");
            check(!st.banned(st.member(bar, r.me)), 403, "banned in this group");
            // publish 1: only admins start publications; everybody may reply
            check(parent > 0 || b.optInt("publish", 2) != 1 || isAdmin(bar, r.me), 403, "only admins publish here");
            JSONObject p = post(r.me, bar, message, parent);
            if (parent > 0) st.notify(st.get("pins", parent).optLong("sender"), "somebody_commented_your_pin", r.me, bar, parent);
            else st.notify(b.optLong("owner"), "somebody_posted_in_your_group", r.me, bar, p.getLong("id"));
            return st.pin(p.getLong("id"), r.me);
        });
        on("DELETE", "/pins/(\\d+)", r -> {
            JSONObject p = row("pins", r.id(1));
            check(p.optLong("sender") == r.me() || isAdmin(p.optLong("bar"), r.me), 403, "not yours");
            removePin(p);
            return new JSONObject();
        });
        on("GET", "/pins/(\\d+)/replies", r -> page(r, sorted(st.where("pins", "parent", row("pins", r.id(1)).getLong("id")),
                newest("creation_date").reversed()), pin));
        on("GET", "/pins/(\\d+)/likes", r -> whole(r, st.where("likes", "pin", row("pins", r.id(1)).getLong("id")), (l, me) -> st.like(l)));
        on("POST", "/pins/(\\d+)/likes", r -> {
            JSONObject p = row("pins", r.id(1));
            check(st.first("likes", "user", r.me(), "pin", p.getLong("id")) == null, 409, "already liked");
            JSONObject l = st.add("likes", "user", r.me, "pin", p.getLong("id"));
            st.notify(p.optLong("sender"), "somebody_likes_your_pin", r.me, p.optLong("bar"), p.getLong("id"));
            return st.like(l);
        });
        on("DELETE", "/pins/(\\d+)/likes/me", r -> {
            st.remove("likes", found(st.first("likes", "user", r.me(), "pin", r.id(1))));
            return new JSONObject();
        });
        on("POST", "/pins/(\\d+)/reports", r -> {
            long id = row("pins", r.id(1)).getLong("id");
            check(st.first("pin_reports", "user", r.me(), "pin", id) == null, 409, "already reported");
            return obj("id", st.add("pin_reports", "user", r.me, "pin", id).getLong("id"));
        });
        on("POST", "/messages", r -> {
            long att = r.l("attachment", 0);
            if (att > 0) row("resources", att);
            return st.message(st.add("messages", "text", r.s("text", ""), "attachment", Math.max(0, att), "sender", r.me()).getLong("id"));
        });

        // ---- web resources, uploads ----
        on("GET", "/resources", r -> {
            String url = r.s("url");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject x : st.table("resources").values())
                if (url.equals(st.media(x.optString("url"))) || url.equals(st.media(x.optString("path")))) rows.add(x);
            return page(r, rows, (x, me) -> st.resource(x.getLong("id")));
        });
        on("POST", "/resources", r -> {
            String url = r.s("url");
            for (JSONObject x : st.table("resources").values())
                check(!url.equals(st.media(x.optString("url"))) && !url.equals(st.media(x.optString("path"))), 409, "resource exists");
            // the iframe comes as the oEmbed html; keep its address
            String iframe = r.s("url_iframe", "");
            Matcher src = Pattern.compile("src=[\"']([^\"']+)").matcher(iframe);
            if (src.find()) iframe = src.group(1);
            String type = r.s("type", "image");
            if (type.equals("video") && !iframe.contains("://")) type = "link";
            JSONObject x = st.add("resources", "type", type, "url", url, "url_iframe", type.equals("video") ? iframe : "",
                    "thumbnail", r.s("thumbnail", ""), "title", r.s("title", ""), "description", r.s("description", ""),
                    "provider", r.s("provider", ""), "creator", r.me());
            return st.resource(x.getLong("id"));
        });
        on("POST", "/upload", r -> {
            r.me();
            byte[] data = r.files.get("file");
            String ext = "png";
            if (data != null) {
                String fn = lower(r.fileNames.get("file"));
                if (fn.matches(".*\\.(png|gif|jpe?g|webp)$")) ext = fn.substring(fn.lastIndexOf('.') + 1);
            } else {
                String url = r.s("file"), prefix = st.root + "/media/";
                check(url.startsWith(prefix), 400, "only images of this server can be copied");
                data = found(st.file(url.substring(prefix.length())));
                ext = url.substring(url.lastIndexOf('.') + 1);
            }
            String name = "f" + st.add("uploads", "user", r.me).getLong("id") + "." + ext;
            st.files.put(name, data);
            return obj("secure_url", st.media(name), "public_id", name, "bytes", data.length);
        });

        // ---- private chats ----
        on("GET", "/private-chats", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject f : st.where("followers", "user", r.me())) {
                JSONObject b = st.get("bars", f.optLong("bar"));
                if (b == null || b.optInt("type") != 3) continue;
                List<JSONObject> pins = sorted(st.where("pins", "bar", b.getLong("id"), "parent", 0), newest("creation_date"));
                if (!pins.isEmpty()) rows.add(pins.get(0));
            }
            return page(r, sorted(rows, newest("creation_date")), pin);
        });
        on("GET", "/private-chats/(\\d+)/messages", r -> {
            JSONObject b = row("bars", r.id(1));
            check(b.optInt("type") == 3, 404, "not a private chat");
            JSONObject f = st.member(b.getLong("id"), r.me());
            check(f != null, 403, "not your chat");
            JSONObject res = page(r, sorted(st.where("pins", "bar", b.getLong("id"), "parent", 0), newest("creation_date")), pin);
            f.put("last_read", System.currentTimeMillis());
            return res;
        });
        on("POST", "/private-messages", r -> {
            long other = row("users", r.l("user")).getLong("id");
            check(other != r.me(), 400, "chat with yourself");
            check(!st.ignores(other, r.me), 403, "blocked by the user");
            check(st.friends(r.me, other) && !st.ignores(r.me, other), 403, "private chat disabled"); // the chat's "enabled"
            JSONObject m = st.add("messages", "text", r.s("text"), "attachment", 0, "sender", r.me);
            JSONObject p = post(r.me, chat(r.me, other).getLong("id"), m.getLong("id"), 0);
            return new JSONArray().put(st.message(m.getLong("id"))).put(st.pin(p.getLong("id"), r.me));
        });

        // ---- locations ----
        on("GET", "/countries", r -> new JSONArray().put(whole(r, new ArrayList<>(st.table("countries").values()), (l, me) -> st.location(l))));
        on("GET", "/countries/(\\d+)/provinces", r -> whole(r, st.where("provinces", "country", r.id(1)), (l, me) -> st.location(l)));
        on("GET", "/provinces/(\\d+)/cities", r -> page(r, st.where("cities", "province", r.id(1)), (l, me) -> st.location(l)));

        // ---- outside services ----
        on("GET", "/ext/image-search", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : st.table("media").values())
                if (m.has("tags") && !m.getString("name").endsWith(".gif") && words(m.getString("tags") + " " + m.getString("name"), r.s("q", "")))
                    rows.add(m);
            // Paging here follows the request's page and limit parameters, whereas the Custom
            // Search API pages with start and num and gives at most ten results a call.
            JSONObject p = page(r, rows, (m, me) -> obj("title", m.getString("tags"), "link", st.media(m.getString("name")),
                    "mime", m.getString("name").endsWith(".png") ? "image/png" : "image/jpeg",
                    "image", obj("width", m.optInt("width", 64), "height", m.optInt("height", 64))));
            return obj("kind", "customsearch#search", "searchInformation", obj("totalResults", String.valueOf(rows.size())),
                    "items", p.getJSONObject("_embedded").getJSONArray("items"));
        });
        on("GET", "/ext/giphy/search", r -> {
            JSONArray data = new JSONArray();
            // Every match comes back in one answer: Giphy's limit and offset are ignored, and no
            // pagination or meta object is returned as Giphy's search returns.
            for (JSONObject m : st.table("media").values())
                if (m.getString("name").endsWith(".gif") && words(m.optString("tags") + " " + m.getString("name"), r.s("q", "")))
                    data.put(obj("type", "gif", "id", m.getString("name"), "images", obj("fixed_width",
                            obj("url", st.media(m.getString("name")), "width", m.optInt("width", 64), "height", m.optInt("height", 64)))));
            return obj("data", data);
        });
        on("GET", "/ext/oembed", r -> {
            String url = r.s("url");
            JSONObject v = video(url), page = st.first("pages", "url", url);
            if (v != null)
                return obj("type", "video", "version", "1.0", "url", url, "provider_name", "YouTube", "provider_url", "https://www.youtube.com/",
                        "title", v.getString("title"), "description", v.optString("description"), "thumbnail_url", st.media(v.getString("thumb")),
                        "html", "<iframe width=\"480\" height=\"270\" src=\"https://www.youtube.com/embed/" + v.getString("vid") + "\" frameborder=\"0\" allowfullscreen></iframe>");
            found(page);
            return obj("type", page.optString("type", "link"), "version", "1.0", "url", url, "provider_name", page.getString("provider_name"),
                    "provider_url", page.getString("provider_url"), "title", page.getString("title"),
                    "description", page.optString("description"), "thumbnail_url", st.media(page.optString("thumb")));
        });
        on("GET", "/ext/youtube/search", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject v : st.table("videos").values())
                if (words(v.getString("title") + " " + v.optString("tags"), r.s("q", ""))) rows.add(v);
            // Page tokens here are "p" plus a page number, read back by dropping every non-digit,
            // unlike YouTube's opaque tokens; page size stays 5 whatever maxResults the request
            // gives.
            String token = r.s("pageToken", "p1");
            r.p.put("page", Collections.singletonList(token.replaceAll("\\D", "").isEmpty() ? "1" : token.replaceAll("\\D", "")));
            r.p.put("limit", Collections.singletonList("5"));
            JSONObject p = page(r, rows, (v, me) -> obj("kind", "youtube#searchResult", "id", obj("kind", "youtube#video", "videoId", v.getString("vid")),
                    "snippet", obj("title", v.getString("title"), "description", v.optString("description"),
                            "thumbnails", obj("default", obj("url", st.media(v.getString("thumb"))), "high", obj("url", st.media(v.getString("thumb")))))));
            int n = p.getInt("page");
            return obj("kind", "youtube#searchListResponse", "pageInfo", obj("totalResults", rows.size(), "resultsPerPage", 5),
                    "nextPageToken", n < p.getInt("pages") ? "p" + (n + 1) : null, "prevPageToken", n > 1 ? "p" + (n - 1) : null,
                    "items", p.getJSONObject("_embedded").getJSONArray("items"));
        });
        on("GET", "/ext/youtube/videos", r -> {
            JSONArray items = new JSONArray();
            // Only statistics.viewCount is filled for each video, whatever part the request names,
            // unlike the YouTube videos endpoint, which returns each part asked for.
            for (String id : r.s("id", "").split(",")) {
                JSONObject v = st.first("videos", "vid", id.trim());
                if (v != null) items.put(obj("kind", "youtube#video", "id", v.getString("vid"), "statistics", obj("viewCount", String.valueOf(v.optLong("views")))));
            }
            return obj("kind", "youtube#videoListResponse", "items", items);
        });
        on("POST", "/ext/shorten", r -> {
            String longLink = r.s("longLink");
            JSONObject l = st.first("short_links", "link", longLink);
            if (l == null) {
                l = st.add("short_links", "link", longLink, "user", r.me);
                l.put("code", Long.toString(l.getLong("id"), 36));
                // a link to a private group carries a new invitation hash, valid when its sender is a member
                Matcher g = Pattern.compile("/groups/(\\d+)").matcher(URI.create(longLink).getPath());
                String hash = query(longLink, "hash");
                if (g.find() && hash != null && st.member(Long.parseLong(g.group(1)), r.me) != null
                        && st.first("invitations", "hash", hash) == null)
                    st.add("invitations", "hash", hash, "bar", Long.parseLong(g.group(1)), "sender", r.me);
            }
            return obj("shortLink", st.root + "/l/" + l.getString("code"), "previewLink", st.root + "/l/" + l.getString("code") + "?d=1");
        });
        on("GET", "/l/(\\w+)", r -> {
            String link = found(st.first("short_links", "code", r.g[1])).getString("link");
            return new Raw(302, obj("longLink", link).toString().getBytes("UTF-8"), "application/json; charset=utf-8", link);
        });
        on("GET", "/media/([^/]+)", r -> {
            String name = r.g[1];
            String type = name.endsWith(".gif") ? "image/gif" : name.matches(".*\\.jpe?g$") ? "image/jpeg" : "image/png";
            return new Raw(200, found(st.file(name)), type, null);
        });
    }
}
