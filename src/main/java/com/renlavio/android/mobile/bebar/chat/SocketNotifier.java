/*
 * Wraps one socket.io client connection for a single group's chat and sends pin, reply, broadcast
 * and delete events over it. The constructor reads default SharedPreferences and then either takes
 * the socket already stored under this group id in ChatManager's connection map, or builds a
 * websocket-only socket, registers event handlers and connects it. When the connection opens, the
 * connect handler emits an add_user payload. The server's user_in reply and any errors are passed
 * on to the SocketEventListener. The notify methods build nested JSON from a Publication, a Group
 * and stored user preferences, and emit it only while the socket reports itself connected.
 */
package com.renlavio.android.mobile.bebar.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Utils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketNotifier {

    private static final String TAG = "Socket Notifier ";
    /**
     * Filled from the "token" field of the tokenChat event payload; stays null until that event
     * arrives on a socket this instance created.
     */
    private String chatToken;
    private Socket socket;
    private Context context;
    /**
     * True when the socket was taken from ChatManager rather than opened here; disconnect uses it
     * to leave shared sockets open.
     */
    private boolean existingConnection;
    private SharedPreferences prefs;
    /**
     * Used three ways: as the ChatManager map key, as idbar in the join payload, and as the suffix
     * of the group-specific admin event name.
     */
    private long groupId;
    private SocketEventListener listener;
    /**
     * Set to "enterGroup" each time the join payload is built.
     */
    private String lastMethod;
    private String lastMessage;

    public SocketNotifier(Context context, long groupId, SocketEventListener listener) {
        this.context = context;
        this.groupId = groupId;
        this.listener = listener;
        // Preferences are read again at each emit, so payloads carry the user id, token and
        // profile values stored at send time rather than at construction.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs after groupId, listener and prefs are assigned, because the handlers registered
        // inside it read all three.
        initSocket();
    }

    // Reuses an open connection for this group if one exists, otherwise opens a new one
    private void initSocket() {
        try {
            // In this reuse branch no handlers are registered and connect() is not called, so this
            // instance's listener gets no callbacks from the shared socket.
            if (ChatManager.getConnections().containsKey(groupId)) {
                existingConnection = true;
                socket = (Socket) ChatManager.getConnections().get(groupId);
            } else {
                existingConnection = false;
                IO.Options options = new IO.Options();
                // Limiting transports to websocket skips socket.io's default start over HTTP
                // long-polling.
                options.transports = new String[]{"websocket"};
                socket = IO.socket(SocketConst.HOST_SOCKET + ":" + SocketConst.PORT_CHAT, options);
                // Handlers are attached before connect() so the EVENT_CONNECT handler is already
                // in place when the connection opens.
                setListeners();
                socket.connect();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }


    private void setListeners() {
        // on() returns the same emitter, which lets all registrations chain in one statement.
        // These callbacks run on the socket client's own thread, not the Android main thread.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "connected");
                // Fires on each connect event, so the add_user join is sent again after every
                // successful connection.
                enterGroup();
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                Utils.log(TAG, "disconnected");
            }
        }).on("tokenChat", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {
                    // Assumes the first argument is a JSONObject; if the "token" key is missing,
                    // getString throws JSONException, which is only printed and leaves chatToken
                    // unchanged.
                    chatToken = ((JSONObject) args[0]).getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).on("user_in", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                Utils.log(TAG, "chat entered " + args[0]);
                // The listener learns the group was entered only after the server answers add_user
                // with user_in, not when the socket connects.
                listener.groupEntered();
            }
        }).on("recieve_very_important_" + groupId, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                Utils.log(TAG + "Admin says", args[0].toString());
            }
        }).on("message", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                Utils.log(TAG, "message: " + args[0].toString());
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                Utils.log(TAG, "connect error: " + args[0].toString());
                // The error payload is reduced to its string form and wrapped in a new Throwable,
                // so callers get the message but no original exception type.
                listener.errorOccurred(new Throwable(args[0].toString()));
            }
        }).on(Socket.EVENT_ERROR, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                Utils.log(TAG, "error: " + args[0].toString());
                listener.errorOccurred(new Throwable(args[0].toString()));
            }
        });
    }

    public void disconnect() {
        // Only sockets opened by this instance are closed; a socket taken from ChatManager stays
        // connected for its other users.
        if (!existingConnection) {
            socket.disconnect();
        }
    }

    private void enterGroup() {
        lastMethod = "enterGroup";
        try {
            JSONObject enter = new JSONObject();
            JSONObject addUser = new JSONObject();
            // A missing token falls back to an empty string and a missing user id to -1, so the
            // join is still emitted without stored credentials.
            addUser.put("token", prefs.getString("tokenSocket", ""));
            addUser.put("iduser", prefs.getLong("userId", -1));
            addUser.put("idbar", groupId);
            // mesa is filled with the same stored user id as iduser.
            addUser.put("mesa", prefs.getLong("userId", -1));
            enter.put("add_user", addUser);
            socket.emit("add_user", addUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void notifyAboutPin(Publication pub, Group group) {
        // When the socket is not connected, nothing is sent and nothing is reported to the caller.
        if (socket.connected()) {
            JSONObject obj = new JSONObject();
            JSONObject pin = new JSONObject();
            JSONObject resource = new JSONObject();
            JSONObject bar = new JSONObject();
            JSONObject sender = new JSONObject();
            try {
                // With org.json, put(name, null) removes the key rather than writing a JSON null,
                // so these resource fields are absent from the emitted object.
                resource.put("url_petition", null);
                resource.put("url_iframe", null);
                resource.put("description", null);
                resource.put("title", null);
                resource.put("thumbnail", null);
                resource.put("type", "image");
                // For an image pin the resource's image address is sent as the url.
                resource.put("url", pub.getMessage().getResource().getImage());
                pin.put("resource", resource);
                pin.put("resource_id", pub.getMessage().getResource().getId());
                pin.put("parent", null);
                // The image pin carries the group id under barId, while the full group object goes
                // under bar further down.
                pin.put("barId", group.getId());
                pin.put("message", pub.getMessage().getText());
                pin.put("autoplay", true);
                pin.put("repin", null);
                bar.put("id", group.getId());
                bar.put("name", group.getName());
                bar.put("online", 1);
                bar.put("followers", group.getFollowers());
                bar.put("permissionInPinboard", group.isAllowedToPublish());
                // Only lowercasing is applied to the name; group "Jazz Club" with id 7 gives
                // "/en/group_profile/jazz club_7.html", space kept.
                bar.put("urlProfile", "/en/group_profile/" + group.getName().toLowerCase() + "_" + group.getId() + ".html");
                bar.put("urlChat", "/en/group/" + group.getName().toLowerCase() + "_" + group.getId() + ".html");
                // put returns the JSONObject itself, so the avatar object is built and filled
                // inline.
                bar.put("avatar", new JSONObject().put("medium", group.getMediumImage()));
                bar.put("cover", null);
                bar.put("creationDate", null);
                pin.put("bar", bar);
                pin.put("id", pub.getId());
                // creationDate is the device clock in milliseconds, not a server time.
                pin.put("creationDate", System.currentTimeMillis());
                sender.put("id", prefs.getLong("userId", -1));
                sender.put("slug", prefs.getString("userSlug", ""));
                sender.put("avatar", prefs.getString("userAvatarUrl", ""));
                sender.put("username", prefs.getString("username", ""));
                sender.put("firstname", prefs.getString("firstname", ""));
                sender.put("secondname", prefs.getString("secondname", ""));
                sender.put("isMobile", false);
                // Built from the stored names and id; firstname "Ana", secondname "Ruiz" and id 12
                // give "/en/AnaRuiz_12.html".
                sender.put("urlProfile", "/en/" + prefs.getString("firstname", "") + prefs.getString("secondname", "") + "_" + prefs.getLong("userId", -1) + ".html");
                obj.put("pin", pin);
                obj.put("sender", sender);
                socket.emit("sending-pinboard", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Link pin: unlike the image pin, it sends an empty message, online 0, isMobile true, no
     * profile or chat urls, and reads the username from the "name" preference.
     */
    public void notifyAboutPinLink(Publication pub, Group group) {
        if (socket.connected()) {
            JSONObject obj = new JSONObject();
            JSONObject pin = new JSONObject();
            JSONObject resource = new JSONObject();
            JSONObject bar = new JSONObject();
            JSONObject sender = new JSONObject();
            try {
                resource.put("url", pub.getMessage().getResource().getUrl());
                resource.put("url_iframe", null);
                resource.put("description", pub.getMessage().getResource().getDescription());
                resource.put("title", pub.getMessage().getResource().getTitle());
                resource.put("thumbnail", pub.getMessage().getResource().getImage());
                resource.put("type", "link");
                pin.put("resource", resource);
                pin.put("resource_id", pub.getMessage().getResource().getId());
                pin.put("parent", null);
                // This group-id value under "bar" is overwritten below when the bar object is put
                // under the same key, so only the object is emitted.
                pin.put("bar", group.getId());
                pin.put("message", "");
                pin.put("autoplay", false);
                pin.put("repin", null);
                bar.put("id", group.getId());
                bar.put("name", group.getName());
                bar.put("online", 0);
                bar.put("followers", group.getFollowers());
                bar.put("permissionInPinboard", group.isAllowedToPublish());
                bar.put("avatar", new JSONObject().put("medium", group.getMediumImage()));
                bar.put("cover", null);
                bar.put("creationDate", null);
                pin.put("bar", bar);
                pin.put("id", pub.getId());
                pin.put("creationDate", System.currentTimeMillis());
                sender.put("id", prefs.getLong("userId", -1));
                sender.put("slug", prefs.getString("userSlug", ""));
                sender.put("avatar", prefs.getString("userAvatarUrl", ""));
                // The username comes from the "name" preference key here, while the image pin and
                // broadcast read "username".
                sender.put("username", prefs.getString("name", ""));
                sender.put("firstname", prefs.getString("firstname", ""));
                sender.put("secondname", prefs.getString("secondname", ""));
                sender.put("isMobile", true);
                sender.put("urlProfile", "");
                obj.put("pin", pin);
                obj.put("sender", sender);
                socket.emit("sending-pinboard", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Video pin: the caller-supplied iframe goes into url_iframe, the resource url is sent as
     * url_petition, and url is dropped by the null put.
     */
    public void notifyAboutPinVideo(Publication pub, Group group, String iframe) {
        if (socket.connected()) {
            JSONObject obj = new JSONObject();
            JSONObject pin = new JSONObject();
            JSONObject resource = new JSONObject();
            JSONObject bar = new JSONObject();
            JSONObject sender = new JSONObject();
            try {
                resource.put("url_petition", pub.getMessage().getResource().getUrl());
                resource.put("url_iframe", iframe);
                resource.put("description", pub.getMessage().getResource().getDescription());
                resource.put("title", pub.getMessage().getResource().getTitle());
                resource.put("thumbnail", pub.getMessage().getResource().getImage());
                resource.put("type", "video");
                resource.put("url", null);
                pin.put("resource", resource);
                pin.put("resource_id", pub.getMessage().getResource().getId());
                pin.put("parent", null);
                // As in the link pin, this value is replaced by the bar object at the later put
                // under "bar".
                pin.put("bar", group.getId());
                pin.put("message", pub.getMessage().getText());
                pin.put("autoplay", false);
                pin.put("repin", null);
                bar.put("id", group.getId());
                bar.put("name", group.getName());
                bar.put("online", 0);
                bar.put("followers", group.getFollowers());
                bar.put("permissionInPinboard", group.isAllowedToPublish());
                bar.put("avatar", new JSONObject().put("medium", group.getMediumImage()));
                bar.put("cover", null);
                bar.put("creationDate", null);
                pin.put("bar", bar);
                pin.put("id", pub.getId());
                pin.put("creationDate", System.currentTimeMillis());
                sender.put("id", prefs.getLong("userId", -1));
                sender.put("slug", prefs.getString("userSlug", ""));
                sender.put("avatar", prefs.getString("userAvatarUrl", ""));
                sender.put("username", prefs.getString("name", ""));
                sender.put("firstname", prefs.getString("firstname", ""));
                sender.put("secondname", prefs.getString("secondname", ""));
                sender.put("isMobile", true);
                sender.put("urlProfile", "");
                obj.put("pin", pin);
                obj.put("sender", sender);
                socket.emit("sending-pinboard", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Emits a reply to an existing pin, carrying the replying user, the pin's original sender, the
     * pin id, its group and its stored resource JSON.
     */
    public void notifyAboutReply(Publication pub, String comment) {
        if (socket.connected()) {
            JSONObject reply = new JSONObject();
            JSONObject sender = new JSONObject();
            JSONObject pinSender = new JSONObject();
            JSONObject pin = new JSONObject();
            try {
                // sender and pin are attached before they are filled; org.json keeps the object
                // reference, so the later puts still appear in the emitted reply.
                reply.put("sender", sender);
                reply.put("pin", pin);
                reply.put("comment", comment);
                reply.put("creationDate", System.currentTimeMillis());
                sender.put("id", prefs.getLong("userId", -1));
                sender.put("slug", prefs.getString("userSlug", ""));
                // Here the avatar is sent nested as {"thumb": url}, whereas the pin methods send
                // it as a plain string.
                sender.put("avatar", new JSONObject().put("thumb", prefs.getString("userAvatarUrl", "")));
                sender.put("username", prefs.getString("name", ""));
                sender.put("firstname", prefs.getString("firstname", ""));
                sender.put("secondname", prefs.getString("secondname", ""));
                sender.put("isMobile", true);
                pin.put("sender", pinSender);
                pinSender.put("id", pub.getSender().getId());
                pinSender.put("username", pub.getSender().getUsername());
                // Combines the current user's stored slug with the pin sender's id; slug "ana" and
                // sender id 9 give "/es/ana_9.html".
                pinSender.put("urlProfile", "/es/" + prefs.getString("userSlug", "") + "_" + pub.getSender().getId() + ".html");
                pinSender.put("avatar", "");
                pin.put("id", pub.getId());
                pin.put("bar", new JSONObject().put("id", pub.getBar().getId()));
                // The resource is re-parsed from the publication's stored JSON string; if that
                // string is malformed, JSONException is printed and no reply is emitted.
                pin.put("resource", new JSONObject(pub.getMessage().getResource().getJson()));
                Utils.log("REPLY EMIT", reply.toString());
                socket.emit("sending-pinboard-reply", reply);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the notify methods, this emits the caller's object as given, with no connected check.
     */
    public void sendBroadcast(JSONObject pinJSON) {
        socket.emit("sending-broadcast", pinJSON);
    }

    /**
     * Text-only broadcast pin sent on the same "sending-pinboard" event; its resource fields are
     * all present as explicit nulls.
     */
    public void notifyAboutBroadcast(Publication pub, Group group) {
        if (socket.connected()) {
            JSONObject obj = new JSONObject();
            JSONObject pin = new JSONObject();
            JSONObject resource = new JSONObject();
            JSONObject bar = new JSONObject();
            JSONObject sender = new JSONObject();
            try {
                // JSONObject.NULL keeps the key with a JSON null value, unlike put(name, null),
                // which drops the key.
                resource.put("url_petition", JSONObject.NULL);
                resource.put("url_iframe", JSONObject.NULL);
                resource.put("description", JSONObject.NULL);
                resource.put("title", JSONObject.NULL);
                resource.put("thumbnail", JSONObject.NULL);
                resource.put("type", JSONObject.NULL);
                resource.put("url", JSONObject.NULL);
                pin.put("resource", resource);
                pin.put("resource_id", JSONObject.NULL);
                pin.put("parent", JSONObject.NULL);
                pin.put("barId", group.getId());
                pin.put("message", pub.getMessage().getText());
                pin.put("autoplay", true);
                pin.put("repin", JSONObject.NULL);
                bar.put("id", group.getId());
                bar.put("name", group.getName());
                bar.put("online", 1);
                bar.put("followers", group.getFollowers());
                bar.put("permissionInPinboard", group.isAllowedToPublish());
                bar.put("urlProfile", "/en/group_profile/" + group.getName().toLowerCase() + "_" + group.getId() + ".html");
                bar.put("urlChat", "/en/group/" + group.getName().toLowerCase() + "_" + group.getId() + ".html");
                bar.put("avatar", new JSONObject().put("medium", group.getMediumImage()));
                // These two use plain null, so cover and creationDate are left out of the bar
                // object, while the resource keys above remain.
                bar.put("cover", null);
                bar.put("creationDate", null);
                pin.put("bar", bar);
                pin.put("id", pub.getId());
                pin.put("creationDate", System.currentTimeMillis());
                sender.put("id", prefs.getLong("userId", -1));
                sender.put("slug", prefs.getString("userSlug", ""));
                sender.put("avatar", prefs.getString("userAvatarUrl", ""));
                sender.put("username", prefs.getString("username", ""));
                sender.put("firstname", prefs.getString("firstname", ""));
                sender.put("secondname", prefs.getString("secondname", ""));
                sender.put("isMobile", false);
                // Same pattern as the image pin; firstname "Ana", secondname "Ruiz" and id 12 give
                // "/en/AnaRuiz_12.html".
                sender.put("urlProfile", "/en/" + prefs.getString("firstname", "") + prefs.getString("secondname", "") + "_" + prefs.getLong("userId", -1) + ".html");
                obj.put("pin", pin);
                obj.put("sender", sender);
                socket.emit("sending-pinboard", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The delete request sends only the pin id and the stored socket token, with an empty token
     * when none is saved.
     */
    public void notifyAboutPinDeleted(Publication pub) {
        if (socket.connected()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", pub.getId());
                obj.put("token", prefs.getString("tokenSocket", ""));
                socket.emit("deleting-pin", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets callers tell whether this instance reused a ChatManager socket, in which case its own
     * handlers were never registered.
     */
    public boolean isExistingConnection() {
        return existingConnection;
    }
}
