// Stand-in for the Facebook SDK's FacebookSdk (not served by any registry): there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Does nothing here, while the real SDK sets itself up from the app's settings.
     */
    public static void sdkInitialize(Context context) {
    }
}
