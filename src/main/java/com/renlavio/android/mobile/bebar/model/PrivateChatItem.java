/*
 * Carries one private chat entry (its id, the other User, last message time and text, unread
 * count, group id and enabled flag) so it can pass between Android components as a Parcelable or
 * through Java serialization. The three constructors fill different subsets of fields and leave
 * the rest at Java defaults. Getters and setters read and replace those fields. writeToParcel and
 * the Parcel constructor, reached through CREATOR, must handle the same fields in the same order.
 */
package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PrivateChatItem implements Serializable, Parcelable {

    private long id;
    private User user;
    private long messageDate;
    private int unreadCount;
    private String textLastMessage;
    private long groupId;
    private boolean isEnabled;

    /**
     * Sets everything except isEnabled, which stays false.
     */
    public PrivateChatItem(long id, User user, long messageDate, int unreadCount, String textLastMessage, long groupId) {
        super();
        this.id = id;
        this.user = user;
        this.messageDate = messageDate;
        this.unreadCount = unreadCount;
        this.textLastMessage = textLastMessage;
        this.groupId = groupId;
    }

    /**
     * Sets isEnabled but not id, so id stays 0 until setId is called.
     */
    public PrivateChatItem(User user, long messageDate, int unreadCount, String textLastMessage, long groupId, boolean isEnabled) {
        super();
        this.user = user;
        this.messageDate = messageDate;
        this.unreadCount = unreadCount;
        this.textLastMessage = textLastMessage;
        this.groupId = groupId;
        this.isEnabled = isEnabled;
    }

    /**
     * Only groupId is set here: user and textLastMessage stay null, the numbers stay 0 and
     * isEnabled is false.
     */
    public PrivateChatItem(long groupId) {
        this.groupId = groupId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getMessageDate() {
        return messageDate;
    }

    public void setMessageDate(long messageDate) {
        this.messageDate = messageDate;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getTextLastMessage() {
        return textLastMessage;
    }

    public void setTextLastMessage(String textLastMessage) {
        this.textLastMessage = textLastMessage;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        // The User is written as a nested Parcelable with the same flags, so a null user is
        // allowed and is read back with User's class loader.
        parcel.writeParcelable(user, i);
        parcel.writeLong(messageDate);
        parcel.writeInt(unreadCount);
        parcel.writeString(textLastMessage);
        parcel.writeLong(groupId);
        // The flag travels as a single byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        parcel.writeByte((byte) (isEnabled ? 1:0));
    }

    public static final Parcelable.Creator<PrivateChatItem> CREATOR   =
            new Parcelable.Creator<PrivateChatItem> (){

                @Override
                public PrivateChatItem createFromParcel(Parcel in) {
                    return new PrivateChatItem(in);
                }

                @Override
                public PrivateChatItem[] newArray(int size) {
                    return new PrivateChatItem[size];
                }
            };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; moving or adding a field on
     * one side only would shift every later read onto the wrong field.
     */
    protected PrivateChatItem(Parcel in) {
        this.id = in.readLong();
        this.user = in.readParcelable(User.class.getClassLoader());
        this.messageDate = in.readLong();
        this.unreadCount = in.readInt();
        this.textLastMessage = in.readString();
        this.groupId = in.readLong();
        this.isEnabled = in.readByte() != 0;
    }
}
