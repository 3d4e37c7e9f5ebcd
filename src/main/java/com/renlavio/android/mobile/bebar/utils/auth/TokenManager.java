package com.renlavio.android.mobile.bebar.utils.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Checks the stored session token with the server and keeps the current user's data in the default
 * preferences. Without a stored token nothing is called back.
 */
public class TokenManager {

    public static void refresh(Context context, HttpClient httpClient, final ITokenRefreshedListener listener) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string means no session. The method then returns and the listener is never
        // called.
        final String token = prefs.getString("token", "");
        if (token.isEmpty())
            return;
        // The handler runs on the main looper, so the listener is called on the main thread
        // whatever thread starts the refresh.
        httpClient.getCurrentUser(token, context, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject user = new JSONObject(new String(responseBody));
                    // The server may hand a refreshed session token and a separate chat token.
                    String newToken = user.optString("token", token);
                    // If a required field (id, username, slug, names) is missing, getters throw
                    // before apply(). In that case nothing is stored at all.
                    prefs.edit()
                            .putString("token", newToken)
                            .putString("tokenSocket", user.optString("token_socket", newToken))
                            .putLong("userId", user.getLong("id"))
                            .putString("username", user.getString("username"))
                            .putString("userSlug", user.getString("slug"))
                            .putString("firstname", user.getString("first_name"))
                            .putString("secondname", user.getString("second_name"))
                            .apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called even after a parse error, with the values stored before.
                listener.tokenRefreshed();
            }

            // A rejected token (401) is treated like no token; on any other failure, also with no
            // network, the screen goes on with what is stored.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode != 401)
                    listener.tokenRefreshed();
            }
        });
    }
}
