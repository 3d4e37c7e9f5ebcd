/*
 * Keeps a small subset of a group's data in a mutable object: the id, the name, a silenced flag
 * and a notes count. The object moves between components as a Parcelable or through Java
 * serialization. getNotesNumber turns the count into display text.
 */
package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Class used to store some specific group info
 */
public class GroupLight implements Parcelable, Serializable {

    private long id;
    private String name;
    private boolean isSilenced;
    private int notesNum;

    public GroupLight(long id, String name, boolean isSilenced, int notesNum) {
        this.id = id;
        this.name = name;
        this.isSilenced = isSilenced;
        this.notesNum = notesNum;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSilenced() {
        return isSilenced;
    }

    public void setSilenced(boolean silenced) {
        isSilenced = silenced;
    }

    public int getNotesNum() {
        return notesNum;
    }

    public String getNotesNumber() {
        // Caps the text at two digits: 42 gives "42", while 100 or more gives "99+"; negative
        // counts pass through as their digits.
        return notesNum < 100 ? String.valueOf(notesNum) : "99+";
    }

    public void setNotesNum(int notesNum) {
        this.notesNum = notesNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor below; the silenced flag is stored as
        // one byte, 1 or 0.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeByte((byte) (this.isSilenced ? 1 : 0));
        dest.writeInt(this.notesNum);
    }

    protected GroupLight(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.isSilenced = in.readByte() != 0;
        this.notesNum = in.readInt();
    }

    /**
     * Lets Android rebuild GroupLight instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<GroupLight> CREATOR = new Parcelable.Creator<GroupLight>() {
        @Override
        public GroupLight createFromParcel(Parcel source) {
            return new GroupLight(source);
        }

        @Override
        public GroupLight[] newArray(int size) {
            return new GroupLight[size];
        }
    };
}
