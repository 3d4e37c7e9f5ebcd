package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group category. count is the number of its groups, -1 until it has been fetched; selected is
 * the pick state in the category list.
 */
public class Category implements Parcelable {

    private long id;
    private String name;
    private int color;
    /**
     * Any code showing the count must handle -1 separately.
     */
    private int count = -1;
    private boolean selected;

    public Category(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in the same order as the Parcel constructor: long, String, int, int, byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(color);
        dest.writeInt(count);
        // Written as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    /**
     * Reads in exactly the order writeToParcel writes. Moving or adding one field on only one side
     * shifts every later read onto the wrong bytes.
     */
    protected Category(Parcel in) {
        id = in.readLong();
        name = in.readString();
        color = in.readInt();
        count = in.readInt();
        selected = in.readByte() != 0;
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild a Category from a Parcel.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
