// Stand-in for Google Play services' AppInvite (not served by any registry): the invite service is not
// rebuilt; an invitation is the launching activity's intent when it carries a deep link as its data.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInvite {
    public static final Api API = new Api();
    public static final InvitationApi AppInviteApi = new InvitationApi();

    private AppInvite() {
    }

    public static final class InvitationApi {
        private InvitationApi() {
        }

        /**
         * Unlike Play services, autoLaunchDeepLink never launches the deep link here.
         */
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                      boolean autoLaunchDeepLink) {
            boolean found = AppInviteReferral.hasReferral(activity.getIntent());
            return new PendingResult<>(new AppInviteInvitationResult(new Status(found),
                    found ? activity.getIntent() : null));
        }
    }
}
