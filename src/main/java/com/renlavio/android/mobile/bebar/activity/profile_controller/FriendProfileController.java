/*
 * Drives the profile screen shown for another user, turning the two friendship flags into one
 * action button, an optional decline button and the private-message link. The constructor reads
 * the current user's id from default shared preferences and then builds the layout.
 * handleFriendship records the requester and recipient in friends, and each later server call
 * reuses that pair with the saved token. When a removal or decline succeeds, the activity's
 * controller is replaced with a UserProfileController; when an accept succeeds, isAccepted flips
 * and this layout is rebuilt. Those success paths need the context to be a UserProfileActivity.
 */
package com.renlavio.android.mobile.bebar.activity.profile_controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.fragment.PrivateChatsFragment;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

/**
 * Profile of another user. Its buttons depend on friendship state: isAccepted means friends
 * already, and isMyRequest means the current user sent the request.
 */
public class FriendProfileController extends ProfileController {

    private boolean isMyRequest, isAccepted;
    /**
     * Stays -1 when no "userId" is stored, and that -1 is then written into friends.
     */
    private long myId = -1;
    /**
     * Holds the requester id at index 0 and the recipient id at index 1. handleFriendship fills
     * it, and the delete and accept calls pass it unchanged.
     */
    private long[] friends = new long[2];
    private HttpClient httpClient;
    private SharedPreferences prefs;

    /**
     * Fields are assigned before prepareLayout because handleFriendship reads the flags and myId.
     */
    public FriendProfileController(Context context, User user, View root, boolean isMyRequest, boolean isAccepted) {
        super(context, user, root);
        this.isMyRequest = isMyRequest;
        this.isAccepted = isAccepted;
        httpClient = HttpClient.getInstance(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        myId = prefs.getLong("userId", -1);
        prepareLayout();
    }

    @Override
    protected void prepareLayout() {

        ImageView ivUserAvatar = (ImageView) root.findViewById(R.id.ivNoteIcon);

        // With an empty avatar string nothing is loaded and the view keeps its layout image; a
        // failed load shows the default icon.
        if (user != null  && !user.getAvatar().isEmpty()) {
            Glide.with(context.getApplicationContext())
                    .load(user.getThumb_100())
                    .error(R.drawable.ic_def_icon)
                    .into(ivUserAvatar);
        }

        handleFriendship();
    }

    @Override
    protected void initReportMenu() {
        super.initReportMenu();
    }

    /**
     * Another user's profile starts no activity for result and asks for no permissions here, so
     * this callback and the next one do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Picks one of three states. Friends see a remove button. A pending request the user sent
     * shows a sent label, and tapping it cancels. An incoming request shows accept plus a decline
     * button. Decline is hidden first so that a rebuild after accepting does not leave it showing.
     */
    private void handleFriendship() {
        TextView tvAction = (TextView) root.findViewById(R.id.tvAction);
        TextView tvDecline = (TextView) root.findViewById(R.id.tvDecline);
        tvDecline.setVisibility(View.GONE);
        if (isAccepted) {
            tvAction.setBackgroundColor(ContextCompat.getColor(context, R.color.remove_friend));
            tvAction.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
            tvAction.setText(context.getString(R.string.remove_from_friends));
            if (isMyRequest) setFriends(myId, user.getId());
            else setFriends(user.getId(), myId);
        } else {
            if (isMyRequest) {
                tvAction.setBackgroundColor(ContextCompat.getColor(context, R.color.need_confirmation));
                tvAction.setText(context.getString(R.string.friend_request_sent));
                setFriends(myId, user.getId());
            } else {
                tvAction.setBackgroundColor(ContextCompat.getColor(context, R.color.accept_friend));
                tvAction.setText(context.getString(R.string.accept_friend_request));
                tvDecline.setText(context.getString(R.string.decline_friend_request));
                tvDecline.setVisibility(View.VISIBLE);
                setFriends(user.getId(), myId);
                tvDecline.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        declineFriend();
                    }
                });
            }
        }
        tvAction.setVisibility(View.VISIBLE);
        // performFriendshipAction reads the flags at tap time, so this one listener covers all
        // three states.
        tvAction.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                performFriendshipAction();
            }
        });

        // The message link appears only once the users are friends; nothing here hides it again.
        if (isAccepted)
            root.findViewById(R.id.tvSendPrivateMessage).setVisibility(View.VISIBLE);

    }

    private void performFriendshipAction() {
        // Raised on each tap, before the outcome is known, so the chats list is marked for a
        // friends refresh even if the request fails.
        PrivateChatsFragment.REFRESH_FRIENDS = true;
        if (isAccepted) {
            deleteFriend();
        } else {
            if (isMyRequest) /*cancel friend request*/ deleteFriend();
            else acceptFriend();
        }
    }

    private void deleteFriend() {
        HttpClient httpClient = HttpClient.getInstance(context);
        // The empty token default is used when none is saved. On success the activity swaps in a
        // UserProfileController on the same root and is told which user was removed. On failure
        // only a toast appears and the state is unchanged.
        httpClient.deleteFriendship(friends[0], friends[1], prefs.getString("token", ""), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                isAccepted = false;
                ((UserProfileActivity) context).setController(new UserProfileController(context, user, root));
                ((UserProfileActivity) context).setDeletedFriend(user);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.toast(context, context.getString(R.string.error_remove_friend));
            }
        });
    }

    /**
     * Makes the same server call as deleteFriend but refuses an incoming request instead. The
     * activity is not told of a deleted friend, because there was none.
     */
    private void declineFriend() {
        httpClient.deleteFriendship(friends[0], friends[1], prefs.getString("token", ""), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                isAccepted = false;
                ((UserProfileActivity) context).setController(new UserProfileController(context, user, root));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.toast(context,  context.getString(R.string.error_decline_friendship));
            }
        });
    }

    private void acceptFriend() {
        // Note the argument order: the token comes first here, unlike in deleteFriendship.
        httpClient.acceptFriendRequest(prefs.getString("token", ""), friends[0], friends[1], new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                isAccepted = true;
                // Rebuilding with isAccepted true turns the button into remove, hides decline,
                // shows the message link and reloads the avatar; friends gets the same pair again.
                prepareLayout();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.toast(context, context.getString(R.string.error_accept_friendship));
            }
        });
    }

    private void setFriends(long requesterId, long recipientId) {
        friends[0] = requesterId;
        friends[1] = recipientId;
    }
}
