/*
 * Shows the signed-in user's account screen: avatar, name, status, friend total, badges for unread
 * messages and notifications, and entries to search, friends, notifications, profile, settings,
 * logout and account closing. Each resume refreshes the auth token, then loads the current user;
 * that response supplies the friends URL for a follow-up total request, and also starts the
 * notification count, which comes from the API at most every ten minutes and otherwise from
 * preferences. Preferences act as the shared cache: the id, name and avatar stored after the user
 * load are read by the notification request, the notifications entry and logout. The host activity
 * must implement IHomeActivityOps and View.OnTouchListener; it pushes counts back through the
 * listener methods and receives forwarded touch events.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.FriendsActivity;
import com.renlavio.android.mobile.bebar.activity.MyAccountActivity;
import com.renlavio.android.mobile.bebar.activity.NotificationsActivity;
import com.renlavio.android.mobile.bebar.activity.SearchUsersActivity;
import com.renlavio.android.mobile.bebar.activity.SettingsActivity;
import com.renlavio.android.mobile.bebar.activity.SettingsProfileActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.activity.interfaces.IHomeActivityOps;
import com.renlavio.android.mobile.bebar.activity.interfaces.INotificationsLoadListener;
import com.renlavio.android.mobile.bebar.chat.ChatManager;
import com.renlavio.android.mobile.bebar.fcm.MessagingService;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.Serializer;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.auth.ITokenRefreshedListener;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.client.Socket;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interface onClick is empty; every click is handled by anonymous listeners attached in
 * onResume.
 */
public class MyAccountFragment extends BaseFragment implements View.OnClickListener, INotificationsLoadListener {
    private View root;
    private IHomeActivityOps homeActivityOps;
    /**
     * Null until the current-user request succeeds; the profile click listener checks this before
     * opening the profile.
     */
    private User me;
    /**
     * friendShipUrl stays null until the user response is parsed, and the friends entry ignores
     * clicks until then.
     */
    private String userImage, userName, friendShipUrl, userStatus;
    LinearLayout layout;
    /**
     * Non-null only between registration in onResume and onPause, so onPause unregisters only a
     * receiver that is actually registered; unregistering one that is not registered throws
     * IllegalArgumentException.
     */
    private NotificationsReceiver notificationsReceiver;

    public static MyAccountFragment newInstance() {
        return new MyAccountFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both layouts must define the same view ids, because every later lookup and cast runs
        // regardless of which one was inflated.
        if (Utils.screenWidth() < 500)
            root = inflater.inflate(R.layout.fragment_my_account_480x800, null);
        else
            root = inflater.inflate(R.layout.fragment_my_account, null);
        // Throws ClassCastException if the host does not implement IHomeActivityOps; registering
        // here means counts can be pushed before onResume runs.
        homeActivityOps = (IHomeActivityOps) getActivity();
        homeActivityOps.addNotificationsListener(this);
        // Needs root, so it must come after inflation.
        setTouchListener();
        return root;
    }

