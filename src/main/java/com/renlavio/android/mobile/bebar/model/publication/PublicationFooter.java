/*
 * List marker that reports itself as a footer and carries only an id. It round-trips that id
 * through a Parcel, which the @Override annotations show Item requires.
 */
package com.renlavio.android.mobile.bebar.model.publication;

import android.os.Parcel;
import android.os.Parcelable;

import com.renlavio.android.mobile.bebar.model.Item;

public class PublicationFooter implements Item {

    private long id;

    public PublicationFooter(long id) {
        this.id = id;
    }

    /**
     * Reads the single long that writeToParcel writes; the two must stay in step for CREATOR to
     * rebuild the footer.
     */
    public PublicationFooter(Parcel in) {
        id = in.readLong();
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isFooter() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
    }

    /**
     * CREATOR lets Android rebuild footers from a Parcel and size arrays of them.
     */
    public static final Parcelable.Creator<PublicationFooter> CREATOR = new Parcelable.Creator<PublicationFooter>() {
        @Override
        public PublicationFooter createFromParcel(Parcel in) {
            return new PublicationFooter(in);
        }

        @Override
        public PublicationFooter[] newArray(int size) {
            return new PublicationFooter[size];
        }
    };
}
