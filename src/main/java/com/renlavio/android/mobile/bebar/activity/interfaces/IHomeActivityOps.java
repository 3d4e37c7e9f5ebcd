/*
 * Operations the home screen offers on top of the pager holder it extends: opening and closing the
 * account panel, menu state, progress display, feed and home refresh, page swipes, group counts,
 * and registration of back-press and notification listeners.
 */
package com.renlavio.android.mobile.bebar.activity.interfaces;

import android.view.View;

import com.renlavio.android.mobile.bebar.fragment.FragmentVisibilityManager;
import com.renlavio.android.mobile.bebar.fragment.OnBackPressedListener;
import com.renlavio.android.mobile.bebar.utils.FragmentPagerHolder;

public interface IHomeActivityOps extends FragmentPagerHolder{
    FragmentVisibilityManager getVisibilityManager();
    boolean isAccountOpened();
    void closeAccount();
    void openAccount();
    void setInMenu(boolean inMenu);
    void setMenuBackground(View v);
    void invalidateFeed();
    void showProgress();
    void hideProgress();
    void notifyGroupsLoaded(int counter);
    void addNotificationsListener(INotificationsLoadListener listener);
    void invalidateHome();
    void addOnBackPressedListener(OnBackPressedListener listener);
    void swipeLeft();
    void swipeRight();
}
