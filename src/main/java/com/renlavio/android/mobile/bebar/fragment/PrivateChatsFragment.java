/*
 * Shows a paged list of the user's private chats and a slide-in friends list with a text filter
 * for starting a new chat. onCreateView inflates the layout and refreshes the token, and only the
 * refresh callback builds the friends list and filter. onResume either reloads chats from page one
 * or refills the adapter from PrivateChatsManager's cached chats, then attaches touch listeners
 * and registers a broadcast receiver that rebuilds the friends list on pushes. Both lists page the
 * same way: a page counter, a total read from the first response, and a flag that blocks a second
 * request until the first one answers. The host activity must be a HomeActivity that also
 * implements View.OnTouchListener, because several casts assume both.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.ChatListActivity;
import com.renlavio.android.mobile.bebar.activity.FriendsActivity;
import com.renlavio.android.mobile.bebar.activity.HomeActivity;
import com.renlavio.android.mobile.bebar.activity.PrivateChatActivity;
import com.renlavio.android.mobile.bebar.adapter.ChatListAdapter;
import com.renlavio.android.mobile.bebar.adapter.FriendsNewChatAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.PrivateChatItem;
import com.renlavio.android.mobile.bebar.model.Push;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.PrivateChatsManager;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.auth.ITokenRefreshedListener;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateChatsFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance. Setting it makes the next onResume rebuild the
     * friends list, and onResume then clears it.
     */
    public static  boolean REFRESH_FRIENDS = false;
    private View root;

    private ListView lvChats;
    private ChatListAdapter chatListAdapter;
    private FriendsNewChatAdapter friendsNewChatAdapter;

    /**
     * Chat paging: curPage is the last page requested, pagesTotal stays -1 until the first
     * response is parsed, and canLoad is false while a request is pending.
     */
    private int curPage = 0;
    private int pagesTotal = -1;
    private boolean canLoad = true;

    /**
     * Friends paging state, kept the same way as the chat fields above but reset and used only by
     * initFriendsList and loadFriends.
     */
    private int curPageFriends = 0;
    private int pagesTotalFriends = -1;
    private boolean canLoadFriends = true;

    /**
     * Number of chats with unread messages, summed over every loaded page. initChatList resets it,
     * and each page's running total is written to prefs.
     */
    private int groupsWithUnread;
    private NotificationsReceiver pushReceiver;
    /**
     * Set on the first retry so initLayout recurses at most once.
     */
    private boolean layoutRetried;

    public static PrivateChatsFragment newInstance() {
        Bundle args = new Bundle();
        PrivateChatsFragment fragment = new PrivateChatsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_private_chats, container, false);
        // The friends list and filter are set up only when the token refresh callback fires, not
        // during onCreateView itself.
        TokenManager.refresh(root.getContext(), httpClient, new ITokenRefreshedListener() {
            @Override
            public void tokenRefreshed() {
                initLayout();
            }
        });
        return root;
    }

    private void initLayout() {
        try {
            initFriendsList();
            setFilter();
        } catch (NullPointerException e){
            e.printStackTrace();
            // A NullPointerException from either call retries the whole setup once; a null that
            // persists (for example a missing view id) then stops after the second try.
            if (!layoutRetried) {
                layoutRetried = true;
                initLayout();
            }
        }
    }

    @Override
    public void onResume() {
        // Example: with the refresh stamp at 12:00:00, a resume at 12:04 reuses cached chats and
        // one at 12:05:00 reloads. A missing stamp reads as 0, so a first run always reloads.
        super.onResume();

        // Reload chats when empty or older than five minutes, otherwise reuse cached ones
        if (chatListAdapter == null || chatListAdapter.getCount() < 1 ||
                System.currentTimeMillis() >= prefs.getLong("chats_refresh_time", 0) + 1000 * 60 * 5) {
            initChatList();
        } else {
            // getActivity is null when the fragment is detached, hence the isAdded guard before
            // asking the manager for chats.
            if (chatListAdapter != null && isAdded())
            chatListAdapter.setItems(PrivateChatsManager.getInstance(getActivity()).getChats());
        }
        if (REFRESH_FRIENDS) {
            initFriendsList();
            REFRESH_FRIENDS = false;
        }
        // lvChats is set here in either branch, because chatListAdapter is only assigned in
        // initChatList right after lvChats is.
        setTouchListeners();
        // Registering only when no receiver is held avoids a duplicate registration on every
        // resume. Clearing it after a failure lets the next resume try again.
        if (pushReceiver == null) {
            pushReceiver = new NotificationsReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("push_received");
            try {
                getContext().registerReceiver(pushReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
                pushReceiver = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters only a receiver that registered successfully, since unregistering an unknown
        // receiver throws.
        if (pushReceiver != null) {
            getContext().unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Replaces the adapter, so previously shown chats are dropped and paging restarts at page 1.
     */
    public void initChatList() {

        curPage = 0;
        pagesTotal = -1;
        canLoad = true;

        lvChats = (ListView) root.findViewById(R.id.lvChats);
        chatListAdapter = new ChatListAdapter(getContext());
        lvChats.setAdapter(chatListAdapter);

        lvChats.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Utils.log("FRIENDS scroll", firstVisibleItem + "  " + visibleItemCount + " " + totalItemCount);
                // Example: 20 items, first visible 12 and 4 visible gives 16 >= 15, so the next
                // page loads. firstVisibleItem > 0 keeps a list still at its top from loading.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && firstVisibleItem > 0 && canLoad) {
                    canLoad = false;
                    loadChatsList();
                }
            }
        });

        // Blocks the scroll listener from starting a second request while page 1 is still pending.
        canLoad = false;
        groupsWithUnread = 0;
        loadChatsList();
    }

    public void loadChatsList() {

        // The counter advances before the check. Page 1 is always requested because the total is
        // unknown. Past the last page no request is sent, and canLoad stays false until
        // initChatList runs again.
        curPage++;
        if (curPage <= pagesTotal || curPage == 1) {
            httpClient.getLastMessFriendsList(prefs.getString("token", ""), curPage, new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    String response = new String(responseBody);
                    Utils.log(ChatListActivity.class.getSimpleName(), response);
                    // The total is taken only from the first response of a paging run.
                    if (pagesTotal == -1) pagesTotal = JsonParser.getPagesTotal(response);
                    JsonParser.parsePrivateChats(response, new JsonParser.OnListParsedListener<PrivateChatItem>() {
                        @Override
                        public void onDataParsed(List<PrivateChatItem> parsedList) {
                            // Each page goes both into the shared manager, which onResume later
                            // reads, and into this adapter.
                            PrivateChatsManager.getInstance(getContext()).addChats(parsedList);
                            chatListAdapter.addItems(parsedList);
                            // Switches between the list and the empty-state text based on the
                            // adapter's total, not this page's size.
                            if (chatListAdapter.getCount() < 1) {
                                lvChats.setVisibility(View.GONE);
                                root.findViewById(R.id.tvNoChats).setVisibility(View.VISIBLE);
                            } else {
                                lvChats.setVisibility(View.VISIBLE);
                                root.findViewById(R.id.tvNoChats).setVisibility(View.GONE);
                            }
                            // Adds this page's unread chats to the running count before it is
                            // stored and HomeActivity is told to recount.
                            for (PrivateChatItem item : parsedList)
                                if (item.getUnreadCount() > 0) groupsWithUnread++;
                            prefs.edit().putLong("messages_num_group", groupsWithUnread).apply();
                            if (isAdded()) ((HomeActivity) getActivity()).unreadChatsCounted();
                        }
                    });
                    // Re-enables scroll loading and stamps the time that onResume's five-minute
                    // check compares against.
                    canLoad = true;
                    prefs.edit().putLong("chats_refresh_time", System.currentTimeMillis()).apply();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Utils.log(ChatListActivity.class.getSimpleName(), error.getLocalizedMessage());
                    // A failure re-enables loading but leaves the refresh stamp unchanged.
                    canLoad = true;
                }
            });
        }

    }

    /**
     * Resets friend paging, installs a fresh adapter and wires the panel buttons before requesting
     * page 1.
     */
    public void initFriendsList() {

        curPageFriends = 0;
        pagesTotalFriends = -1;
        canLoadFriends = true;

        ListView lvFriends = (ListView) root.findViewById(R.id.lvFriends);
        friendsNewChatAdapter = new FriendsNewChatAdapter(root.getContext());
        lvFriends.setAdapter(friendsNewChatAdapter);

        lvFriends.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Utils.log("FRIENDS scroll", firstVisibleItem + "  " + visibleItemCount + " " + totalItemCount);
                // Same near-the-end trigger as the chat list, guarded by canLoadFriends instead.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && firstVisibleItem > 0 && canLoadFriends) {
                    canLoadFriends = false;
                    loadFriends();
                }
            }
        });

        root.findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header slides the add-friend-chat panel into view.
                Animator.slideLeft(root.findViewById(R.id.layoutAddFriendChat), getContext());
            }
        });


        root.findViewById(R.id.ibBackToChats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the panel also swaps the filter field back to the header title and
                // restores the white border.
                Animator.slideRight(root.findViewById(R.id.layoutAddFriendChat), getContext());
                Utils.hideKeyboard(getActivity());
                root.findViewById(R.id.borderGrey).setBackgroundResource(R.color.white);
                root.findViewById(R.id.etFilter).setVisibility(View.GONE);
                root.findViewById(R.id.tvHeader).setVisibility(View.VISIBLE);
                if (isAdded()) Utils.hideKeyboard(getActivity());
            }
        });

        root.findViewById(R.id.ivSearchFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the filter field in place of the title and opens the keyboard on it.
                root.findViewById(R.id.borderGrey).setBackgroundResource(R.drawable.grey_border);
                root.findViewById(R.id.etFilter).setVisibility(View.VISIBLE);
                root.findViewById(R.id.tvHeader).setVisibility(View.GONE);
                Utils.showKeyboard((EditText) root.findViewById(R.id.etFilter));
            }
        });

        loadFriends();
    }

    private void loadFriends() {
        // Pages just like loadChatsList. Page 1 is always requested, and later pages only up to
        // pagesTotalFriends.
        curPageFriends++;
        if (curPageFriends <= pagesTotalFriends || curPageFriends == 1) {
            httpClient.getFriends(prefs.getString("token", ""),
                    prefs.getLong("userId", -1),
                    curPageFriends, new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String response = new String(responseBody);
                            Utils.log(FriendsActivity.class.getSimpleName(), response);
                            if (pagesTotalFriends == -1) pagesTotalFriends = JsonParser.getPagesTotal(response);
                            try {
                                JSONObject object = new JSONObject(response);
                                // Each item holds its user under _embedded.friend. A JSONException
                                // on any item skips the whole page, because the list is added only
                                // after the loop.
                                JSONArray items = object.getJSONObject("_embedded").getJSONArray("items");
                                ArrayList<User> res = new ArrayList<>();
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject tmp = items.getJSONObject(i).getJSONObject("_embedded").getJSONObject("friend");
                                    long id = tmp.getLong("id");
                                    String username = tmp.getString("username");
                                    String imageUrl = JsonParser.parseUserImage(tmp.toString());
                                    res.add(new User(id, username, imageUrl));
                                }
                                friendsNewChatAdapter.addItems(res);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reset on success, even after a parse error, so scrolling can request
                            // again.
                            canLoadFriends = true;
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Utils.log(FriendsActivity.class.getSimpleName(), error.getLocalizedMessage());
                            canLoadFriends = true;
                        }
                    }
            );
        }
    }

    /**
     * The watcher reads friendsNewChatAdapter on every keystroke, so it filters whichever adapter
     * initFriendsList installed most recently.
     */
    public void setFilter() {
        EditText etFilter = (EditText) root.findViewById(R.id.etFilter);
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                friendsNewChatAdapter.getFilter().filter(charSequence.toString());
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the GO action hides the keyboard and is consumed. Other actions return
                // false for default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Utils.hideKeyboard(getActivity());
                    handled = true;
                }
                return handled;
            }
        });
    }

    private class NotificationsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds only while canLoadFriends is true, meaning no friends request is pending
            // and paging has not stopped past the last page.
            if (intent.getAction().equals("push_received"))
                if (canLoadFriends) initFriendsList();
        }
    }


    /**
     * Counts touch events since the last UP or other non-down, non-move action.
     */
    int touchCount;
    @Override
    public void invalidate() {

    }

    private void setTouchListeners() {
        // Down and move events on the header, or on the chat list when it cannot scroll further
        // up, are forwarded to the activity. Example: the sixth such event in one gesture makes
        // touchCount 6, so it is consumed and the list does not scroll.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchCount++;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (view.getId() == R.id.header || !lvChats.canScrollVertically(-1)) {
                            if (isAdded()) ((View.OnTouchListener)getActivity()).onTouch(view, motionEvent);
                            if (((HomeActivity)getActivity()).isAccountOpened() || touchCount > 5) return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The count is zeroed before the check below, so an UP is consumed only
                        // when the account panel is open.
                        touchCount = 0;
                        if (isAdded()) ((View.OnTouchListener)getActivity()).onTouch(view, motionEvent);
                        if (((HomeActivity)getActivity()).isAccountOpened() || touchCount > 5) return true;
                        break;
                    default:
                        touchCount = 0;

                }
                return false;
            }
        };
        root.findViewById(R.id.header).setOnTouchListener(touchListener);
        lvChats.setOnTouchListener(touchListener);
    }

    public void messageReceivedPrivate(Push push) {
        // Pushes for the group whose chat screen is currently open are ignored. Others bump that
        // row's unread count and message.
        if (chatListAdapter != null && push.getGroupId() != PrivateChatActivity.GROUP_ID) {
            boolean updated = chatListAdapter.incrementUnreads(push.getGroupId(), push.getMessage());
            // With no matching row in the adapter, the whole chat list is reloaded from page 1 so
            // the new chat appears.
            if (!updated) {
                curPage = 0;
                initChatList();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
