/*
 * Runs one FacebookProvider login against the profile given to StandInAccount and prints whichever
 * of the three listener outcomes arrives, asserting nothing. The profile is set before login
 * because StandInAccount signs in whatever profile it holds when signIn runs.
 */
package com.velreren.android.sociallogin;

import android.app.Activity;

import com.facebook.StandInAccount;
import com.velreren.android.sociallogin.provider.FacebookProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example (not a test): signs a Facebook account in through FacebookProvider and prints the SLUser.
 * mvn -q test -Dtest=SocialLoginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginExample {

    @Test
    public void run() throws Exception {
        // org.json accepts the unquoted keys and single quotes; the id is a string here.
        StandInAccount.setProfile(new JSONObject("{id: '10215327683412345', email: 'ana@example.com', first_name: 'Ana',"
                + " last_name: 'Lopez', gender: 'female', picture: {data: {url: 'https://example.com/ana.jpg'}},"
                + " link: 'https://www.facebook.com/ana'}"));
        // setup() takes the activity through create, start and resume, so it can host the login.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FacebookProvider(activity, new LoginResultListener() {
            @Override
            public void onLoginSuccess(SLUser user) {
                System.out.println("Signed in (id email name surname gender picture link): " + user);
            }

            @Override
            public void onLoginError() {
                System.out.println("Login failed");
            }

            @Override
            public void onLoginCancelled() {
                System.out.println("Login cancelled");
            }
        }).login();
    }
}
