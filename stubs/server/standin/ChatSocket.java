// Stand-in for the app's chat server: a Socket.IO (1.x/2.x protocol) endpoint on the loopback address that
// chat.ChatManager and chat.SocketNotifier join. It answers their events from the BackendServer's Store: one room
// per group, chat messages kept in the table chat_messages.
package standin;

import com.corundumstudio.socketio.BroadcastOperations;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.EventLoopGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static standin.Store.obj;

class ChatSocket {

    interface H {
        void on(SocketIOClient c, JSONObject d, long me) throws Exception;
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private final Store st;
    private final SocketIOServer io;

    /** Starts the socket on the port, or returns null (with a warning) when the port is taken. */
    static ChatSocket start(Store store, int port) {
        ChatSocket s = new ChatSocket(store, port);
        try {
            s.io.start();
            return s;
        } catch (Exception e) {
            s.stop();
            System.err.println("chat socket not started on port " + port + ": " + e);
            return null;
        }
    }

    private ChatSocket(Store store, int port) {
        st = store;
        Configuration c = new Configuration();
        c.setHostname(InetAddress.getLoopbackAddress().getHostAddress());
        c.setPort(port);
        c.setBossThreads(1);
        c.setWorkerThreads(1);
        c.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(c);
        io.addDisconnectListener(cl -> {
            synchronized (st) {
                leave(cl);
            }
        });
        on("add_user", this::addUser);
        on("sending-message", this::message);
        on("erase-user", (cl, d, me) -> {
            long bar = d.optLong("userTable"), who = d.optLong("iduser");
            if (!refused(cl, bar, admin(bar, me) && who != me)) {
                room(bar).sendEvent("banned", out(obj("userId", who)));
                for (SocketIOClient o : new ArrayList<>(room(bar).getClients()))
                    if (Long.valueOf(who).equals(o.get("user"))) leave(o);
            }
        });
        on("update-state", (cl, d, me) -> {
            if (key(cl, d)) st.get("users", me).put("online", d.optInt("idstate") != 3);
        });
        on("meet-and-greet", (cl, d, me) -> {
            long bar = cl.get("bar");
            List<Long> others = online(bar, me);
            if (st.get("bars", bar).optLong("owner") != me || others.isEmpty())
                cl.sendEvent("meet-and-greet-error", "needs the owner and another member online");
            else room(bar).sendEvent("meet-and-greet-start",
                    out(obj("userId", others.get(new Random().nextInt(others.size())), "duration", d.optInt("duration"))));
        });
        on("meet-and-greet-end", (cl, d, me) -> {
            long bar = cl.get("bar");
            if (st.get("bars", bar).optLong("owner") == me) room(bar).sendEvent("meet-and-greet-end");
        });
        on("sending-pinboard", (cl, d, me) -> {
            JSONObject p = st.get("pins", d.getJSONObject("pin").optLong("id"));
            if (p != null && p.optLong("sender") == me && st.resource(attachment(p)) != null)
                room(p.optLong("bar")).sendEvent("recieve_pinboards_" + p.optLong("bar"), out(obj("sender", sender(me),
                        "pin", obj("id", p.getLong("id"), "creationDate", p.optLong("creation_date"), "resource", st.resource(attachment(p)),
                                "message", st.get("messages", p.optLong("message")).optString("text")))));
        });
        on("sending-pinboard-reply", (cl, d, me) -> {
            JSONObject p = st.get("pins", d.getJSONObject("pin").optLong("id")), reply = null;
            if (p == null) return;
            for (JSONObject r : st.where("pins", "parent", p.getLong("id"), "sender", me))
                if (reply == null || r.optLong("creation_date") >= reply.optLong("creation_date")) reply = r;
            if (reply != null)
                room(p.optLong("bar")).sendEvent("recieve_pinboards_reply_" + p.optLong("bar"), out(obj("sender", sender(me),
                        "comment", st.get("messages", reply.optLong("message")).optString("text"), "creationDate", reply.optLong("creation_date"),
                        "pin", obj("id", p.getLong("id"), "resource", st.resource(attachment(p)),
                                "sender", obj("username", st.get("users", p.optLong("sender")).getString("username"))))));
        });
        on("sending-broadcast", (cl, d, me) -> {
            JSONObject p = st.get("pins", d.optLong("id"));
            long bar = p == null ? 0 : p.optLong("bar");
            if (!refused(cl, bar, p != null && admin(bar, me) && st.get("bars", bar).optLong("broadcast_pin") == p.getLong("id")))
                for (String e : new String[]{"recieve_broadcast_", "recieve_very_important_"})
                    room(bar).sendEvent(e + bar, out(st.pin(p.getLong("id"), me)));
        });
        on("deleting-pin", (cl, d, me) -> {
            long bar = cl.get("bar");
            if (st.get("pins", d.optLong("id")) == null)
                room(bar).sendEvent("delete_pinboard_" + bar, out(obj("id", d.optLong("id"))));
        });
    }

