/*
 * Decides whether a push notification may be shown by mapping its type string to a user toggle in
 * the default SharedPreferences. Related types such as "somebody_likes_your_pin" and
 * "user_likes_your_pin" share one toggle.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlavio.android.mobile.bebar.model.Push;

public class NotificationsSettingsManager {

    public static boolean isAllowed(Push push, Context context) {
        // Types that match no case keep this true, so unknown pushes are allowed.
        boolean allowed = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // A null push or a null type makes the switch throw NullPointerException, which the
            // catch below turns into false.
            switch (push.getType()) {
                case "private_message":
                    allowed = prefs.getBoolean("privateMessageNotification", true);
                    break;
                case "somebody_repins_your_pin":
                case "user_repins_your_pin":
                    allowed = prefs.getBoolean("repinnedPublicationNotification", true);
                    break;
                case "new_member_in_group":
                case "new_members_in_group":
                    // New-member pushes are off unless the user enabled them; every other listed
                    // toggle defaults to on.
                    allowed = prefs.getBoolean("newMemberInGroupNotification", false);
                    break;
                case "somebody_likes_your_pin":
                case "user_likes_your_pin":
                    allowed = prefs.getBoolean("likePublicationNotification", true);
                    break;
                case "somebody_commented_your_pin":
                case "user_commented_your_pin":
                    allowed = prefs.getBoolean("commentedPublicationNotification", true);
                    break;
                case "somebody_mentioned_you_in_group":
                case "somebody_mentioned_you_in_pin":
                    allowed = prefs.getBoolean("mentionedYouNotification", true);
                    break;
                case "friend_has_created_group":
                    allowed = prefs.getBoolean("friendCreatedGroupNotification", true);
                    break;
            }
        } catch (NullPointerException npe) {
            allowed = false;
        }
        return allowed;
    }
}
