package com.renlavio.android.mobile.bebar.fragment;

import android.support.v4.app.Fragment;

import com.renlavio.android.mobile.bebar.utils.BaseFragment;

/**
 * Tells the pager's fragments when they become the visible page, once per change of page. A
 * page shown before its view existed is told when it registers from onCreateView.
 */
public class FragmentVisibilityManager {

    private BaseFragment.FragmentVisibilityListener visible;

    public void addFragmentVisibleListener(BaseFragment.FragmentVisibilityListener listener) {
        // A page that was already the visible one before its view existed is told now.
        if (listener instanceof Fragment && ((Fragment) listener).getUserVisibleHint()) {
            setUserVisibleHint(true, listener);
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser, BaseFragment.FragmentVisibilityListener listener) {
        if (isVisibleToUser) {
            // A page is told only once per change of page. After it is hidden and shown again, it
            // is told again.
            if (visible != listener) {
                visible = listener;
                listener.onBecameVisible();
            }
        } else if (visible == listener) {
            visible = null;
        }
    }
}
