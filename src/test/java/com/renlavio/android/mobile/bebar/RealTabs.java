package com.renlavio.android.mobile.bebar;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list and never adds their indicators to the
 * TabWidget, where the home fragments look them up. These empty shadows take its place, so the real
 * TabHost and TabSpec code runs as on a device: @Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class}).
 */
public final class RealTabs {

    /**
     * Extends ShadowViewGroup so TabHost keeps the usual ViewGroup shadow. It adds no methods of
     * its own.
     */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    /**
     * Declares no methods, so the real TabSpec code runs unchanged.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
