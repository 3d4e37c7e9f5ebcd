/*
 * Holds a group's data for the app and carries it between Android components as a Parcelable or
 * through Java serialization. Constructors fill a core set of fields and setters fill the rest.
 * getMediumImage, getThumb_100 and getThumb_800 each build an image variant from image the first
 * time they are called and cache it in their own field. setImage clears all three caches so the
 * next call rebuilds them. writeToParcel and the Parcel constructor must keep the same field
 * order; fields they skip, such as isRecent, selected and the cached images, come back at their
 * defaults.
 */
package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Entity that contains basic data of Groups.
 */
public class Group implements Parcelable, Serializable {

    private long id;
    private String name;
    private String image;
    private String category;
    /**
     * Starts at -1, and the shorter constructors also pass -1 when no count is given.
     */
    private int followers = -1;
    private boolean isFollowed;
    private boolean isRecent;
    private boolean selected;
    private boolean isAllowedToPublish;
    private boolean isAdministrated;
    /**
     * broadcastId and creationDate start at -1 until a setter runs; both travel through the
     * Parcel.
     */
    private long broadcastId = -1;
    private long creationDate = -1;
    private String slug;
    private boolean isMuted;
    private boolean notifyAboutOwner;
    private long adminId;
    /**
     * This is the only flag that starts as true, so a constructed Group notifies about messages
     * until setNotifyMessages(false) is called.
     */
    private boolean notifyMessages = true;

    // vars that stores the bigger images
    private String mediumImage;
    // stores the big version of the group image
    private String avatarThumb_800;
    // stores the thumb version of the group image
    private String avatarThumb_100;
    private int groupType;

    /**
     * Type codes 1 to 3; groupType is a plain int, and setGroupType stores any value without
     * checking it against these.
     */
    public static final int PUBLIC = 1;
    public static final int PRIVATE = 2;
    public static final int PRIVATE_CHAT = 3;

