/*
 * Shows one group's screen. After the auth token is refreshed, it takes the group from saved
 * state, from the launching intent or from the server, and private groups can be entered through
 * an invitation hash. initLayout then builds a two-page pager (chat at index 0, feed at index 1)
 * and starts independent requests for the owner, the admin status, the visit count and the ban
 * state. The ban result decides whether enterChat opens the chat socket, whose IChatEvents
 * callbacks are posted to the UI thread before they touch the fragments. Most methods assume that
 * bar, fragments and groupMembersFragment were already filled by that startup sequence.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.test.espresso.IdlingResource;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.interfaces.IGroupActivityOps;
import com.renlavio.android.mobile.bebar.chat.ChatManager;
import com.renlavio.android.mobile.bebar.chat.IChatEvents;
import com.renlavio.android.mobile.bebar.db.DataSource;
import com.renlavio.android.mobile.bebar.fragment.AdminDataLoaded;
import com.renlavio.android.mobile.bebar.fragment.FragmentVisibilityManager;
import com.renlavio.android.mobile.bebar.fragment.GroupChatFragment;
import com.renlavio.android.mobile.bebar.fragment.GroupFeedFragment;
import com.renlavio.android.mobile.bebar.fragment.GroupMembersFragment;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.SimpleIdlingResource;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.auth.ITokenRefreshedListener;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;
import com.renlavio.android.mobile.bebar.utils.ui.CustomViewPager;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * inside activity for one group
 */
public class GroupActivity extends BaseActivity implements IGroupActivityOps, IChatEvents {

    /**
     * Created in initLayout, so swipeLeft, swipeRight and setPagerEnabled must not run before the
     * group is loaded.
     */
    private CustomViewPager pager; //viewpager
    /**
     * Comes from saved state, the "bar" extra, the followed-groups list or the server, and is
     * replaced by a result with request code 444; most methods dereference it without a null
     * check.
     */
    public Group bar;               //group represented by this activity
    /**
     * Created by initChat once checkBan lets the user in; onResume reconnects it, while onPause
     * and onDestroy disconnect it.
     */
    public ChatManager chatManager;    //socket manager

    /**
     * Built next to the members fragment but never put in the pager, which holds its own chat
     * instance at fragments.get(0); handleMG only polls whether this one is added.
     */
    private Fragment chatFragment; //fragment with chat
    private Fragment groupMembersFragment; //fragment with members in group
    private Fragment bannedMembersFragment; //fragment with banned members in group

    /**
     * Order matters: index 0 is a GroupChatFragment and index 1 a GroupFeedFragment, and casts
     * throughout the class rely on that. loadOwner and postFollower also cast each element to
     * AdminDataLoaded and BaseFragment.
     */
    private List<Fragment> fragments;

    private View joinBtn;
    /**
     * showGroupChat sets 0 and showGroupMembers sets 1; setState can store any value, and
     * onBackPressed switches on it.
     */
    public int state = 0; //state of activity
    /**
     * Stays false unless the admin lookup returns the logged-in user as its first entry.
     */
    private boolean isAdmin;

    /**
     * Set from ban_end in checkBan; it stops onResume from reconnecting the socket.
     */
    private boolean isBanned;
    private int requestCode = 0;
    /**
     * User loaded by loadOwner from the owner id; it stays null until that request succeeds, and
     * getAdmin returns it.
     */
    public User owner;
    private boolean isOwner;
    /**
     * Owner id parsed by checkOwner and copied into bar.
     */
    public long adminId;

    private ProgressBar pb;

    /**
     * Set after a successful join, cleared on leave, and returned to the caller in each result
     * intent.
     */
    private boolean justJoined;
    /**
     * Set once a leave request has returned; onBackPressed then finishes with the group marked as
     * not followed.
     */
    private boolean leaveGroup;

    /**
     * Created lazily by getVisibilityManager.
     */
    private FragmentVisibilityManager visibilityManager;
    /**
     * Created lazily by getPinsIdlingResource, so it stays null until that getter is first called.
     */
    @Nullable
    public SimpleIdlingResource pinsIdlingResource;

    /**
     * Created lazily by getMembersIdlingResource, so it stays null until that getter is first
     * called.
     */
    @Nullable
    public SimpleIdlingResource membersIdlingResource;

    @Override
    public Group getBar() {
        return bar;
    }

    /**
     * While true, a back press or any pager scroll clicks menuBackground instead of doing its
     * usual work.
     */
    public boolean inMenu;
    public View menuBackground;

