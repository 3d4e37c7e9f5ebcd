/*
 * Shows a user who is not yet a friend. It loads the 800px avatar into the same ivNoteIcon view
 * the base class fills with the thumbnail, hides the decline button and turns tvAction into a
 * send-friend-request button. A successful request swaps in a FriendProfileController on the same
 * root and calls removeDeletedFriend on the host; a failure shows a toast. The context must be a
 * UserProfileActivity for those casts.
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
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

public class UserProfileController extends ProfileController {
    private ImageView ivUserAvatar;
    private SharedPreferences prefs;

    /**
     * prepareLayout runs after the base constructor, so handlePhoto has already started. prefs is
     * set after prepareLayout but is read only when tvAction is tapped.
     */
    public UserProfileController(Context context, User user, View root) {
        super(context, user, root);

        prepareLayout();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void prepareLayout(){
        ivUserAvatar = (ImageView) root.findViewById(R.id.ivNoteIcon);

        if (user != null) {
            // Both this load and the base thumbnail load target ivNoteIcon; whichever completes
            // last sets the image.
            if (!user.getAvatar().isEmpty())
                Glide.with(context.getApplicationContext())
                        .load(user.getThumb_800())
                        .error(R.drawable.ic_def_icon)
                        .into(ivUserAvatar);
        }

        handleFriendship();
    }

    private void handleFriendship(){
        // Only the request action applies to a non-friend, so decline is removed and tvAction is
        // recolored and relabeled.
        root.findViewById(R.id.tvDecline).setVisibility(View.GONE);

        final TextView tvAction = (TextView) root.findViewById(R.id.tvAction);

        tvAction.setBackgroundColor(ContextCompat.getColor(context, R.color.request_friend));
        tvAction.setText(context.getString(R.string.send_friend_request));

        tvAction.setVisibility(View.VISIBLE);

        tvAction.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                performFriendshipAction();
            }
        });
    }

    private void performFriendshipAction(){
        // Sends the stored token and viewer id, defaulting to "" and -1 when absent, along with
        // the shown user's id.
        HttpClient.getInstance(context).sendFriendRequest(prefs.getString("token", ""),
                prefs.getLong("userId", -1), user.getId(), new AsyncResponseHandler() {
                    // Hands the same context, user and root to a new FriendProfileController with
                    // the flags true and false, then lets the activity update via
                    // removeDeletedFriend.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);

                        ((UserProfileActivity)context).setController(new FriendProfileController(context, user, root, true, false));
                        ((UserProfileActivity)context).removeDeletedFriend();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Utils.toast(context, context.getString(R.string.error_request_friendship));
                    }
                });
    }

    /**
     * This controller handles no activity or permission results; both callbacks are no-ops.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

}
