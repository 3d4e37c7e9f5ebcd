/*
 * Robolectric tests of group chat in group 1: the app's GroupActivity runs as the signed-in user,
 * and other members join as raw socket.io clients that record what they hear. open waits until the
 * chat manager lists online members and the send button is wired. peer() waits until its own join
 * is acknowledged with the member list. chat, row and online find views in the running screen; row
 * lays out the members list first so that its children exist. The last tests build
 * ChatMessagesAdapter directly on a plain Activity to check how messages are bound.
 */
package com.renlavio.android.mobile.bebar.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.adapter.ChatMessagesAdapter;
import com.renlavio.android.mobile.bebar.adapter.SuggestMentionAdapter;
import com.renlavio.android.mobile.bebar.fragment.GroupChatFragment;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.ChatMessage;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.model.Resource;
import com.renlavio.android.mobile.bebar.utils.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cz.msebera.android.httpclient.Header;
import io.socket.client.IO;
import io.socket.client.Socket;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import uk.co.deanwild.flowtextview.FlowTextView;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Group chat over the stand-in's socket: the app's GroupActivity as ana (owner of group 1), other members as raw clients. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null in
     * tests that never build GroupActivity.
     */
    private ActivityController<GroupActivity> screen;
    private final List<Socket> peers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.signIn(1);
    }

    @After
    public void tearDown() {
        for (Socket s : peers) s.disconnect();
        // The screen is torn down after the peers disconnect and before the backend stops.
        if (screen != null) screen.pause().stop().destroy();
        TestBackend.stop();
    }

    private GroupActivity open() throws Exception {
        screen = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("barId", 1L)).setup();
        GroupActivity a = screen.get();
        // Reads chatManager directly. The wait ends only when it exists, has at least one online
        // member and the send button has a click listener.
        TestBackend.waitFor(() -> a.chatManager != null && !a.chatManager.getOnlineMembers().isEmpty()
                && a.findViewById(R.id.sendBtn).hasOnClickListeners());
        return a;
    }

    /** A raw socket.io client that joins group 1 as a seeded user and records what it hears. */
    private Map<String, List<String>> peer(long user, String tokenSocket) throws Exception {
        Map<String, List<String>> heard = new ConcurrentHashMap<>();
        IO.Options o = new IO.Options();
        o.transports = new String[]{"websocket"};
        o.forceNew = true;
        Socket s = IO.socket(SocketConst.HOST_SOCKET + ":" + SocketConst.PORT_CHAT, o);
        // Listeners are registered before connect; each one stores the first argument as a string
        // under its event name.
        for (String e : new String[]{"latest-messages", "recieve_chat_messages_1", "recieve_broadcast_1", "banned", "meet-and-greet-start", "list_users_1"})
            s.on(e, args -> heard.computeIfAbsent(e, k -> new CopyOnWriteArrayList<>()).add(String.valueOf(args[0])));
        // The table number ("mesa") is set to the user's id.
        JSONObject join = new JSONObject().put("token", tokenSocket).put("iduser", user).put("idbar", 1).put("mesa", user);
        s.on(Socket.EVENT_CONNECT, args -> s.emit("add_user", join));
        peers.add(s);
        s.connect();
        // "list_users_1" arriving shows the join was accepted.
        TestBackend.waitFor(() -> heard.containsKey("list_users_1"));
        return heard;
    }

    private static String text(ListAdapter list, int i) {
        return ((ChatMessage) list.getItem(i)).getText();
    }

    private static View chat(GroupActivity a) {
        List<Fragment> all = a.getSupportFragmentManager().getFragments();
        for (Fragment f : all == null ? new ArrayList<Fragment>() : all)
            if (f instanceof GroupChatFragment) return f.getView();
        return null;
    }

    /** The member row with that name, after laying the list out, or null. */
    private static View row(GroupActivity a, String name) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler_members);
        // An exact 1080 by 3000 size makes the RecyclerView create child rows; without it
        // getChildCount would be 0.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(3000, EXACTLY));
        rv.layout(0, 0, 1080, 3000);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (name.equals(((TextView) rv.getChildAt(i).findViewById(R.id.tvUserName)).getText().toString())) return rv.getChildAt(i);
        return null;
    }

    private static boolean online(GroupActivity a, String name) {
        View row = row(a, name);
        // False when the row is missing or its online dot is hidden.
        return row != null && row.findViewById(R.id.ivDotOnline).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sentMessageReachesEveryoneInTheGroupAndTheNextToJoin() throws Exception {
        GroupActivity a = open();
        Map<String, List<String>> ben = peer(2, "sock-ben");
        ((EditText) chat(a).findViewById(R.id.messageET)).setText("  see you at 9 @ben ");
        chat(a).findViewById(R.id.sendBtn).performClick();

        ListAdapter list = ((StickyListHeadersListView) a.findViewById(R.id.list)).getAdapter();
        TestBackend.waitFor(() -> list.getCount() == 1 && ben.containsKey("recieve_chat_messages_1"));
        assertEquals("see you at 9 @ben", text(list, 0));
        List<ChatMessage> got = JsonParser.parseChatMessages(ben.get("recieve_chat_messages_1").get(0));
        assertEquals("see you at 9 @ben", got.get(0).getText());
        assertEquals("ana", got.get(0).getSender().getName());
        // The "@ben" mention is sent as user id 2.
        assertEquals(2L, got.get(0).getMentions().get(0).userId);

        // Carla joins only after the message, so it reaches her in the "latest-messages" backlog.
        Map<String, List<String>> carla = peer(3, "sock-carla");
        assertEquals("see you at 9 @ben", JsonParser.parseChatMessages(carla.get("latest-messages").get(0)).get(0).getText());
    }

    @Test
    public void adminBroadcastShowsInTheGroup() throws Exception {
        GroupActivity a = open();
        Map<String, List<String>> ben = peer(2, "sock-ben");
        View chat = chat(a);
        ((EditText) chat.findViewById(R.id.messageET)).setText("Jam session at 10");
        // R.id.ibContent is tapped before send; the test expects the result as a broadcast, shown
        // in R.id.tvAdminMsg and heard as "recieve_broadcast_1".
        chat.findViewById(R.id.ibContent).performClick();
        chat.findViewById(R.id.sendBtn).performClick();

        FlowTextView shown = (FlowTextView) chat.findViewById(R.id.tvAdminMsg);
        // FlowTextView's text is read through reflection on its private "text" field.
        java.lang.reflect.Field text = FlowTextView.class.getDeclaredField("text");
        text.setAccessible(true);
        TestBackend.waitFor(() -> text.get(shown).toString().trim().equals("Jam session at 10") && ben.containsKey("recieve_broadcast_1"));
        assertEquals("Jam session at 10", JsonParser.parseBroadcast(ben.get("recieve_broadcast_1").get(0)).getMessage().getText());
    }

    @Test
    public void arrivingMemberShowsOnlineAndBannedMemberIsErased() throws Exception {
        GroupActivity a = open();
        // Tapping the group header brings up the members list.
        chat(a).findViewById(R.id.layoutGroup).performClick();
        TestBackend.waitFor(() -> row(a, "ben") != null);
        // Ben is listed but offline until his client joins.
        assertTrue(!online(a, "ben"));
        Map<String, List<String>> ben = peer(2, "sock-ben");
        TestBackend.waitFor(() -> online(a, "ben"));

        row(a, "ben").performLongClick();
        a.findViewById(R.id.tvBanUser).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> ben.containsKey("banned") && !online(a, "ben"));
        // The banned client is told its own user id, 2.
        assertEquals(2L, new JSONObject(ben.get("banned").get(0)).getLong("userId"));
    }

    @Test
    public void bannedMemberIsSentOutOfTheChat() throws Exception {
        // Signs in as ben instead, replacing the sign-in from setUp.
        TestBackend.signIn(2);
        GroupActivity a = open();
        peer(1, "sock-ana");
        // the admin's own client emits erase-user after the ban, as GroupActivity.notifyABoutBan does
        peers.get(0).emit("erase-user", new JSONObject().put("token", "sock-ana").put("iduser", 2).put("userTable", 1));
        // The screen finishes on its own once it hears the erase event for user 2.
        TestBackend.waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.banned_in_group), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerStartsMeetAndGreetWithAnOnlineMember() throws Exception {
        GroupActivity a = open();
        Map<String, List<String>> ben = peer(2, "sock-ben");
        CheckBox mg = (CheckBox) chat(a).findViewById(R.id.ibMG);
        // Two online members, ana and ben, must be known before the dialog can offer ben.
        TestBackend.waitFor(() -> mg.getVisibility() == View.VISIBLE && a.chatManager.getOnlineMembers().size() == 2);
        mg.performClick();
        // R.id.btnDone confirms the member choice in the meet-and-greet dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDone).performClick();

        ListAdapter list = ((StickyListHeadersListView) chat(a).findViewById(R.id.list)).getAdapter();
        TestBackend.waitFor(() -> mg.isChecked() && list.getCount() == 1);
        // The chat gets one line built from R.string.message_mg with 1, 0 and "ben".
        assertEquals(a.getString(R.string.message_mg, 1, 0, "ben"), text(list, 0));
        assertEquals(2L, new JSONObject(ben.get("meet-and-greet-start").get(0)).getLong("userId"));
    }

    @Test
    public void aLiveReplyWithNoSenderIsDroppedAndOneWithASenderIsShown() throws Exception {
        GroupActivity a = open();
        JSONObject reply = new JSONObject("{\"pin\": {\"id\": 1, \"creationDate\": 1}, \"comment\": \"hi\", \"creationDate\": 1}");
        // sent is a copy made through toString, so reply keeps no sender while sent gains one.
        JSONObject sent = new JSONObject(reply.toString()).put("sender", new JSONObject("{\"id\": 2, \"username\": \"ben\", \"avatar\": {}}"));
        // The app's own socket for group 1, looked up by group id.
        Socket s = ChatManager.getConnections().get(1L);
        // the socket's own thread hears the reply, as it does for one the server sends
        Thread heard = new Thread(() -> {
            // Calls every listener the app registered with both payloads in order: first without a
            // sender, then with one.
            for (io.socket.emitter.Emitter.Listener l : s.listeners("recieve_pinboards_reply_1")) {
                l.call(reply);
                l.call(sent);
            }
        });
        heard.start();
        // Joining makes sure both calls have finished before the test polls the list.
        heard.join();
        ListAdapter list = ((StickyListHeadersListView) a.findViewById(R.id.list)).getAdapter();
        // Only one row appears: the reply without a sender adds none.
        TestBackend.waitFor(() -> list.getCount() == 1);
        assertEquals("hi", text(list, 0));
    }

    @Test
    public void groupOpenedFromItsTileSuggestsMembersForAMention() throws Exception {
        // One-element array so the response handler can hand the parsed group back to the test
        // thread.
        Group[] tile = new Group[1];
        HttpClient.getInstance(RuntimeEnvironment.getApplication()).getGroup(1, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                tile[0] = JsonParser.parseGroup(new String(body));
            }
        });
        TestBackend.waitFor(() -> tile[0] != null);
        // Opened with the parsed group in "bar", not with a "barId".
        screen = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("bar", (Parcelable) tile[0])).setup();
        GroupActivity a = screen.get();
        // a mention is looked up among the loaded members, so type once they are there
        TestBackend.waitFor(() -> chat(a) != null && a.findViewById(R.id.recycler_members) != null && row(a, "ben") != null);
        ((EditText) chat(a).findViewById(R.id.messageET)).append("@b");
        RecyclerView suggestions = (RecyclerView) chat(a).findViewById(R.id.recyclerSuggestions);
        // the suggestions always end with a footer row
        TestBackend.waitFor(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getAdapter().getItemCount() > 1);
        // The first suggestion for "@b" is ben.
        assertEquals("ben", ((SuggestMentionAdapter) suggestions.getAdapter()).getItem(0).getName());
    }

    private static ChatMessage message(long sender, String avatar, String text, Resource resource) {
        // Every sender gets the name "ben" and the same value for both ids; only the avatar and
        // text differ per call.
        return new ChatMessage(new Member(sender, sender, "ben", avatar), System.currentTimeMillis(), text, "message", resource);
    }

    @Test
    public void aLinkWithoutTitleShowsItsDescriptionAndAnImageWithoutUrlShowsNoPreview() throws Exception {
        // A plain Activity is enough as the adapter's context; no chat screen is needed.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ChatMessage> items = new ArrayList<>();
        // The first message has no text of its own; the link resource carries "Jazz night at 9",
        // which must be what R.id.msgTV shows.
        items.add(message(2, "a-ben.png", null, new Resource(1, "link", null, "Jazz night at 9", "web", "http://127.0.0.1/jazz", null, "http://127.0.0.1/t.png", null, null)));
        // An image resource with every other field null must hide the R.id.previewIV preview.
        items.add(message(2, "a-ben.png", "look", new Resource(2, "image", null, null, null, null, null, null, null, null)));
        ChatMessagesAdapter adapter = new ChatMessagesAdapter(items, screen);
        FrameLayout parent = new FrameLayout(screen);

        View link = adapter.getView(0, null, parent);
        assertEquals("Jazz night at 9", ((TextView) link.findViewById(R.id.msgTV)).getText().toString().trim());
        View image = adapter.getView(1, null, parent);
        assertEquals(View.GONE, image.findViewById(R.id.previewIV).getVisibility());
        // A link message with its own text keeps that text in R.id.msgTV.
        items.add(message(2, "a-ben.png", "jazz.example", new Resource(3, "link", null, null, "web", "http://127.0.0.1/jazz", null, "http://127.0.0.1/t.png", null, null)));
        assertEquals("jazz.example", ((TextView) adapter.getView(2, null, parent).findViewById(R.id.msgTV)).getText().toString());
    }

    @Test
    public void aNewMessageGivesItsAvatarToEarlierMessagesThatHadNone() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ChatMessage> items = new ArrayList<>();
        items.add(message(2, null, "hi", null));
        ChatMessagesAdapter adapter = new ChatMessagesAdapter(items, screen);
        // addItem fills in the avatar of the earlier message from user 2 that had none.
        adapter.addItem(message(2, "a-ben.png", "there", null));
        assertEquals("a-ben.png", items.get(0).getSender().getAvatar());

        items.add(message(3, null, "hello", null));
        // addItems does the same for user 3's earlier message, at index 2.
        adapter.addItems(new ArrayList<>(Collections.singletonList(message(3, "a-carla.png", "all", null))));
        assertEquals("a-carla.png", items.get(2).getSender().getAvatar());
    }

    @Test
    public void aTappedSenderNameCanBeTappedAgainOnceTheProfileAnswers() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ChatMessage> items = new ArrayList<>();
        items.add(message(2, "a-ben.png", "hi", null));
        View row = new ChatMessagesAdapter(items, screen).getView(0, null, new FrameLayout(screen));
        View name = row.findViewById(R.id.senderTV);
        // The sender's name is disabled as soon as it is tapped.
        name.performClick();
        assertFalse(name.isEnabled());
        // The name is enabled again once the profile request has answered, which allows another
        // tap.
        TestBackend.waitFor(name::isEnabled);
    }
}
