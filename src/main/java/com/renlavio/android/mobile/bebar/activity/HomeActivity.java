package com.renlavio.android.mobile.bebar.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.test.espresso.IdlingResource;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.interfaces.IHomeActivityOps;
import com.renlavio.android.mobile.bebar.activity.interfaces.INotificationsLoadListener;
import com.renlavio.android.mobile.bebar.fcm.PushDataParser;
import com.renlavio.android.mobile.bebar.fragment.FragmentVisibilityManager;
import com.renlavio.android.mobile.bebar.fragment.HomeDiscoverFragment;
import com.renlavio.android.mobile.bebar.fragment.HomePopularFragment;
import com.renlavio.android.mobile.bebar.fragment.HomeWelcomeFragment;
import com.renlavio.android.mobile.bebar.fragment.MyAccountFragment;
import com.renlavio.android.mobile.bebar.fragment.OnBackPressedListener;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Push;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseActivityConnectionListener;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.CountersManager;
import com.renlavio.android.mobile.bebar.utils.DynamicLinkManager;
import com.renlavio.android.mobile.bebar.utils.PrivateChatsManager;
import com.renlavio.android.mobile.bebar.utils.SimpleIdlingResource;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.VelocityMeter;
import com.renlavio.android.mobile.bebar.utils.ads.IAdsManager;
import com.renlavio.android.mobile.bebar.utils.auth.ITokenRefreshedListener;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;
import com.renlavio.android.mobile.bebar.utils.ui.CustomViewPager;
import com.renlavio.android.mobile.bebar.utils.ui.FlingDetector;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivityConnectionListener implements IHomeActivityOps,
        FlingDetector.OnFlingListener,ITokenRefreshedListener,GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener{
    private CustomViewPager pager;
    private OnBackPressedListener discoverBackPressedListener = null;
    private OnBackPressedListener popularBackPressedListener = null;
    private FlingDetector detector;
    private List<Fragment> fragments;
    private List<INotificationsLoadListener> notificationsListeners = new ArrayList<>();
    private FrameLayout accountHolder;
    private int notifications = -1;
    private Bundle savedState;
    private CountersManager countersManager;
    private Intent intent;
    private GoogleApiClient googleApiClient;
    private PushReceiver pushReceiver;
    private int screenH = -1;
    private float deltaY = -1;
    private ProgressBar pb;
    Handler updateHandler;
    public boolean inMenu;
    public View menuBackground;
    Map<Long, Long> groupIds;
    @Nullable
    private SimpleIdlingResource groupsIdlingResource;

    private VelocityMeter meter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_home);
        System.gc();
        intent = getIntent();

        pb = (ProgressBar) findViewById(R.id.progressHome);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        savedState = savedInstanceState;
        countersManager  = new CountersManager(this);
        accountHolder = (FrameLayout) findViewById(R.id.fragment_container);
        // The account panel starts fully above the screen. Touch drags and the Animator slides
        // move it down from there.
        accountHolder.setY(-Utils.screenHeight(this));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, MyAccountFragment.newInstance());
        transaction.commit();
        accountHolder.setOnTouchListener(this);
        screenH = Utils.screenHeight(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                float velocity = 0;
                if(meter != null) {
                    velocity = meter.getVelocity();
                    Utils.log("Velocity Y", velocity + "");
                    meter.prepare();
                }
                // The thresholds apply to whatever unit VelocityMeter reports. Positive means the
                // finger moved down, which opens the account panel. Negative closes it.
                if(velocity > 0.3){
                    openAccount();
                }else if(velocity < -0.3){
                    closeAccount();
                }else {
                    // When the release is too slow to count as a fling, the position decides. With
                    // screenH 1920 and the holder at y -800, 1120 >= 960, so the panel opens. Half
                    // or more showing opens it; less closes it.
                    if(accountHolder.getY()+screenH >= screenH/2){
                        openAccount();
                    }else if(accountHolder.getY()+screenH < screenH/2){
                        closeAccount();
                    }else{
                        closeAccount();
                    }
                }
                // Resetting deltaY to -1 makes the next ACTION_MOVE take a fresh anchor for the
                // new gesture.
                deltaY = -1;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if(meter == null) {
                    meter = new VelocityMeter(screenH);
                    meter.prepare();
                }
                // Re-measures the screen if it was unknown when the meter was created, so the
                // meter does not work from a non-positive height.
                if(screenH <= 0 || meter.getScreenHeight() < 0){
                    screenH = Utils.screenHeight(this);
                    meter.setScreenHeight(screenH);
                }
                meter.addCoordinate(event.getRawY());
                // A negative deltaY marks the first move of a gesture, and the drag anchor is
                // taken here. The listed ids are views inside the account panel.
                if (deltaY < 0) {
                    switch (view.getId()) {
                        case R.id.fragment_container:
                        case R.id.ivNoteIcon:
                        case R.id.userNameTV:
                        case R.id.friendsLayout:
                        case R.id.notificationsLayout:
                        case R.id.messagesLayout:
                        case R.id.exitBtn:
                        case R.id.addFriendsLayout:
                            // For a drag that starts on the panel, the anchor is the finger's
                            // distance above the panel's bottom edge. Example: with the panel open
                            // (y 0, height 1000, bottom 1000) and the finger at 700, deltaY is
                            // 300.
                            deltaY = accountHolder.getBottom() - event.getRawY();
                            break;
                        default:
                            // For a drag that starts elsewhere, the anchor is the finger's
                            // starting raw Y. The panel follows the distance dragged, not the
                            // finger's absolute position.
                            deltaY = event.getRawY();
                            break;
                    }
                    Utils.log("Holder ACTION_DOWN", deltaY+"");
                }
                float y = event.getRawY() - (accountHolder.getHeight());
                Utils.log("Holder", y + "  rY:" + event.getRawY() + "  d:" + deltaY + "  h:" + accountHolder.getHeight());
                switch (view.getId()) {
                    case R.id.fragment_container:
                    case R.id.ivNoteIcon:
                    case R.id.userNameTV:
                    case R.id.friendsLayout:
                    case R.id.notificationsLayout:
                    case R.id.messagesLayout:
                    case R.id.exitBtn:
                    case R.id.addFriendsLayout:
                        // The panel stays pinned under the finger. Continuing the open example,
                        // moving from 700 to 600 gives y = 600 - 1000 + 300 = -100.
                        y += deltaY;
                        break;
                    default:
                        // Example: height 1000, the finger starts at 200 and moves to 500, giving
                        // y = 500 - 1000 - 200 = -700. That shows 300 px, which equals the
                        // distance dragged.
                        y -= deltaY;
                        break;
                }
                // y is kept between fully hidden (-height) and fully down, with 1 px of slack.
                // Moves outside that range are ignored, not clamped.
                if (y >= 0 - accountHolder.getHeight() && y <= 1) {
                    // A zero duration makes the panel track the finger with no animation lag.
                    accountHolder.animate()
                            .y(y)
                            .setDuration(0).start();
                }
            }break;
        }
        return false;
    }

    @Override
    public void openAccount() {
        Analytics.tagScreen("My account");
        Animator.slideDownAccount(accountHolder, this);

    }

    @Override
    public void closeAccount() {
        Animator.slideUpAccount(accountHolder, this);
    }

    @Override
    public boolean isAccountOpened() {
        // The panel counts as open once at least 5 px of it are on screen below the top edge.
        return accountHolder != null && accountHolder.getY() + accountHolder.getHeight() >= 5;
    }

    @Override
    public void setInMenu(boolean menu) {
        inMenu = menu;
    }

    @Override
    public void setMenuBackground(View menuBackground) {
        this.menuBackground = menuBackground;
    }

    private void handlePush(Push push) {
        Utils.log("FCM Home", "handling push");
        if (push.getType().equals("unread_chat_message") || push.getType().equals("owner_enters")) {
            Utils.log("FCM Home", "handling group push");
            // Unread chat and owner-entry pushes both open the group chat for the push's group id.
            startActivityForResult(new Intent(this, GroupActivity.class).putExtra("barId", push.getGroupId()), 55055);
        } else if (push.getType().equals("private_message")) {
            // The sender's private chat is recorded, and the unread private-chat count is changed
            // by -1 before the chat opens.
            PrivateChatsManager.getInstance(getBaseContext()).addChat(push.getSenderID(), push.getGroupId());
            PrivateChatsManager.getInstance(this).changePrivateChatsWithUnread(-1);
            startActivityForResult(new Intent(this, PrivateChatActivity.class).putExtra("push", push).putExtra("enabled", 1), PrivateChatActivity.OPEN_CHAT);
        }else {
            Utils.log("FCM Home", "handling regular push");
            startActivity(new Intent(this, NotificationsActivity.class));
        }
    }

    @Override
    public void noInternet() {
        if (fragments != null && fragments.size() > 0) {
            for (int i = 0; i < fragments.size(); i++) {
                ((BaseFragment) fragments.get(i)).noInternet();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(BeBarApp.getAdsManager().isLoaded())
            BeBarApp.getAdsManager().show();
        else {
            BeBarApp.getAdsManager().loadAd();
            BeBarApp.getAdsManager().setAdsListener(new IAdsManager.IAdsListener() {
                @Override
                public void onAdLoaded() {
                    BeBarApp.getAdsManager().show();
                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdClicked() {
                }
            });
        }

        TokenManager.refresh(this, httpClient, new ITokenRefreshedListener() {
            @Override
            public void tokenRefreshed() {
                // The pager is built only after a token refresh, and only once. Later resumes
                // reuse the existing pages.
                if (pager == null || fragments.size() < 1) {
                    initPager(savedState);
                }
                PrivateChatsManager.getInstance(HomeActivity.this).cachePrivateChats(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        // Counters are fetched only after at least four notification listeners
                        // have registered. addNotificationsListener uses the same threshold.
                        if(notificationsListeners != null && notificationsListeners.size() >= 4)
                            updateCounters();
                        return false;
                    }
                });
            }
        });

        if (intent.getExtras() != null && intent.getExtras().containsKey("push")) {
            Utils.log("FCM Home", "has push");
            Push push = intent.getExtras().getParcelable("push");
            // The extra is removed so that a later onResume with the same intent does not handle
            // the push twice.
            intent.removeExtra("push");
            handlePush(push);
        } else if (intent.getExtras() != null && intent.getExtras().containsKey("type")) {
            // The "type" key means the intent carries raw FCM data rather than a parsed Push, so
            // it is parsed here.
            Push push = PushDataParser.parsePush(intent);
            intent.removeExtra("type");
            handlePush(push);
        }
        try {
            // The receiver is registered only once per activity instance. onDestroy unregisters
            // it.
            if (pushReceiver == null) {
                pushReceiver = new PushReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("push_received");
                filter.addAction("NEW_MESSAGE");
                filter.addAction("group_push_received");
                registerReceiver(pushReceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkDeepLink();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is kept so that the onResume that follows handles any push it carries.
        this.intent = intent;
        super.onNewIntent(intent);
    }

    private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("push_received")){
                updateCounters();
            } else if (intent.getAction().equals("NEW_MESSAGE")) {
                updateCounters();
                // Index 1 is the HomeWelcomeFragment, following the order set in initPager.
                if (fragments != null && fragments.size() >= 2) {
                    Push push = intent.getParcelableExtra("push");
                    ((HomeWelcomeFragment) fragments.get(1)).messageReceivedPrivate(push);
                }
            } else if(intent.getAction().equals("group_push_received")) {
                if (fragments != null && fragments.size() == 3) {
                    // Group pushes are batched. Ids from pushes arriving within 1500 ms are
                    // collected, and a key seen twice is stored once.
                    if (groupIds == null) {
                        groupIds = new HashMap<>(10);
                    }
                    long id = ((Push) intent.getParcelableExtra("groupId")).getGroupId();
                    groupIds.put(id, id);
                    // A null updateHandler means no flush is pending. Only the first push of a
                    // burst schedules one, and the flush clears the batch.
                    if (updateHandler == null) {
                        updateHandler = new Handler();
                        updateHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((HomeWelcomeFragment) fragments.get(1)).messageReceived(new ArrayList<Long>(groupIds.values()));
                                groupIds.clear();
                                updateHandler = null;
                            }
                        }, 1500);
                    }
                }
            }
        }
    }

    @Override
    public void internetConnected() {
        if (fragments != null && fragments.size() > 0) {
            for (int i = 0; i < fragments.size(); i++) {
                ((BaseFragment) fragments.get(i)).internetConnected();
            }
        }
    }

    @Override
    public void tokenRefreshed() {

    }

    private void initPager(Bundle savedInstanceState) {
        final HomeDiscoverFragment discoverFragment = HomeDiscoverFragment.newInstance();
        Utils.log("FiltersDiscover listener", System.identityHashCode(discoverBackPressedListener)+"");
        // The order is fixed and relied on elsewhere: 0 is discover, 1 is welcome, 2 is popular.
        // Indexed casts throughout this class depend on it.
        fragments = new ArrayList<>();
        fragments.clear();
        fragments.add(discoverFragment);
        fragments.add(new HomeWelcomeFragment());
        fragments.add(new HomePopularFragment());
        pager = (CustomViewPager) findViewById(R.id.homePager);
        // The pager starts invisible because the adapter starts at page 0. It is shown 100 ms
        // after jumping to the saved page or to page 1, so page 0 never flashes.
        pager.setVisibility(View.INVISIBLE);
        HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
        adapter.getItem(0);
        detector = new FlingDetector(this, this);
        // With three pages, a limit of 2 keeps every page alive whichever one is current.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        pager.post(new Runnable() {
            @Override
            public void run() {
                if (savedInstanceState != null && savedInstanceState.containsKey("page")) {
                    pager.setCurrentItem(savedInstanceState.getInt("page"));
                } else {
                    pager.setCurrentItem(1);
                }
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moving away from the welcome page (1) closes the account panel, and any scroll
                // dismisses an open menu.
                if (position != 1)
                    closeAccount();
                if(inMenu && menuBackground != null)
                    menuBackground.performClick();
            }

            @Override
            public void onPageSelected(int position) {
                discoverFragment.hideFilters();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != ViewPager.SCROLL_STATE_IDLE)
                    closeAccount();
                Utils.hideKeyboard(HomeActivity.this);

            }
        });
    }

    private class HomePagerAdapter extends FragmentStatePagerAdapter{

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // This must match the three fragments built in initPager. getItem indexes that list
            // directly.
            return 3;
        }
    }

    private void loadNotifications(final Bundle save){
        // The notification count is cached for 10 minutes. A call 4 minutes after the last fetch
        // uses the stored "notes_num", and one 12 minutes after calls the API.
        if(System.currentTimeMillis() - prefs.getLong("notes_update_time", 0L) >= TimeUnit.MINUTES.toMillis(10)) {
            httpClient.getNotificationsNumber(String.valueOf(prefs.getLong("userId", -1L)), prefs.getString("token", ""),
                    new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                JSONObject resp = new JSONObject(new String(responseBody));
                                // A failed request or bad JSON leaves the count and the timestamp
                                // unchanged, so the next call retries the API.
                                notifications = resp.getInt("total");
                                for (INotificationsLoadListener listener : notificationsListeners) {
                                    listener.onNotificationsLoaded(notifications);
                                }
                                prefs.edit()
                                        .putLong("notes_update_time", System.currentTimeMillis())
                                        .putInt("notes_num", notifications)
                                        .apply();
                                Utils.log("NOTES", "loaded from API " + notifications);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        }
                    });
        }else{
            notifications = prefs.getInt("notes_num", 0);
            for (INotificationsLoadListener listener : notificationsListeners) {
                listener.onNotificationsLoaded(notifications);
            }
            Utils.log("NOTES", "loaded from prefs " + notifications);
        }
    }

    private void updateCounters(){

        countersManager.getUnreadMessages(new CountersManager.OnCounterUpdatedListener() {
            @Override
            public void onCounterUpdated(long counter) {
                for (INotificationsLoadListener listener : notificationsListeners) {
                    if(listener != null)
                        listener.onMessagesLoaded((int)counter);
                }
            }
        });
        countersManager.getUnreadNotifications(new CountersManager.OnCounterUpdatedListener() {
            @Override
            public void onCounterUpdated(long counter) {
                for (INotificationsLoadListener listener : notificationsListeners) {
                    if(listener != null)
                        listener.onNotificationsLoaded((int)counter);
                }
            }
        });
    }

    @Override
    public void swipeLeft() {
        // Programmatic page changes scroll three times slower. The factor is restored straight
        // after setCurrentItem. ViewPager clamps an index outside 0..2.
        pager.setScrollDurationFactor(3.0);
        pager.setCurrentItem(pager.getCurrentItem()-1);
        pager.setScrollDurationFactor(1.0);
    }

    @Override
    public void swipeRight() {
        pager.setScrollDurationFactor(3.0);
        pager.setCurrentItem(pager.getCurrentItem()+1);
        pager.setScrollDurationFactor(1.0);
    }

    public void setPagerEnabled(boolean isEnabled){
        pager.setPagingEnabled(isEnabled);
    }

    @Override
    public void addNotificationsListener(INotificationsLoadListener listener) {
        if(notificationsListeners == null){
            notificationsListeners = new ArrayList<>();
        }
        notificationsListeners.add(listener);
        // Counters start updating once the fourth listener arrives, and are refreshed again for
        // each later one.
        if(notificationsListeners.size() >= 4)
            updateCounters();
    }

    @Override
    public void addOnBackPressedListener(OnBackPressedListener listener) {
        if(listener instanceof HomeDiscoverFragment){
            discoverBackPressedListener = listener;
        }else if(listener instanceof HomePopularFragment){
            popularBackPressedListener = listener;
        }

    }

    @Override
    public void onFling(MotionEvent e, MotionEvent e2, float velocityX, float velocityY) {
        if (detector.isSwipeDown(velocityY)) {
            Utils.log("Fling", velocityX+"  "+velocityY);
            startActivity(new Intent(this, MyAccountActivity.class));
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    @Override
    public void invalidateHome() {
        ((HomeWelcomeFragment)fragments.get(1)).invalidate();
    }

    @Override
    public void invalidateFeed() {
        ((HomePopularFragment)fragments.get(2)).invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                // Results are forwarded to every page, because the pages are held here rather than
                // found through the fragment manager.
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(discoverBackPressedListener != null) {
            // While discover's content is hidden or a menu is open, Back only closes the menu.
            // This does not apply while suggested groups are showing.
            if((((HomeDiscoverFragment)discoverBackPressedListener).discoverHidden() || inMenu) && (!((HomeDiscoverFragment)discoverBackPressedListener).inSuggestedGroups())){
                if(inMenu && menuBackground != null) {
                    menuBackground.performClick();
                }
            } else if (accountHolder != null && accountHolder.getY() >= -5){
                Animator.slideUpAccount(accountHolder, this);
            }else {
                super.onBackPressed();
            }
            // The discover fragment is always notified after any of the branches above, including
            // after super.onBackPressed().
            discoverBackPressedListener.onBackPressed();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void notifyGroupsLoaded(int groups) {
        if(fragments != null && fragments.size() == 3) {
            ((HomePopularFragment) fragments.get(2)).hasGroups(groups);
            ((HomeDiscoverFragment) fragments.get(0)).hasGroups(groups);
            // With no groups, the pager moves one page left, so from welcome (1) it goes to
            // discover (0).
            if(groups <= 0)
                swipeLeft();
        }
    }

    public void unreadChatsCounted() {
        if (fragments != null && fragments.size() == 3) {
            ((HomeWelcomeFragment) fragments.get(1)).setSelectedTab();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
        if(googleApiClient != null) {
            // checkDeepLink builds a new auto-managed client on every onResume. The previous one
            // must stop auto-management first, or enableAutoManage throws for a second client in
            // the same activity.
            googleApiClient.stopAutoManage(this);
            googleApiClient.disconnect();
        }
    }

    private FragmentVisibilityManager visibilityManager;
    @Override
    public FragmentVisibilityManager getVisibilityManager() {
        if(visibilityManager == null){
            visibilityManager = new FragmentVisibilityManager();
        }
        return visibilityManager;
    }

    private void checkDeepLink(){
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(AppInvite.API)
                .build();
        // With autoLaunch false, the invitation intent is not started automatically. The link is
        // mapped to an intent by DynamicLinkManager below.
        boolean autoLaunchDeepLink = false;
        AppInvite.AppInviteApi.getInvitation(googleApiClient, this, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                if (result.getStatus().isSuccess()) {
                                    Intent intent = result.getInvitationIntent();
                                    String deepLink = AppInviteReferral.getDeepLink(intent);
                                    Utils.log("Deep Link", deepLink);
                                    DynamicLinkManager.ActionFactory actionFactory = new DynamicLinkManager.ActionFactory();
                                    final Intent i = actionFactory.getAction(deepLink, HomeActivity.this);
                                    if(i != null) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Deep-link launches use request code 55055, the
                                                // same code handlePush uses for GroupActivity.
                                                startActivityForResult(i, 55055);
                                            }
                                        }, 300);
                                    }
                                } else {
                                    Utils.log("Deep Link", "getInvitation: no deep link found.");
                                }
                            }
                        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Utils.log("Deep Link", "connectionFailed: " + connectionResult.getErrorMessage());
    }

    @Override
    protected void onDestroy() {
        try {
            if (pushReceiver != null) {
                unregisterReceiver(pushReceiver);
                pushReceiver = null;
            }
        }catch (IllegalArgumentException e){
        }
        super.onDestroy();
    }

    @Override
    public void showProgress() {
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
    }
    @VisibleForTesting
    @NonNull
    public IdlingResource createIdlingResource() {
        // Created lazily, so repeated calls return the same idling resource.
        if (groupsIdlingResource == null) {
            groupsIdlingResource = new SimpleIdlingResource();
        }
        return groupsIdlingResource;
    }
    @Nullable
    public SimpleIdlingResource getGroupsIdlingResource() {
        return groupsIdlingResource;
    }
}
