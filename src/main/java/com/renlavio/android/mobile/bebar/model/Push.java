/*
 * Carries one received push between Android components as a Parcelable: the public constructor
 * sets its four values, writeToParcel flattens them, and CREATOR rebuilds an equal object through
 * the Parcel constructor.
 */
package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A received push message: its type (e.g. "private_message", "unread_chat_message"), the group
 * or private chat it belongs to, its sender and its text.
 */
public class Push implements Parcelable {

    private String type;
    private long groupId;
    private long senderID;
    private String message;

    public Push(String type, long groupId, long senderID, String message) {
        this.type = type;
        this.groupId = groupId;
        this.senderID = senderID;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getSenderID() {
        return senderID;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as string, long, long, string; the Parcel constructor reads in this exact order,
        // so changing the order or adding a field on one side only would shift every later read.
        dest.writeString(type);
        dest.writeLong(groupId);
        dest.writeLong(senderID);
        dest.writeString(message);
    }

    /**
     * Expects a parcel produced by writeToParcel above.
     */
    protected Push(Parcel in) {
        type = in.readString();
        groupId = in.readLong();
        senderID = in.readLong();
        message = in.readString();
    }

    public static final Creator<Push> CREATOR = new Creator<Push>() {
        @Override
        public Push createFromParcel(Parcel source) {
            return new Push(source);
        }

        @Override
        public Push[] newArray(int size) {
            // An array of the given size whose slots all start null.
            return new Push[size];
        }
    };
}
