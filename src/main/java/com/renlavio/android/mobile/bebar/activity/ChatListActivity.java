package com.renlavio.android.mobile.bebar.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.ChatListAdapter;
import com.renlavio.android.mobile.bebar.adapter.FriendsNewChatAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.PrivateChatItem;
import com.renlavio.android.mobile.bebar.model.Push;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseActivityConnectionListener;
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

public class ChatListActivity extends BaseActivityConnectionListener implements View.OnClickListener {

    private ListView lvChats;
    private ChatListAdapter chatListAdapter;

    private ListView lvFriends;
    private FriendsNewChatAdapter friendsNewChatAdapter;

    private NewMessageReceiver newMessageReceiver;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        findViewById(R.id.ibBackChats).setOnClickListener(this);
        findViewById(R.id.ivAddFriend).setOnClickListener(this);
        findViewById(R.id.ibBackToChats).setOnClickListener(this);
        findViewById(R.id.ivSearchFriend).setOnClickListener(this);

        initChatList();
        initFriendsList();
        filterFriends();

        // Both lists load only after the token refresh completes, so the first requests use the
        // refreshed token from prefs.
        TokenManager.refresh(this, httpClient, new ITokenRefreshedListener() {
            @Override public void tokenRefreshed() {
                tokenChecked = true;
                loadChatsList();
                loadFriends();
            }
        });
    }

    private boolean tokenChecked;

    /**
     * The receiver is registered here and unregistered in onPause, so pushes update unread counts
     * only while the screen is in front.
     */
    @Override protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NEW_MESSAGE");
        newMessageReceiver = new NewMessageReceiver();
        registerReceiver(newMessageReceiver, intentFilter);

        // Later resumes also load the next page; on first start only the token callback loads, so
        // page 1 goes out with the refreshed token.
        if (tokenChecked) {
            loadChatsList();
            loadFriends();
        }
    }

    public void initChatList() {
        lvChats = (ListView) findViewById(R.id.lvChats);
        chatListAdapter = new ChatListAdapter(this);
        lvChats.setAdapter(chatListAdapter);

        lvChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clears the unread badge locally before opening the chat.
                chatListAdapter.getItem(position).setUnreadCount(0);
                chatListAdapter.notifyDataSetChanged();
                Intent intent = new Intent(ChatListActivity.this, PrivateChatActivity.class);
                intent.putExtra("user", (Parcelable) chatListAdapter.getItem(position).getUser());
                intent.putExtra("groupId", chatListAdapter.getItem(position).getGroupId());
                // Passes the enabled state as 1 or -1 rather than a boolean.
                intent.putExtra("enabled", chatListAdapter.getItem(position).isEnabled() ? 1 : -1);
                startActivity(intent);
            }
        });
        lvChats.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                Utils.log("FRIENDS scroll", firstVisibleItem + "  " + visibleItemCount + " " + totalItemCount);
                // Loads the next page when the last visible row is within 5 of the end, e.g. first
                // 10 + visible 8 >= 23 - 5. firstVisibleItem > 0 keeps the initial layout pass
                // from triggering a load.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && firstVisibleItem > 0 && canLoad) {
                    canLoad = false;
                    loadChatsList();
                }
            }
        });
    }

    public void initFriendsList() {
        lvFriends = (ListView) findViewById(R.id.lvFriends);
        friendsNewChatAdapter = new FriendsNewChatAdapter(this);
        lvFriends.setAdapter(friendsNewChatAdapter);

        lvFriends.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                Utils.log("FRIENDS scroll", firstVisibleItem + "  " + visibleItemCount + " " + totalItemCount);
                // Same near-end rule as the chat list, gated by its own flag and page counters so
                // the two lists page independently.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && firstVisibleItem > 0 && canLoadFriends) {
                    canLoadFriends = false;
                    loadFriends();
                }
            }
        });
    }

    private int curPage = 0;
    private int pagesTotal = -1;
    private boolean canLoad = true;

    public void loadChatsList() {

        curPage++;
        // Runs only while the page counter is within the known total; curPage == 1 lets the first
        // request through before pagesTotal is learned (-1). The counter is incremented even when
        // no request is sent, so once past the total it keeps growing and never loads again until
        // refreshData resets it.
        if (curPage <= pagesTotal || curPage == 1) {
            httpClient.getLastMessFriendsList(prefs.getString("token", ""), curPage, new AsyncResponseHandler() {
                @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    Utils.log(ChatListActivity.class.getSimpleName(), response);

                    // pagesTotal is taken from the first successful response only; later pages
                    // never update it.
                    if (pagesTotal == -1) pagesTotal = JsonParser.getPagesTotal(response);
                    JsonParser.parsePrivateChats(response, new JsonParser.OnListParsedListener<PrivateChatItem>() {
                        @Override public void onDataParsed(List<PrivateChatItem> parsedList) {
                            PrivateChatsManager.getInstance(ChatListActivity.this).addChats(parsedList);
                            chatListAdapter.addItems(parsedList);
                            if (chatListAdapter.getCount() < 1) {
                                lvChats.setVisibility(View.GONE);
                                findViewById(R.id.tvNoChats).setVisibility(View.VISIBLE);
                            } else {
                                lvChats.setVisibility(View.VISIBLE);
                                findViewById(R.id.tvNoChats).setVisibility(View.GONE);
                            }
                        }
                    });
                    // Re-arms the scroll trigger after the page is handled, so at most one page
                    // request is in flight from scrolling.
                    canLoad = true;
                }

                @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Utils.log(ChatListActivity.class.getSimpleName(), error.getLocalizedMessage());
                    // Also re-arm on failure, otherwise a single failed page would block all
                    // further scroll loading. The failed page number is not retried, because
                    // curPage was already incremented.
                    canLoad = true;
                }
            });
        }
    }

    /**
     * Resets paging so the next loadChatsList starts again at page 1 and re-reads the page total;
     * the friends paging is not reset here.
     */
    public void refreshData() {
        curPage = 0;
        pagesTotal = -1;
        chatListAdapter.removeAllItems();
    }

    private int curPageFriends = 0;
    private int pagesTotalFriends = -1;
    private boolean canLoadFriends = true;

    private void loadFriends() {

        curPageFriends++;
        // Same paging rule as loadChatsList: page 1 always goes out, later pages only up to
        // pagesTotalFriends.
        if (curPageFriends <= pagesTotalFriends || curPageFriends == 1) {
            httpClient.getFriends(prefs.getString("token", ""), prefs.getLong("userId", -1), curPageFriends, new AsyncResponseHandler() {
                @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    Utils.log(FriendsActivity.class.getSimpleName(), response);

                    if (pagesTotalFriends == -1) pagesTotalFriends = JsonParser.getPagesTotal(response);
                    try {
                        // Expects friendship records under _embedded.items, each holding the user
                        // under _embedded.friend; any missing key aborts the whole page with no
                        // items added.
                        JSONArray items = new JSONObject(response).getJSONObject("_embedded").getJSONArray("items");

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

                    // Set after the try block, so a parse error still re-enables scroll loading.
                    canLoadFriends = true;
                }

                @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Utils.log(FriendsActivity.class.getSimpleName(), error.getLocalizedMessage());
                    canLoadFriends = true;
                }
            });
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibBackChats:
                onBackPressed();
                break;
            case R.id.ivAddFriend:
                Animator.slideLeft(findViewById(R.id.layoutAddFriendChat), this);
                break;
            case R.id.ibBackToChats:
                backToChatList();
                break;
            case R.id.ivSearchFriend:
                // Shows the filter field and clears it; clearing fires onTextChanged, which resets
                // the friend filter to an empty query.
                enableFilterFriends();
                ((EditText) findViewById(R.id.etFilter)).setText("");
                break;
        }
    }

    public void backToChatList() {
        Animator.slideRight(findViewById(R.id.layoutAddFriendChat), this);
        Utils.hideKeyboard(this);
        findViewById(R.id.borderGrey).setBackgroundResource(R.color.white);
        findViewById(R.id.etFilter).setVisibility(View.GONE);
        findViewById(R.id.tvHeader).setVisibility(View.VISIBLE);
    }

    public void enableFilterFriends() {
        findViewById(R.id.borderGrey).setBackgroundResource(R.drawable.grey_border);
        findViewById(R.id.etFilter).setVisibility(View.VISIBLE);
        findViewById(R.id.tvHeader).setVisibility(View.GONE);
    }

    public void filterFriends() {
        EditText etFilter = (EditText) findViewById(R.id.etFilter);
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke using the adapter's own Filter.
                friendsNewChatAdapter.getFilter().filter(s.toString());
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });
        etFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Go key only hides the keyboard; the filter has already been applied while
                // typing.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Utils.hideKeyboard(ChatListActivity.this);
                    return true;
                }
                return false;
            }
        });
    }

    @Override public void onBackPressed() {
        // Back first closes the add-friend panel when it is showing, and only leaves the activity
        // otherwise.
        if (findViewById(R.id.layoutAddFriendChat).getVisibility() == View.VISIBLE) {
            backToChatList();
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (chatListAdapter != null) {
            // Stores the adapter's current unread total under "messages_num" so it can be read
            // while this screen is not running.
            prefs.edit().putLong("messages_num", chatListAdapter.getUnreadCount()).apply();
        }
        unregisterReceiver(newMessageReceiver);
        System.gc();
    }

    @Override public void noInternet() {
    }

    @Override public void internetConnected() {
        // Rebuilds both lists only when there is nothing shown yet, so a reconnect does not
        // discard loaded chats.
        if (chatListAdapter == null || chatListAdapter.getCount() < 1) {
            initChatList();
            initFriendsList();
            refreshData();
            curPageFriends = 0;
            pagesTotalFriends = -1;
            loadChatsList();
            loadFriends();
        }
    }

    public class NewMessageReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "NEW_MESSAGE":
                    Push push = intent.getParcelableExtra("push");
                    // Expects a Push parcel under "push"; the adapter updates the unread count and
                    // last message for that group.
                    chatListAdapter.incrementUnreads(push.getGroupId(), push.getMessage());
                    break;
            }
        }
    }
}
