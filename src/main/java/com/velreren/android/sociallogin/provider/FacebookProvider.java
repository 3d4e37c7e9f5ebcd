/*
 * Signs a user in through the Facebook SDK and maps their profile into an SLUser for the listener.
 * login() builds a LoginButton that is never shown, registers a callback on a fresh
 * CallbackManager and clicks it. The host activity must forward its result to onActivityResult,
 * which only works after login() has created callbackManager. On success, an asynchronous Graph
 * "me" request fetches the profile, createUser maps it, and the SDK session is logged out. Cancel
 * and error go straight to the listener.
 */
package com.velreren.android.sociallogin.provider;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.velreren.android.sociallogin.LoginResultListener;
import com.velreren.android.sociallogin.SLUser;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookProvider extends BaseLoginProvider {
    private CallbackManager callbackManager;

    public FacebookProvider(Context context, LoginResultListener listener) {
        super(context, listener);
        // Initialising in the constructor ensures the SDK is ready before login() creates a
        // LoginButton.
        FacebookSdk.sdkInitialize(context);
    }

    @Override
    public void login() {
        // The button is never added to a layout; it is used only for its click behaviour.
        LoginButton loginButton = new LoginButton(context);
        // Without the email permission the response carries no email field, and createUser then
        // leaves the email unset.
        loginButton.setReadPermissions("email");
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                // Requests the signed-in user's own profile; onCompleted runs once the
                // asynchronous request returns.
                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        SLUser user = createUser(jsonObject);
                        if (user != null) listener.onLoginSuccess(user);
                        // Logs out after every completed request, whether or not a user was built,
                        // so no session is kept after the profile has been read.
                        LoginManager.getInstance().logOut();
                    }
                });

                Bundle parameters = new Bundle();
                // Lists the fields to return; createUser reads these keys and skips any the
                // response omits.
                parameters.putString("fields", "id, first_name, last_name, email, gender, picture, link");
                parameters.putString("auth_type", "rerequest");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                listener.onLoginCancelled();
            }

            @Override
            public void onError(FacebookException exception) {
                listener.onLoginError();
            }
        });
        // A programmatic click starts the SDK login flow, whose result arrives back through
        // onActivityResult.
        loginButton.performClick();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to the CallbackManager from the latest login(), which dispatches it to
        // the registered callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fields missing from the response stay unset. On a JSON error the listener gets onLoginError
     * and null is returned, so no success follows.
     */
    private SLUser createUser(JSONObject jsonObject) {
        SLUser user = new SLUser();
        try {
            if (jsonObject.has("id"))
                user.setId(Long.parseLong(jsonObject.getString("id")));

            if (jsonObject.has("email"))
                user.setEmail(jsonObject.getString("email"));

            if (jsonObject.has("first_name"))
                user.setName(jsonObject.getString("first_name"));

            if (jsonObject.has("last_name"))
                user.setSurname(jsonObject.getString("last_name"));

            if (jsonObject.has("gender"))
                switch (jsonObject.getString("gender")) {
                    case "male":
                        user.setGender(SLUser.MALE);
                        break;
                    case "female":
                        user.setGender(SLUser.FEMALE);
                        break;
                    default:
                        user.setGender(SLUser.UNKNOWN);
                        break;
                }

            // The URL sits at picture.data.url; if picture or data is not an object, getJSONObject
            // throws and the catch below reports an error.
            if (jsonObject.has("picture"))
                if (jsonObject.getJSONObject("picture").getJSONObject("data").has("url"))
                    user.setPicture(jsonObject.getJSONObject("picture").getJSONObject("data")
                            .getString("url"));

            if (jsonObject.has("link"))
                user.setLink(jsonObject.getString("link"));
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onLoginError();
            return null;
        }
        return user;
    }
}
