// Stand-in for Google Play services' AppInviteReferral (not served by any registry): the referral is the
// data URI of the intent that launched the activity.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    private AppInviteReferral() {
    }

    public static boolean hasReferral(Intent intent) {
        return intent != null && intent.getData() != null;
    }

    public static String getDeepLink(Intent intent) {
        return intent.getDataString();
    }
}
