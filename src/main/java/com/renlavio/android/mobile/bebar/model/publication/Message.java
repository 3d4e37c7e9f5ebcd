package com.renlavio.android.mobile.bebar.model.publication;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The text of a publication and its attachment (null when it has none).
 */
public class Message implements Parcelable, Serializable {

    private long id;
    private String text;
    private Content resource;

    public Message(long id, String text, Content resource) {
        this.id = id;
        this.text = text;
        this.resource = resource;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Content getResource() {
        return resource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(text);
        // resource may be null; writeParcelable writes a null marker and readParcelable returns
        // null for it. The order id, text, resource must match the Parcel constructor.
        dest.writeParcelable(resource, flags);
    }

    protected Message(Parcel in) {
        id = in.readLong();
        text = in.readString();
        // Content's class loader lets the parcel find Content's CREATOR. The reads follow the
        // order of writeToParcel.
        resource = in.readParcelable(Content.class.getClassLoader());
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