    /**
     * Without a network connection it leaves at once through onBackPressed, and with state 0 that
     * finishes with a result whose bar is still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        // The progress bar shown during loadGroup and showPublication, tinted with the primary
        // color.
        pb = (ProgressBar) findViewById(R.id.pbGroup);
        pb.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        if (Utils.isNetworkConnected(getBaseContext())) {
            // Nothing below runs until the token refresh calls back, so the group, the layout and
            // the fragments do not exist before then.
            TokenManager.refresh(this, httpClient, new ITokenRefreshedListener() {
                @Override
                public void tokenRefreshed() {
                    // Restored path: initLayout fetches the two page fragments back from the
                    // fragment manager by the keys that onSaveInstanceState wrote.
                    if (savedInstanceState != null) {
                        bar = savedInstanceState.getParcelable("bar");
                        groupMembersFragment = GroupMembersFragment.newInstance(bar);
                        chatFragment = GroupChatFragment.newInstance(bar.getId());
                        initLayout(savedInstanceState);
                    } else {
                        // getExtras() is used without a null check, so the intent must carry
                        // extras: "bar", or "barId" with or without "hash".
                        if (getIntent().getExtras().containsKey("bar")) {
                            bar = getIntent().getParcelableExtra("bar");
                            //always get latest group params from list (in case initial params were changed)
                            for (Group followed : BeBarApp.groupsManager.getFollowedGroups()) {
                                if (followed.getId() == bar.getId()) {
                                    bar = followed;
                                    break;
                                }
                            }
                            groupMembersFragment = GroupMembersFragment.newInstance(bar);
                            chatFragment = GroupChatFragment.newInstance(bar.getId());
                            initLayout(savedInstanceState);
                        } else if (getIntent().getExtras().containsKey("hash") && getIntent().getExtras().containsKey("barId")) {
                            loadGroup();
                        } else if (getIntent().getExtras().containsKey("barId")) {
                            loadGroup();
                        }
                    }

                    // This runs once the refresh has called back, when the group is already known
                    // (saved state or "bar" extra); loadGroup does the same for "barId".
                    if (bar != null) {
                        // This method has an empty body.
                        checkLocalBan();
                        //replace stub fragment with initial group members
                        groupMembersFragment = GroupMembersFragment.newInstance(bar);
                        // These new instances replace the ones assigned above, so the fields end
                        // up pointing at the fragments committed here.
                        chatFragment = GroupChatFragment.newInstance(bar.getId());
                        // The members fragment is attached to fragment_container even while that
                        // container is hidden, so calls such as initSwitches and searchMentioned
                        // can reach it.
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, groupMembersFragment);
                        transaction.commit();
                    }
                }
            });
        } else {
            // With state 0, this finishes the activity and returns a result.
            onBackPressed();
        }
    }

    /**
     * load group from server
     */
    private void loadGroup() {
        // Fetches the group by the "barId" extra. On success the layout and members fragment are
        // built; on failure the status code decides between the invitation flow, finishing, and
        // going back.
        pb.setVisibility(View.VISIBLE);
        Utils.log("PrivateGroup", "loadgroup");
        httpClient.getGroup(prefs.getString("token", ""), getIntent().getExtras().getLong("barId"), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resp = new String(responseBody);
                // When parsing returns null no layout is built, but the progress bar is still
                // hidden and a "pinId" extra is still acted on.
                bar = JsonParser.parseGroup(resp);
                if (bar != null) {
                    // invitationUsed is set by acceptInvitation just before it reloads, so a group
                    // joined by invitation is registered with the app's group list.
                    if (invitationUsed) {
                        BeBarApp.groupsManager.addGroup(bar);
                    }
                    // initLayout runs first; its async callbacks reach groupMembersFragment only
                    // later, after the block below has assigned it.
                    initLayout(null);
                    try {
                        groupMembersFragment = GroupMembersFragment.newInstance(bar);
                        chatFragment = GroupChatFragment.newInstance(bar.getId());
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, groupMembersFragment);
                        transaction.commit();
                    } catch (Exception ex) {

                    }
                }
                pb.setVisibility(View.GONE);
                // Opens the publication named in the intent, whether or not the group parsed.
                if (getIntent().getExtras().containsKey("pinId")) {
                    showPublication(getIntent().getExtras().getLong("pinId"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pb.setVisibility(View.GONE);
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    resp.length();
                }
                if (statusCode == 403) { //private group
                    // With a hash, acceptInvitation posts the follower and, on success, calls
                    // loadGroup again after one second.
                    if (getIntent().hasExtra("hash")) {
                        Utils.log("PrivateGroup", "have to check");
                        //try to join with the invitation
                        acceptInvitation();
                    } else {
                        //show in-app notification about forbidden group activity

                        finish();
                        // The toast is shown after finish(), using the finishing activity as its
                        // context.
                        Utils.toast(GroupActivity.this, R.string.private_group_error, Toast.LENGTH_LONG);
                    }
                } else if (statusCode == 404) { //this group doesn't exist !
                    // Back with state 0 finishes and returns bar, which may still be null on this
                    // path.
                    onBackPressed();
                    Utils.toast(GroupActivity.this, getString(R.string.group_not_exist));
                } else { //another exception
                    // Any other failure status leaves in the same way but shows no message.
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        /*
        activity will be restored with this data, if it's destroyed by system
         */
        outState.putParcelable("bar", bar);
        // fragments is null until initLayout has run, for example while loadGroup is still
        // pending.
        if (fragments != null) {
            for (Fragment fragm : fragments) {
                // Each fragment is saved under its class's simple name, the same key initLayout
                // uses to fetch GroupChatFragment and GroupFeedFragment back; two fragments of one
                // class would share a key.
                getSupportFragmentManager().putFragment(outState, fragm.getClass().getSimpleName(), fragm);
            }
        }
        if (pager != null) {
            // Read back by the pager.post runnable in initLayout to reopen the same page.
            outState.putInt("currFrag", pager.getCurrentItem());
        }
        // The fragment entries are written before super saves the fragment manager's state.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the static flag so the delayed check in the next onPause can disconnect again.
        isAddingContent = false;

        // Reconnects one second after the token refresh returns, and only when not banned.
        // chatManager is null until checkBan has entered the chat, so on a first resume this does
        // nothing.
        TokenManager.refresh(this, httpClient, new ITokenRefreshedListener() {
            @Override
            public void tokenRefreshed() {
                if (!isBanned) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // isBanned is checked again because checkBan may finish during the
                            // one-second delay.
                            if (!isBanned && chatManager != null && !chatManager.isConnected()) {
                                chatManager.initSocket();
                            }
                        }
                    }, 1000);
                }
            }
        });
    }

    private void checkLocalBan() {

    }

    /**
     * Fetches the user's follower record for this group; a userId missing from prefs is sent as
     * -1. The ban result decides whether the chat opens. An HTTP failure or a JSON error still
     * enters the chat, but a success with a null body enters nothing.
     */
    private void checkBan() {
        httpClient.getBannedUser(prefs.getLong("userId", -1), bar.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    try {
                        JSONObject follower = new JSONObject(resp);
                        // The server's notification flags are copied only while the local group is
                        // not muted, and the members fragment's switches are then redrawn.
                        if (bar != null && !bar.isMuted()) {
                            bar.setNotifyMessages(follower.getBoolean("notify_messages"));
                            bar.setMuted(follower.getBoolean("silent_notifications"));
                            if (groupMembersFragment != null) {
                                ((GroupMembersFragment) groupMembersFragment).initSwitches();
                            }
                        }
                        // A missing "ban_end" makes getString throw, and the catch below then
                        // enters the chat.
                        long ban_end = Utils.parseDate(follower.getString("ban_end"));
                        // The check is inclusive: a ban ending at exactly the current millisecond
                        // still counts. A ban_end one hour ago gives false, and the chat opens.
                        isBanned = ban_end >= System.currentTimeMillis();
                        if (isBanned) {
                            // The socket is dropped before finishing, so no more chat events reach
                            // this activity.
                            if (chatManager != null && chatManager.isConnected()) {
                                chatManager.disconnect();
                            }
                            Utils.log("GroupActivity", "finish 200");
                            finish();
                            Utils.toast(GroupActivity.this, getString(R.string.banned_in_group), Toast.LENGTH_LONG);
                        } else {
                            enterChat();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        enterChat();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                enterChat();
            }
        });
    }


    /**
     * Requires bar to be set. It builds the page fragments, the join screen, the analytics event,
     * the owner and admin checks, the pager with its listener, the ban check and the join button,
     * in that order.
     */
    private void initLayout(final Bundle savedInstanceState) {
        Utils.log("PERMIT", bar.getName() + "  " + bar.isAllowedToPublish());
        fragments = new ArrayList<>();
        // A fresh start builds new chat and feed pages; a restore takes the instances saved in the
        // bundle.
        if (savedInstanceState == null) {
            fragments.add(GroupChatFragment.newInstance(bar.getId()));
            fragments.add(GroupFeedFragment.newInstance(bar.getId()));
        } else {
            fragments.add(getSupportFragmentManager().getFragment(savedInstanceState, GroupChatFragment.class.getSimpleName()));
            fragments.add(getSupportFragmentManager().getFragment(savedInstanceState, GroupFeedFragment.class.getSimpleName()));
        }

        // The join overlay is shown only to non-followers, and only their visits are counted on
        // the server.
        if (bar.isFollowed()) { //user is follower, so hide join screen
            findViewById(R.id.joinLayout).setVisibility(View.GONE);
        } else { //user isn't follower, so display join screen
            findViewById(R.id.joinLayout).setVisibility(View.VISIBLE);
            updateVisitsCount(); //count this visit on server
        }

        Analytics.groupVisited(bar, prefs, bar.isFollowed());
        // These requests are asynchronous; their callbacks use fragments and groupMembersFragment,
        // which must be filled by the time they return.
        checkOwner();
        checkAdminStatus();
        pager = (CustomViewPager) findViewById(R.id.groupPager);
        GroupPagerAdapter adapter = new GroupPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With two pages, a limit of 1 keeps both chat and feed alive.
        pager.setOffscreenPageLimit(1);
        // Runs after the pager is laid out. It restores the saved page if there is one, and
        // otherwise selects page 1 and then page 0 without animation, so the pager ends on chat.
        pager.post(new Runnable() {
            @Override
            public void run() {
                if (savedInstanceState != null && savedInstanceState.containsKey("currFrag")) {
                    pager.setCurrentItem(savedInstanceState.getInt("currFrag"), false);
                } else {
                    pager.setCurrentItem(1, false);
                    pager.setCurrentItem(0, false);
                }
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                          @Override
                                          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                              // Any scroll while a menu is open clicks the menu
                                              // background, the same action onBackPressed takes
                                              // while inMenu is true.
                                              if (inMenu && menuBackground != null) {
                                                  menuBackground.performClick();
                                              }
                                          }

                                          @Override
                                          public void onPageSelected(int position) {
                                              // Leaving the chat page hides the warning view and
                                              // stops the chat fragment flashing.
                                              if (position != 0) {
                                                  findViewById(R.id.tvWarningPm).setVisibility(View.GONE);
                                                  if (fragments.size() > 0) {
                                                      ((GroupChatFragment) fragments.get(0)).setFlashing(false);
                                                  }
                                              }
                                              // Every page change hides the soft keyboard, both by
                                              // setting the window mode and by hiding it from the
                                              // focused view.
                                              GroupActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                              View view = GroupActivity.this.getCurrentFocus();
                                              if (view != null) {
                                                  InputMethodManager imm = (InputMethodManager) getSystemService(GroupActivity.this.INPUT_METHOD_SERVICE);
                                                  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                              }
                                          }

                                          @Override
                                          public void onPageScrollStateChanged(int state) {

                                          }
                                      }
        );
        //before subscribing to chat, check ban in this group

        checkBan();

        // The join button calls postFollower, which disables the button until the server answers.
        joinBtn = findViewById(R.id.joinBtn);
        joinBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                postFollower();
            }
        });

    }

    /**
     * check whether logged user is administrator
     */
    private void checkAdminStatus() {
        // Asks the server for the group's admin list. isAdmin is set, and pushed to the members
        // fragment and the feed page, only when the first entry is the logged-in user. For
        // example, a list starting with user 7 while prefs hold userId 7 gives that member's admin
        // flag; anything else leaves isAdmin false.
        httpClient.getAdmin(bar.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    List<Member> admins = JsonParser.parseFollowers(resp);
                    if (admins.size() >= 1 && admins.get(0).getUserId() == prefs.getLong("userId", -1)) {
                        isAdmin = admins.get(0).isAdmin();
                        ((GroupMembersFragment) groupMembersFragment).setAdmin(isAdmin);
                        ((GroupFeedFragment) fragments.get(1)).setAdmin(isAdmin);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures only fall through to the base handler, and isAdmin keeps its current
                // value.
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Fetches the group again to read its owner id, then loads that owner's profile. Comparing
     * with the stored userId, which defaults to -2 here, decides isOwner. postFollower calls it
     * again after a join.
     */
    private void checkOwner() {
        httpClient.getGroup(prefs.getString("token", ""), bar.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String response = new String(responseBody);
                    adminId = JsonParser.getOwnerId(response);
                    // For example, owner id 12 with stored userId 12 makes the user the owner, and
                    // bar is marked as administrated.
                    isOwner = (adminId == prefs.getLong("userId", -2));
                    bar.setAdminId(adminId);
                    bar.setAdministrated(isOwner);
                    loadOwner(adminId);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed lookup leaves the user treated as not the owner, and loadOwner is not
                // called.
                isOwner = false;
                if (bar.isFollowed()) {
                }
            }
        });
    }

    /**
     * Re-posts itself every second until chatFragment is added, logging on each check; it has no
     * other effect.
     */
    public void handleMG(){
        if (chatFragment.isAdded()) {
            Log.d("handleMG", "true");
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!chatFragment.isAdded()) {
                        handleMG();
                        Log.d("handleMG", "false");
                    }
                }
            }, 1000);
        }
    }

    /**
     * Both success and failure call adminDataLoaded on each pager fragment and on the members
     * fragment, so they are told either way; on failure owner keeps its previous value.
     */
    private void loadOwner(long adminId) {
        httpClient.getUser(adminId, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    owner = JsonParser.parseUser(resp);
                    for (Fragment fragment : fragments) {
                        ((AdminDataLoaded) fragment).adminDataLoaded();
                    }
                    if (groupMembersFragment != null) {
                        ((AdminDataLoaded) groupMembersFragment).adminDataLoaded();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                for (Fragment fragment : fragments) {
                    ((AdminDataLoaded) fragment).adminDataLoaded();
                }
                if (groupMembersFragment != null) {
                    ((AdminDataLoaded) groupMembersFragment).adminDataLoaded();
                }
            }
        });
    }

    @Override
    public boolean isOwner() {
        return isOwner;
    }

    @Override
    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * Returns the owner loaded by loadOwner, not the member found by checkAdminStatus.
     */
    @Override
    public User getAdmin() {
        return owner;
    }

    /**
     * establish connection to chat server
     */
    private void initChat() {
        // Any existing manager is disconnected before being replaced, so a repeated call does not
        // leave an old socket open.
        if (chatManager != null) {
            chatManager.disconnect();
        }
        // The manager delivers messages to the chat page at index 0 and sends member and
        // moderation events to this activity.
        chatManager = new ChatManager(this, bar.getId(), (GroupChatFragment) fragments.get(0), this);
        if (!chatManager.isConnected()) {
            chatManager.initSocket();
        }
    }

    /**
     * publish new follower
     */
    private void postFollower() {
        // Disabled so a second tap cannot send a second join request; both callbacks enable it
        // again.
        joinBtn.setEnabled(false);
        httpClient.postFollower(prefs.getString("token", ""), bar.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                joinBtn.setEnabled(true);
                // The local count rises at once, for example from 10 to 11 followers.
                bar.setFollowers(bar.getFollowers() + 1);
                bar.setFollowed(true);

                try {
                    // Builds a Member from the new follower id and the embedded user, then adds it
                    // to the members list. A JSON error skips the rest of this block, but the join
                    // screen is still hidden and the group is still stored below.
                    JSONObject resp = new JSONObject(new String(responseBody));
                    long id = resp.getLong("id");
                    JSONObject u = resp.getJSONObject("_embedded").getJSONObject("user");
                    long userId = u.getLong("id");
                    String username = u.getString("username");
                    String avatar = JsonParser.parseUserImage(u.toString());
                    Member member = new Member(id, userId, username, avatar);
                    //add new member to members fragment
                    if (fragments != null && fragments.size() > 0) {
                        ((GroupMembersFragment) groupMembersFragment).addMember(member);
                        ((GroupFeedFragment) fragments.get(1)).userJoined();
                    }

                    bar.setMuted(resp.getBoolean("silent_notifications"));
                    bar.setNotifyAboutOwner(resp.getBoolean("notify_owner_enters"));

                    justJoined = true;
                    Analytics.groupJoined(bar, prefs);
                    // Publishing rights come from the group embedded in the response, and every
                    // page is then invalidated so it can reflect the joined state.
                    Group bartmp = JsonParser.parseGroup(resp.getJSONObject("_embedded").getString("bar"));
                    bar.setAllowedToPublish(bartmp.isAllowedToPublish());

                    for (Fragment frag : GroupActivity.this.fragments) {
                        ((BaseFragment) frag).invalidate();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                findViewById(R.id.joinLayout).setVisibility(View.GONE);
                // The joined group is stored in the local database and registered with the app's
                // group list, and ownership is rechecked.
                DataSource.newInstance(GroupActivity.this).createGroup(bar);
                checkOwner();
                ((GroupMembersFragment) groupMembersFragment).initSwitches();
                BeBarApp.groupsManager.addGroup(bar);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Utils.log("FOLLOWER fail", resp);
                }
                joinBtn.setEnabled(true);
            }
        });
    }

    @Override
    public void deleteFollower() {
        // Asks for confirmation first; Cancel does nothing.
        new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setMessage(getString(R.string.want_to_leave))
                .setPositiveButton(getString(R.string.leave_group), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Success and failure apply the same local leave: one follower fewer (11
                        // becomes 10), not followed, leaveGroup set, justJoined cleared, and a
                        // finish with the group as result. Only success also removes the group
                        // from the app's group list.
                        httpClient.deleteFollower(prefs.getString("token", ""), bar.getId(), new AsyncResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                bar.setFollowers(bar.getFollowers() - 1);
                                bar.setFollowed(false);
                                leaveGroup = true;
                                justJoined = false;
                                BeBarApp.groupsManager.removeGroup(bar);
                                setResult(RESULT_OK, new Intent().putExtra("bar", (Parcelable) bar).putExtra("justJoined", justJoined));
                                Utils.log("GroupActivity", "finish 441");
                                finish();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                String resp = responseBody != null ? new String(responseBody) : "";
                                Utils.log("Delete follower error", resp);
                                bar.setFollowers(bar.getFollowers() - 1);
                                bar.setFollowed(false);
                                leaveGroup = true;
                                justJoined = false;
                                setResult(RESULT_OK, new Intent().putExtra("bar", (Parcelable) bar).putExtra("justJoined", justJoined));
                                Utils.log("GroupActivity", "finish 441");
                                finish();
                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * jump into chat room
     */
    private void enterChat() {
        // Entering the chat here means opening the socket through initChat.
        initChat();
    }

    /**
     * check visits of this user for this group
     * if there are none, create new visit on server
     * otherwise increase visit count on server
     */
    private void updateVisitsCount() {
        // A userId missing from prefs is sent as 0. The responses to the visit post and patch are
        // ignored.
        httpClient.getVisits(prefs.getLong("userId", 0), bar.getId(), prefs.getString("token", ""), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    try {
                        String resp = new String(responseBody);
                        JSONObject respObj = new JSONObject(resp);
                        JSONObject embedded = respObj.getJSONObject("_embedded");
                        JSONArray items = embedded.getJSONArray("items");

                        AsyncHttpResponseHandler handler = new AsyncResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            }
                        };

                        if (items.length() == 0) {
                            // No visit record yet, so one is created.
                            httpClient.postVisit(prefs.getString("token", ""), prefs.getLong("userId", 0), bar.getId(), handler);
                        } else {
                            // Only the first record is read and its count is sent back one higher;
                            // for example, a visit_count of 4 is patched to 5.
                            int numVisits = items.getJSONObject(0).getInt("visit_count");
                            numVisits++;
                            httpClient.patchVisits(GroupActivity.this, prefs.getLong("userId", 0), bar.getId(), numVisits,
                                    prefs.getString("token", ""), handler);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    @Override
    public void swipeLeft() {
        // The move uses duration factor 2, and the factor is set back to 0 afterwards.
        pager.setScrollDurationFactor(2);
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        pager.setScrollDurationFactor(0);
    }

    @Override
    public void swipeRight() {
        pager.setScrollDurationFactor(2);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        pager.setScrollDurationFactor(0);
    }

    /**
     * Passes request code 44044 with RESULT_OK to the feed page on the UI thread, so callers on
     * other threads can use it.
     */
    public void refreshPublications() {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                fragments.get(1).onActivityResult(44044, RESULT_OK, null);
            }
        };
        runOnUiThread(myRunnable);
    }

    /**
     * set initial state of members fragment(who is online etc.)
     *
     * @param onlineMmbrs is list of online members
     */
    @Override
    public void onlineMembersLoaded(final List<Member> onlineMmbrs) {
        // Like the other chat callbacks below, this posts its work with runOnUiThread, so the chat
        // manager may call it from any thread.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ((GroupMembersFragment) groupMembersFragment).onlineMembersUpdated(onlineMmbrs);
            }
        };
        runOnUiThread(myRunnable);
    }

    /**
     * some user connects to room(to display in members list)
     *
     * @param member as user that connects
     */
    @Override
    public void memberIn(final Member member) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ((GroupMembersFragment) groupMembersFragment).memberIn(member);
            }
        };
        runOnUiThread(myRunnable);
    }

    /**
     * some user exits from room(to display in members list)
     *
     * @param userId is user id that exits
     */
    @Override
    public void memberOut(final long userId) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ((GroupMembersFragment) groupMembersFragment).memberOut(userId);
            }
        };
        runOnUiThread(myRunnable);
    }

    /**
     * some user has deleted publication
     *
     * @param pinId is id of deleted publication
     */
    @Override
    public void deletePublication(final long pinId) {
        // A removed publication is dropped from both the chat page and the feed page.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ((GroupChatFragment) fragments.get(0)).deletePublication(pinId);
                ((GroupFeedFragment) fragments.get(1)).deletePublication(pinId);
            }
        };
        runOnUiThread(myRunnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Code 444 with data replaces the whole group with the returned "group" extra.
            if (requestCode == 444 && data != null) {
                bar = data.getParcelableExtra("group");
            }
            // Code 55045 is the request showBannedMembers starts, and its result goes to the
            // members fragment.
            if (requestCode == 55045 && data != null) {
                if (groupMembersFragment != null) {
                    groupMembersFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        // Every result, whatever its code, is then passed to both pager fragments and to the
        // members fragment.
        if (fragments != null) {
            fragments.get(0).onActivityResult(requestCode, resultCode, data);
            fragments.get(1).onActivityResult(requestCode, resultCode, data);
        }
        if (groupMembersFragment != null) {
            groupMembersFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setPagerEnabled(boolean isEnabled) {
        pager.setPagingEnabled(isEnabled);
    }

    @Override
    public void onBackPressed() {
        Utils.log("GroupActivity", "onBackPressed");
        // While a menu is open, back only clicks its background.
        if (!inMenu) {
            // After a leave, back returns the group marked as not followed.
            if (leaveGroup) {
                leaveGroup = false;
                bar.setFollowed(false);
                setResult(RESULT_OK, new Intent().putExtra("bar", (Parcelable) bar).putExtra("justJoined", justJoined));
                Utils.log("GroupActivity", "finish 614");
                finish();
            } else {
                switch (state) {
                    // On the chat (state 0), back finishes with the group and justJoined as
                    // result; in state 1 it returns to the chat; in state 2 it shows the members;
                    // any other value returns to the chat.
                    case 0: {
                        setResult(RESULT_OK, new Intent().putExtra("bar", (Parcelable) bar).putExtra("justJoined", justJoined));
                        Utils.log("GroupActivity", "finish 624");
                        finish();
                        break;
                    }
                    case 1: {

                        showGroupChat();
                        break;
                    }
                    case 2: {
                        showGroupMembers();
                        break;
                    }
                    default: {
                        showGroupChat();
                        break;
                    }
                }
            }
        } else {
            if (menuBackground != null) {
                menuBackground.performClick();
            }
        }
    }

    /**
     * Static, so it is shared by all instances. While it is true, the delayed disconnect in
     * onPause is skipped; onResume sets it back to false.
     */
    public static boolean isAddingContent;

    @Override
    protected void onPause() {
        Utils.log("GroupActivity", "onPause");
        Log.d("GroupActivity", Log.getStackTraceString(new Exception()));
        // The check runs one second after pause and disconnects only if the screen is off or the
        // app is in the background at that moment, not on a plain switch to another screen of the
        // app.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAddingContent && chatManager != null && (!Utils.isScreenOn(GroupActivity.this) || Utils.isApplicationSentToBackground(GroupActivity.this))) {
                    chatManager.setStatus(3);
                    chatManager.disconnect();
                }
            }
        }, 1000);
        // Ends the chat page's MG mode 300 ms after pause.
        if (fragments != null && fragments.size() >= 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((GroupChatFragment) fragments.get(0)).endModeMG();
                }
            }, 300);
        }

        super.onPause();
    }

    /**
     * Needs the chat to be open, because chatManager is used without a null check.
     */
    public void notifyABoutBan(long bannedUserId) {
        chatManager.banUser(bannedUserId);
    }

    /**
     * handle user's ban inside of current group
     */
    @Override
    public void followerBanned() {
        // The toast and the finish run on the UI thread, and the caller receives the group.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.toast(GroupActivity.this, getString(R.string.banned_in_group));
                finishWithResult();
            }
        });
    }

    @Override
    public void finishWithResult() {
        setResult(RESULT_OK, new Intent().putExtra("bar", (Parcelable) bar).putExtra("justJoined", justJoined));
        Utils.log("GroupActivity", "finish 614");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.log("GroupActivity", "onDestroy");
        // The socket is disconnected only if it is still connected, after status 3 is set.
        System.gc();
        if (chatManager != null && chatManager.isConnected()) {
            chatManager.setStatus(3);
            chatManager.disconnect();
        }
    }

    @Override
    public GroupFeedFragment getFeedFragment() {
        // Valid only after initLayout has filled fragments.
        return (GroupFeedFragment) fragments.get(1);
    }

    @Override
    public FragmentVisibilityManager getVisibilityManager() {
        if (visibilityManager == null) {
            visibilityManager = new FragmentVisibilityManager();
        }
        return visibilityManager;
    }

    /**
     * Fetches one publication and opens it alone in PublicationsActivity with request code 1333. A
     * null parse shows an error toast, while an HTTP failure only hides the progress bar.
     */
    public void showPublication(long pubId) {
        pb.setVisibility(View.VISIBLE);
        HttpClient.getInstance(this).getPublication(pubId, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Publication pub = JsonParser.parsePublication(resp);
                    if (pub != null) {
                        Intent i = new Intent(GroupActivity.this, PublicationsActivity.class);
                        i.putExtra("fromGlobalFeed", true);
                        i.putExtra("single", true);
                        i.putExtra("contentPage", 0);
                        ArrayList<Publication> pubs = new ArrayList<>();
                        pubs.add(pub);
                        i.putParcelableArrayListExtra("pubs", pubs);
                        i.putExtra("page", 0);
                        startActivityForResult(i, 1333);
                    } else {
                        Utils.toast(GroupActivity.this, getString(R.string.corrupted_pin), Toast.LENGTH_LONG);
                    }
                }
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pb.setVisibility(View.GONE);
            }
        });
    }

    /**
     * display fragment with members of current group
     */
    @Override
    public void showGroupMembers() {
        // State 1 makes back return to the chat.
        state = 1;
        Utils.hideKeyboard(this);
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        // An existing instance is reused, so its members and switches stay as they are.
        if (groupMembersFragment == null) {
            groupMembersFragment = GroupMembersFragment.newInstance(bar);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, groupMembersFragment);
        transaction.commit();
        Utils.log("FVisible", "Group members");
        Analytics.tagScreen("Group's members");
    }

    @Override
    public void showBannedMembers() {
        Intent i = new Intent(this, BannedUsersActivity.class);
        i.putExtra("group", (Parcelable) bar);
        startActivityForResult(i, 55045);
    }

    @Override
    public void showGroupChat() {
        // Only hides the container; the members fragment stays attached, so events for it still
        // arrive.
        state = 0;
        Utils.hideKeyboard(this);
        findViewById(R.id.fragment_container).setVisibility(View.GONE);
        Utils.log("FVisible", "Chat");
        Analytics.tagScreen("Group's chat");
    }

    /**
     * Set once an invitation is accepted. It makes loadGroup register the group, and it keeps
     * acceptInvitation's 403 handling from finishing.
     */
    private boolean invitationUsed;

    private void checkInvitation(String hash) {
        // Runs at most until an invitation has been accepted. A 200 answer accepts it; any failure
        // finishes with a toast.
        if (!invitationUsed) {
            Utils.log("PrivateGroup", "check request");
            httpClient.getInvitation(hash, new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (statusCode == 200) {
                        //invitation is valid, continue with publishing of follower
                        invitationUsed = true;
                        acceptInvitation();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    //invitation is invalid so no possibility to enter group
                    finish();
                    Utils.log("Private check fail", statusCode + " ");
                    Utils.toast(GroupActivity.this, getString(R.string.private_group_error), Toast.LENGTH_LONG);
                }
            });
        }
    }

    private void acceptInvitation() {
        Utils.log("PrivateGroup", "accept request");
        // Joins with the intent's "barId" and "hash". On success it marks the invitation used and
        // reloads the group after one second.
        httpClient.postFollower(prefs.getString("token", ""), getIntent().getExtras().getLong("barId"), getIntent().getExtras().getString("hash"), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invitationUsed = true;
                        loadGroup();
                    }
                }, 1000);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only a 403 while no invitation has been used can finish here, and only if a hash
                // extra exists; a 403 without one does nothing. Any other status, such as 409,
                // reloads the group.
                if (statusCode != 409 && statusCode == 403 && !invitationUsed) {

                    if (responseBody != null) {
                        String resp = new String(responseBody);
                        resp.length();
                        Utils.log("Private accept fail", statusCode + " " + resp);
                    }
                    if (getIntent().hasExtra("hash")) {
                        //invitation is invalid so no possibility to enter group
                        finish();
                        Utils.toast(GroupActivity.this, getString(R.string.private_group_error), Toast.LENGTH_SHORT);
                    }
                } else {
                    loadGroup();
                }
            }
        });
    }

    @Override
    public void setUserMG(final Member owner, final Member member, final int seconds) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // A member without a name is first resolved through getUser, which then starts the
                // timer.
                if (member.getName() != null && !member.getName().isEmpty()) {
                    startTimerMG(owner, member, seconds);
                } else {
                    getUser(owner, member.getUserId(), seconds);
                }
            }
        };
        runOnUiThread(myRunnable);
    }

    @Override
    public void cancelModeMG() {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ((GroupChatFragment) fragments.get(0)).endModeMG();
                ((GroupFeedFragment) fragments.get(1)).endModeMG();
            }
        };
        runOnUiThread(myRunnable);
    }

    public void getUser(final Member owner, long id, final int seconds) {
        // The fetched user is wrapped in a Member with id -1, because only the user is known. A
        // failure is ignored, so no timer starts.
        httpClient.getUser(id, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                User user = JsonParser.parseUser(response);
                Member member = new Member(-1L, user.getId(), user.getUsername(), user.getAvatar());
                startTimerMG(owner, member, seconds);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * The chat always gets the inform message. If the target is someone else, the owner gets owner
     * mode in the chat, and anyone else gets block mode in both chat and feed. For example, with
     * stored userId 5 and target 5, only the message is sent.
     */
    public void startTimerMG(final Member owner, final Member user, final int seconds) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ((GroupChatFragment) fragments.get(0)).sendInformMessage(owner, seconds, user.getName());
                if (user.getUserId() != prefs.getLong("userId", -1)) {
                    if (isOwner) {
                        ((GroupChatFragment) fragments.get(0)).setOwnerMGmode(seconds);
                    } else {
                        ((GroupChatFragment) fragments.get(0)).setBlockMGmode(seconds);
                        ((GroupFeedFragment) fragments.get(1)).setBlockMGmode(seconds);
                    }
                }
            }
        };
        runOnUiThread(myRunnable);
    }

    @Override
    public List<Member> searchMentioned(String usernameSnippet) {
        // Returns an empty list while the members fragment is missing or not added.
        if (groupMembersFragment != null && groupMembersFragment.isAdded()) {
            return ((GroupMembersFragment) groupMembersFragment).searchMentioned(usernameSnippet);
        }
        return Collections.emptyList();
    }

    /**
     * Serves pages from the fragments list with a fixed count of 2, which matches the two entries
     * initLayout adds.
     */
    private class GroupPagerAdapter extends FragmentStatePagerAdapter {

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @NonNull
    public IdlingResource getPinsIdlingResource() {
        if (pinsIdlingResource == null) {
            pinsIdlingResource = new SimpleIdlingResource();
        }
        return pinsIdlingResource;
    }

    @NonNull
    public IdlingResource getMembersIdlingResource() {
        if (membersIdlingResource == null) {
            membersIdlingResource = new SimpleIdlingResource();
        }
        return membersIdlingResource;
    }

    @Override
    public void setNewBroadcast(long pinId) {
        // Ignored until the group has loaded.
        if (bar != null) {
            bar.setBroadcastId(pinId);
        }
    }

    @Override
    public void setInMenu(boolean inMenu) {
        this.inMenu = inMenu;
    }

    @Override
    public void setMenuBackground(View menuBackground) {
        this.menuBackground = menuBackground;
    }

    @Override
    public ChatManager getChatManager() {
        return chatManager;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }
}