    void stop() {
        // the groups' default graceful shutdown waits seconds; close them at once, then let the server finish
        try {
            for (String f : new String[]{"bossGroup", "workerGroup"}) {
                Field g = SocketIOServer.class.getDeclaredField(f);
                g.setAccessible(true);
                if (g.get(io) != null) ((EventLoopGroup) g.get(io)).shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        io.stop();
    }

    /** Every event but add_user needs a joined socket, and a token sent with it must be that user's. */
    private void on(String event, H h) {
        io.addEventListener(event, Object.class, (cl, data, ack) -> {
            JSONObject d = data instanceof Map ? new JSONObject((Map<?, ?>) data) : new JSONObject();
            synchronized (st) {
                Long me = cl.get("user");
                if (event.equals("add_user") || cl.has("bar") && (!d.has("token") || userOf(d.optString("token")) == me))
                    h.on(cl, d, me == null ? 0 : me);
                else cl.sendEvent("message", "refused " + event + ": not in a group or bad token");
            }
        });
    }

    private void addUser(SocketIOClient cl, JSONObject d, long unused) throws Exception {
        long me = userOf(d.optString("token")), bar = d.optLong("idbar");
        JSONObject b = st.get("bars", bar), f = st.member(bar, me);
        if (me == 0 || me != d.optLong("iduser") || b == null || b.optInt("type", 1) != 1 && f == null) {
            cl.sendEvent("message", "cannot join group " + bar);
            return;
        }
        if (st.banned(f)) {
            cl.sendEvent("banned", out(obj("userId", me)));
            return;
        }
        leave(cl);
        String chat = UUID.randomUUID().toString();
        cl.set("user", me);
        cl.set("bar", bar);
        cl.set("chat", chat);
        cl.joinRoom("bar" + bar);
        st.get("users", me).put("online", true);
        cl.sendEvent("tokenChat", out(obj("token", chat)));
        JSONArray history = new JSONArray();
        List<JSONObject> rows = st.where("chat_messages", "bar", bar);
        for (JSONObject m : rows.subList(Math.max(0, rows.size() - 50), rows.size())) history.put(chatMessage(m));
        cl.sendEvent("latest-messages", out(history));
        room(bar).sendEvent("user_in", out(member(me, bar)));
        JSONArray users = new JSONArray();
        for (long u : online(bar, 0)) users.put(member(u, bar));
        cl.sendEvent("list_users_" + bar, out(users));
    }

    private void message(SocketIOClient cl, JSONObject d, long me) throws Exception {
        long bar = d.optLong("userTable");
        JSONObject f = st.member(bar, me);
        String text = d.optString("rtext");
        if (refused(cl, bar, key(cl, d) && f != null && !text.trim().isEmpty())) return;
        if (st.banned(f)) {
            cl.sendEvent("banned", out(obj("userId", me)));
            return;
        }
        // mentions come as offsets of "@username"; each one that names a member gets that member's id
        JSONArray in = d.optJSONArray("mentions"), mentions = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            int s = in.getJSONObject(i).optInt("start"), e = in.getJSONObject(i).optInt("end");
            JSONObject u = s >= 0 && s < e && e <= text.length() ? st.first("users", "username", text.substring(s + 1, e)) : null;
            if (u != null && st.member(bar, u.getLong("id")) != null) mentions.put(obj("start", s, "end", e, "id", u.getLong("id")));
        }
        long now = System.currentTimeMillis();
        f.put("last_activity", now);
        JSONObject m = st.add("chat_messages", "bar", bar, "user", me, "text", text, "mentions", mentions, "date", now);
        room(bar).sendEvent("recieve_chat_messages_" + bar, out(new JSONArray().put(chatMessage(m))));
    }

    /** Takes the socket out of its group's room; the group hears user_out when that user has no socket left there. */
    private void leave(SocketIOClient cl) {
        Long bar = cl.get("bar"), me = cl.get("user");
        if (bar == null) return;
        cl.leaveRoom("bar" + bar);
        cl.del("bar");
        List<Long> still = new ArrayList<>();
        for (SocketIOClient o : room(bar).getClients())
            if (!o.getSessionId().equals(cl.getSessionId()) && bar.equals(o.get("bar"))) still.add(o.get("user"));
        if (!still.contains(me)) room(bar).sendEvent("user_out", me);
    }

    private boolean refused(SocketIOClient cl, long bar, boolean ok) {
        ok &= Long.valueOf(bar).equals(cl.get("bar"));
        if (!ok) cl.sendEvent("message", "refused");
        return !ok;
    }

    /** The key ChatManager sends: md5 of "chatToken-tokenSocket", each byte in hex without zero padding. */
    private static boolean key(SocketIOClient cl, JSONObject d) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((cl.get("chat") + "-" + d.optString("token")).getBytes()))
            md5.append(Integer.toHexString(0xFF & b));
        return md5.toString().equals(d.optString("key"));
    }

