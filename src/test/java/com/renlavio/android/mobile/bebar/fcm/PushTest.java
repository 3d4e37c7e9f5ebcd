/*
 * Drives MessagingService with hand-built FCM payloads and checks where each one lands. A tapped
 * notification opens HomeActivity, which then starts the private chat or the group screen; a
 * message for the chat on screen goes straight into its list; and the chats list on the home
 * screen is refreshed. Each test signs in user 1 against TestBackend first and stops the backend
 * afterwards. Notifications and started activities are read through Robolectric shadows.
 */
package com.renlavio.android.mobile.bebar.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.RealTabs;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.HomeActivity;
import com.renlavio.android.mobile.bebar.activity.PrivateChatActivity;
import com.renlavio.android.mobile.bebar.model.PrivateMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J49 opening a push from the tray and J41 a private message arriving while the chats list is open; ana (1) gets them from ben (2), chat 100. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        TestBackend.signIn(1);
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    // Builds a data-only RemoteMessage with the fields the service reads, with the sender fixed to
    // "2", and passes it to a freshly set-up service, so onMessageReceived runs on the test thread
    // before deliver returns.
    private static void deliver(String type, long groupId, String message) {
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage.Builder("ana")
                .addData("type", type).addData("groupId", String.valueOf(groupId)).addData("senderId", "2").addData("message", message).build());
    }

    @Test
    public void aTappedPushOpensThePrivateChatOrTheGroup() throws Exception {
        deliver("private_message", 100, "Are you coming?");
        // The notification is looked up by the tag "private_message_" plus the chat id and the id
        // 0; its content intent holds the intent that HomeActivity is started with.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("private_message_100", 0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // HomeActivity does not show the chat itself; it starts PrivateChatActivity as its next
        // activity.
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        final PrivateChatActivity open = Robolectric.buildActivity(PrivateChatActivity.class, chat).setup().get();
        // The partner's name arrives asynchronously from the backend, so the test polls until the
        // header shows it.
        TestBackend.waitFor(() -> {
            TextView partner = (TextView) open.findViewById(R.id.tvPartnerName);
            return partner != null && "ben".equals(partner.getText().toString());
        });

        // a message to the chat that is open reaches it with no notification; one to another chat is posted
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification from the first delivery so the null check below reflects only
        // what the second delivery does.
        notifications.cancelAll();
        deliver("private_message", 100, "On my way");
        ListAdapter messages = ((StickyListHeadersListView) open.findViewById(R.id.list)).getAdapter();
        // Only the last adapter row is checked, so the new message must be appended at the end of
        // the list.
        TestBackend.waitFor(() -> "On my way".equals(((PrivateMessage) messages.getItem(messages.getCount() - 1)).getMessage()));
        assertNull(shadowOf(notifications).getNotification("private_message_100", 0));
        deliver("private_message", 102, "Lunch?");
        // Chat 102 is not the one on screen, so its message is posted as a notification under its
        // own tag.
        assertNotNull(shadowOf(notifications).getNotification("private_message_102", 0));

        // a group chat push tapped while the app was in the background: its data are the intent's extras
        Intent tray = new Intent(app, HomeActivity.class).putExtra("type", "unread_chat_message").putExtra("groupId", "1").putExtra("senderId", "2");
        Intent group = shadowOf(Robolectric.buildActivity(HomeActivity.class, tray).setup().get()).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(1L, group.getLongExtra("barId", 0));
    }

    @Test
    public void aPrivateMessageShowsInTheOpenChatsList() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestBackend.waitFor(() -> {
            ListView chats = (ListView) home.findViewById(R.id.lvChats);
            // Waits for the three seeded chats to load before switching tabs, so the row check
            // below sees an update and not the first load.
            return chats != null && chats.getAdapter() != null && chats.getAdapter().getCount() == 3;
        });
        ((TabWidget) home.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        deliver("private_message", 100, "See you at eight");
        TestBackend.waitFor(() -> {
            // The first laid-out row must show both the new text and the sender's name.
            View row = ((ListView) home.findViewById(R.id.lvChats)).getChildAt(0);
            return row != null && "See you at eight".equals(((TextView) row.findViewById(R.id.tvLastMessage)).getText().toString())
                    && "ben".equals(((TextView) row.findViewById(R.id.tvFriendName)).getText().toString());
        });
    }
}
