/*
 * Shows a one-to-one chat with a single partner user. It reads the partner, group id and chat
 * state from the fragment arguments, loads the message history from the server page by page, sends
 * new messages, and adds messages that arrive as NEW_MESSAGE broadcasts while the fragment is
 * resumed. A page loads when the list is scrolled near its top, and isLoading plus the page and
 * pagesTotal counters keep requests from overlapping or running past the last page. Sending the
 * first message of a chat with no group (groupId -1) takes the group id from the server reply and
 * records it in PrivateChatsManager. The last message text, its time and the group id go into
 * static fields of PrivateChatActivity, which getChat reads back to build a chat summary.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.PrivateChatActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.adapter.PrivateMessagesAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Friendship;
import com.renlavio.android.mobile.bebar.model.PrivateChatItem;
import com.renlavio.android.mobile.bebar.model.PrivateMessage;
import com.renlavio.android.mobile.bebar.model.Push;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.PrivateChatsManager;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PrivateChatFragment extends BaseFragment {

    /**
     * Action the receiver filters on; broadcasts with this action carry a "push" parcelable extra,
     * which is shown only when its sender is the current partner.
     */
    public static final String NEW_MESSAGE = "NEW_MESSAGE";
    private View root;
    private ProgressBar pb;

    private StickyListHeadersListView messagesLV;
    private Button btnSend;
    private EditText messageET;
    private PrivateMessagesAdapter adapter;
    private Context context;

    private User partner;
    /**
     * -1 means no chat group exists yet: loadMessages sends nothing while it is -1, and
     * sendMessage fills it in from the reply. If the arguments lack the key, Bundle.getLong yields
     * 0 rather than -1.
     */
    private long groupId;

    /**
     * Stays -1 until the first successful page response sets it; page holds the last page number
     * asked for and is incremented before each request.
     */
    private int pagesTotal = -1;
    private int page = 0;
    private boolean isLoading = false;

    // -1 = not yet known, 1 = chat allowed, 2 = chat disabled
    private int chatEnabled = -1;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * fragment is resumed.
     */
    private NewMessageReceiver reveiver;
    private IntentFilter intentFilter;

    /**
     * chatEnabled takes the codes documented on the field; passing -1 makes checkPending ask the
     * server for the friendship state.
     */
    public static PrivateChatFragment newInstance(User partner, long groupId, int chatEnabled) {
        Bundle args = new Bundle();
        args.putParcelable("partner", partner);
        args.putLong("groupId", groupId);
        args.putInt("enabled", chatEnabled);
        PrivateChatFragment fragment = new PrivateChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_private_chat, null);

        // Must run before the partner check below, because partner is only set from the arguments.
        readArguments();

        context = getActivity();

        pb = (ProgressBar) root.findViewById(R.id.pbChat);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        // Without a partner argument no list, send button or header data is set up, though the
        // back and avatar buttons still get listeners.
        if (partner != null) {
            initMessages();
            showPartnerData();
        }
        intentFilter = new IntentFilter();
        intentFilter.addAction(NEW_MESSAGE);
        reveiver = new NewMessageReceiver();

        root.findViewById(R.id.btnBackToList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).onBackPressed();
            }
        });

        root.findViewById(R.id.ibPartnerAvatar).setOnClickListener(new View.OnClickListener() {
            // Flags the hosting activity so it can react when the user comes back from the
            // profile; the cast requires the host to be PrivateChatActivity.
            @Override
            public void onClick(View v) {
                ((PrivateChatActivity) getActivity()).shouldReloadGroup = true;
                Intent intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra("user", (Parcelable) partner);
                context.startActivity(intent);
            }
        });

        return root;
    }

    /**
     * A missing "enabled" key leaves chatEnabled at -1, which triggers the server lookup in
     * checkPending.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("partner")) {
                partner = args.getParcelable("partner");
            }
            groupId = args.getLong("groupId");
            chatEnabled = args.getInt("enabled", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // context is set in onCreateView, which runs before onResume, so it is non-null here.
        context.registerReceiver(reveiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isAdded()) {
            Utils.hideKeyboard(getActivity());
        }
        context.unregisterReceiver(reveiver);
        System.gc();
    }

    /**
     * Looks up the locally stored chat for this partner; when one exists its group id replaces the
     * argument value and the first page is requested, otherwise no history is loaded here.
     */
    private void getGroup() {
        PrivateChatItem chatItem = PrivateChatsManager.getInstance(getActivity()).getChat(partner.getId());
        if (chatItem != null) {
            groupId = chatItem.getGroupId();
            loadMessages();
        }
    }

    /**
     * Resets paging, builds a fresh adapter and scroll listener, sets up the input row, then
     * starts the first load through getGroup; it does nothing once the fragment is detached.
     */
    public void initMessages() {
        if (!isAdded()) {
            return;
        }

        PrivateChatActivity.PARTNER_ID = partner.getId();

        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hash code of "private_message_" plus groupId, using the group
        // id known at this point, which may still be the argument value.
        nMgr.cancel(("private_message_" + groupId).hashCode());
        pagesTotal = -1;
        page = 0;

        messagesLV = (StickyListHeadersListView) root.findViewById(R.id.list);
        // NORMAL transcript mode scrolls to newly added rows only when the list is already showing
        // its last row.
        messagesLV.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        adapter = new PrivateMessagesAdapter(getActivity(), this);
        messagesLV.setAdapter(adapter);

        messagesLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll also fires on layout, so opening the chat near the top or scrolling
                // within the first six rows (positions 0 to 5) asks for the next page whenever no
                // request is in flight.
                if (firstVisibleItem <= 5) {
                    if (!isLoading) {
                        loadMessages();
                    }
                }
            }
        });

        initMessagingLayout();
        getGroup();
    }

    private void loadMessages() {

        // Incremented even when the checks below send no request; isLoading is set only when a
        // request really goes out.
        page++;

        if (groupId != -1) {
            // page == 1 lets the first request through while pagesTotal is still -1. With
            // pagesTotal 3, pages 1 to 3 are requested and a fourth call sends nothing.
            if (page == 1 || page <= pagesTotal) {

                pb.setVisibility(View.VISIBLE);
                isLoading = true;

                httpClient.getPrivateChatMessages(page, prefs.getString("token", ""), groupId, new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String resp = new String(responseBody);
                        if (pagesTotal == -1) {
                            // The page total is taken only from the first successful response.
                            pagesTotal = JsonParser.getPagesTotal(resp);
                        }
                        JsonParser.parsePrivateMessages(resp, new JsonParser.OnListParsedListener<PrivateMessage>() {
                            @Override
                            public void onDataParsed(List<PrivateMessage> parsedList) {
                                int top = 0;
                                // Keeps the same row on screen after the new items are added
                                // before it: if row 2 was first visible at offset -15 and 20
                                // messages arrive, the list is restored to row 22 at offset -15.
                                int index = messagesLV.getFirstVisiblePosition() + parsedList.size();
                                View v = messagesLV.getChildAt(0);
                                if (v != null) {
                                    top = v.getTop();
                                }
                                pb.setVisibility(View.GONE);
                                adapter.addItems(parsedList);
                                int unreadCount = 0;
                                for (PrivateMessage pm : parsedList) {
                                    if (!pm.isRead()) {
                                        unreadCount++;
                                    }
                                }
                                if (unreadCount > 0) {
                                    // Lowers the stored unread total by the unread messages in
                                    // this page, clamped at zero: a stored 3 with 5 unread gives
                                    // -2, saved as 0.
                                    long toSet = prefs.getLong("messages_num", 0) - unreadCount;
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("messages_num", toSet < 0 ? 0 : toSet).apply();
                                    if(isAdded()) {
                                        // Lowers the count of chats with unread messages by one
                                        // for each loaded page that holds any unread message.
                                        PrivateChatsManager.getInstance(getActivity()).changePrivateChatsWithUnread(-1);
                                    }
                                }
                                messagesLV.setSelectionFromTop(index, top);
                                if (!parsedList.isEmpty()) {
                                    // The last element of the parsed page is taken as the newest
                                    // message for the chat summary.
                                    PrivateMessage pm = parsedList.get(parsedList.size() - 1);
                                    PrivateChatActivity.LAST_MESSAGE_DATE = pm.getTimestamp();
                                    PrivateChatActivity.LAST_MESSAGE = pm.getMessage();
                                }
                                cancelNotifications();
                            }
                        });
                        isLoading = false;
                        PrivateChatActivity.GROUP_ID = groupId;

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // The progress bar is hidden only when the failure came with a response
                        // body.
                        if (responseBody != null) {
                            pb.setVisibility(View.GONE);
                        }
                        // When the first page fails, pagesTotal is still -1, so page goes from 1
                        // back to 0 and the next scroll asks for page 1 again.
                        if (page > pagesTotal) {
                            page--;
                        }
                        isLoading = false;
                    }
                });
            }
        }
    }

    private void initMessagingLayout() {
        // Shows or hides the disabled-chat warning, asking the server first if the state is
        // unknown.
        checkPending(partner);
        messageET = (EditText) root.findViewById(R.id.messageET);
        btnSend = (Button) root.findViewById(R.id.sendBtn);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageET.getText().toString();
                if (!text.isEmpty()) {
                    // The button stays disabled until the request succeeds or fails, which blocks
                    // a second send of the same text.
                    btnSend.setEnabled(false);
                    sendMessage(text);
                }
            }
        });
    }

    public void sendMessage(final String text) {

        httpClient.sendPrivateMessage(text, partner.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resp = new String(responseBody, Charset.forName("UTF-8"));
                Log.d("sendMessage", "onSuccess " + resp);
                btnSend.setEnabled(true);
                PrivateChatActivity.LAST_MESSAGE = text;
                PrivateChatActivity.LAST_MESSAGE_DATE = System.currentTimeMillis();
                // The input is cleared only if it still holds the sent text, so anything typed
                // during the request is kept.
                if (messageET.getText().toString().equals(text)) messageET.setText("");

                JSONArray array;
                long idMessage = -1;
                User user = new User();
                try {
                    // The reply is read as an array: element 0 holds the new message id, and
                    // element 1 holds _embedded.sender, parsed as the sender, and
                    // _embedded.bar.id, used as the group id.
                    array = new JSONArray(resp);
                    idMessage = array.getJSONObject(0).getLong("id");
                    String objUser = array.getJSONObject(1).getJSONObject("_embedded").getString("sender");
                    user = JsonParser.parseUser(objUser);
                    // The first message to a partner with no group creates one; storing it in the
                    // activity and in PrivateChatsManager lets getGroup find it when the chat is
                    // opened again.
                    if (groupId == -1) {
                        groupId = array.getJSONObject(1).getJSONObject("_embedded").getJSONObject("bar").getLong("id");
                        PrivateChatActivity.setGroupId(groupId);
                        PrivateChatsManager.getInstance(getContext()).addChat(partner.getId(), groupId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                long time = System.currentTimeMillis();
                // If the reply cannot be parsed, idMessage stays -1 and the sent text is not added
                // to the list.
                if (idMessage != -1) {
                    adapter.addItem(new PrivateMessage(idMessage, user, text, time));
                    scrollToBottom();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                btnSend.setEnabled(true);
                Log.d("sendMessage", "onFailure " + error.getMessage());
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Utils.log("PM fail", resp);
                }
                // getString and the toast need an attached activity, so the error is shown only
                // while the fragment is added.
                if (isAdded()) {
                    Utils.toast(getActivity(), getString(R.string.error_message), Toast.LENGTH_LONG);
                }
            }
        });
    }

    private void scrollToBottom() {
        // ALWAYS_SCROLL keeps the list pinned to its last row from now on; the 300 ms delay lets
        // the list lay out the added row before jumping to it.
        messagesLV.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messagesLV.postDelayed(new Runnable() {
            @Override
            public void run() {
                messagesLV.setSelection(adapter.getCount() - 1);
            }
        }, 300);
    }

    /**
     * Overrides the base hook with no action.
     */
    @Override
    public void invalidate() {

    }

    /**
     * Glide loads the partner thumbnail as a bitmap into a SimpleTarget that sets it on the avatar
     * button, with the placeholder shown until it arrives.
     */
    private void showPartnerData() {
        if (isAdded()) {
            ((TextView) root.findViewById(R.id.tvPartnerName)).setText(partner.getUsername());

            final ImageView ibPartner = (ImageView) root.findViewById(R.id.ibPartnerAvatar);

            Glide.with(getActivity()).load(partner.getThumb_100())
                    .asBitmap()
                    .placeholder(R.drawable.ic_def_icon)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            ibPartner.setImageBitmap(resource);
                        }
                    });
        }
    }

    /**
     * Cancels notifications by tag with id 0, for the partner-based and group-based tags; any
     * exception is only printed so the caller's parsing flow continues.
     */
    private void cancelNotifications() {
        try {
            NotificationManager nMgr = (NotificationManager) BeBarApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel("private_message_" + partner.getId(), 0);
            nMgr.cancel("private_message_" + groupId, 0);
            nMgr.cancel("", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works as a small state machine: with -1 it asks the server for the relation between the
     * stored userId and the partner, stores 1 or 2, then calls itself once to apply the result. A
     * failed request leaves -1 and the warning unchanged.
     */
    private void checkPending(final User partner) {
        if (chatEnabled == -1) {
            httpClient.getRelation(prefs.getLong("userId", -1), partner.getId(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Friendship friendship = JsonParser.parseFriendship(new String(responseBody));
                    // Only friendship state 1 enables the chat; for example state 0 gives 2 and
                    // shows the warning.
                    chatEnabled = friendship.getState() != 1 ? 2 : 1;
                    checkPending(partner);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } else if (chatEnabled == 2) {
            root.findViewById(R.id.tvWarningPm).setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.tvWarningPm)).setText(getString(R.string.private_chat_disabled, partner.getUsername()));
        } else if (chatEnabled == 1) {
            root.findViewById(R.id.tvWarningPm).setVisibility(View.GONE);
        }
    }

    /**
     * The unread count is always 0 here, and the enabled flag is true only for 1, so an unknown
     * state (-1) counts as disabled.
     */
    public PrivateChatItem getChat() {
        return new PrivateChatItem(partner, PrivateChatActivity.LAST_MESSAGE_DATE, 0, PrivateChatActivity.LAST_MESSAGE, PrivateChatActivity.GROUP_ID, chatEnabled == 1);
    }

    public class NewMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case NEW_MESSAGE:
                    Push push = intent.getParcelableExtra("push");
                    // Messages from anyone other than the current partner are ignored; the added
                    // message carries no server id and is stamped with the local time.
                    if (push.getSenderID() == partner.getId()) {
                        adapter.addItem(new PrivateMessage(partner, push.getMessage(), System.currentTimeMillis()));
                        PrivateChatActivity.LAST_MESSAGE = push.getMessage();
                        PrivateChatActivity.LAST_MESSAGE_DATE = System.currentTimeMillis();
                        scrollToBottom();
                    }
                    break;
            }
        }
    }


}
