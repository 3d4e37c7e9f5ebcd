/*
 * Connects to one group's chat over a Socket.IO websocket, tracks who is online, and passes
 * incoming messages, pins, broadcasts, bans and meet-and-greet events to a GroupChatFragment and
 * to the hosting activity through IChatEvents. Callers construct it and then call initSocket,
 * which registers every listener before connecting; each connect emits add_user, and the server's
 * tokenChat reply supplies the chatToken that setStatus, sendMessage and banUser send along with
 * an MD5 key. Sent messages then pass through local flood and repeat checks that can show a
 * warning or ban the sender over HTTP. Admin messages go through a chain of HTTP calls (message,
 * pin, broadcast) that ends in socket emits.
 */
package com.renlavio.android.mobile.bebar.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.interfaces.IGroupActivityOps;
import com.renlavio.android.mobile.bebar.db.DataSource;
import com.renlavio.android.mobile.bebar.fragment.GroupChatFragment;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.ChatMessage;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.MentionUtils;
import com.renlavio.android.mobile.bebar.utils.Serializer;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager {

    private static final String TAG = "ChatManager_socket";
    private Context context;
    private SharedPreferences prefs;
    /**
     * Replaced as a whole by list_users events and edited in place by user_in and user_out;
     * setMGmode searches it for the meet-and-greet user and the group owner.
     */
    private List<Member> onlineMembers;
    /**
     * Static map from group id to socket, shared by all instances; user_in adds this group's
     * entry, disconnect removes it, and each constructor call swaps in a new empty map, dropping
     * entries recorded by earlier instances.
     */
    private static HashMap<Long, Socket> sockets;
    private IChatEvents chatEvents;
    private IGroupActivityOps groupActivityOps;
    private long groupId;
    private GroupChatFragment fragment;
    /**
     * The last six sent texts, oldest first, used by checkRules to spot repeated messages.
     */
    private ArrayList<String> lastMessages;
    /**
     * Milliseconds since the epoch of the last warning; it starts at zero, so the first warning
     * always shows a dialog instead of banning.
     */
    private long lastWarningTime;
    /**
     * Number of messages sent in the current six-second window; setTimer sets it to 1 and the
     * posted reset sets it back to 0.
     */
    private int counter = 0;
    /**
     * True while a six-second window started by setTimer is still open.
     */
    private boolean timer = false;
    private Activity activity;


    /**
     * Set by the tokenChat event and null until it arrives; before then, the key is computed over
     * the text "null-" followed by the socket token.
     */
    private String chatToken;

    private Socket socket;

    /**
     * The activity must implement both IChatEvents and IGroupActivityOps, or the casts below throw
     * ClassCastException.
     */
    public ChatManager(Context context, long groupId, GroupChatFragment fragment, Activity activity) {
        this.context = context;
        this.groupId = groupId;
        this.fragment = fragment;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        onlineMembers = new ArrayList<>();
        // Replaces the static map that getConnections exposes to other code.
        sockets = new HashMap<>();
        this.activity = activity;
        chatEvents = (IChatEvents) activity;
        groupActivityOps = (IGroupActivityOps) activity;
    }

    /**
     * Must run before any method that emits, because they all use the socket field without a null
     * check; if the URI is malformed, the exception is printed and the field keeps its earlier
     * value, which is null on a new instance.
     */
    public void initSocket() {
        try {
            socket = IO.socket(SocketConst.HOST_SOCKET + ":" + SocketConst.PORT_CHAT);
            IO.Options options = new IO.Options();
            // Limiting transports to websocket skips the client's HTTP long-polling transport.
            options.transports = new String[]{"websocket"};

            socket = IO.socket(SocketConst.HOST_SOCKET + ":" + SocketConst.PORT_CHAT,
                    options);
            // Listeners are registered before connect so the EVENT_CONNECT handler is already in
            // place for the first connection.
            setListeners();
            socket.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, not a copy; after a list_users event replaces the field, a reference
     * taken earlier no longer changes.
     */
    public List<Member> getOnlineMembers() {
        return onlineMembers;
    }

    /**
     * Handlers run on the socket client's own thread, which is why the meet-and-greet error toast
     * is posted with runOnUiThread. Event names that end in groupId only match this group's
     * traffic; the others, such as user_in and latest-messages, are not scoped by group in their
     * names.
     */
    private void setListeners() {
        //1. Connection to chat
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "connected");
                // Runs on every connect, including reconnects, so the server registers the user in
                // the group again each time.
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
                    JSONObject jsonObject = (JSONObject) args[0];
                    chatToken = jsonObject.getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).on("user_in", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "chat entered " + args[0]);
                // The socket is recorded when any user_in arrives, not only the current user's.
                sockets.put(groupId, socket);
                try {
                    JSONObject obj = new JSONObject(args[0].toString());
                    Long userId = obj.getLong("iduser");
                    // When the entering user is the current one, the group's unread count is
                    // cleared and its notification, with tag from Group.getNotificationTag and id
                    // 0, is cancelled.
                    if (prefs.getLong("userId", -1) == userId) {
                        DataSource.newInstance(context).setGroupUnreadMessages(groupId, 0);
                        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nMgr.cancel(Group.getNotificationTag(groupId), 0);
                    }

                    List<Member> joined = JsonParser.parseFollowersOnline(args[0].toString());
                    if (joined != null && joined.size() > 0) {
                        chatEvents.memberIn(joined.get(0));
                    }
                    // Removes the last entry with the same id before adding the new one, so a user
                    // who enters again is not listed twice; for example, [A(5), B(7)] plus user_in
                    // for 7 gives [A, B'].
                    for (int i = onlineMembers.size() - 1; i >= 0; i--) {
                        if (onlineMembers.get(i).getUserId() == userId) {
                            onlineMembers.remove(i);
                            break;
                        }
                    }
                    if (joined != null && joined.size() > 0)
                        onlineMembers.add(joined.get(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).on("list_users_" + groupId, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "list users " + args[0]);
                // The payload is parsed again and replaces the whole list, dropping earlier
                // user_in additions.
                onlineMembers = JsonParser.parseFollowersOnline(args[0].toString());
                chatEvents.onlineMembersLoaded(onlineMembers);

            }
        }).on("user_out", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "list users " + args[0]);
                // The payload is the bare user id as text, and every entry with that id is
                // removed.
                long outId = Long.parseLong(args[0].toString());
                chatEvents.memberOut(outId);
                for (int i = onlineMembers.size() - 1; i >= 0; i--) {
                    if (onlineMembers.get(i).getUserId() == outId)
                        onlineMembers.remove(i);
                }

            }
        }).on("banned", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "banned_user " + args[0]);
                try {
                    JSONObject jsonObject = new JSONObject(args[0].toString());
                    long bannedId = jsonObject.getLong("userId");
                    // Only a ban of the current user is reported; bans of other users are ignored
                    // here.
                    if (bannedId == prefs.getLong("userId", -1)) {
                        chatEvents.followerBanned();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }).on("recieve_chat_messages_" + groupId, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG + "message", args[0].toString());
                try {
                    // New messages are appended to the fragment, and Serializer.alterOrder is
                    // called for this group after each batch; any parse or UI exception is printed
                    // and the batch is lost.
                    ArrayList<ChatMessage> items = JsonParser.parseChatMessages(args[0].toString());
                    fragment.addMessages(items);
                    Serializer.alterOrder(groupId, context);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).on("latest-messages", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG + "LastMessages", args[0].toString());
                try {
                    ArrayList<ChatMessage> items = JsonParser.parseChatMessages(args[0].toString());
                    // Replaces the fragment's whole message list, whereas the group-scoped receive
                    // event only appends.
                    fragment.setMessages(items);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).on("recieve_broadcast_" + groupId, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG + "Admin says", args[0].toString());
                Publication bc = JsonParser.parseBroadcast(args[0].toString());
                fragment.showAdminMessage(bc);
            }
        }).on("recieve_pinboards_reply_" + groupId, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG + "Pin reply", args[0].toString());
                try {
                    ChatMessage item = JsonParser.parseChatContent(args[0].toString());
                    // A reply that could not be parsed, such as one with no sender, is dropped.
                    if (item != null) {
                        fragment.addMessage(item);
                        Serializer.alterOrder(groupId, context);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).on("delete_pinboard_" + groupId, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG + "delete pin", args[0].toString());
                try {
                    JSONObject obj = new JSONObject(args[0].toString());
                    long pinId = obj.getLong("id");
                    chatEvents.deletePublication(pinId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).on("recieve_pinboards_" + groupId, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG + "pin", args[0].toString());
                try {
                    ChatMessage item = JsonParser.parseChatContent(args[0].toString());
                    // A pin needs a sender and a resource type; a null resource throws inside this
                    // condition, and the catch below swallows it, so that pin is dropped too.
                    if (item != null
                            && item.getSender() != null
                            && item.getResource().getType() != null) {
                        fragment.addMessage(item);
                        Serializer.alterOrder(groupId, context);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }).on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "message: " + args[0].toString());
            }
        }).on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "connect error: " + args[0].toString());
            }
        }).on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "error: " + args[0].toString());
            }
        }).on("meet-and-greet-start", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "meet-and-greet-start: ");
                // The payload holds userId and duration, which setMGmode resolves against the
                // online list.
                setMGmode(args[0].toString());
            }
        }).on("meet-and-greet-end", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "meet-and-greet-end: ");
                chatEvents.cancelModeMG();
            }
        }).on("meet-and-greet-error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Utils.log(TAG, "meet-and-greet-error: ");
                // Toasts must be shown on the UI thread, and this handler runs on the socket
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.toast(context, R.string.cannot_start_mg, Toast.LENGTH_SHORT);
                    }
                });

            }
        });


    }

    /**
     * Requires initSocket to have run; it also removes this group's entry from the shared
     * connection map.
     */
    public void disconnect() {
        socket.disconnect();
        if (sockets.containsKey(groupId))
            sockets.remove(groupId);
    }

    private void enterGroup() {
        try {
            JSONObject json = new JSONObject();
            JSONObject data = new JSONObject();
            // Missing preferences fall back to an empty string for the tokens and to -1 for the
            // user id, and the user id is sent in two fields.
            data.put("token", prefs.getString("tokenSocket", ""));
            data.put("iduser", prefs.getLong("userId", -1));
            data.put("idbar", groupId);
            data.put("mesa", prefs.getLong("userId", -1));
            data.put("appToken", prefs.getString("FCM_token", ""));
            json.put("add_user", data);
            socket.emit("add_user", data);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The status code is passed through unchanged in idstate.
     */
    public void setStatus(int status) {
        try {
            JSONObject data = new JSONObject();
            data.put("idstate", status);
            data.put("token", prefs.getString("tokenSocket", ""));
            // The key is the MD5 of chatToken, a hyphen and the socket token; for example,
            // chatToken "abc" with tokenSocket "xyz" hashes "abc-xyz".
            data.put("key", md5(chatToken + "-" + prefs.getString("tokenSocket", "")));
            data.put("tokenChat", chatToken);

            socket.emit("update-state", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(String message) {
        // Trimming before the mentions are found keeps their start and end offsets aligned with
        // the text that is sent.
        message = message.trim();
        List<MentionUtils.Mention> mentions = new MentionUtils().getMentions(message);
        try {
            JSONObject data = new JSONObject();
            data.put("token", prefs.getString("tokenSocket", ""));
            data.put("rtext", message);
            // The mentions array is added only when at least one mention was found.
            if (mentions != null && mentions.size() > 0) {
                JSONArray ment = new JSONArray();
                for (MentionUtils.Mention m : mentions) {
                    JSONObject mj = new JSONObject();
                    mj.put("start", m.start);
                    mj.put("end", m.end);
                    ment.put(mj);
                }
                data.put("mentions", ment);
            }
            data.put("table", 0);
            data.put("tokenChat", chatToken);
            data.put("key", md5(chatToken + "-" + prefs.getString("tokenSocket", "")));
            data.put("userTable", groupId);

            socket.emit("sending-message", data);
            // The checks run after the emit, so a message that triggers a warning or ban has
            // already been sent.
            checkRules(message);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike setStatus and sendMessage, this payload carries no MD5 key.
     */
    public void banUser(long bannedUserId) {
        try {
            JSONObject data = new JSONObject();
            data.put("token", prefs.getString("tokenSocket", ""));
            data.put("iduser", bannedUserId);
            data.put("tokenChat", chatToken);
            data.put("userTable", groupId);
            socket.emit("erase-user", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The duration is sent in seconds; the server answers with meet-and-greet-start or
     * meet-and-greet-error, both handled in setListeners.
     */
    public void meetAndGreetMode(int seconds) {
        try {
            JSONObject data = new JSONObject();
            data.put("duration", seconds);
            socket.emit("meet-and-greet", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void cancelModeMG() {
        socket.emit("meet-and-greet-end");
    }

    /**
     * Two independent checks. Typing speed: the first message starts a six-second window with
     * counter 1, and each later message in it adds one; the sixth message in one window (counter
     * 6) warns, and so does every later one in that window. Repeats: a message warns when three
     * identical texts are already among the last six stored.
     */
    private void checkRules(String message) {
        if (lastMessages == null)
            lastMessages = new ArrayList<>(6);

        ///typing speed
        if (counter == 0
                && !timer) {
            setTimer();
        } else {
            counter++;
            // Example: six messages within six seconds give counter values 1, 2, 3, 4, 5, 6, and
            // the sixth shows the fast-typing warning.
            if (counter >= 6 && timer) { //show warning message
                showWarningDialog(context.getString(R.string.fast_typing));
            }
        }

        ///repeating words
        int duplicates = 0;
        // Only the six earlier texts are compared, before the current one is stored, so sending
        // "hi" four times in a row warns on the fourth.
        for (String s : lastMessages) {
            if (s.equals(message)) {
                duplicates++;
                if (duplicates >= 3) {
                    showWarningDialog(context.getString(R.string.spam_typing));
                    break;
                }
            }
        }

        // Adding and then trimming keeps at most six texts, discarding the oldest.
        lastMessages.add(message);
        if (lastMessages.size() > 6)
            lastMessages.remove(0);
    }

    private void showWarningDialog(String body) {
        // A dialog is shown when 15 minutes have passed since the last warning, when no admin is
        // known, or when the current user is the admin; otherwise, a non-admin's second warning
        // within 15 minutes bans them.
        if (lastWarningTime + TimeUnit.MINUTES.toMillis(15) < System.currentTimeMillis()
                || groupActivityOps.getAdmin() == null
                || prefs.getLong("userId", -1) == groupActivityOps.getAdmin().getId()) {
            AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                    .setCancelable(false)
                    .setTitle(context.getString(R.string.warning))
                    .setMessage(body)
                    .setPositiveButton(context.getString(R.string.ok), null)
                    .create();
            if (!dialog.isShowing())
                dialog.show();
        } else
            banSelf();
        // Updated whether a dialog was shown or a ban was started, so each warning restarts the
        // 15-minute window.
        lastWarningTime = System.currentTimeMillis();
    }

    /**
     * Admins and groups without a known admin are never banned here.
     */
    private void banSelf() {
        if (groupActivityOps.getAdmin() != null
                && prefs.getLong("userId", -1) != groupActivityOps.getAdmin().getId()) {
            // Sets ban status 2 for the current user in this group; on success, the user is told
            // and the group activity finishes with a result.
            HttpClient.getInstance(context).setUserBanStatus(
                    prefs.getLong("userId", -1),
                    groupId,
                    2,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            Utils.toast(context, context.getString(R.string.banned_in_group_violation));
                            groupActivityOps.finishWithResult();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] errorResponse, Throwable throwable) {
                            // Status 0 means no HTTP response arrived, so the request is repeated
                            // by calling banSelf again; any other failure code ends the attempt.
                            if (statusCode == 0) {
                                banSelf();
                            }
                        }
                    });
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so checkRules, and with it sendMessage,
     * must be called on a thread that has one, such as the UI thread.
     */
    private void setTimer() {
        counter = 1;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                counter = 0;
                timer = false;
            }
        }, 6000);
        // Set after posting; the posted reset clears both counter and timer six seconds later.
        timer = true;
    }

    /**
     * Chained HTTP calls: create the message, pin it to this group using the returned message id,
     * then hand the pin JSON to sendBroadcast and report the pin id. A failure at any step is
     * ignored, and the chain stops there.
     */
    public void sendAdminMessage(String message) {
        final HttpClient http = HttpClient.getInstance(context);
        // Uses the "token" preference, not the socket token used by the socket emits.
        http.createMessage(prefs.getString("token", ""),
                -1L,
                message, new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        if (bytes != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(new String(bytes));
                                final long mesId = jsonObject.getLong("id");
                                http.createPin(prefs.getString("token", ""),
                                        mesId,
                                        prefs.getLong("userId", -1),
                                        groupId,
                                        new AsyncResponseHandler() {
                                            @Override
                                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                                try {
                                                    JSONObject pinJson = new JSONObject(new String(bytes));
                                                    sendBroadcast(pinJson);
                                                    // Runs right after sendBroadcast starts its request,
                                                    // so the activity learns of the broadcast before the
                                                    // broadcast request completes.
                                                    chatEvents.setNewBroadcast(pinJson.getLong("id"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                                            }
                                        });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });
    }


    /**
     * After the HTTP call sets the pin as the group's broadcast, two socket events follow:
     * sending-broadcast with the raw pin JSON, then sending-pinboard built by
     * notifyAboutBroadcast.
     */
    private void sendBroadcast(final JSONObject pinJSON) {
        try {
            HttpClient.getInstance(context).setGroupBroadcast(
                    prefs.getString("token", ""),
                    groupId,
                    pinJSON.getLong("id"),
                    new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            socket.emit("sending-broadcast", pinJSON);
                            notifyAboutBroadcast(JsonParser.parseBroadcast(pinJSON.toString()),
                                    groupActivityOps.getBar());
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hex-encodes the MD5 of the string's bytes in the platform default charset, and returns an
     * empty string if MD5 is unavailable.
     */
    private String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns negative bytes into 0 to 255; bytes below 0x10 give a
                // single digit, such as 0x0A giving "a", so the result can be shorter than 32
                // characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Creates the map on demand if no ChatManager has been constructed yet, and returns the live
     * shared map.
     */
    public static Map<Long, Socket> getConnections() {
        if (sockets == null)
            sockets = new HashMap<>();
        return sockets;
    }

    private void notifyAboutBroadcast(Publication pub, Group group) {
        // Nothing is sent while the socket is disconnected.
        if (socket.connected()) {
            JSONObject obj = new JSONObject();
            JSONObject pin = new JSONObject();
            JSONObject resource = new JSONObject();
            JSONObject bar = new JSONObject();
            JSONObject sender = new JSONObject();

            try {
                // The resource fields are sent as explicit JSON nulls.
                resource.put("url_petition", JSONObject.NULL);
                resource.put("url_iframe", JSONObject.NULL);
                resource.put("description", JSONObject.NULL);
                resource.put("title", JSONObject.NULL);
                resource.put("thumbnail", JSONObject.NULL);
                resource.put("type", JSONObject.NULL);
                resource.put("path", JSONObject.NULL);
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
                // Paths use the lowercased group name and id; for example, group "Jazz" with id 42
                // gives "/en/group/jazz_42.html".
                bar.put("urlProfile",
                        "/en/group_profile/" + group.getName().toLowerCase() + "_" + group.getId() + ".html");
                bar.put("urlChat", "/en/group/" + group.getName().toLowerCase() + "_" + group.getId() + ".html");
                bar.put("avatar", new JSONObject().put("medium", group.getMediumImage()));
                // JSONObject.put with a Java null removes the key, so cover and creationDate are
                // left out, unlike the explicit JSON nulls above.
                bar.put("cover", null);
                bar.put("creationDate", null);
                pin.put("bar", bar);

                pin.put("id", pub.getId());
                pin.put("creationDate", System.currentTimeMillis());


                sender.put("id", prefs.getLong("userId", -1));
                sender.put("slug", prefs.getString("userSlug", ""));
                sender.put("avatar", prefs.getString("userAvatarUrl", "")
                );
                sender.put("username", prefs.getString("username", "")
                );
                sender.put("firstname", prefs.getString("firstname", "")
                );
                sender.put("secondname", prefs.getString("secondname", "")
                );
                sender.put("isMobile", false);
                // First and second names are joined without a separator; for example, "Al", "Bo"
                // and id 7 give "/en/AlBo_7.html".
                sender.put("urlProfile", "/en/" + prefs.getString("firstname", "")
                        + prefs.getString("secondname", "")
                        + "_" + prefs.getLong("userId", -1) + ".html");

                obj.put("pin", pin);
                obj.put("sender", sender);
                // Sent along with the sending-broadcast emit made in sendBroadcast.
                socket.emit("sending-pinboard", obj);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public boolean isConnected() {
        // Null-safe, so it can be called before initSocket.
        return socket != null && socket.connected();
    }


    /**
     * Resolves the meet-and-greet user and the group owner from the online list and passes both,
     * with the duration, to the activity.
     */
    private void setMGmode(String response) {
        long ownerId = groupActivityOps.getBar().getAdminId();
        try {
            JSONObject jsonObject = new JSONObject(response);
            Member member = new Member();
            Member owner = null;
            // If the user is not online, a new Member holding only the user id is passed; if the
            // owner is not online, owner is null. Later matches overwrite earlier ones.
            if (onlineMembers != null && onlineMembers.size() > 0) {
                for (int i = 0; i < onlineMembers.size(); i++) {
                    if (onlineMembers.get(i).getUserId() == jsonObject.getLong("userId"))
                        member = onlineMembers.get(i);
                    if (onlineMembers.get(i).getUserId() == ownerId)
                        owner = onlineMembers.get(i);
                }

            }
            member.setUserId(jsonObject.getLong("userId"));
            chatEvents.setUserMG(owner, member, jsonObject.getInt("duration"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
