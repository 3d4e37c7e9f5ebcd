/*
 * Checks how FacebookProvider turns a Graph profile into an SLUser. login() sets the
 * StandInAccount profile, runs one login and returns everything the listener heard, in order, with
 * error and cancel recorded as the strings "error" and "cancelled"; each test checks that exactly
 * one outcome arrived and what it carried.
 */
package com.velreren.android.sociallogin.provider;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.StandInAccount;
import com.velreren.android.sociallogin.LoginResultListener;
import com.velreren.android.sociallogin.NoDataException;
import com.velreren.android.sociallogin.SLUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FacebookProviderTest {

    @Test
    public void theProfileFieldsReachTheUserWithGenderMapped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] genders = {"male", "female", "custom"};
        for (int i = 0; i < genders.length; i++) {
            List<Object> heard = login(activity, "{id: '10215327683412345', email: 'ana@example.com', first_name: 'Ana',"
                    + " last_name: 'Lopez', gender: '" + genders[i] + "', picture: {data: {url: 'https://example.com/a.jpg'}},"
                    + " link: 'https://www.facebook.com/ana'}");
            assertEquals(1, heard.size());
            SLUser user = (SLUser) heard.get(0);
            // The string id is read as a long; it is too big for an int.
            assertEquals(10215327683412345L, user.getId());
            assertEquals("ana@example.com", user.getEmail());
            assertEquals("Ana", user.getName());
            assertEquals("Lopez", user.getSurname());
            // Indexed in step with genders: male to MALE, female to FEMALE, and any other value,
            // here "custom", to UNKNOWN.
            assertEquals(new int[]{SLUser.MALE, SLUser.FEMALE, SLUser.UNKNOWN}[i], user.getGender());
            assertEquals("https://example.com/a.jpg", user.getPicture());
            assertEquals("https://www.facebook.com/ana", user.getLink());
            // No access token is expected to stay current after the login, so each round starts
            // without one.
            assertNull(AccessToken.getCurrentAccessToken());
        }
    }

    private static List<Object> login(Activity activity, String profile) throws Exception {
        StandInAccount.setProfile(new JSONObject(profile));
        final List<Object> heard = new ArrayList<>();
        new FacebookProvider(activity, new LoginResultListener() {
            public void onLoginSuccess(SLUser user) { heard.add(user); }
            public void onLoginError() { heard.add("error"); }
            public void onLoginCancelled() { heard.add("cancelled"); }
        }).login();
        // Returned with no wait, since GraphRequest.executeAsync and the LoginButton click on this
        // classpath call back before returning.
        return heard;
    }

    @Test
    public void aMalformedProfileIsOnlyAnError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The picture is a string, not the {data: {url}} object, and email and last_name are
        // absent; this must give one error and no user.
        List<Object> heard = login(activity, "{id: '7', first_name: 'Ana', picture: 'none'}");
        assertEquals(1, heard.size());
        assertEquals("error", heard.get(0));
    }

    @Test
    public void aGenderIsKnownOnlyWhenTheProfileGivesOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no gender field the user still arrives, but getGender throws NoDataException
        // instead of returning a value.
        SLUser named = (SLUser) login(activity, "{id: '7', first_name: 'Ana'}").get(0);
        try {
            named.getGender();
            fail("an unset gender was reported");
        } catch (NoDataException expected) {
        }
        // A profile without names still yields a user with its gender.
        SLUser unnamed = (SLUser) login(activity, "{id: '8', gender: 'female'}").get(0);
        assertEquals(SLUser.FEMALE, unnamed.getGender());
    }
}
