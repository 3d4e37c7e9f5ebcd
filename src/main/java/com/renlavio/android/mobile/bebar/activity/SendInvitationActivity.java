/*
 * Shows a group's avatar and name and pre-fills an editable invitation text that ends in a share
 * link. It lets the user pick friends from a side panel and sends the invitation to them. onResume
 * refreshes the auth token first, and only in that callback reads the intent, builds the layout
 * and starts loading friends, so nothing is set up without a "group" extra. Friends are fetched
 * page after page in one chain into the panel's adapter. addSelected and removeSelected keep the
 * friends map and a row of overlapping avatars in step. The screen ends with RESULT_OK after a
 * send, or with RESULT_CANCELED when the user has no friends at all.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.PublishFrinedsAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseActivityConnectionListener;
import com.renlavio.android.mobile.bebar.utils.DynamicLinkManager;
import com.renlavio.android.mobile.bebar.utils.InvitationsHelper;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.auth.ITokenRefreshedListener;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SendInvitationActivity extends BaseActivityConnectionListener {

    private Group group;
    /**
     * Filled from the "shareLink" extra. While it stays empty, initLayout builds a dynamic link
     * instead.
     */
    private String sharebleLink = "";

    private EditText etInvitation;
    private ProgressBar pb;

    /**
     * Selected friends keyed by user id, so selecting the same id again replaces the entry. It is
     * created in the token callback, which addSelected and the send button rely on having run.
     */
    private HashMap<Long, User> friends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_invitation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything after the refresh runs in its callback, so a slow refresh leaves the screen
        // empty until it answers.
        TokenManager.refresh(this, httpClient, new ITokenRefreshedListener() {
            @Override
            public void tokenRefreshed() {
                readParams();
                if (group != null) {
                    // Runs on every resume with a group, so the text is reset and all click
                    // listeners are set again each time.
                    initLayout();
                    initFriends();
                    // Kept across resumes, so friends picked before leaving stay selected.
                    if (friends == null)
                        friends = new HashMap<>();
                }
            }
        });
    }

    /**
     * Saves the loaded friends, the group and the paging counters. The selected friends map is not
     * part of the saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (adapter != null)
            outState.putParcelableArrayList("friends", (ArrayList<? extends Parcelable>) adapter.getItems());
        if (group != null)
            outState.putParcelable("group", group);
        outState.putInt("page", friendsPage);
        outState.putInt("pagesTotal", friendsTotalPages);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
        // getInt gives 0 for a missing key, so a bundle without paging values resets both counters
        // to 0.
        friendsPage = saved.getInt("page");
        friendsTotalPages = saved.getInt("pagesTotal");
        // Android calls this before onResume, so right after the activity is recreated adapter is
        // still null and only the counters are taken.
        if (saved.containsKey("friends") && adapter != null) {
            adapter.clear();
            adapter.addItems(saved.<User>getParcelableArrayList("friends"));
        }
    }

    private void readParams() {
        Intent intent = getIntent();
        // Extras are optional, and an absent one leaves the current field value unchanged.
        if (intent.hasExtra("group")) {
            group = intent.getParcelableExtra("group");
        }
        if (intent.hasExtra("shareLink"))
            sharebleLink = intent.getStringExtra("shareLink");
    }

    private void initLayout() {
        final ImageView ivGroupAvatar = (ImageView) findViewById(R.id.ivGroupAvatar);
        // Posted so that the size is set once the view is attached: a square of 60% of the screen
        // width, for example 648 px on a 1080 px wide screen.
        ivGroupAvatar.post(new Runnable() {
            @Override
            public void run() {
                ivGroupAvatar.getLayoutParams().height = (int) (Utils.screenWidth() * 0.6f);
                ivGroupAvatar.getLayoutParams().width = (int) (Utils.screenWidth() * 0.6f);
                ivGroupAvatar.requestLayout();
            }
        });

        Glide.with(getBaseContext()).load(group.getMediumImage())
                .error(R.drawable.ic_def_icon).into(ivGroupAvatar);
        ((TextView) findViewById(R.id.tvGroupName)).setText(group.getName());
        etInvitation = (EditText) findViewById(R.id.etText);
        etInvitation.setText(
                group.isAdministrated() ?
                        getString(R.string.invitation_text_admin, group.getName()) :
                        getString(R.string.invitation_text, group.getName()));

        // Without a share link from the intent, a dynamic link is built on every layout, as the
        // text is reset above. The link is added once per build whether shortening succeeds or
        // fails, because shortenerWorked ignores any later callback.
        if (sharebleLink.isEmpty()) {
            // Reset before each build, so every new layout can append one link again.
            shortenerWorked = false;
            DynamicLinkManager.buildDynamicLink(group, new DynamicLinkManager.OnDynamicLinkShortenListener() {
                @Override
                public void onLinkShortenStarted() {

                }

                @Override
                public void onLinkShortened(String website) {
                    if (!shortenerWorked) {
                        shortenerWorked = true;
                        etInvitation.append(" " + website);
                    }
                }

                @Override
                public void onLinkShortenFailed(String website) {
                    if (!shortenerWorked) {
                        shortenerWorked = true;
                        etInvitation.append(" " + website);
                    }
                }
            }, SendInvitationActivity.this);
        } else
            etInvitation.append(" " + sharebleLink);

        // Hides the keyboard, then slides the friends panel in.
        findViewById(R.id.ivChooseFriends).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Utils.hideKeyboard(SendInvitationActivity.this);
                Animator.slideLeft(findViewById(R.id.friendsBlock), SendInvitationActivity.this);
            }
        });
        // Done, close and cancel all go through onBackPressed, which closes the friends panel if
        // it is open and otherwise leaves the screen.
        findViewById(R.id.tvDone).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.ibCloseFriends).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.ibCancel).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });

        pb = (ProgressBar) findViewById(R.id.pbInvite);
        pb.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        findViewById(R.id.sendBtn).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Checks the text first, then that at least one friend is picked. With no friend
                // it shows a toast and opens the panel. Only a sent callback from the helper hides
                // the progress and finishes with RESULT_OK.
                if (etInvitation.getText().length() > 0) {
                    if (friends.size() > 0) {
                        pb.setVisibility(View.VISIBLE);
                        InvitationsHelper invitationsHelper = new InvitationsHelper(SendInvitationActivity.this);
                        invitationsHelper.addSentListener(new InvitationsHelper.InvitationsSentListener() {
                            @Override
                            public void invitationsSent() {
                                pb.setVisibility(View.GONE);
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                        invitationsHelper.sendInvitations(friends, etInvitation.getText().toString());
                    } else {
                        Utils.toast(SendInvitationActivity.this, getString(R.string.empty_friends_invite));
                        Animator.slideLeft(findViewById(R.id.friendsBlock), SendInvitationActivity.this);
                    }
                } else {
                    Utils.toast(SendInvitationActivity.this, getString(R.string.empty_comment));
                }
            }
        });
    }

    private PublishFrinedsAdapter adapter;
    private int friendsPage;
    private int friendsTotalPages = -1;
    /**
     * Package-visible flag shared with the link callbacks in initLayout.
     */
    boolean shortenerWorked = false;

    /**
     * The adapter and the first friends request are created once per activity instance, and later
     * resumes reuse them. On every call the panel is opened by clicking ivChooseFriends if it is
     * not already showing.
     */
    private void initFriends() {
        ListView lvFriends = (ListView) findViewById(R.id.lvFriends);
        if (adapter == null) {
            adapter = new PublishFrinedsAdapter(this);
            lvFriends.setAdapter(adapter);
            friendsPage = 0;
            loadFriends();
        }
        if (findViewById(R.id.friendsBlock).getVisibility() != View.VISIBLE)
            findViewById(R.id.ivChooseFriends).performClick();
    }

    private void loadFriends() {
        // The page advances before the check, and a request is made while it is within the known
        // total or is page 1. With 2 pages, pages 1 and 2 are requested and page 3 makes no
        // request.
        friendsPage++;
        if (friendsPage <= friendsTotalPages || friendsPage == 1)
            httpClient.getFriends(prefs.getString("token", ""), prefs.getLong("userId", -1),
                    friendsPage, new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // A null body is ignored, and no further page is requested.
                            if (responseBody != null) {
                                String resp = new String(responseBody);
                                // The page count is taken only from the first answer, while it is
                                // still -1.
                                if (friendsTotalPages == -1)
                                    friendsTotalPages = JsonParser.getPagesTotal(resp);
                                if (JsonParser.getTotal(resp) > 0) {
                                    JsonParser.parseFriends(resp, new JsonParser.OnListParsedListener<User>() {
                                        @Override
                                        public void onDataParsed(List<User> parsedList) {
                                            adapter.addItems(parsedList);
                                        }
                                    });
                                    // Requests the next page right after this one, so all pages
                                    // load in one chain rather than on scroll. A zero total ends
                                    // the chain with the no-friends dialog.
                                    loadFriends();
                                } else {
                                    showAlertNoFriends();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // Rolls the page back, but schedules no retry, so loading stops here.
                            friendsPage--;
                        }
                    });
    }

    private void showAlertNoFriends() {
        // Neither the back key nor a touch outside closes the dialog. OK leaves the screen with
        // RESULT_CANCELED.
        AlertDialog alert = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setTitle(getString(R.string.no_friends))
                .setMessage(getString(R.string.no_friends_to_invite))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }).show();
        alert.setCanceledOnTouchOutside(false);
    }

    public void addSelected(User friend) {
        // The map is updated before createItem, so a size of 1 means this is the first avatar and
        // gets no overlap margin.
        friends.put(friend.getId(), friend);
        LinearLayout groups = (LinearLayout) findViewById(R.id.groups);
        CircleImageView image = createItem(friends.size() == 1);
        // The user id is stored as a tag under this key so that removeSelected can find this
        // avatar again.
        image.setTag(R.id.ivFriendAvatar, friend.getId());
        groups.addView(image);
        // Without an avatar the default icon set in createItem stays. Otherwise the 100 px
        // thumbnail is loaded, with the default icon on error.
        if (!friend.getAvatar().isEmpty())
            Glide.with(getBaseContext()).load(friend.getThumb_100()).error(R.drawable.ic_def_icon).into(image);
        if (friends.size() > 0) {
            findViewById(R.id.horizontalScrollView).setVisibility(View.VISIBLE);
            findViewById(R.id.tvFriendsList).setVisibility(View.GONE);
        }
    }

    public void removeSelected(User user) {
        friends.remove(user.getId());
        LinearLayout groups = (LinearLayout) findViewById(R.id.groups);
        for (int i = 0; i < groups.getChildCount(); i++) {
            View v = groups.getChildAt(i);
            // The tag holds the id put there by addSelected and is unboxed to a long for the
            // comparison.
            if ((long) v.getTag(R.id.ivFriendAvatar) == user.getId()) {
                groups.removeView(v);
                if (i == 0) {
                    // the new first avatar must not keep the negative overlap margin
                    v = groups.getChildAt(i);
                    if (v != null) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        v.setLayoutParams(params);
                        v.requestLayout();
                    }
                    break;
                }
            }
        }
        // With no friend left, the avatar strip is hidden and the placeholder text is shown again.
        if (friends.size() < 1) {
            findViewById(R.id.horizontalScrollView).setVisibility(View.GONE);
            findViewById(R.id.tvFriendsList).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a 40 dp round avatar with a 2 dp white border. Every avatar but the first gets a -10
     * dp left margin, so it overlaps the previous one.
     */
    private CircleImageView createItem(boolean first) {
        CircleImageView image = new CircleImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPix(40, this), Utils.dpToPix(40, this));
        params.width = Utils.dpToPix(40, this);
        params.height = Utils.dpToPix(40, this);
        params.setMargins((first ? 0 : Utils.dpToPix(-10, this)), 0, 0, 0);
        image.setPadding(0, 0, Utils.dpToPix(-10, this), 0);
        image.setLayoutParams(params);
        image.setImageResource(R.drawable.ic_def_icon);
        image.setBorderColor(ContextCompat.getColor(this, R.color.white));
        image.setBorderWidth(Utils.dpToPix(2, this));
        return image;
    }

    @Override
    public void internetConnected() {

    }

    @Override
    public void noInternet() {

    }

    @Override
    public void onBackPressed() {
        // While the friends panel is open, back slides it out instead of leaving the screen.
        if (findViewById(R.id.friendsBlock).getVisibility() == View.VISIBLE) {
            Animator.slideRight(findViewById(R.id.friendsBlock), this);
        } else
            super.onBackPressed();
    }


}
