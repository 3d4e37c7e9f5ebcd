package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.renlavio.android.mobile.bebar.http.HttpClient;

public abstract class BaseFragment extends Fragment {

    protected Context context;
    protected SharedPreferences prefs;
    protected HttpClient httpClient;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // context, prefs and httpClient are null until onAttach.
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        httpClient = HttpClient.getInstance(context);
    }

    public abstract void invalidate();

    /**
     * Both are empty by default; subclasses override the ones they need.
     */
    public void noInternet() {
    }

    public void internetConnected() {
    }

    public interface FragmentVisibilityListener {
        void onBecameVisible();
    }
}
