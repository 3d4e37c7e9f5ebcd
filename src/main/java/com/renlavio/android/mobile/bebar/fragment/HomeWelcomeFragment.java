package com.renlavio.android.mobile.bebar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.CreateGroupActivity;
import com.renlavio.android.mobile.bebar.activity.HomeActivity;
import com.renlavio.android.mobile.bebar.activity.NotificationsActivity;
import com.renlavio.android.mobile.bebar.activity.interfaces.IHomeActivityOps;
import com.renlavio.android.mobile.bebar.activity.interfaces.INotificationsLoadListener;
import com.renlavio.android.mobile.bebar.adapter.MyGroupsAdapter;
import com.renlavio.android.mobile.bebar.db.DataSource;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Push;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.AsyncFinishedListener;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.PrivateChatsManager;
import com.renlavio.android.mobile.bebar.utils.Serializer;
import com.renlavio.android.mobile.bebar.utils.SimpleIdlingResource;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.ui.CustomGridLayoutManager;
import com.renlavio.android.mobile.bebar.utils.ui.FlingDetector;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.Map;

public class HomeWelcomeFragment extends BaseFragment implements FlingDetector.OnFlingListener, INotificationsLoadListener, BaseFragment.FragmentVisibilityListener{

    private int followedPage = 0;
    private RecyclerView followView;
    private SharedPreferences prefs;
    private long userId = -1;
    private IHomeActivityOps homeActivityOps;
    private View view;
    private DataSource dataSource;
    public SimpleIdlingResource idlingResource;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private int currentTab = 0;
    int followedTotal = -1;
    float prevY = 0;
    private MyGroupsAdapter followedAdapter;
    private PrivateChatsFragment chatsFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void invalidate(){
        showMyGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_welcome_new, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        dataSource = DataSource.newInstance(getActivity());
        final ProgressBar pb = (ProgressBar)view.findViewById(R.id.pbWelcome);
        homeActivityOps = (IHomeActivityOps) getActivity();
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        view.findViewById(R.id.publicationsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeActivityOps.swipeRight();
            }
        });
        view.findViewById(R.id.discoverBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeActivityOps.swipeLeft();
            }
        });

        setTabs();

        if(getActivity().getIntent().hasExtra("userId")){
            userId = getActivity().getIntent().getLongExtra("userId", -1);
        }else userId = prefs.getLong("userId", -1);

        // add listener to HomeActivity notifications
        homeActivityOps.addNotificationsListener(this);
        // to manage VISIBILITY
        homeActivityOps.getVisibilityManager().addFragmentVisibleListener(this);
        initMessages();

        view.findViewById(R.id.notes_button).setTag(view.findViewById(R.id.notes_button).getId(), "notesButton");

        return view;
    }

    // part of Fragments VISIBILITY MANAGEMENT
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isAdded()) homeActivityOps.getVisibilityManager().setUserVisibleHint(isVisibleToUser, this);
    }
    @Override
    public void onBecameVisible(){
        Utils.log("FVisible", "Welcome");
        Analytics.tagScreen("My groups");
    }

    @Override
    public void onResume() {
        super.onResume();
        followedPage = 0;

        if(followedAdapter != null && followedAdapter.getItemCount() > 0
                && System.currentTimeMillis() <= prefs.getLong("groups_update_time", 0) + 600000){
            if(followedAdapter != null) {
                followedAdapter.setItems(BeBarApp.groupsManager.getFollowedGroups());
                followedAdapter.updateBadges();
                followedAdapter.orderItems(new MyGroupsAdapter.OrderListener() {
                    @Override
                    public void orderingFinished() {
                        followedAdapter.notifyDataSetChanged();
                    }
                });

                if(followedAdapter.getItemCount() >= 1) {
                    removeNoGroupsLayout();
                    if(isAdded())
                        homeActivityOps.notifyGroupsLoaded(followedAdapter.getItemCount());
                }
            }
        }else showMyGroups();

        refreshTabBadges();
    }

    @Override
    public void internetConnected() {
        super.internetConnected();
        try {
            if (followedAdapter == null || followedAdapter.getItemCount() <= 1) {
                showMyGroups();
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setTabs(){
        tabHost = (TabHost)view.findViewById(R.id.homeTabHost);
        tabWidget = (TabWidget)view.findViewById(android.R.id.tabs);
        tabWidget.setDividerDrawable(null);
        tabHost.setup();

        setupTab(R.id.tab1, "tab1", getString(R.string.my_groups));
        setupTab(R.id.chatsContainer, "tab2", getString(R.string.private_m));

        setSelectedTab(currentTab);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                switch (s) {
                    case "tab1":
                        currentTab = 0;
                        if(isAdded()) Utils.hideKeyboard(getActivity());
                        break;
                    case "tab2":
                        currentTab = 1;
                        break;
                }

                setSelectedTab(currentTab);
            }
        });

        // init account slide menu
        view.findViewById(R.id.notes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeActivityOps.openAccount();
                if(isAdded()) Utils.hideKeyboard(getActivity());
            }
        });
    }

    public void setSelectedTab(){
        setSelectedTab(currentTab);
    }

    public void setSelectedTab(int current){
        if(tabHost != null){
            TabWidget tabWidget = tabHost.getTabWidget();

            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                TextView tvTitle = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tabsText);
                TextView tvBadge = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tvBadge);
                if (i == current) {
                    tvTitle.setTypeface(BeBarApp.boldTypeface);
                    tvBadge.setVisibility(View.INVISIBLE);
                } else {
                    tvTitle.setTypeface(BeBarApp.semiboldTypeface);
                    tvBadge.setTypeface(BeBarApp.semiboldTypeface);

                    setTabBadge(current, tvBadge);
                }
            }
        }
    }

    private void setTabBadge(int currentTab, TextView tvBadge){
        if(currentTab == 1){
            int count = dataSource.countGroupsWithUnread();
            if(count > 0){
                tvBadge.setVisibility(View.VISIBLE);
                tvBadge.setText(count < 100 ? String.valueOf(count) :"99+");
            }else{
                tvBadge.setVisibility(View.INVISIBLE);
            }
        }else if(currentTab == 0){
            long count = PrivateChatsManager.getInstance(getContext()).countPrivateChatsWithUnread();
            if(count > 0){
                tvBadge.setVisibility(View.VISIBLE);
                tvBadge.setText(count < 100 ? String.valueOf(count) :"99+");
            }else{
                tvBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void refreshTabBadges(){
        if(tabHost != null){
            TabWidget tabWidget = tabHost.getTabWidget();

            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                TextView view = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tabsText);
                TextView tvBadge = (TextView)tabWidget.getChildAt(i).findViewById(R.id.tvBadge);

                if (i == 0) {
                    int count = dataSource.countGroupsWithUnread();
                    if(count > 0){
                        if(currentTab != i) {
                            tvBadge.setVisibility(View.VISIBLE);
                            tvBadge.setText(count < 100 ? String.valueOf(count) :"99+");
                        }
                    }else{
                        tvBadge.setVisibility(View.INVISIBLE);
                    }
                } else {
                    long count = PrivateChatsManager.getInstance(getContext()).countPrivateChatsWithUnread();
                    if(count > 0){
                        if(currentTab != i) {
                            tvBadge.setVisibility(View.VISIBLE);
                            tvBadge.setText(count < 100 ? String.valueOf(count) :"99+");
                        }
                    }else{
                        tvBadge.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    private void setupTab(int viewId, String tag, String indicator){
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);

        tabSpec.setIndicator(createTabView(indicator));
        tabSpec.setContent(viewId);
        tabHost.addTab(tabSpec);
    }

    private View createTabView(String text){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.tabitem_home, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    private void initMessages(){
        try {
            // init private chats fragment
            chatsFragment = PrivateChatsFragment.newInstance();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.chatsContainer, chatsFragment);
            transaction.commit();
        }catch(IllegalStateException e){
            e.printStackTrace();
        }

    }

    private void showMyGroups(){
        followView = (RecyclerView)view.findViewById(R.id.followRecycler);
        followView.setFocusable(false);
        followedAdapter = new MyGroupsAdapter(getActivity(), followView);
        followedAdapter.setItems(BeBarApp.groupsManager.getFollowedGroups());
        followedAdapter.setIsRecent(false);

        GridLayoutManager manager = new CustomGridLayoutManager(getActivity(), 3);
        Map<Long, Integer> groupsOrder = Serializer.loadOrder(getContext());
        followView.setAdapter(followedAdapter);
        followedAdapter.setGroupsOrder(groupsOrder);
        followView.setLayoutManager(manager);

        followedPage = 0;
        idlingResource = ((HomeActivity)getActivity()).getGroupsIdlingResource();

        loadFollowedGroups(idlingResource);
        prefs.edit().putLong("groups_update_time", System.currentTimeMillis()).apply();
        setTouchListener();
    }

    private void loadFollowedGroups(final SimpleIdlingResource idlingResource){
        if(idlingResource != null) idlingResource.setIdleState(false);
        followedPage++;
        if(followedPage == 1 || followedPage <= followedTotal) {
            homeActivityOps.showProgress();
            httpClient.getFollowedGroups(userId, prefs.getString("token", ""), followedPage, new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody != null) {
                        String response = new String(responseBody);
                        if(followedTotal == -1) followedTotal = JsonParser.getPagesTotal(response);
                        if (JsonParser.getTotal(response) <= 0) {
                            setNoGroupsLayout();
                        } else view.findViewById(R.id.noGroups).setVisibility(View.GONE);

                        prefs.edit().putLong("groups_num", JsonParser.getTotal(response)).apply();
                        if(isAdded()) homeActivityOps.notifyGroupsLoaded((int) JsonParser.getTotal(response));

                        JsonParser.parseFollowedGroups(response, followedAdapter);
                        if(isAdded()) homeActivityOps.hideProgress();
                        if (idlingResource != null) {
                            idlingResource.setIdleState(true);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Utils.log("MY followed error", error.getMessage());
                    if(isAdded()) homeActivityOps.hideProgress();
                }
            });
        }
    }

    private void setNoGroupsLayout(){
        view.findViewById(R.id.noGroups).setVisibility(View.VISIBLE);
        view.findViewById(R.id.discover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeActivityOps.swipeLeft();
            }
        });
        view.findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CreateGroupActivity.class));
            }
        });
    }

    private void removeNoGroupsLayout(){
        view.findViewById(R.id.noGroups).setVisibility(View.GONE);
    }

    @Override
    public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

    }

    @Override
    public void onMessagesLoaded(int messages) {

    }

    @Override
    public void onNotificationsLoaded(int notifications) {
        TextView tvNotes = (TextView)view.findViewById(R.id.tvNotes);
        if (notifications > 0) {
            tvNotes.setText(String.valueOf(notifications));
            tvNotes.setVisibility(View.VISIBLE);
            tvNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), NotificationsActivity.class));
                }
            });
        } else {
            tvNotes.setVisibility(View.INVISIBLE);
        }
    }

    public void messageReceived(List<Long> groupIds){
        if(followedAdapter != null) followedAdapter.updateItems(groupIds);
        setSelectedTab(currentTab);
    }

    public void messageReceivedPrivate(Push push){
        if(chatsFragment != null && chatsFragment.isAdded())
            chatsFragment.messageReceivedPrivate(push);
        setSelectedTab(currentTab);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(followedAdapter != null)
            Serializer.saveOrder(followedAdapter.getGroupsOrder(), getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK && data != null){
            if(requestCode == 55055 && followedAdapter != null && data.hasExtra("bar")){
                Group visitedGroup = data.getParcelableExtra("bar");
                if(visitedGroup != null) {
                    followedAdapter.groupVisited(visitedGroup);

                    followedAdapter.orderItems(new MyGroupsAdapter.OrderListener() {
                        @Override
                        public void orderingFinished() {
                            followedAdapter.notifyDataSetChanged();
                        }
                    });

                    int groups = followedAdapter.getItemCount();
                    if (groups <= 1) {
                        followedAdapter.clearItems();
                        view.findViewById(R.id.noGroups).setVisibility(View.VISIBLE);
                        homeActivityOps.notifyGroupsLoaded(0);
                    } else {
                        view.findViewById(R.id.noGroups).setVisibility(View.GONE);
                        homeActivityOps.notifyGroupsLoaded(1);
                    }
                }
            }

            if(requestCode == 333 && followedAdapter != null && data.hasExtra("bars_to_update")){
                List<Group> toUpdate = data.getParcelableArrayListExtra("bars_to_update");
                followedAdapter.removeItems(toUpdate, new AsyncFinishedListener() {
                    @Override
                    public void taskFinished() {
                        int groups = followedAdapter.getItemCount();
                        if(groups <= 1){
                            followedAdapter.clearItems();
                            view.findViewById(R.id.noGroups).setVisibility(View.VISIBLE);
                            homeActivityOps.notifyGroupsLoaded(0);
                        }else{
                            view.findViewById(R.id.noGroups).setVisibility(View.GONE);
                            homeActivityOps.notifyGroupsLoaded(1);
                        }
                    }
                });
            }

            if(requestCode == 55056 && data.hasExtra("just_created")){
                if(followedAdapter != null) {
                    followedAdapter.clearItems();
                    followedAdapter = null;
                }

                System.gc();
            }
        }
    }

    public void setTouchListener(){
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if(!followView.canScrollVertically(-1) && isAdded()) {
                            ((View.OnTouchListener)(getActivity())).onTouch(view, motionEvent);
                            if (homeActivityOps.isAccountOpened()) return true;
                        }
                        prevY = motionEvent.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        if (isAdded()) ((View.OnTouchListener) (getActivity())).onTouch(view, motionEvent);
                        break;
                }
                return false;
            }
        };

        followView.setOnTouchListener(touchListener);
        tabHost.setOnTouchListener(touchListener);
    }
}