    private long userOf(String token) {
        for (JSONObject u : st.table("users").values())
            if (!token.isEmpty() && u.optString("token_socket", u.optString("token")).equals(token)) return u.optLong("id");
        return 0;
    }

    private boolean admin(long bar, long user) {
        JSONObject f = st.member(bar, user), b = st.get("bars", bar);
        return f != null && f.optBoolean("admin") || b != null && b.optLong("owner") == user;
    }

    /** The distinct users with a socket in the group's room, but the one left out. */
    private List<Long> online(long bar, long except) {
        List<Long> res = new ArrayList<>();
        for (SocketIOClient o : room(bar).getClients()) {
            Long u = o.get("user");
            if (u != null && u != except && !res.contains(u) && Long.valueOf(bar).equals(o.get("bar"))) res.add(u);
        }
        return res;
    }

    private BroadcastOperations room(long bar) {
        return io.getRoomOperations("bar" + bar);
    }

    private long attachment(JSONObject pin) {
        JSONObject m = st.get("messages", pin.optLong("message"));
        return m == null ? 0 : m.optLong("attachment");
    }

    private JSONObject member(long user, long bar) throws Exception {
        JSONObject u = st.get("users", user);
        return obj("iduser", user, "name", u.getString("username"), "avatar", st.media(u.optString("avatar")), "isAdmin", admin(bar, user));
    }

    /** A sender as JsonParser.parseChatContent reads it: the avatar is a path under the site root. */
    private JSONObject sender(long user) throws Exception {
        JSONObject u = st.get("users", user);
        return obj("id", user, "username", u.getString("username"), "avatar", obj("thumb", st.media(u.optString("avatar")).replace(st.root, "")));
    }

    private JSONObject chatMessage(JSONObject m) throws Exception {
        JSONObject u = st.get("users", m.getLong("user"));
        return obj("userid", u.getLong("id"), "nameUser", u.getString("username"), "avatar", st.media(u.optString("avatar")),
                "message", m.getString("text"), "dateTime", m.getLong("date"), "mentions", m.get("mentions"));
    }

    private static Object out(Object json) throws Exception {
        return JSON.readTree(json.toString());
    }
}