    /**
     * Every other public constructor delegates here, passing -1 for followers, false for
     * isFollowed or an empty category when the caller leaves them out.
     */
    public Group(long id, String name, String image, String catName, int followers, boolean isFollowed) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.category = catName;
        this.followers = followers;
        this.isFollowed = isFollowed;
    }

    public Group(long id, String name, String image, String category) {
        this(id, name, image, category, -1, false);
    }

    public Group(long id, String name, String image, String category, boolean isFollowed) {
        this(id, name, image, category, -1, isFollowed);
    }

    public Group(long id, String name, String image, String category, int followers) {
        this(id, name, image, category, followers, false);
    }

    /**
     * The trailing boolean and int set this overload apart from the other four-String ones;
     * category becomes the empty string, not null.
     */
    public Group(long id, String name, String image, boolean isFollowed, int followers) {
        this(id, name, image, "", followers, isFollowed);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getMediumImage() {
        String imageToReturn = image;
        // image must be non-null here because isEmpty is called on it directly; an empty image is
        // returned as is and nothing is cached.
        if (!image.isEmpty()) {
            if (mediumImage == null || mediumImage.isEmpty()) {
                // The cached value is rebuilt when null or empty: each "/upload" gains a width-300
                // auto-format segment, e.g. ".../upload/a.jpg" becomes
                // ".../upload/w_300,f_auto/a.jpg".
                mediumImage = image.replace("/upload", "/upload/w_300,f_auto");
            }
            imageToReturn = mediumImage;
        }
        return imageToReturn;
    }

    public String getThumb_100() {
        // if it not has been calculated yet
        if (image != null && !image.isEmpty() && avatarThumb_100 == null) {
            // Returns null when image is null or empty; otherwise the result is computed once and
            // kept until setImage clears it.
            avatarThumb_100 = image;
            // for backward compat. (some images are hosted on the app's own servers)
            if (image.contains("media-host.example")) {
                // The name is split at its last dot, so "a.jpg" becomes "a" plus ".jpg", and
                // ".jpg" becomes "-thumb.jpg", giving "a-thumb.jpg". The suffix holds just that
                // one dot, so only one replacement happens.
                int extensionIndex = avatarThumb_100.lastIndexOf(".");
                avatarThumb_100 = avatarThumb_100.substring(0, extensionIndex)
                        + avatarThumb_100.substring(extensionIndex).replace(".", "-thumb.");
            } else {
                // Other images get a width-100 auto-format segment after "/upload"; a string
                // without "/upload" comes back unchanged.
                avatarThumb_100 = image.replace("/upload", "/upload/w_100,f_auto");
            }
        }
        return avatarThumb_100;
    }

    /**
     * Gets the big (800px) version of the image.
     *
     * @return the big version of the image.
     */
    public String getThumb_800() {
        // if it not has been calculated yet
        if (image != null && !image.isEmpty() && avatarThumb_800 == null) {
            avatarThumb_800 = image;
            // for backward compat. (some images are hosted on the app's own servers)
            if (image.contains("media-host.example")) {
                // This is the same last-dot rename as getThumb_100, so for images on that host
                // both sizes resolve to the same -thumb file name.
                int extensionIndex = avatarThumb_800.lastIndexOf(".");
                avatarThumb_800 = avatarThumb_800.substring(0, extensionIndex)
                        + avatarThumb_800.substring(extensionIndex).replace(".", "-thumb.");
            } else {
                // Adds a width-800 segment, e.g. ".../upload/a.jpg" becomes
                // ".../upload/w_800,f_auto/a.jpg".
                avatarThumb_800 = image.replace("/upload", "/upload/w_800,f_auto");
            }
        }
        return avatarThumb_800;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String catName) {
        this.category = catName;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public void setFollowed(boolean isFollowed) {
        this.isFollowed = isFollowed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the parcel layout, and the Parcel constructor reads it back in
        // exactly this order. A new field must go in the same position in both. Booleans travel as
        // one byte each, 1 or 0.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeString(this.category);
        dest.writeInt(this.followers);
        dest.writeByte((byte) (this.isFollowed ? 1 : 0));
        dest.writeByte((byte) (this.isAllowedToPublish ? 1 : 0));
        dest.writeByte((byte) (this.isAdministrated ? 1 : 0));
        dest.writeLong(this.adminId);
        dest.writeLong(this.broadcastId);
        dest.writeInt(this.groupType);
        dest.writeLong(this.creationDate);
        dest.writeString(this.slug);
        dest.writeByte((byte) (this.isMuted ? 1 : 0));
        dest.writeByte((byte) (this.notifyAboutOwner ? 1 : 0));
        dest.writeByte((byte) (this.notifyMessages ? 1 : 0));
    }

    /**
     * Reads in writeToParcel's order. isRecent, selected and the image caches are not in the
     * parcel and stay false or null.
     */
    protected Group(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.image = in.readString();
        this.category = in.readString();
        this.followers = in.readInt();
        this.isFollowed = in.readByte() != 0;
        this.isAllowedToPublish = in.readByte() != 0;
        this.isAdministrated = in.readByte() != 0;
        this.adminId = in.readLong();
        this.broadcastId = in.readLong();
        this.groupType = in.readInt();
        this.creationDate = in.readLong();
        this.slug = in.readString();
        this.isMuted = in.readByte() != 0;
        this.notifyAboutOwner = in.readByte() != 0;
        this.notifyMessages = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild Group instances and arrays of them from a Parcel.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public boolean isRecent() {
        return isRecent;
    }

    public void setRecent(boolean recent) {
        isRecent = recent;
    }

    public void setAllowedToPublish(boolean allowedToPublish) {
        this.isAllowedToPublish = allowedToPublish;
    }

    public boolean isAllowedToPublish() {
        return this.isAllowedToPublish;
    }

    public boolean isAdministrated() {
        return isAdministrated;
    }

    public void setAdministrated(boolean administrated) {
        isAdministrated = administrated;
    }

    public long getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(long broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Clears the three derived image caches before storing the new image, so the getters rebuild
     * them from it.
     */
    public void setImage(String image) {
        this.mediumImage = null;
        this.avatarThumb_100 = null;
        this.avatarThumb_800 = null;
        this.image = image;
    }

    @Override
    public boolean equals(Object o) {
        // isAssignableFrom lets subclass instances compare equal to a Group. Equality looks only
        // at id, name, image and category. name, image and category are dereferenced on this
        // object, so they must be non-null.
        if (o == null || !Group.class.isAssignableFrom(o.getClass())) return false;
        Group anotherGroup = (Group) o;
        return (this.getId() == anotherGroup.getId())
                && (name.equals(anotherGroup.getName())) && (image.equals(anotherGroup.getImage()))
                && category.equals(anotherGroup.getCategory());
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    public boolean isNotifyAboutOwner() {
        return notifyAboutOwner;
    }

    public void setNotifyAboutOwner(boolean notifyAboutOwner) {
        this.notifyAboutOwner = notifyAboutOwner;
    }

    public long getAdminId() {
        return adminId;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    /**
     * Builds the same tag as the static overload from this group's id, e.g. id 42 gives
     * "chat_message_42".
     */
    public String getNotificationTag() {
        return "chat_message_" + id;
    }

    /**
     * Lets callers build the tag from a bare id without a Group instance.
     */
    public static String getNotificationTag(long id) {
        return "chat_message_" + id;
    }

    public boolean isNotifyMessages() {
        return notifyMessages;
    }

    public void setNotifyMessages(boolean notifyMessages) {
        this.notifyMessages = notifyMessages;
    }
}
