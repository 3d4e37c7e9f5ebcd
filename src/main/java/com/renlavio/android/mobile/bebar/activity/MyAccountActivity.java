package com.renlavio.android.mobile.bebar.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.interfaces.IHomeActivityOps;
import com.renlavio.android.mobile.bebar.activity.interfaces.INotificationsLoadListener;
import com.renlavio.android.mobile.bebar.fragment.FragmentVisibilityManager;
import com.renlavio.android.mobile.bebar.fragment.MyAccountFragment;
import com.renlavio.android.mobile.bebar.fragment.OnBackPressedListener;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;

/**
 * The account panel on a screen of its own (HomeActivity opens it with a fling down). It hosts
 * MyAccountFragment, which needs its host to be an IHomeActivityOps and a View.OnTouchListener;
 * there is no pager or panel to move here, so those calls do nothing and closing finishes.
 */
public class MyAccountActivity extends BaseActivity implements IHomeActivityOps, View.OnTouchListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        // Added only on first creation. After a recreation the fragment manager has already
        // restored it, and replacing would swap it for a fresh one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, MyAccountFragment.newInstance()).commit();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // False leaves every touch to the views themselves.
        return false;
    }

    @Override
    public void closeAccount() {
        // Closing the account here means leaving this screen.
        finish();
    }

    @Override
    public boolean isAccountOpened() {
        // The panel is always open while this screen exists.
        return true;
    }

    @Override
    public FragmentVisibilityManager getVisibilityManager() {
        // There is no visibility manager here, so callers get null.
        return null;
    }

    @Override
    public void openAccount() {
    }

    @Override
    public void setInMenu(boolean inMenu) {
    }

    @Override
    public void setMenuBackground(View v) {
    }

    @Override
    public void invalidateFeed() {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void notifyGroupsLoaded(int counter) {
    }

    @Override
    public void addNotificationsListener(INotificationsLoadListener listener) {
    }

    @Override
    public void invalidateHome() {
    }

    @Override
    public void addOnBackPressedListener(OnBackPressedListener listener) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }
}
