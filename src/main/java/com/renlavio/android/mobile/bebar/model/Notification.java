/*
 * Holds one notification: its id, date, type string and read flag, plus optional links to a sender
 * User, a Group and a Publication. The constants are the type strings it recognises. getMessage
 * turns the type into localized text by choosing a string resource and filling its placeholders
 * from the linked objects that type needs. BURY, SORTEO and ADMIN_POSTED have no case in
 * getMessage and yield an empty string.
 */
package com.renlavio.android.mobile.bebar.model;

import android.content.Context;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.publication.Publication;

public class Notification {

    /**
     * getMessage's switch matches these exactly, so a type must equal one of them character for
     * character, including case.
     */
    public static final String PETITION_FRIEND = "petition_friend";
    public static final String NEW_FRIEND = "new_friend";
    public static final String MY_BIRTHDAY = "my_birthday";
    public static final String BIRTHDAY = "birthday";
    public static final String COMMENT_IN_MY_PIN = "somebody_commented_your_pin";
    public static final String USER_COMMENT_IN_MY_PIN = "user_commented_your_pin";
    public static final String BURY = "bury";
    public static final String LIKE_IN_MY_PIN = "somebody_likes_your_pin";
    public static final String USER_LIKE_IN_MY_PIN = "user_likes_your_pin";
    public static final String REPIN_IN_MY_PIN = "somebody_repins_your_pin";
    public static final String USER_REPIN_IN_MY_PIN = "user_repins_your_pin";
    public static final String NO_AVATAR = "no_avatar";
    public static final String NEW_FOLLOWER_IN_GROUP = "somebody_follows_your_group";
    public static final String SORTEO = "SORTEO";
    public static final String NEW_POST_IN_MY_GROUP = "somebody_posted_in_your_group";
    public static final String NEW_EVENT_IN_FOLLOW_GROUP = "new_event_in_group_that_you_follow";
    public static final String NEW_EVENT_IN_MY_GROUP = "new_event_in_your_group";
    public static final String ADMIN_POSTED = "admin_posted";
    public static final String SOMEBODY_MENTIONED_YOU_IN_PIN = "somebody_mentioned_you_in_pin";
    public static final String SOMEBODY_MENTIONED_YOU_IN_GROUP = "somebody_mentioned_you_in_group";
    public static final String NEW_MEMBER_IN_GROUP = "new_member_in_group";
    public static final String NEW_MEMBERS_IN_GROUP = "new_members_in_group";
    public static final String FRIEND_HAS_CREATED_GROUP = "friend_has_created_group";
    public static final String INCOMPLETE_PROFILE = "incomplete_profile";

    /**
     * bar holds the Group and pin the Publication a notification refers to. Either can be null for
     * types whose message never reads it.
     */
    private long id;
    private long date;
    private String type;
    private boolean isRead;
    private User sender;
    private Group bar;
    private Publication pin;

    /**
     * Arguments come in a different order from the fields: sender, bar and pin come before type
     * and isRead.
     */
    public Notification(long id, long date, User sender, Group bar, Publication pin, String type, boolean isRead) {
        this.id = id;
        this.date = date;
        this.type = type;
        this.isRead = isRead;
        this.sender = sender;
        this.bar = bar;
        this.pin = pin;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Group getBar() {
        return bar;
    }

    public void setBar(Group bar) {
        this.bar = bar;
    }

    public Publication getPin() {
        return pin;
    }

    public void setPin(Publication pin) {
        this.pin = pin;
    }

    public String getMessage(Context context) {
        // Starts as an empty string, so an unmatched type returns "" rather than null. type must
        // be non-null, because a switch on a null String throws.
        String message = "";

        switch (type) {
            case PETITION_FRIEND:
                // Person-based types read getSender().getUsername(), so sender must be set for
                // them. MY_BIRTHDAY, NO_AVATAR and INCOMPLETE_PROFILE read no linked object.
                message = context.getString(R.string.petition_friend, getSender().getUsername());
                break;
            case NEW_FRIEND:
                message = context.getString(R.string.new_friend, getSender().getUsername());
                break;
            case MY_BIRTHDAY:
                message = context.getString(R.string.my_birthday);
                break;
            case BIRTHDAY:
                message = context.getString(R.string.birthday, getSender().getUsername());
                break;
            case NO_AVATAR:
                message = context.getString(R.string.no_avatar);
                break;
            case INCOMPLETE_PROFILE:
                message = context.getString(R.string.incomplete_profile);
                break;
            case NEW_POST_IN_MY_GROUP:
                // Group-based types read getBar().getName(), so bar must be set for them.
                message = context.getString(R.string.post_in_group, getBar().getName());
                break;
            case COMMENT_IN_MY_PIN:
                // The aggregate pin types pass a count as the second placeholder: comments here,
                // likes and repins below. For example, sender "user1" with 3 comments fills
                // comment_in_pin with "user1" and 3.
                message = context.getString(R.string.comment_in_pin, getSender().getUsername(), pin.getComments());
                break;
            case USER_COMMENT_IN_MY_PIN:
                message = context.getString(R.string.user_comment_in_pin, getSender().getUsername());
                break;
            case USER_LIKE_IN_MY_PIN:
                message = context.getString(R.string.user_like_in_pin, getSender().getUsername());
                break;
            case LIKE_IN_MY_PIN:
                message = context.getString(R.string.like_in_pin, getSender().getUsername(), pin.getLikes());
                break;
            case USER_REPIN_IN_MY_PIN:
                message = context.getString(R.string.user_repin_in_pin, getSender().getUsername());
                break;
            case REPIN_IN_MY_PIN:
                message = context.getString(R.string.repin_in_pin, getSender().getUsername(), pin.getRepins());
                break;
            case NEW_FOLLOWER_IN_GROUP:
                message = context.getString(R.string.follower_in_group, getSender().getUsername(), getBar().getName());
                break;
            case NEW_EVENT_IN_FOLLOW_GROUP:
                message = context.getString(R.string.new_event_f_group, getBar().getName());
                break;
            case NEW_EVENT_IN_MY_GROUP:
                message = context.getString(R.string.new_event_my_group, getBar().getName());
                break;
            case SOMEBODY_MENTIONED_YOU_IN_PIN:
                message = context.getString(R.string.somebody_mentioned_you_in_pin, getSender().getUsername());
                break;
            case SOMEBODY_MENTIONED_YOU_IN_GROUP:
                // Two placeholders, filled in order: the sender's username, then the group name.
                message = context.getString(R.string.somebody_mentioned_you_in_group, getSender().getUsername(),
                        getBar().getName());
                break;
            case NEW_MEMBER_IN_GROUP:
                message = context.getString(R.string.new_member_in_group, getSender().getUsername(), getBar().getName());
                break;
            case NEW_MEMBERS_IN_GROUP:
                // The number shown is the group's followers value. A group built without a count
                // therefore shows -1.
                message = context.getString(R.string.new_members_in_group, getBar().getFollowers(), getBar().getName());
                break;
            case FRIEND_HAS_CREATED_GROUP:
                message = context.getString(R.string.friend_has_created_group, getSender().getUsername());
                break;
        }

        return message;
    }
}
