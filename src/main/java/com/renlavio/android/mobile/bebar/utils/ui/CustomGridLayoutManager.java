package com.renlavio.android.mobile.bebar.utils.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The followed groups' grid. It keeps vertical scrolling: HomeWelcomeFragment asks the grid
 * whether it is scrolled to the top.
 */
public class CustomGridLayoutManager extends GridLayoutManager {

    /**
     * Same as GridLayoutManager, vertical by default. It is kept as its own type for that grid.
     */
    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
