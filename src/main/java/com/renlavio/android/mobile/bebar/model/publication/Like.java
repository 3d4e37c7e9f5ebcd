package com.renlavio.android.mobile.bebar.model.publication;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A like of a publication; isMine tells whether the current user gave it. Publication parcels its
 * list of likes and serializes it with itself.
 */
public class Like implements Parcelable, Serializable {

    private long id;
    private boolean isMine;

    public Like(long id, boolean isMine) {
        this.id = id;
        this.isMine = isMine;
    }

    public long getId() {
        return id;
    }

    public boolean isMine() {
        return isMine;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, id and then isMine, must match the Parcel constructor. The boolean goes
        // as one byte, 1 or 0.
        dest.writeLong(id);
        dest.writeByte((byte) (isMine ? 1 : 0));
    }

    protected Like(Parcel in) {
        id = in.readLong();
        // Any non-zero byte reads back as true.
        isMine = in.readByte() != 0;
    }

    public static final Creator<Like> CREATOR = new Creator<Like>() {
        @Override
        public Like createFromParcel(Parcel source) {
            return new Like(source);
        }

        @Override
        public Like[] newArray(int size) {
            return new Like[size];
        }
    };
}
