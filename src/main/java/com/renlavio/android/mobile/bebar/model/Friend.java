package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;

/**
 * A user in the friends or blocked-users list: the User plus its last activity (epoch ms) and
 * whether it is online now.
 */
public class Friend extends User {

    private long lastActivity;
    /**
     * Not a constructor argument, so it stays false until setOnline is called.
     */
    private boolean online;

    public Friend(long id, String username, String imageUrl, long lastActivity) {
        super(id, username, imageUrl);
        this.lastActivity = lastActivity;
    }

    /**
     * Never null: an unknown avatar is "", so callers can test isEmpty().
     */
    public String getImageUrl() {
        // Callers need not null-check the avatar; only "" means there is none.
        return getAvatar() == null ? "" : getAvatar();
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * The User part first, then lastActivity and online, in the order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(lastActivity);
        dest.writeByte((byte) (online ? 1 : 0));
    }

    protected Friend(Parcel in) {
        // The User part must be read first, matching super.writeToParcel being called first.
        super(in);
        lastActivity = in.readLong();
        online = in.readByte() != 0;
    }

    /**
     * A Friend read through this CREATOR keeps lastActivity and online, which the User part alone
     * does not carry.
     */
    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel source) {
            return new Friend(source);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
