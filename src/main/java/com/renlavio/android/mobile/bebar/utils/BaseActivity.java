package com.renlavio.android.mobile.bebar.utils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.renlavio.android.mobile.bebar.http.HttpClient;

public class BaseActivity extends AppCompatActivity {

    protected SharedPreferences prefs;
    protected HttpClient httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are set before super.onCreate, which restores fragments, so both fields are ready
        // for code those fragments run.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        httpClient = HttpClient.getInstance(this);
        super.onCreate(savedInstanceState);
    }
}
