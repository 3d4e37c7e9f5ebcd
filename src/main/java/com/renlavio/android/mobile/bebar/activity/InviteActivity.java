/*
 * Lets the user share an invitation to a group through the app itself, Facebook, WhatsApp or
 * Snapchat, and shows a tick on each channel once a share has been launched. On every resume it
 * refreshes the token, reads the group, the new-group flag and earlier share results from the
 * launching intent, and then builds the layout. A public group gets one link built before the
 * channel buttons are wired. A private group builds a link on each click, tagged with a channel
 * number, and then opens SendInvitationActivity or an external app. Share state is held in
 * shareSuccessfull and shareResults and returned on back; an unshared new group's id is stored
 * under "group_to_delete" on pause and reset to -1 on a successful exit.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.utils.BaseActivityConnectionListener;
import com.renlavio.android.mobile.bebar.utils.DynamicLinkManager;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.auth.ITokenRefreshedListener;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;
import com.bumptech.glide.Glide;

import java.util.List;

public class InviteActivity extends BaseActivityConnectionListener {
    /**
     * Indexes into shareResults and values for currentType: BEBAR..SNAPCHAT map to elements 0..3
     * in the order given by the array comment below.
     */
    private static final int BEBAR = 0;
    private static final int FACEBOOK = 1;
    private static final int WHATS_UP = 2;
    private static final int SNAPCHAT = 3;

    private Group group;
    private boolean newGroup;
    private boolean shareSuccessfull;
    /**
     * Appended after the invitation text in shareSocial; it stays empty until one of the link
     * callbacks stores a short or long link.
     */
    private String sharableLink = "";
    private ProgressBar pb;
    /**
     * Set by private-group clicks and read later by the shared shortenListener, which has no
     * per-click argument, so shareSocial can record the right channel.
     */
    private int currentType;
    /**
     * readParams replaces this array with the intent's array, so the fixed indexes 0..3 used below
     * assume that array has at least four elements.
     */
    private boolean[] shareResults = new boolean[]{false, false, false, false};//bebar, facebook, whatsup, snapchat

    /**
     * packageName, appName and socTick describe the last private-group click, and shortenListener
     * reads them after the link arrives; socTick stays unset for the app's own button because that
     * branch never uses it.
     */
    private String packageName = "";
    private String appName = "";
    private View socTick = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Layout setup waits for the token refresh callback, and because onResume runs on each
        // return to this screen, readParams and initLayout run again each time, re-reading the
        // intent and re-registering listeners.
        TokenManager.refresh(this, httpClient, new ITokenRefreshedListener() {
            @Override
            public void tokenRefreshed() {
                readParams();
                // initLayout dereferences group throughout, so it is skipped when the intent
                // carried no group.
                if (group != null) {
                    initLayout();
                }
            }
        });
    }

    private void readParams() {
        Intent intent = getIntent();
        if (intent.hasExtra("group")) {
            group = intent.getParcelableExtra("group");
        }

        if (intent.hasExtra("newGroup")) {
            newGroup = intent.getBooleanExtra("newGroup", false);
        }

        // shareSuccessfull ends true if any element is true, since the loop breaks at the first
        // true; e.g. {false, true, false, false} sets false, then true and stops. An empty array
        // leaves the flag unchanged.
        if (intent.hasExtra("shareResults")) {
            shareResults = intent.getBooleanArrayExtra("shareResults");
            for (boolean e : shareResults) {
                if (e) {
                    shareSuccessfull = true;
                    break;
                } else {
                    shareSuccessfull = false;
                }
            }
        }
    }

    private void initLayout() {
        // In new-group mode the done button is relabelled as the create-group invitation and the
        // finish icon is swapped.
        if (newGroup) {
            ((TextView) findViewById(R.id.tvDone)).setText(getString(R.string.create_group_invitation).toUpperCase());
            ((ImageButton) findViewById(R.id.ibFinish)).setImageResource(R.drawable.ic_arrow_black_left);
        }
        Glide.with(getBaseContext())
                .load(group.getMediumImage())
                .error(R.drawable.ic_def_icon)
                .into(((ImageView) findViewById(R.id.ivGroupAvatar)));
        ((TextView) findViewById(R.id.tvGroupName)).setText(group.getName());

        pb = ((ProgressBar) findViewById(R.id.progressBarInvite));
        // Tints the indeterminate spinner with the primary colour; it is shown while a link is
        // being built.
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        // For a public group, initSocialButtons runs only from the link callbacks, whether
        // shortening succeeded or fell back to the long link, so the channel icons get no click
        // listeners until one arrives.
        if (group.getGroupType() == Group.PUBLIC) {
            DynamicLinkManager.buildDynamicLink(group, new DynamicLinkManager.OnDynamicLinkShortenListener() {
                @Override
                public void onLinkShortenStarted() {
                    pb.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLinkShortened(String shortLink) {
                    sharableLink = shortLink;
                    pb.setVisibility(View.GONE);
                    initSocialButtons();
                }

                @Override
                public void onLinkShortenFailed(String longLink) {
                    sharableLink = longLink;
                    pb.setVisibility(View.GONE);
                    initSocialButtons();
                }
            }, this);
        } else {
            initSocialButtons();
        }

        findViewById(R.id.tvDone).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A new group must be shared at least once before done closes the screen;
                // otherwise a warning is shown. On success it clears "group_to_delete" and
                // finishes with RESULT_OK but, unlike onBackPressed, attaches no shareResults.
                if (newGroup) {
                    if (!shareSuccessfull) {
                        showWarning();
                    } else {
                        // reset param as share was successful
                        prefs.edit().putLong("group_to_delete", -1).apply();
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    InviteActivity.this.onBackPressed();
                }
            }
        });

        findViewById(R.id.ibFinish).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                InviteActivity.this.onBackPressed();
            }
        });
    }

    private void initSocialButtons() {
        // Shared by all private-group clicks. On success, appName "beBar" opens
        // SendInvitationActivity with the short link under request code 55057; any other name goes
        // to shareSocial with the stored fields. On failure it keeps the long link and hides the
        // spinner but shares nothing, so the user has to tap again.
        final DynamicLinkManager.OnDynamicLinkShortenListener shortenListener = new DynamicLinkManager.OnDynamicLinkShortenListener() {
            @Override
            public void onLinkShortenStarted() {
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLinkShortened(String shortLink) {
                sharableLink = shortLink;
                pb.setVisibility(View.GONE);
                if (appName.equals("beBar")) {
                    Intent intent = new Intent(InviteActivity.this, SendInvitationActivity.class);
                    intent.putExtra("group", (Parcelable) group);
                    intent.putExtra("shareLink", shortLink);
                    startActivityForResult(intent, 55057);
                } else {
                    shareSocial(packageName, appName, socTick, currentType);
                }
            }

            @Override
            public void onLinkShortenFailed(String longLink) {
                sharableLink = longLink;
                pb.setVisibility(View.GONE);
            }
        };
        // bebar
        if (shareResults[0]) {
            // Restores ticks for channels already marked in the shareResults passed in through the
            // intent.
            findViewById(R.id.tick_Bb).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.ivBb).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A private group builds its link with channel number 1 first; a public group
                // opens SendInvitationActivity at once, without a shareLink extra.
                if (group.getGroupType() == Group.PRIVATE) {
                    packageName = "com.renlavio.android.mobile.bebar";
                    appName = "beBar";
                    currentType = BEBAR;
                    DynamicLinkManager.buildDynamicLink(group, 1, shortenListener, InviteActivity.this);
                } else {
                    Intent intent = new Intent(InviteActivity.this, SendInvitationActivity.class);
                    intent.putExtra("group", (Parcelable) group);
                    startActivityForResult(intent, 55057);
                }
            }
        });

        // facebook
        findViewById(R.id.ivFb).setVisibility(View.VISIBLE);
        if (shareResults[1]) {
            findViewById(R.id.tick_Fb).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.ivFb).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Private groups build a link with channel 2 and share from the callback; public
                // groups share at once with the link built in initLayout.
                if (group.getGroupType() == Group.PRIVATE) {
                    packageName = "com.facebook";
                    appName = "Facebook";
                    socTick = findViewById(R.id.tick_Fb);
                    currentType = FACEBOOK;
                    DynamicLinkManager.buildDynamicLink(group, 2, shortenListener, InviteActivity.this);
                } else {
                    shareSocial("com.facebook", "Facebook", findViewById(R.id.tick_Fb), FACEBOOK);
                }
            }
        });
        // whats up
        findViewById(R.id.ivWa).setVisibility(View.VISIBLE);
        if (shareResults[2]) {
            findViewById(R.id.tick_Wa).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.ivWa).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Same pattern as Facebook, with channel number 3.
                if (group.getGroupType() == Group.PRIVATE) {
                    packageName = "com.whatsapp";
                    appName = "WhatsApp";
                    socTick = findViewById(R.id.tick_Wa);
                    currentType = WHATS_UP;
                    DynamicLinkManager.buildDynamicLink(group, 3, shortenListener, InviteActivity.this);
                } else {
                    shareSocial("com.whatsapp", "WhatsApp", findViewById(R.id.tick_Wa), WHATS_UP);
                }
            }
        });

        //snapchat
        findViewById(R.id.ivSc).setVisibility(View.VISIBLE);
        if (shareResults[3]) {
            findViewById(R.id.tick_Sc).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.ivSc).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Same pattern, with channel number 4.
                if (group.getGroupType() == Group.PRIVATE) {
                    packageName = "com.snapchat";
                    appName = "Snapchat";
                    socTick = findViewById(R.id.tick_Sc);
                    currentType = SNAPCHAT;
                    DynamicLinkManager.buildDynamicLink(group, 4, shortenListener, InviteActivity.this);
                } else {
                    shareSocial("com.snapchat", "Snapchat", findViewById(R.id.tick_Sc), SNAPCHAT);
                }
            }
        });

    }

    /**
     * Builds a text/plain ACTION_SEND whose text is the invitation, a newline and sharableLink. It
     * then launches the first matching resolved activity in a new task. The tick and flags are set
     * right after startActivity, so they record that the app was opened, not that anything was
     * sent. If nothing matches, a no_app toast names appName.
     */
    private void shareSocial(String packageName, final String appName, final View tick, int resultType) {
        final String invitation;
        // An administrated group uses invitation_text_admin; any other group uses invitation_text.
        if (group.isAdministrated()) {
            invitation = getString(R.string.invitation_text_admin, group.getName());
        } else {
            invitation = getString(R.string.invitation_text, group.getName());
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, invitation + "\n" + this.sharableLink);

        final List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo app : activityList) {
            // Matches by substring of the activity's class name, not its package; e.g.
            // "com.whatsapp" matches any handler class whose name contains that prefix.
            if (app.activityInfo.name.contains(packageName)) {
                final ActivityInfo activity = app.activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                shareIntent.setComponent(name);
                startActivity(shareIntent);
                tick.setVisibility(View.VISIBLE);
                shareSuccessfull = true;
                // resultType must be 0..3 to stay inside shareResults.
                shareResults[resultType] = true;
                return;
            }
        }
        // app not found
        Utils.toast(this, getString(R.string.no_app, appName), Toast.LENGTH_SHORT);
    }

    /**
     * Connection callbacks required by the base class; this screen does nothing on connectivity
     * changes.
     */
    @Override
    public void noInternet() {

    }

    @Override
    public void internetConnected() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 55057 is the request code of both SendInvitationActivity launches, so RESULT_OK from
            // it marks the app's own channel as shared.
            if (requestCode == 55057) {
                findViewById(R.id.tick_Bb).setVisibility(View.VISIBLE);
                shareSuccessfull = true;
                shareResults[0] = true;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // After any share, back clears "group_to_delete" and returns shareResults with RESULT_OK;
        // without a share it falls through to the default back behaviour.
        if (shareSuccessfull) {
            // reset param as share was successful
            prefs.edit().putLong("group_to_delete", -1).apply();
            Intent intent = new Intent();
            intent.putExtra("shareResults", shareResults);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void showWarning() {
        // The only button dismisses the dialog, leaving the user on this screen to share first.
        new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setTitle(getString(R.string.notice))
                .setMessage(getString(R.string.invite_warning))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when a share app or SendInvitationActivity opens before
        // any result is recorded, so the id may be stored and later reset to -1 by a successful
        // exit.
        if (newGroup) {
            if (!shareSuccessfull) {
                prefs.edit().putLong("group_to_delete", group.getId()).apply();
            }
        }
    }
}
