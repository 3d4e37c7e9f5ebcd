/*
 * Shows a group's header (name, follower count, avatar, creator and creation date), a paged and
 * searchable list of its members, and the group's notification toggles. The group comes from the
 * fragment arguments, while the host activity, cast to IGroupActivityOps, supplies the owner, the
 * current group copy, the visibility manager and navigation. Members are fetched page by page with
 * httpClient.getFollowers as the list nears its end, and each page is appended to both the members
 * field and the adapter. The host pushes later changes through the public methods, which mostly do
 * nothing until onCreateView has built root and the adapter. onCreateView must therefore run
 * before any of them touches the view.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.EditGroupActivity;
import com.renlavio.android.mobile.bebar.activity.InviteActivity;
import com.renlavio.android.mobile.bebar.activity.interfaces.IGroupActivityOps;
import com.renlavio.android.mobile.bebar.adapter.MembersAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.MemberMenuHelper;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupMembersFragment extends BaseFragment implements View.OnClickListener, AdminDataLoaded, BaseFragment.FragmentVisibilityListener {

    /**
     * Stays -1 until onCreateView reads a non-null group from the arguments; it is the id sent
     * with every followers request.
     */
    private long barId = -1;
    /**
     * Number of the last page requested, 0 before the first request; initList resets it along with
     * pagesTotal.
     */
    private int membersPage = 0;
    /**
     * -1 means unknown; it is set from the first successful followers response and never changed
     * after that.
     */
    private int pagesTotal = -1;
    private MembersAdapter adapter;

    private View root;
    private TextView barNameTv ;
    private TextView membersCountTv;
    private EditText etSearchFriend;
    private ProgressBar pb;

    /**
     * False by default; initList copies it into each new adapter, and setAdmin updates it later.
     */
    private boolean isAdmin;
    private Group bar;
    private IGroupActivityOps groupActivityOps;
    /**
     * Holds every page loaded so far and is returned as is by getMembers; it is created only when
     * still null.
     */
    private List<Member> members;

    /**
     * Stores the group under the "bar" key, which onCreateView reads back.
     */
    public static GroupMembersFragment newInstance(Group bar){
        Bundle args = new Bundle();
        args.putParcelable("bar", bar);
        GroupMembersFragment fragment = new GroupMembersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own size parameters are not resolved
        // against the container.
        root = inflater.inflate(R.layout.fragment_group_members, null);

        Bundle args = getArguments();
        if (args != null) {
            bar = args.getParcelable("bar");
            if (bar != null) barId = bar.getId();
        }

        // The host activity must implement IGroupActivityOps, or this cast throws
        // ClassCastException.
        groupActivityOps = (IGroupActivityOps) getActivity();

        pb = root.findViewById(R.id.progressGroupInfo);
        // Tints the indeterminate spinner with the primary colour; SRC_IN keeps the drawable's
        // shape and replaces its colour.
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        barNameTv = root.findViewById(R.id.tvBarName);
        barNameTv.setTypeface(BeBarApp.boldTypeface);
        membersCountTv = root.findViewById(R.id.tvMembersCount);
        membersCountTv.setTypeface(BeBarApp.regularTypeface);
        ((TextView)root.findViewById(R.id.tvMuteGroup)).setTypeface(BeBarApp.semiboldTypeface);
        ((TextView)root.findViewById(R.id.tvDisableNotifications)).setTypeface(BeBarApp.semiboldTypeface);
        ((TextView)root.findViewById(R.id.tvOwnerEnter)).setTypeface(BeBarApp.semiboldTypeface);
        ((TextView)root.findViewById(R.id.tvAddNewMembers)).setTypeface(BeBarApp.semiboldTypeface);
        ((TextView)root.findViewById(R.id.tvLeaveGroup)).setTypeface(BeBarApp.semiboldTypeface);
        ((TextView)root.findViewById(R.id.tvBannedMembers)).setTypeface(BeBarApp.semiboldTypeface);

        etSearchFriend = root.findViewById(R.id.etSearchFriend);

        // Must follow the reads of bar and groupActivityOps, since initList passes the group to
        // the menu helper and asks the host for the owner id.
        initList();

        // Runs after initList so that the adapter it notifies already exists.
        invalidate();
        initSearchFriend();

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forwards the hint only while the fragment is added, passing this fragment as the
        // listener.
        if (isAdded()) groupActivityOps.getVisibilityManager().setUserVisibleHint(isVisibleToUser, this);
    }

    @Override
    public void onBecameVisible() {
        Utils.log("FVisible", "Group members");
        Analytics.tagScreen("Group's members");
    }

    @Override
    public void invalidate() {
        // Does nothing before attachment or without a group. It is called at the end of
        // onCreateView and again when EditGroupActivity returns an edited group.
        if (isAdded() && bar != null){
            String img = bar.getMediumImage();
            barNameTv.setText(bar.getName());
            membersCountTv.setText(String.valueOf(bar.getFollowers()));

            // Uses the application context, so the load is not tied to this activity, and falls
            // back to ic_def_icon when the image fails.
            Glide.with(getActivity().getApplicationContext()).load(img).error(R.drawable.ic_def_icon).into((ImageView) root.findViewById(R.id.ivGroupAvatar));

            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden on return. Focus then moves from the search field to the
        // title, because the field's focus listener collapses the app bar.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        etSearchFriend.clearFocus();
        barNameTv.requestFocus();
        handleButtons();
        // Toggles are wired only for followed groups; handleButtons shows the settings layout
        // under the same condition.
        if (bar.isFollowed()) initSwitches();
        setCreator();
    }

    /**
     * Shows the settings section only for followed groups, and the edit icon only when the owner's
     * id equals the stored "userId" preference. For example, with owner id 42 and a stored 42 the
     * icon is visible; with no stored id the preference default of -1 never matches a real id.
     */
    public void handleButtons(){
        // setOnClickListener replaces any earlier listener, so repeated calls from onResume and
        // adminDataLoaded leave one listener per view.
        setListeners();

        User owner = groupActivityOps.getAdmin();

        if (bar != null) {
            if (bar.isFollowed()) {
                root.findViewById(R.id.layoutSett).setVisibility(View.VISIBLE);

                if (owner != null && owner.getId() == prefs.getLong("userId", -1)) {
                    root.findViewById(R.id.ivEditGroup).setVisibility(View.VISIBLE);
                } else {
                    root.findViewById(R.id.ivEditGroup).setVisibility(View.GONE);
                }

            } else {
                root.findViewById(R.id.ivEditGroup).setVisibility(View.GONE);
                root.findViewById(R.id.layoutSett).setVisibility(View.GONE);
            }
        }

    }

    public void setListeners(){
        root.findViewById(R.id.ibBack).setOnClickListener(this);
        root.findViewById(R.id.ivEditGroup).setOnClickListener(this);
        root.findViewById(R.id.layoutAddMembers).setOnClickListener(this);
        root.findViewById(R.id.layoutLeaveGroup).setOnClickListener(this);
        root.findViewById(R.id.layoutBannedMembers).setOnClickListener(this);
    }

    /**
     * Adds only to the adapter; the members field is not updated.
     */
    public void addMember(final Member newMember){
        if (isAdded() && adapter != null){
            adapter.addItem(newMember);
        }
    }

    /**
     * The adapter check is made when this is called, and the list is applied 3000 ms later. new
     * Handler() binds to the calling thread's Looper, so the caller needs a thread that has one.
     */
    public void onlineMembersUpdated(final List<Member> onlineMembers){
        if (adapter != null)
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setMembersOnline(onlineMembers);
            }
        }, 3000);
    }

    public void memberOut(long userId){
        if (adapter != null) adapter.memberOut(userId);
    }

    public void memberIn(Member member){
        if (adapter != null) adapter.memberIn(member);
    }

    /**
     * Builds a fresh adapter and resets paging to page 1, then starts the first load. It is called
     * from each onCreateView.
     */
    private void initList() {

        membersPage = 0;
        pagesTotal = -1;

        final RecyclerView recyclerView = root.findViewById(R.id.recycler_members);
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());

        // The menu helper gets the member menu view and the group, and is shared with the adapter.
        MemberMenuHelper menuHelper = new MemberMenuHelper(getActivity(), root.findViewById(R.id.memberMenuLayout));
        menuHelper.setBar(bar);

        adapter = new MembersAdapter(getActivity(), menuHelper);
        adapter.setAdmin(isAdmin);
        // The owner id is only set if the host already knows the owner; adminDataLoaded sets it
        // later otherwise.
        if (groupActivityOps.getAdmin() != null) adapter.setOwnerId(groupActivityOps.getAdmin().getId());

        recyclerView.setLayoutManager(manager);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);

        if (members == null) members = new ArrayList<>();

        // The banned-members row follows the admin flag, as in setAdmin.
        if (isAdmin)
            root.findViewById(R.id.layoutBannedMembers).setVisibility(View.VISIBLE);
        else
            root.findViewById(R.id.layoutBannedMembers).setVisibility(View.GONE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // With an empty list this returns RecyclerView.NO_POSITION (-1), which satisfies
                // the test below and requests a page.
                int lastVisible = manager.findLastCompletelyVisibleItemPosition();

                // request the next page when close to the end of the list
                if (lastVisible >= adapter.getItemCount() - 3) {
                    loadMembers();
                }
            }
        });

        loadMembers();
    }

    private void loadMembers(){

        // Page 1 is always requested. Later pages are requested only once the first response has
        // set pagesTotal, and only up to it. With pagesTotal 3, pages 2 and 3 load and page 4 is
        // never sent. The counter only moves when a request is sent, so no page is skipped.
        if (membersPage == 0 || membersPage < pagesTotal) {
            membersPage++;
            pb.setVisibility(View.VISIBLE);
            // The response callback touches pb and the adapter, and its handling of membersPage
            // assumes replies return in request order.
            httpClient.getFollowers(barId, membersPage, new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A null body adds nothing, but the page number stays advanced, so that page
                    // is not requested again.
                    if (responseBody != null) {
                        String response = new String(responseBody);

                        if (pagesTotal == -1) {
                            // For example, a reply with 3 pages sets pagesTotal to 3, and later
                            // scrolls request pages 2 and 3.
                            pagesTotal = JsonParser.getPagesTotal(response);
                        }

                        List<Member> tmp = JsonParser.parseFollowers(response);
                        members.addAll(tmp);
                        // The same parsed list goes to both the field and the adapter, so the two
                        // stay in step for paged data.
                        adapter.addItems(tmp);
                    }
                    pb.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    pb.setVisibility(View.GONE);
                    // Winding the counter back lets the next scroll send the same page again. For
                    // example, if page 2 fails the counter returns to 1, and the next scroll
                    // requests page 2 once more.
                    membersPage--;
                }
            });

        }
    }

    @Override
    public void adminDataLoaded(){
        // The host may call this before the view exists; in that case nothing is updated.
        if (root != null) {
            setCreator();
            handleButtons();
            if (isAdded() && groupActivityOps.getAdmin() != null && adapter != null){
                adapter.setOwnerId(groupActivityOps.getAdmin().getId());
            }
            // The owner-enter option is hidden for administrated groups, matching the same check
            // in initSwitches.
            if (bar.isAdministrated())
                root.findViewById(R.id.layoutOwnerEnter).setVisibility(View.GONE);
            else
                root.findViewById(R.id.layoutOwnerEnter).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the created_by text, the owner's username and a dd/MM/yy date. For example, a
     * creation time that falls on 5 March 2021 shows "05/03/21" at the end.
     */
    public void setCreator(){
        TextView tvGroupCreateDate = (TextView) root.findViewById(R.id.tvGroupCreateDate);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

        // A creation date of -1 means no date is known, and the text is blanked.
        if (bar.getCreationDate() != -1) {
            // The stored value is used as epoch milliseconds, which is what the Date constructor
            // takes.
            String date = dateFormat.format(new Date(bar.getCreationDate()));

            if (groupActivityOps.getAdmin() != null) {
                String creator = groupActivityOps.getAdmin().getUsername();

                tvGroupCreateDate.setText(context.getString(R.string.created_by) + " " + creator + " " + date);
            } else {
                tvGroupCreateDate.setText("");
            }

        } else {
            tvGroupCreateDate.setText("");
        }
    }

    /**
     * Reads the group again from the host, so the toggles reflect the host's current copy rather
     * than the one from the arguments.
     */
    public void initSwitches(){
        if (!isAdded() || root == null) return;

        bar = groupActivityOps.getBar();

        final LinearLayout muteNotificationsLayout = root.findViewById(R.id.layoutGroupSound);
        final CheckBox cbMute = root.findViewById(R.id.cbMuteGroup);
        final CheckBox cbDisableNotifications = root.findViewById(R.id.cbDisableNotifications);

        // While message notifications are off, the mute box is disabled and its row is dimmed to
        // 30% opacity.
        if (!bar.isNotifyMessages()) {
            cbMute.setEnabled(false);
            muteNotificationsLayout.setAlpha(0.3f);
        } else {
            cbMute.setEnabled(true);
            muteNotificationsLayout.setAlpha(1.0f);
        }

        if (bar != null) {
            // The listener is removed before setChecked, so showing the stored state does not send
            // a request.
            cbMute.setOnCheckedChangeListener(null);
            cbMute.setChecked(bar.isMuted());
            cbMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, final boolean checked) {
                    // The model is updated optimistically before the request. On failure both the
                    // model and the checkbox are flipped back, with this listener detached.
                    final CompoundButton.OnCheckedChangeListener listener = this;
                    bar.setMuted(checked);
                    httpClient.setGroupMuted(bar.getId(), checked, new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Utils.log("Muted", "Success " + !checked);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Context context) {
                            super.onFailure(statusCode, headers, responseBody, error, context);
                            bar.setMuted(!bar.isMuted());
                            cbMute.setOnCheckedChangeListener(null);
                            cbMute.setChecked(bar.isMuted());
                            cbMute.setOnCheckedChangeListener(listener);
                        }
                    });
                }
            });
        }

        if (bar != null) {
            cbDisableNotifications.setOnCheckedChangeListener(null);
            // The box is the inverse of notifyMessages: checked means notifications are off.
            cbDisableNotifications.setChecked(!bar.isNotifyMessages());
            cbDisableNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                    // Checking the box gives notifyOn false, and the server is asked to disable
                    // notifications.
                    final boolean notifyOn = !isChecked;
                    final CompoundButton.OnCheckedChangeListener listener = this;
                    bar.setNotifyMessages(notifyOn);
                    httpClient.setGroupNotificationsEnabled(bar.getId(), notifyOn, new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Utils.log("Notifications", "Success " + notifyOn);

                            // After a confirmed change, the mute control's enablement and dimming
                            // are made to match the new flag.
                            if (!bar.isNotifyMessages()) {
                                cbMute.setEnabled(false);
                                muteNotificationsLayout.setAlpha(0.3f);
                            } else {
                                cbMute.setEnabled(true);
                                muteNotificationsLayout.setAlpha(1.0f);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Context context) {
                            super.onFailure(statusCode, headers, responseBody, error, context);
                            bar.setNotifyMessages(!bar.isNotifyMessages());
                            // Reverts the model, then sets the checkbox back to the inverse of the
                            // restored flag, with this listener detached.
                            cbDisableNotifications.setOnCheckedChangeListener(null);
                            cbDisableNotifications.setChecked(!bar.isNotifyMessages());
                            cbDisableNotifications.setOnCheckedChangeListener(listener);
                        }
                    });
                }
            });
        }

        if (bar.isAdministrated())
            root.findViewById(R.id.layoutOwnerEnter).setVisibility(View.GONE);
        else
            root.findViewById(R.id.layoutOwnerEnter).setVisibility(View.VISIBLE);

        final CheckBox cbOwnerEnter = root.findViewById(R.id.cbOwnerEnter);

        if (bar != null) {
            cbOwnerEnter.setOnCheckedChangeListener(null);
            // Same pattern as the two boxes above; listener removed, stored flag shown, listener
            // attached.
            cbOwnerEnter.setChecked(bar.isNotifyAboutOwner());
            cbOwnerEnter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, final boolean checked) {
                    final CompoundButton.OnCheckedChangeListener listener = this;
                    // The model flag is set before the request. On failure it is flipped back, and
                    // the box is resynced with the listener detached, so the resync does not send
                    // a second request.
                    bar.setNotifyAboutOwner(checked);
                    httpClient.setGroupOwnerNotifications(bar.getId(), checked, new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Utils.log("Owner enters", "Success " + checked);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Context context) {
                            super.onFailure(statusCode, headers, responseBody, error, context);
                            bar.setNotifyAboutOwner(!bar.isNotifyAboutOwner());
                            cbOwnerEnter.setOnCheckedChangeListener(null);
                            cbOwnerEnter.setChecked(bar.isNotifyAboutOwner());
                            cbOwnerEnter.setOnCheckedChangeListener(listener);
                        }
                    });
                }
            });
        }
    }

    /**
     * Wires the search field and its clear icon to the adapter's filter.
     */
    public void initSearchFriend() {

        final ImageView ivCloseSearch = (ImageView) root.findViewById(R.id.ivCloseSearch);

        etSearchFriend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {

                    ((AppBarLayout)root.findViewById(R.id.appbar)).setExpanded(false, true);
                }
            }
        });

        etSearchFriend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear icon is shown only while there is text; INVISIBLE keeps its space in
                // the layout.
                if (s.length() > 0) {
                    ivCloseSearch.setVisibility(View.VISIBLE);
                } else {
                    ivCloseSearch.setVisibility(View.INVISIBLE);
                }

                // Each keystroke refilters the adapter with the full current text.
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                ((AppBarLayout)root.findViewById(R.id.appbar)).setExpanded(false, true);
            }
        });

        etSearchFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the GO action hides the keyboard and is consumed; other actions return
                // false and get their default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Utils.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        ivCloseSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the filter and re-sorts the list. Setting the text to empty then fires
                // onTextChanged again, which filters with "" and hides the icon.
                adapter.getFilter().filter("");
                adapter.sortMembers();
                etSearchFriend.setText("");
                ivCloseSearch.setVisibility(View.INVISIBLE);
                Utils.hideKeyboard(getActivity());
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivEditGroup:
                // Both activities are started through the host activity, so their results arrive
                // at the activity's onActivityResult; this fragment sees them only if the activity
                // passes them on.
                Intent editIntent = new Intent(getActivity(), EditGroupActivity.class);
                editIntent.putExtra("group", (Parcelable) groupActivityOps.getBar());
                getActivity().startActivityForResult(editIntent, 444);
                break;

            case R.id.layoutAddMembers:
                Intent intent = new Intent(context, InviteActivity.class);
                intent.putExtra("group", (Parcelable) groupActivityOps.getBar());
                getActivity().startActivityForResult(intent, 55057);
                break;

            case R.id.ibBack:
                // The host's state is set to 0 before the chat is shown.
                groupActivityOps.setState(0);
                groupActivityOps.showGroupChat();
                break;
            case R.id.layoutBannedMembers:
                groupActivityOps.showBannedMembers();
                break;

            case R.id.layoutLeaveGroup:
                // Leaving the group is left entirely to the host.
                groupActivityOps.deleteFollower();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request 444 replaces the group with the edited copy from EditGroupActivity and
            // refreshes the header.
            if (requestCode == 444 && data != null) {
                bar = data.getParcelableExtra("group");
                invalidate();
            } else
            if (requestCode == 55045 && data != null) {
                // Passes the ids of the members who were unbanned to the adapter.
                long[] unbanned = data.getLongArrayExtra("unbannedIds");
                adapter.membersUnbanned(unbanned);
            }
        }
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * If the adapter does not exist yet, only the flag is stored, and initList applies it when the
     * list is built.
     */
    public void setAdmin(boolean admin) {
        isAdmin = admin;
        if (adapter != null) {
            adapter.setAdmin(isAdmin);
            if (isAdmin)
                root.findViewById(R.id.layoutBannedMembers).setVisibility(View.VISIBLE);
            else
                root.findViewById(R.id.layoutBannedMembers).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns the field itself, so callers see pages added later.
     */
    public List<Member> getMembers() {
        return members;
    }

    /**
     * Gives an empty immutable list when there is no adapter or it has no rows; otherwise the
     * adapter does the matching.
     */
    public List<Member> searchMentioned(String usernameSnippet) {
        if (adapter != null && adapter.getItemCount() > 0)
            return adapter.searchMentioned(usernameSnippet);
        else return Collections.emptyList();
    }
}
