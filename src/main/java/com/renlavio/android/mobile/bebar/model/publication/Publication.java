/*
 * Holds one published message in a group with its counters (likes, views, comments, repins),
 * sender, the viewer's like state and a report flag, and acts as a list Item that is neither
 * header nor footer. It moves between Android components through Parcel, where writeToParcel and
 * the Parcel constructor must keep the same field order. The like list and the myLike flag are
 * linked but separate: setLikeList copies likes in and raises myLike when one is marked mine,
 * while hasMyLike and getMyLike scan the list directly.
 */
package com.renlavio.android.mobile.bebar.model.publication;

import android.os.Parcel;
import android.os.Parcelable;

import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Item;
import com.renlavio.android.mobile.bebar.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Publication implements Item, Parcelable, Serializable {

    private long id;
    private long creationDate;
    private long likes;
    private long views;
    private long comments;
    private long repins;
    private Message message;
    private User sender;
    private Group bar;

    /**
     * The viewer's like flag is stored apart from likeList; setLikeList can raise it, but only
     * setMyLike(false) lowers it.
     */
    private boolean myLike;

    /**
     * Layout height is not written to the Parcel, so a copy rebuilt from a Parcel starts with
     * height 0.
     */
    private int height;

    private List<Like> likeList = new ArrayList<>();
    private boolean isReported;

    public Publication(long id, long creationDate, long likes, long views, long comments, long repins, Message message, User sender, Group bar) {
        this.id = id;
        this.creationDate = creationDate;
        this.likes = likes;
        this.views = views;
        this.comments = comments;
        this.repins = repins;
        this.message = message;
        this.sender = sender;
        this.bar = bar;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value. Nested objects are read with their own class loaders so their CREATORs
     * resolve.
     */
    protected Publication(Parcel in) {
        likeList = new ArrayList<Like>();
        id = in.readLong();
        creationDate = in.readLong();
        likes = in.readLong();
        views = in.readLong();
        comments = in.readLong();
        repins = in.readLong();
        message = in.readParcelable(Message.class.getClassLoader());
        sender = in.readParcelable(User.class.getClassLoader());
        bar = in.readParcelable(Group.class.getClassLoader());
        myLike = in.readByte() != 0;
        // Replaces the list created above with the one read from the Parcel; a list written as
        // null comes back as null.
        likeList = in.readArrayList(Like.class.getClassLoader());
        isReported = in.readByte() != 0;
    }

    public static final Creator<Publication> CREATOR = new Creator<Publication>() {
        @Override
        public Publication createFromParcel(Parcel in) {
            return new Publication(in);
        }

        @Override
        public Publication[] newArray(int size) {
            return new Publication[size];
        }
    };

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
        return false;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getLikes() {
        return likes;
    }

    public void setLikes(long likes) {
        this.likes = likes;
    }

    public boolean isMyLike() {
        return myLike;
    }

    public void setMyLike(boolean myLike) {
        this.myLike = myLike;
    }

    /**
     * Scans likeList instead of reading myLike, so the two can disagree after a direct setMyLike
     * call; an empty list gives false.
     */
    public boolean hasMyLike() {
        for (Like like : likeList) {
            if (like.isMine()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first like marked mine, or null when none is, including on an empty list.
     */
    public Like getMyLike() {
        for (Like like : likeList) {
            if (like.isMine()) {
                return like;
            }
        }
        return null;
    }

    public long getViews() {
        return views;
    }

    public void setViews(long views) {
        this.views = views;
    }

    public long getComments() {
        return comments;
    }

    public void setComments(long comments) {
        this.comments = comments;
    }

    public long getRepins() {
        return repins;
    }

    public void setRepins(long repins) {
        this.repins = repins;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public Group getBar() {
        return bar;
    }

    public void setBar(Group bar) {
        this.bar = bar;
    }

    /**
     * Delegates to the message's resource, so message and its resource must be non-null or this
     * throws a NullPointerException.
     */
    public int getType() {
        return message.getResource().getType();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(creationDate);
        dest.writeLong(likes);
        dest.writeLong(views);
        dest.writeLong(comments);
        dest.writeLong(repins);
        dest.writeParcelable(message, flags);
        dest.writeParcelable(sender, flags);
        dest.writeParcelable(bar, flags);
        // Booleans are written as a byte, 1 or 0, and decoded with != 0 on read.
        dest.writeByte((byte) (myLike ? 1 : 0));
        dest.writeList(likeList);
        dest.writeByte((byte) (isReported ? 1 : 0));
    }

    public List<Like> getLikeList() {
        return likeList;
    }

    /**
     * Copies the given likes into this object's own list, so later changes to the caller's list do
     * not show here; a null argument throws at addAll. myLike is only raised: given [A not mine, B
     * mine] it becomes true, but a later list with no like marked mine leaves it unchanged.
     */
    public void setLikeList(List<Like> likesList) {
        // Covers a likeList left null by the Parcel constructor.
        if (likeList == null) {
            likeList = new ArrayList<>();
        }
        likeList.clear();
        likeList.addAll(likesList);

        for (Like like : likesList) {
            if (like.isMine()) {
                setMyLike(true);
                break;
            }
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isReported() {
        return isReported;
    }

    public void setReported(boolean reported) {
        isReported = reported;
    }
}
