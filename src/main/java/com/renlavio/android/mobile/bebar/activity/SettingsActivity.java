/*
 * Binds one push-notification switch per preference key, showing the stored value and writing
 * every change back at once, and opens the blocked users screen.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;

/**
 * App settings: the push switches that utils.NotificationsSettingsManager reads, and the way to
 * the blocked users.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Parallel to KEYS: the switch at index i writes the key at index i, so both arrays must keep
     * the same order and length.
     */
    private static final int[] SWITCHES = {R.id.swPrivateMessages, R.id.swRepins, R.id.swNewMembers,
            R.id.swLikes, R.id.swComments, R.id.swMentions, R.id.swFriendGroups};
    private static final String[] KEYS = {"privateMessageNotification", "repinnedPublicationNotification",
            "newMemberInGroupNotification", "likePublicationNotification", "commentedPublicationNotification",
            "mentionedYouNotification", "friendCreatedGroupNotification"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        for (int i = 0; i < SWITCHES.length; i++) {
            final String key = KEYS[i];
            SwitchCompat sw = (SwitchCompat) findViewById(SWITCHES[i]);
            // Same defaults as NotificationsSettingsManager: only new members are off until turned on.
            sw.setChecked(prefs.getBoolean(key, !key.equals("newMemberInGroupNotification")));
            // The listener is attached after setChecked, so showing the stored or default value
            // does not write it back as a change.
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // The final key captured for this switch is the one written; apply saves in
                    // the background.
                    prefs.edit().putBoolean(key, checked).apply();
                }
            });
        }
        findViewById(R.id.blockedUsersTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, BlockedUsersActivity.class));
            }
        });
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
