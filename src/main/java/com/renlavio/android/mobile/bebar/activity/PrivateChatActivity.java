/*
 * Shows a private chat by placing a PrivateChatFragment in the container, picking the partner from
 * the launching intent. On the first resume with no user, the intent extras are read; a push leads
 * to fetching the sender over HTTP before the chat is shown, while a supplied user or friend shows
 * it at once. Public static fields hold state shared beyond one instance: whether the screen is in
 * front, the current group id and the last message. Back press saves the fragment's chat and
 * resets those statics before finishing.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.fcm.MessagingService;
import com.renlavio.android.mobile.bebar.fragment.PrivateChatFragment;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Friend;
import com.renlavio.android.mobile.bebar.model.Push;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.BaseActivityConnectionListener;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.PrivateChatsManager;

import cz.msebera.android.httpclient.Header;

public class PrivateChatActivity extends BaseActivityConnectionListener {

    /**
     * True only between onResume and onPause of an instance.
     */
    public static boolean privateMessagesActivity = false;
    /**
     * -1 means no group; it is set from a push, the "groupId" extra or setGroupId, and reset on
     * back press.
     */
    public static long GROUP_ID = -1;
    public static String LAST_MESSAGE = "";
    public static long LAST_MESSAGE_DATE = -1;
    public static long PARTNER_ID = -1;
    public static final int OPEN_CHAT = 543;
    private Push push;
    public boolean shouldReloadGroup;
    private PrivateChatFragment fragment;
    private User user;
    /**
     * Stays -1 unless the "enabled" extra is present, and is passed unchanged to the fragment.
     */
    private int chatEnabled = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_private_messages);
    }

    @Override
    protected void onResume() {
        super.onResume();
        privateMessagesActivity = true;

        // Once user is set it stays set, so later resumes neither re-read the intent nor add the
        // chat again.
        if (user == null) {
            // opened from a notification or with a chat partner passed in
            try {
                // Later extras override earlier ones, so a "user" extra replaces a User built from
                // "partner".
                readParams();
                if (push != null) {
                    // The push's group id overwrites any "groupId" extra read just before.
                    GROUP_ID = push.getGroupId();
                    loadUser();
                } else {
                    if (user != null) {
                        // Without a push, a chat opened for a given user always uses group -1,
                        // even when a "groupId" extra was supplied.
                        GROUP_ID = -1;
                        showChat();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }


    }

    private void readParams() {
        Intent intent = getIntent();
        if (intent.hasExtra("push")) {
            push = intent.getParcelableExtra("push");
        }
        if (intent.hasExtra("partner")) {

            Friend frnd = intent.getParcelableExtra("partner");
            // Only id, username and image URL come from the friend; both timestamp fields get the
            // current time and the other fields are empty.
            user = new User(frnd.getId(), System.currentTimeMillis(), frnd.getUsername(), "", "", System.currentTimeMillis(), frnd.getImageUrl(), "");
        }
        if (intent.hasExtra("groupId")) {
            GROUP_ID = intent.getLongExtra("groupId", -1);
        }
        if (intent.hasExtra("user")) {
            user = intent.getParcelableExtra("user");
        }
        if (intent.hasExtra("enabled")) {
            chatEnabled = intent.getIntExtra("enabled", -1);
            intent.removeExtra("isEnabled");
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        privateMessagesActivity = false;
    }


    @Override
    public void noInternet() {
    }

    @Override
    public void internetConnected() {

    }

    /**
     * When user is null, push must be set, since its sender id is requested.
     */
    public void loadUser() {

        if (user == null) {
            // The token falls back to an empty string when none is stored in prefs.
            httpClient.getUserID(prefs.getString("token", ""), push.getSenderID(), new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    user = JsonParser.parseUser(new String(responseBody));
                    MessagingService.deleteAllNotification();
                    // The response can arrive after the activity is destroyed, and adding a
                    // fragment then would fail.
                    if (!isDestroyed())
                        showChat();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("getUser", "onFailure " + error.getMessage());
                }
            });
        } else {
            showChat();
        }
    }

    private void showChat() {
        // A chat fragment restored after a rotation is kept instead of adding a second one.
        fragment = (PrivateChatFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null)
            return;
        // Uses whatever GROUP_ID holds at this moment, e.g. -1 for a partner chat.
        fragment = PrivateChatFragment.newInstance(user, GROUP_ID, chatEnabled);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commitAllowingStateLoss();
    }


    @Override
    public void onBackPressed() {

        if (fragment != null) {
            // Saves the open chat's state before the screen closes.
            PrivateChatsManager.getInstance(this).updateChat(fragment.getChat());
        }
        // Clears the shared statics so the next chat screen does not start with this chat's
        // values.
        GROUP_ID = -1;
        LAST_MESSAGE = "";
        LAST_MESSAGE_DATE = -1;
        finish();


    }


    public static void setGroupId(long groupId) {
        GROUP_ID = groupId;
    }


}
