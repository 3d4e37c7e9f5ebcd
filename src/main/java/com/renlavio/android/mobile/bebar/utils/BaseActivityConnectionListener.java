package com.renlavio.android.mobile.bebar.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.renlavio.android.mobile.bebar.http.AsyncClient;

/**
 * Tells the screen when the network goes away and when it comes back (once per connectivity
 * transition), and calls noInternet() for every request that AsyncClient blocked.
 */
public abstract class BaseActivityConnectionListener extends BaseActivity {

    private boolean connected;

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A NO_CONNECTION broadcast always reports noInternet, even when already disconnected.
            // Connectivity changes report only when the state flips.
            boolean blocked = AsyncClient.NO_CONNECTION.equals(intent.getAction());
            boolean now = !blocked && isNetworkConnected();
            if (!blocked && connected == now)
                return;
            connected = now;
            if (now)
                internetConnected();
            else
                noInternet();
        }
    };

    public abstract void noInternet();

    public abstract void internetConnected();

    @Override
    protected void onResume() {
        super.onResume();
        // Read at resume, so the current state is the baseline. The sticky CONNECTIVITY_ACTION
        // delivered on registering repeats that state and is dropped.
        connected = isNetworkConnected();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(AsyncClient.NO_CONNECTION);
        registerReceiver(connectionReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume. Nothing is reported while the screen is paused.
        unregisterReceiver(connectionReceiver);
        super.onPause();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as connected.
        return cm.getActiveNetworkInfo() != null;
    }
}
