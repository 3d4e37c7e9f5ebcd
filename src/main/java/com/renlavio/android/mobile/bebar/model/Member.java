/*
 * Represents a group member with user data, an admin flag, online state, last activity and a ban
 * end time, and moves between Android components as a Parcelable. getThumb_100 and getThumb_800
 * build resized avatar strings on first call and cache them. Those cache fields are not parceled,
 * so the values are rebuilt after unparceling. isBanned compares the current time in seconds with
 * banEnd.
 */
package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Member implements Parcelable {

    /*
        id is the id of the group member, userId is the id of the user
     */
    private long id;
    private long userId;
    private String name;
    private String avatar;
    private boolean admin;
    private String lastActivity;
    private boolean isOnline;
    /**
     * Read as epoch seconds by isBanned; the default of 0 left by the shorter constructors never
     * counts as banned.
     */
    private long banEnd;

    // stores the thumb version of the user avatar
    private String avatarThumb_100;
    // stores the big version of the user avatar
    private String avatarThumb_800;

    public Member(long id, long userId, String name, String avatar, boolean admin, String lastActivity,
                  boolean isOnline, long banEnd) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.admin = admin;
        this.lastActivity = lastActivity;
        this.isOnline = isOnline;
        this.banEnd = banEnd;
    }

    /**
     * Leaves admin false, lastActivity null and banEnd 0.
     */
    public Member(long id, long userId, String name, String avatar, boolean isOnline) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.isOnline = isOnline;
    }

    /**
     * Also leaves isOnline false.
     */
    public Member(long id, long userId, String name, String avatar) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
    }

    /**
     * Every field keeps its default until a setter fills it.
     */
    public Member() {}

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getThumb_100() {
        // if it not has been calculated yet
        if (avatar != null && !avatar.isEmpty() && avatarThumb_100 == null) {
            // Starts from the raw avatar. An avatar on that host that already contains "-thumb"
            // skips the rename and takes the "/upload" branch instead.
            avatarThumb_100 = avatar;
            // for backward compat. (some images are hosted on the app's own servers)
            if (avatar.contains("media-host.example") && !avatar.contains("-thumb")) {
                // Splits at the last dot, so "a.jpg" becomes "a" plus "-thumb.jpg".
                int extensionIndex = avatarThumb_100.lastIndexOf(".");
                avatarThumb_100 = avatarThumb_100.substring(0, extensionIndex)
                        + avatarThumb_100.substring(extensionIndex).replace(".", "-thumb.");
            } else {
                // Other avatars get a width-100 auto-format segment after each "/upload".
                avatarThumb_100 = avatar.replace("/upload", "/upload/w_100,f_auto");
            }
        }
        return avatarThumb_100;
    }

    /**
     * Gets the big (800px) version of the avatar.
     *
     * @return the big version of the avatar.
     */
    public String getThumb_800() {
        // if it not has been calculated yet
        if (avatar != null && !avatar.isEmpty() && avatarThumb_800 == null) {
            avatarThumb_800 = avatar;
            // for backward compat. (some images are hosted on the app's own servers)
            if (avatar.contains("media-host.example")) {
                // Same last-dot rename as getThumb_100, so on that host both sizes point to the
                // same -thumb file.
                int extensionIndex = avatarThumb_800.lastIndexOf(".");
                avatarThumb_800 = avatarThumb_800.substring(0, extensionIndex)
                        + avatarThumb_800.substring(extensionIndex).replace(".", "-thumb.");
            } else {
                avatarThumb_800 = avatar.replace("/upload", "/upload/w_800,f_auto");
            }
        }
        return avatarThumb_800;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(String lastActivity) {
        this.lastActivity = lastActivity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is shared with the Parcel constructor; the thumbnail caches are not
        // written.
        dest.writeLong(this.id);
        dest.writeLong(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeByte((byte) (this.admin ? 1 : 0));
        dest.writeString(this.lastActivity);
        dest.writeByte((byte) (this.isOnline ? 1 : 0));
        dest.writeLong(this.banEnd);
    }

    protected Member(Parcel in) {
        this.id = in.readLong();
        this.userId = in.readLong();
        this.name = in.readString();
        this.avatar = in.readString();
        this.admin = in.readByte() != 0;
        this.lastActivity = in.readString();
        this.isOnline = in.readByte() != 0;
        this.banEnd = in.readLong();
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Returns this so the call can be chained, for example right after construction.
     */
    public Member setOnline(boolean online) {
        isOnline = online;
        return this;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        // Lists userId, name, avatar, admin, lastActivity and isOnline, each followed by ", ". id
        // and banEnd are left out.
        StringBuilder builder = new StringBuilder();
        builder.append(userId).append(", ");
        builder.append(name).append(", ");
        builder.append(avatar).append(", ");
        builder.append(admin).append(", ");
        builder.append(lastActivity).append(", ");
        builder.append(isOnline).append(", ");

        return builder.toString();
    }

    public long getBanEnd() {
        return banEnd;
    }

    public void setBanEnd(long banEnd) {
        this.banEnd = banEnd;
    }

    public boolean isBanned() {
        // Divides milliseconds by 1000 so both sides are in seconds. A banEnd 60 seconds ahead
        // gives true until those seconds pass, and the exact end second already counts as not
        // banned.
        return (System.currentTimeMillis() / 1000) < banEnd;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
