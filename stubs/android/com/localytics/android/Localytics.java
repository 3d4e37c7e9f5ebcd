// Stand-in for the Localytics SDK (not served by any registry): analytics is not rebuilt; every tag is
// recorded in memory (TAGGED, readable by tests) and written to the log.
package com.localytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Localytics {
    /** Every tag in call order, e.g. "screen: Home" or "event: Group joined {GROUP ID=3, ...}". */
    public static final List<String> TAGGED = Collections.synchronizedList(new ArrayList<String>());

    private Localytics() {
    }

    private static void record(String tag) {
        TAGGED.add(tag);
        Log.i("Localytics", tag);
    }

    public static void tagScreen(String screen) {
        record("screen: " + screen);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        record("event: " + event + " " + attributes);
    }

    public static void tagCustomerRegistered(Customer customer, String methodName, Map<String, String> attributes) {
        record("registered: " + customer + " via " + methodName + " " + attributes);
    }

    public static void tagCustomerLoggedIn(Customer customer, String methodName, Map<String, String> attributes) {
        record("logged in: " + customer + " via " + methodName + " " + attributes);
    }

    public static void tagCustomerLoggedOut(Map<String, String> attributes) {
        record("logged out: " + attributes);
    }
}
