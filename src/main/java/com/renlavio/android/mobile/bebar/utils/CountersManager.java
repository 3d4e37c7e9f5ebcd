package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import cz.msebera.android.httpclient.Header;

/**
 * Unread counters for the home screen: private messages and notifications, each kept in the
 * preferences for ten minutes before it is asked from the server again.
 */
public class CountersManager {

    private final Context context;
    private final SharedPreferences prefs;

    public CountersManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Unread private messages, counted by PrivateChatsManager when its chat cache is refreshed. */
    public void getUnreadMessages(final OnCounterUpdatedListener listener) {
        // The count is read from the preferences once cachePrivateChats has called back, so it is
        // whatever the cache stored under "messages_num".
        PrivateChatsManager.getInstance(context).cachePrivateChats(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                listener.onCounterUpdated(prefs.getLong("messages_num", 0));
                return true;
            }
        });
    }

    public void getUnreadNotifications(final OnCounterUpdatedListener listener) {
        // A count fetched less than ten minutes ago is returned without a request, for example one
        // fetched 4 minutes ago. A missing time of 0 always goes to the server.
        if (System.currentTimeMillis() - prefs.getLong("notes_update_time", 0L) < TimeUnit.MINUTES.toMillis(10)) {
            listener.onCounterUpdated(prefs.getInt("notes_num", 0));
            return;
        }
        // userId -1 and an empty token are sent when none is stored.
        HttpClient.getInstance(context).getNotificationsNumber(String.valueOf(prefs.getLong("userId", -1L)),
                prefs.getString("token", ""), new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Time and count are saved together, so the ten-minute window starts
                            // at this answer. A body without "total" saves nothing and does not
                            // call the listener.
                            int total = new JSONObject(new String(responseBody)).getInt("total");
                            prefs.edit().putLong("notes_update_time", System.currentTimeMillis())
                                    .putInt("notes_num", total).apply();
                            listener.onCounterUpdated(total);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public interface OnCounterUpdatedListener {
        /**
         * The notification count is an int, widened to long here.
         */
        void onCounterUpdated(long counter);
    }
}
