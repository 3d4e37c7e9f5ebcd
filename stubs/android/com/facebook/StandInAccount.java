// Part of the Facebook SDK stand-in (the SDK is not served by any registry): sign-in is not rebuilt. The
// account that signing in signs in is set here by whoever uses it (a test, a run); none is built in.
package com.facebook;

import org.json.JSONObject;

public final class StandInAccount {
    private static JSONObject profile;

    private StandInAccount() {
    }

    /** The profile (Graph "me" fields: id, first_name, email, picture: {data: {url}} ...); null for no account. */
    public static synchronized void setProfile(JSONObject profile) {
        StandInAccount.profile = profile;
    }

    /** Signs the account in: its new token becomes the current one. Null (nothing changes) without an account. */
    public static synchronized AccessToken signIn() {
        if (profile == null) {
            return null;
        }
        AccessToken token = new AccessToken(profile);
        AccessToken.setCurrentAccessToken(token);
        return token;
    }
}
