/*
 * Sends user-lifecycle and group or profile events to Localytics, reading the current user's id,
 * name and email from the SharedPreferences the caller passes in. Each static method builds either
 * a Localytics Customer (registration, login) or a string attribute map (logout, group and profile
 * events) and hands it to the matching Localytics call. Missing preference values fall back to -1
 * for the id and an empty string for name and email, so events still fire with those placeholder
 * values.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.SharedPreferences;

import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.User;
import com.localytics.android.Customer;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * The "LIVE" comparison is between two equal literals, so it is always true and every method
     * here always sends its event.
     */
    public static void tagScreen(String screen){
        if ("LIVE".equals("LIVE")) {
            Localytics.tagScreen(screen);
        }
    }

    /**
     * Builds a Customer from the stored id, username and email, with the id turned into text; with
     * no stored id it becomes "-1".
     */
    public static void userRegistered(SharedPreferences dataProviderPreferences, boolean isFacebook) {
        if ("LIVE".equals("LIVE")) {
            Customer user = new Customer.Builder()
                    .setCustomerId(String.valueOf(dataProviderPreferences.getLong("userId", -1)))
                    .setFullName(dataProviderPreferences.getString("username", ""))
                    .setEmailAddress(dataProviderPreferences.getString("email", ""))
                    .build();
            // The second argument labels the method: "Facebook" when isFacebook is true, otherwise
            // "Regular registration".
            Localytics.tagCustomerRegistered(
                    user,
                    isFacebook ? "Facebook" : "Regular registration",
                    null);
        }
    }

    public static void userLoggedIn(SharedPreferences dataProviderPreferences, boolean isFacebook) {
        if ("LIVE".equals("LIVE")) {
            Customer user = new Customer.Builder()
                    .setCustomerId(String.valueOf(dataProviderPreferences.getLong("userId", -1)))
                    .setFullName(dataProviderPreferences.getString("username", ""))
                    .setEmailAddress(dataProviderPreferences.getString("email", ""))
                    .build();
            // Passes the same method labels as registration, "Facebook" or "Regular registration".
            Localytics.tagCustomerLoggedIn(
                    user,
                    isFacebook ? "Facebook" : "Regular registration",
                    null);
        }
    }

    /**
     * Logout sends a plain attribute map rather than a Customer, keyed USER ID, USERNAME and MAIL.
     */
    public static void userLoggedOut(SharedPreferences dataProviderPreferences) {
        if ("LIVE".equals("LIVE")) {
            Map<String, String> attr = new HashMap<>();
            attr.put("USER ID", String.valueOf(dataProviderPreferences.getLong("userId", -1)));
            attr.put("USERNAME", dataProviderPreferences.getString("username", ""));
            attr.put("MAIL", dataProviderPreferences.getString("email", ""));
            Localytics.tagCustomerLoggedOut(attr);
        }
    }

    /**
     * Mixes data from the group, its id and name, with the admin identity, which comes from the
     * preferences of the user sending the event.
     */
    public static void groupCreated(Group createdGroup, SharedPreferences dataProviderPreferences) {
        if ("LIVE".equals("LIVE")) {
            Map<String, String> attr = new HashMap<>();
            attr.put("GROUP ID", String.valueOf(createdGroup.getId()));
            attr.put("GROUP NAME", createdGroup.getName());
            attr.put("GROUP ADMIN ID", String.valueOf(dataProviderPreferences.getLong("userId", -1)));
            attr.put("GROUP ADMIN NAME", dataProviderPreferences.getString("username", ""));
            // The event name string is sent exactly as written, so dashboards must match it
            // character for character.
            Localytics.tagEvent("Group resourceCreated", attr);
        }
    }

    public static void groupJoined(Group joinedGroup, SharedPreferences dataProviderPreferences) {
        if ("LIVE".equals("LIVE")) {
            Map<String, String> attr = new HashMap<>();
            attr.put("GROUP ID", String.valueOf(joinedGroup.getId()));
            attr.put("GROUP NAME", joinedGroup.getName());
            attr.put("GROUP MEMBER ID", String.valueOf(dataProviderPreferences.getLong("userId", -1)));
            attr.put("GROUP MEMBER NAME", dataProviderPreferences.getString("username", ""));
            Localytics.tagEvent("Group joined", attr);
        }
    }

    /**
     * isFollower is turned into the text "FOLLOWER" or "NOT FOLLOWER" so that the attribute map
     * stays all strings.
     */
    public static void groupVisited(Group group, SharedPreferences dataProviderPreferences, boolean isFollower) {
        if ("LIVE".equals("LIVE")) {
            Map<String, String> attr = new HashMap<>();
            attr.put("GROUP ID", String.valueOf(group.getId()));
            attr.put("GROUP NAME", group.getName());
            attr.put("GROUP USER ID", String.valueOf(dataProviderPreferences.getLong("userId", -1)));
            attr.put("GROUP USER NAME", dataProviderPreferences.getString("username", ""));
            attr.put("IS USER FOLLOWER", isFollower ? "FOLLOWER" : "NOT FOLLOWER");
            Localytics.tagEvent("Group visited", attr);
        }
    }

    /**
     * Decides own versus other profile by comparing the shown user's id with the stored id. For
     * example, 42 against a stored 42 gives "OWN PROFILE", while with no stored id (-1) any real
     * id gives "NOT OWN PROFILE".
     */
    public static void profileVisited(User user, SharedPreferences dataProviderPreferences) {
        if ("LIVE".equals("LIVE")) {
            Map<String, String> attr = new HashMap<>();
            attr.put("PROFILE USER ID", String.valueOf(user.getId()));
            attr.put("PROFILE USER NAME", user.getUsername());
            attr.put("IS OWN PROFILE", user.getId() == dataProviderPreferences.getLong("userId", -1)
                     ? "OWN PROFILE"
                     : "NOT OWN PROFILE");
            Localytics.tagEvent("Profile visited", attr);
        }
    }
}
