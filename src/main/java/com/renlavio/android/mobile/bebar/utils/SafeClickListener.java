package com.renlavio.android.mobile.bebar.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores clicks coming within a second of the last one it passed on.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long INTERVAL_MS = 1000;
    private long lastClickTime;

    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Zero means no click has passed yet. The window counts from the last passed click;
        // ignored clicks do not extend it.
        if (lastClickTime != 0 && now - lastClickTime < INTERVAL_MS)
            return;
        lastClickTime = now;
        onSafeClick(v);
    }
}