    @Override
    public void invalidate() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // All setup runs again on every resume. That includes the click listeners, the network
        // chain and the receiver registration, which onPause undoes.
        if (isAdded()) {
            // Looked up once here and used at the end of onResume to show the cached unread count.
            TextView messagesCountTV = (TextView) root.findViewById(R.id.messagesCountTV);
            ((TextView) root.findViewById(R.id.userNameTV)).setText(prefs.getString("name", ""));
            // The current-user request reads the token from preferences only inside this callback,
            // after the refresh has finished.
            TokenManager.refresh(getActivity(), httpClient, new ITokenRefreshedListener() {
                @Override
                public void tokenRefreshed() {
                    httpClient.getCurrentUser(prefs.getString("token", ""), getActivity(), new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String json = new String(responseBody);
                            me = JsonParser.parseUser(json);
                            userImage = me.getThumb_100();
                            userName = JsonParser.parseUserName(json);
                            userStatus = JsonParser.parseStatus(json);
                            // apply() updates the in-memory preferences immediately, so the userId
                            // read by the notification request below already sees this value.
                            prefs.edit().putString("userAvatarUrl", me.getThumb_800()).putString("name", me.getUsername()).putLong("userId", me.getId()).apply();
                            // A null or empty thumbnail skips the load and leaves the image view
                            // as it was.
                            if (userImage != null && !userImage.isEmpty())
                                Glide.with(root.getContext().getApplicationContext()).load(userImage).error(R.drawable.ic_def_icon).dontAnimate().into((ImageView) root.findViewById(R.id.ivNoteIcon));
                            ((TextView) root.findViewById(R.id.userNameTV)).setText(userName);
                            ((TextView) root.findViewById(R.id.statusTV)).setText(userStatus);
                            Utils.log(MyAccountActivity.class.getSimpleName(), json);
                            // Kept in a field so the friends click listener can pass it to
                            // FriendsActivity.
                            friendShipUrl = JsonParser.parseFriendsUrl(json);
                            httpClient.get(friendShipUrl, new AsyncResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String friends = null;
                                    try {
                                        // The total is shown as the raw string; a missing key
                                        // throws JSONException and leaves the previous text.
                                        friends = new JSONObject(new String(responseBody)).getString("total");
                                        ((TextView) root.findViewById(R.id.friendsCountTV)).setText(friends);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Utils.log(MyAccountActivity.class.getSimpleName(), error.getLocalizedMessage());
                                    // When the friends request fails, the avatar is loaded again
                                    // from the cached 800px URL, if one is stored.
                                    if (!prefs.getString("userAvatarUrl", "").isEmpty())
                                        Glide.with(root.getContext().getApplicationContext()).load(prefs.getString("userAvatarUrl", "")).error(R.drawable.ic_def_icon).into((CircleImageView) root.findViewById(R.id.ivNoteIcon));
                                }
                            });
                            // Ask the API for the notification count at most every ten minutes, otherwise use the cached value
                            if (System.currentTimeMillis() - prefs.getLong("notes_update_time", 0) >= TimeUnit.MINUTES.toMillis(10)) {
                                // Sends -1 as the id if no userId is stored.
                                httpClient.getNotificationsNumber(String.valueOf(prefs.getLong("userId", -1)), prefs.getString("token", ""), new AsyncResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        int n = 0;
                                        try {
                                            n = new JSONObject(new String(responseBody)).getInt("total");
                                            // Zero hides the badge with INVISIBLE, so the row
                                            // keeps its layout space.
                                            if (n > 0) {
                                                root.findViewById(R.id.notificationsCountTV).setVisibility(View.VISIBLE);
                                                ((TextView) root.findViewById(R.id.notificationsCountTV)).setText(String.valueOf(n));
                                            } else {
                                                root.findViewById(R.id.notificationsCountTV).setVisibility(View.INVISIBLE);
                                            }
                                            // Timestamp and count are saved only after a
                                            // successful parse; a failed or malformed response
                                            // saves nothing, so the next resume asks the API
                                            // again.
                                            prefs.edit().putLong("notes_update_time", System.currentTimeMillis()).putInt("notes_num", n).apply();
                                            Utils.log("NOTES", "loaded from API " + n);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                    }
                                });
                            } else {
                                // Example: last fetch 4 minutes ago with notes_num 3 shows badge
                                // "3"; with no stored count the default 0 hides it.
                                int n = prefs.getInt("notes_num", 0);
                                if (n > 0) {
                                    root.findViewById(R.id.notificationsCountTV).setVisibility(View.VISIBLE);
                                    ((TextView) root.findViewById(R.id.notificationsCountTV)).setText(String.valueOf(n));
                                } else {
                                    root.findViewById(R.id.notificationsCountTV).setVisibility(View.INVISIBLE);
                                }
                                Utils.log("NOTES", "loaded from prefs " + n);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // Only logged: the cached name stays, the friend total and
                            // notification badge are not updated, and me and friendShipUrl keep
                            // their previous values (null on a first load).
                            Utils.log(MyAccountActivity.class.getSimpleName(), error.getLocalizedMessage());
                        }
                    });
                }
            });
            root.findViewById(R.id.addFriendsLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SearchUsersActivity.class);
                    startActivity(intent);
                }
            });
            root.findViewById(R.id.friendsLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks before the user response has arrived do nothing.
                    if (friendShipUrl != null) {
                        Intent intent = new Intent(getActivity(), FriendsActivity.class);
                        intent.putExtra("friendsUrl", friendShipUrl);
                        startActivity(intent);
                    }
                }
            });
            root.findViewById(R.id.friendsLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (friendShipUrl != null) {
                        Intent intent = new Intent(getActivity(), FriendsActivity.class);
                        intent.putExtra("friendsUrl", friendShipUrl);
                        startActivity(intent);
                    }
                }
            });
            root.findViewById(R.id.notificationsLayout).setVisibility(View.VISIBLE);
            root.findViewById(R.id.notificationsLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), NotificationsActivity.class);
                    // Passes the id as a string, "0" if none is stored.
                    intent.putExtra("userId", String.valueOf(prefs.getLong("userId", 0)));
                    startActivity(intent);
                }
            });
            root.findViewById(R.id.logoutBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Called while the user keys are still in preferences, before the removal
                    // below.
                    Analytics.userLoggedOut(prefs);
                    // Removes session, profile and cached count and timestamp keys, so after the
                    // next login the counts are fetched from the API rather than read from old
                    // cache.
                    prefs.edit().remove("token").remove("tokenSocket").remove("userId").remove("username")
                            .remove("userSlug").remove("firstname").remove("secondname").remove("name").remove("userAvatarUrl")
                            .remove("notes_num").remove("notes_update_time").remove("messages_num").remove("groups_num")
                            .remove("groups_update_time").remove("chats_update_time").remove("chats_refresh_time").apply();
                    Serializer.clearStorage(getActivity());
                    // Each socket is disconnected before the map is cleared, so none is left open
                    // after its reference is dropped.
                    for (Socket socket : ChatManager.getConnections().values())
                        socket.disconnect();
                    ChatManager.getConnections().clear();
                    MessagingService.deleteAllNotification();
                    // finishAffinity finishes this activity and those below it in the task that
                    // share its affinity.
                    getActivity().finishAffinity();
                }
            });
            root.findViewById(R.id.exitBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    homeActivityOps.closeAccount();
                }
            });
            // One listener serves the name, the profile caption and the avatar; it does nothing
            // until me is loaded.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (me != null) {
                        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                        intent.putExtra("user", (Parcelable) me);
                        startActivity(intent);
                    }
                }
            };
            root.findViewById(R.id.userNameTV).setOnClickListener(clickListener);
            root.findViewById(R.id.myProfileTV).setOnClickListener(clickListener);
            root.findViewById(R.id.ivNoteIcon).setOnClickListener(clickListener);
            // The count is stored as a long and narrowed to int; onMessagesLoaded later replaces
            // this cached value.
            int unreadCount = (int) prefs.getLong("messages_num", 0);
            if (unreadCount > 0) {
                messagesCountTV.setText(String.valueOf(unreadCount));
                messagesCountTV.setVisibility(View.VISIBLE);
            } else {
                messagesCountTV.setVisibility(View.INVISIBLE);
            }
            // Listens for the "push_received" and "NEW_MESSAGE" broadcasts while the fragment is
            // resumed.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("push_received");
            intentFilter.addAction("NEW_MESSAGE");
            notificationsReceiver = new NotificationsReceiver();
            // A new receiver is registered on every resume and unregistered in onPause.
            getActivity().registerReceiver(notificationsReceiver, intentFilter);
            ((TextView) root.findViewById(R.id.tvEditButton)).setTypeface(BeBarApp.semiboldTypeface);
            root.findViewById(R.id.ivSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                }
            });
            root.findViewById(R.id.editProfileLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), SettingsProfileActivity.class));
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause with no registration, for example when isAdded was false
        // during onResume; resetting the field stops a later pause from unregistering again.
        if (notificationsReceiver != null) {
            getActivity().unregisterReceiver(notificationsReceiver);
            notificationsReceiver = null;
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMessagesLoaded(int messages) {
        // Zero or negative clears the text and hides the badge; unlike the resume path, nothing is
        // written to preferences.
        if (messages > 0) {
            ((TextView) root.findViewById(R.id.messagesCountTV)).setText(String.valueOf(messages));
            root.findViewById(R.id.messagesCountTV).setVisibility(View.VISIBLE);
        } else {
            ((TextView) root.findViewById(R.id.messagesCountTV)).setText("");
            root.findViewById(R.id.messagesCountTV).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNotificationsLoaded(int notifications) {
        // Same rule as onMessagesLoaded; the notes_num cache and its timestamp are not updated
        // here.
        if (notifications > 0) {
            ((TextView) root.findViewById(R.id.notificationsCountTV)).setText(String.valueOf(notifications));
            root.findViewById(R.id.notificationsCountTV).setVisibility(View.VISIBLE);
        } else {
            ((TextView) root.findViewById(R.id.notificationsCountTV)).setText("");
            root.findViewById(R.id.notificationsCountTV).setVisibility(View.INVISIBLE);
        }
    }

    private class NotificationsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Counts the touch events of the current gesture on any of the views below; ACTION_DOWN resets
     * it.
     */
    int touchCount;

    public void setTouchListener() {
        View.OnTouchListener tl = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Incremented before the switch, so after ACTION_DOWN the count is 0.
                touchCount++;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // The isAdded guard matters because getActivity returns null once
                        // detached; the cast needs the host to implement View.OnTouchListener.
                        if (isAdded())
                            ((View.OnTouchListener) getActivity()).onTouch(view, motionEvent);
                        break;
                    // No break: ACTION_DOWN resets the count, then falls through to be forwarded
                    // like ACTION_UP. Other actions, such as ACTION_CANCEL, are counted but not
                    // forwarded.
                    case MotionEvent.ACTION_DOWN:
                        touchCount = 0;
                    case MotionEvent.ACTION_UP:
                        if (isAdded())
                            ((View.OnTouchListener) getActivity()).onTouch(view, motionEvent);
                        break;
                }
                Utils.log("Touches", String.valueOf(touchCount));
                // Returning true consumes the event, so the view's own click handling stops.
                // Example: DOWN gives 0, ten MOVEs reach 10 and return false, the eleventh MOVE
                // gives 11 and returns true, and the following UP (12) is consumed, so no click
                // fires after a long drag.
                if (touchCount > 10) return true;
                else return false;
            }
        };
        // One listener instance is shared by all these views, so they share one touchCount.
        root.findViewById(R.id.ivNoteIcon).setOnTouchListener(tl);
        root.findViewById(R.id.userNameTV).setOnTouchListener(tl);
        root.findViewById(R.id.addFriendsLayout).setOnTouchListener(tl);
        root.findViewById(R.id.friendsLayout).setOnTouchListener(tl);
        root.findViewById(R.id.notificationsLayout).setOnTouchListener(tl);
        root.findViewById(R.id.messagesLayout).setOnTouchListener(tl);
        root.findViewById(R.id.exitBtn).setOnTouchListener(tl);
    }
}
