/*
 * Lets any implementer hand out its FragmentVisibilityManager.
 */
package com.renlavio.android.mobile.bebar.utils;

import com.renlavio.android.mobile.bebar.fragment.FragmentVisibilityManager;

public interface FragmentPagerHolder {
    FragmentVisibilityManager getVisibilityManager();
}
