/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is saved in the default
 * shared preferences under "FCM_token". Each data message is parsed into a Push and given a
 * notification tag by its type; it may be shown as a notification and is then broadcast to the
 * app. Because the tag keys both the notification and its PendingIntent, a newer push with the
 * same tag replaces the older one and its tap data.
 */
package com.renlavio.android.mobile.bebar.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.HomeActivity;
import com.renlavio.android.mobile.bebar.activity.PrivateChatActivity;
import com.renlavio.android.mobile.bebar.db.DataSource;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.GroupLight;
import com.renlavio.android.mobile.bebar.model.Push;
import com.renlavio.android.mobile.bebar.utils.NotificationsSettingsManager;

/**
 * Receives the pushes: shows the notification the user allows (its tap opens HomeActivity with the
 * push) and tells the open screens: "NEW_MESSAGE" for a private message, "group_push_received" for
 * a group chat message (after counting it as unread), "push_received" for the rest.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("FCM_token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Push push = PushDataParser.parsePush(message.getData());
        Intent broadcast;
        String tag;
        // String.valueOf turns a missing type into the text "null", so it reaches the default
        // branch instead of making the switch throw on a null string.
        switch (String.valueOf(push.getType())) {
            case "private_message":
                // Each private chat has its own tag, so messages from different chats do not
                // replace each other's notifications.
                tag = "private_message_" + push.getGroupId();
                broadcast = new Intent("NEW_MESSAGE").putExtra("push", push);
                break;
            case "unread_chat_message":
                tag = Group.getNotificationTag(push.getGroupId());
                DataSource dataSource = DataSource.newInstance(this);
                GroupLight group = dataSource.getLocalGroup(push.getGroupId());
                // Only groups already stored locally are counted; a push for an unknown group
                // changes nothing. A stored count of 2 becomes 3.
                if (group != null)
                    dataSource.setGroupUnreadMessages(group.getId(), group.getNotesNum() + 1);
                broadcast = new Intent("group_push_received").putExtra("groupId", push);
                break;
            case "owner_enters":
                tag = Group.getNotificationTag(push.getGroupId());
                broadcast = new Intent("push_received");
                break;
            default:
                tag = push.getType();
                broadcast = new Intent("push_received");
        }
        // The private chat that is open shows its new message itself, so it gets no notification.
        boolean chatOpen = "NEW_MESSAGE".equals(broadcast.getAction()) && PrivateChatActivity.privateMessagesActivity
                && push.getGroupId() == PrivateChatActivity.GROUP_ID;
        // Whether a notification appears depends on the open chat and the settings; the broadcast
        // below is sent either way.
        if (!chatOpen && NotificationsSettingsManager.isAllowed(push, this))
            notify(push, tag);
        sendBroadcast(broadcast);
    }

    private void notify(Push push, String tag) {
        // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already on top and hands it the new
        // push. NEW_TASK is needed because a service is starting the activity.
        Intent open = new Intent(this, HomeActivity.class).putExtra("push", push)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_megaphone_white)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(push.getMessage())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, tag.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, 0, notification.build());
    }

    /**
     * Static and based on the application context, so any screen can clear all of this app's
     * notifications without holding a service.
     */
    public static void deleteAllNotification() {
        ((NotificationManager) BeBarApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
