/*
 * Tests the private chats tab and the private chat screen for signed-in user 1 through Robolectric
 * and the test backend. openChats launches the home activity, waits until the chats list holds
 * three chats, and switches the welcome fragment to tab 1. open() taps a view and builds the
 * PrivateChatActivity it started. messages() reads that activity's list as text. The tests cover
 * the list, the friends picker, reading and sending, a push message, recreation, drafts, an empty
 * chat, a chat the server disabled, and caching more than one page of chats.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.RealTabs;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.activity.HomeActivity;
import com.renlavio.android.mobile.bebar.activity.PrivateChatActivity;
import com.renlavio.android.mobile.bebar.fcm.MessagingService;
import com.renlavio.android.mobile.bebar.model.PrivateMessage;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.PrivateChatsManager;
import com.renlavio.android.mobile.bebar.utils.Serializer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.Store;

import static com.renlavio.android.mobile.bebar.StartApp.fragment;
import static com.renlavio.android.mobile.bebar.StartApp.launch;
import static com.renlavio.android.mobile.bebar.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J40 the private chats tab and J41 a private chat, as ana (1): ben (2) and gia (7) are friends, dan (4) is not. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class PrivateChatsTest {

    // The backend's data store, which tests edit and read to check what reached the server.
    private Store store;
    private HomeActivity home;
    private View tab;

    @Before
    public void openChats() throws Exception {
        store = TestBackend.signIn(1).store();
        home = (HomeActivity) launch();
        tab = fragment(home, HomeWelcomeFragment.class).getView();
        // The adapter is null until the chats list exists, so both checks are needed before the
        // count; tab 1 is then opened.
        until(() -> adapter(R.id.lvChats) != null && adapter(R.id.lvChats).getCount() == 3);
        ((TabWidget) tab.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    private ListAdapter adapter(int list) {
        ListView lv = (ListView) tab.findViewById(list);
        // Returns null while the list view is not yet in the layout.
        return lv == null ? null : lv.getAdapter();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the view and opens the private chat it starts. */
    private PrivateChatActivity open(View tapped) throws Exception {
        tapped.performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        // The tap only records the intent, so the chat activity is built and set up from it.
        return Robolectric.buildActivity(PrivateChatActivity.class, chat).setup().get();
    }

    private static List<String> messages(PrivateChatActivity chat) {
        ListAdapter list = ((StickyListHeadersListView) chat.findViewById(R.id.list)).getAdapter();
        List<String> texts = new ArrayList<>();
        // The list's adapter may be missing before the first page arrives, which gives an empty
        // result.
        for (int i = 0; list != null && i < list.getCount(); i++) texts.add(((PrivateMessage) list.getItem(i)).getMessage());
        return texts;
    }

    @Test
    public void listsMyChatsAndStartsOneWithAFriend() throws Exception {
        ListView chats = (ListView) tab.findViewById(R.id.lvChats);
        until(() -> chats.getChildCount() == 3);
        assertEquals("ben", text(chats.getChildAt(0), R.id.tvFriendName));
        assertEquals("Bring the sax", text(chats.getChildAt(0), R.id.tvLastMessage));
        // The chat with user 2 has two unread messages; the chat with user 4, who is not a friend,
        // is third.
        assertEquals("2", text(chats.getChildAt(0), R.id.tvUnreadCount));
        assertEquals("dan", text(chats.getChildAt(2), R.id.tvFriendName));
        chats.getChildAt(0).performClick();
        Intent withBen = shadowOf(home).getNextStartedActivity();
        assertEquals(2, ((User) withBen.getParcelableExtra("user")).getId());
        // The chat with user 2 is private group 100.
        assertEquals(100, withBen.getLongExtra("groupId", 0));

        // Tapping the header shows the friends list with the two friends.
        tab.findViewById(R.id.header).performClick();
        ListView friends = (ListView) tab.findViewById(R.id.lvFriends);
        until(() -> friends.getChildCount() == 2);
        ((EditText) tab.findViewById(R.id.etFilter)).setText("gi");
        // The filter "gi" leaves only the friend named gia.
        until(() -> friends.getChildCount() == 1);
        // The add button on the friend row opens the chat, and the wait is for its history to
        // show.
        PrivateChatActivity withGia = open(friends.getChildAt(0).findViewById(R.id.ivAddFriend));
        until(() -> messages(withGia).contains("Sure, see you there"));
        assertEquals("gia", text(withGia.getWindow().getDecorView(), R.id.tvPartnerName));
    }

    @Test
    public void aChatShowsItsHistoryAsReadAndSendsAndReceives() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        until(() -> prefs.getLong("messages_num", 0) == 3); // 2 from ben, 1 from dan
        ListView chats = (ListView) tab.findViewById(R.id.lvChats);
        until(() -> chats.getChildCount() == 3);
        PrivateChatActivity chat = open(chats.getChildAt(0));
        // Opening the chat with user 2 loads its four messages, oldest first.
        until(() -> messages(chat).size() == 4);
        assertEquals(Arrays.asList("Hi Ana!", "Hi Ben, how are you?", "Jam tonight?", "Bring the sax"), messages(chat));
        // Reading this chat clears its two unread messages, leaving the one from user 4 out of 3.
        assertEquals(1, prefs.getLong("messages_num", -1));
        // The server's last_read for user 1 in group 100 must reach the date of pin 33.
        assertTrue(store.member(100, 1).getLong("last_read") >= store.get("pins", 33).getLong("creation_date"));

        ((EditText) chat.findViewById(R.id.messageET)).setText("On my way");
        chat.findViewById(R.id.sendBtn).performClick();
        until(() -> messages(chat).size() == 5);
        assertEquals("On my way", messages(chat).get(4));
        // Sending adds the message to the list, empties the field and stores one message on the
        // server.
        assertEquals("", ((EditText) chat.findViewById(R.id.messageET)).getText().toString());
        assertEquals(1, store.where("messages", "text", "On my way").size());

        // A push of type private_message for group 100 from user 2 must be appended to the open
        // chat.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage.Builder("ana").addData("type", "private_message")
                .addData("groupId", "100").addData("senderId", "2").addData("message", "Great").build());
        until(() -> messages(chat).size() == 6 && "Great".equals(messages(chat).get(5)));
    }

    @Test
    public void aChatRecreatedByARotationShowsItOnce() throws Exception {
        ListView chats = (ListView) tab.findViewById(R.id.lvChats);
        until(() -> chats.getChildCount() == 3);
        chats.getChildAt(0).performClick();
        // The controller is kept so the activity can be recreated as on rotation.
        ActivityController<PrivateChatActivity> chat = Robolectric.buildActivity(PrivateChatActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        until(() -> messages(chat.get()).size() == 4);
        chat.recreate();
        until(() -> messages(chat.get()).size() == 4);
        // After recreation the history still shows four messages, and only one PrivateChatFragment
        // exists.
        assertEquals(1, chat.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PrivateChatFragment).count());
    }

    @Test
    public void textTypedWhileAMessageIsSentStaysAsADraft() throws Exception {
        ListView chats = (ListView) tab.findViewById(R.id.lvChats);
        until(() -> chats.getChildCount() == 3);
        PrivateChatActivity chat = open(chats.getChildAt(0));
        until(() -> messages(chat).size() == 4);
        EditText field = (EditText) chat.findViewById(R.id.messageET);
        field.setText("On my way");
        chat.findViewById(R.id.sendBtn).performClick();
        // Text typed while the send is in flight.
        field.setText("On my way, and");
        until(() -> messages(chat).size() == 5);
        // LAST_MESSAGE holds the sent text, while the field keeps the newer text as a draft.
        assertEquals("On my way", PrivateChatActivity.LAST_MESSAGE);
        assertEquals("On my way, and", field.getText().toString());
    }

    @Test
    public void aChatWithoutMessagesOpens() throws Exception {
        ListView chats = (ListView) tab.findViewById(R.id.lvChats);
        until(() -> chats.getChildCount() == 3);
        // Deleting every pin of group 100 leaves the chat with no messages on the server.
        store.table("pins").values().removeIf(p -> p.optLong("bar") == 100);
        // Taken before opening, so last_read at or after it shows the chat reported a read on
        // open.
        long opened = System.currentTimeMillis();
        PrivateChatActivity chat = open(chats.getChildAt(0));
        // the server has been asked for the page and the answer has been shown
        until(() -> store.member(100, 1).optLong("last_read") >= opened && chat.findViewById(R.id.pbChat).getVisibility() == View.GONE);
        assertTrue(messages(chat).isEmpty());
    }

    @Test
    public void aChatTheServerHasDisabledWarnsAndRefusesMessages() throws Exception {
        ListView chats = (ListView) tab.findViewById(R.id.lvChats);
        until(() -> chats.getChildCount() == 3);
        // The third chat, with user 4, is one the server has disabled.
        PrivateChatActivity chat = open(chats.getChildAt(2));
        TextView warning = (TextView) chat.findViewById(R.id.tvWarningPm);
        until(() -> warning.isShown());
        // The warning names user 4 through the private_chat_disabled string.
        assertEquals(chat.getString(R.string.private_chat_disabled, "dan"), warning.getText().toString());

        ((EditText) chat.findViewById(R.id.messageET)).setText("Hello?");
        chat.findViewById(R.id.sendBtn).performClick();
        // Sending shows the error_message toast instead of posting.
        until(() -> chat.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()));
        // The list keeps its single message, and nothing reaches the server.
        assertEquals(1, messages(chat).size());
        assertTrue(store.where("messages", "text", "Hello?").isEmpty());
    }

    @Test
    public void aLaterRefreshCachesEveryPageOfChats() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        until(() -> prefs.getLong("chats_update_time", 0) > 0); // the first refresh found one page
        long now = System.currentTimeMillis();
        // The eight new chats join the three seeded ones.
        for (long id = 9001; id <= 9008; id++) { // 11 chats: two pages of 10
            store.table("users").put(id, new JSONObject().put("id", id).put("username", "pal" + id).put("avatar", ""));
            // Each chat is a type-3 group owned by user 1, with a follower row for each side and
            // one pinned message.
            store.table("bars").put(id, new JSONObject().put("id", id).put("name", "ana & pal").put("type", 3).put("category", 8)
                    .put("owner", 1).put("avatar", "").put("creation_date", now).put("publish", 2));
            store.table("followers").put(id, new JSONObject().put("id", id).put("bar", id).put("user", 1).put("admin", true).put("last_read", now));
            // Partner rows use id + 100 (e.g. 9101 for chat 9001) so they do not overwrite user
            // 1's rows keyed by id.
            store.table("followers").put(id + 100, new JSONObject().put("id", id + 100).put("bar", id).put("user", id).put("admin", false).put("last_read", now));
            store.table("messages").put(id, new JSONObject().put("id", id).put("text", "hello").put("attachment", 0));
            store.table("pins").put(id, new JSONObject().put("id", id).put("message", id).put("sender", id).put("bar", id)
                    .put("creation_date", now).put("view_count", 0).put("repin_count", 0).put("parent", 0));
        }
        // Resetting the update time to 0, its value before any refresh, makes the next call
        // refresh the whole list.
        prefs.edit().putLong("chats_update_time", 0).commit();
        // A one-element array lets the callback lambda set the flag.
        final boolean[] done = {false};
        PrivateChatsManager.getInstance(home).cachePrivateChats(msg -> done[0] = true);
        until(() -> done[0]);
        // All 11 chats, across both pages, must be in the cache.
        assertEquals(11, Serializer.getChatsCache(home).size());
    }
}
