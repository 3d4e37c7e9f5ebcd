/*
 * Holds a user profile (identity, names, birth date, avatar URL, location strings and objects, and
 * reported and friend flags) that moves between Android components as a Parcelable and can also be
 * Java-serialized. Constructors fill different subsets of fields, and getters and setters expose
 * most of them. The two thumbnail getters derive size-specific avatar URLs on first use and cache
 * them. setAvatar clears that cache so the next call recomputes from the new avatar. writeToParcel
 * and the Parcel constructor, reached through CREATOR, share one field order that leaves out the
 * thumbnails and the Location objects.
 */
package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class User implements Parcelable, Serializable {

    private long id;
    private long creationDate;
    private String username;
    private String firstName;
    private String secondName;
    /**
     * Starts at -1 rather than 0. Only the no-argument and three-argument constructors keep this
     * value; the others overwrite it.
     */
    private long birthDate = -1;
    private String avatar;
    private String avatarThumb_100;
    private String avatarThumb_800;
    private String slug;
    private String province;
    private String email;
    /**
     * Only the no-argument and three-argument constructors keep this default. The twelve-argument
     * form replaces it even with null, which is what the eight-argument form passes.
     */
    private String sex = "na";
    private Location provinceLoc;
    private Location city;
    private Location country;
    private boolean isReported;
    private boolean isMyFriend;

    public User() {
        super();
    }

    public User(long id, long creationDate, String username, String firstName, String secondName,
                long birthDate, String avatar, String avatarThumb, String slug, String province, String email, String sex) {
        super();
        this.id = id;
        this.creationDate = creationDate;
        this.username = username;
        this.firstName = firstName;
        this.secondName = secondName;
        this.birthDate = birthDate;
        this.avatar = avatar;
        // Seeds the avatarThumb_100 cache, so getThumb_100 returns this value without deriving one
        // whenever it is non-null; avatarThumb_800 stays null.
        this.avatarThumb_100 = avatarThumb;
        this.slug = slug;
        this.province = province;
        this.email = email;
        this.sex = sex;
    }

    public User(long id, long creationDate, String username,
                String firstName, String secondName, long birthDate,
                String avatar, String slug) {
        // Delegates with null for avatarThumb, province, email and sex, so getThumb_100 will
        // derive its URL from avatar on first use.
        this(id, creationDate, username, firstName, secondName, birthDate, avatar, null, slug, null, null, null);
    }

    /**
     * Leaves creationDate at 0, birthDate at -1, sex at "na" and all names and other strings null.
     */
    public User(long id, String username, String avatar) {
        this.id = id;
        this.username = username;
        this.avatar = avatar;
    }

    /**
     * Mirrors writeToParcel's order exactly. The thumbnail fields are not read, so they are
     * rebuilt from avatar on demand, and city, provinceLoc and country stay null.
     */
    protected User(Parcel in) {
        this.id = in.readLong();
        this.creationDate = in.readLong();
        this.username = in.readString();
        this.firstName = in.readString();
        this.secondName = in.readString();
        this.birthDate = in.readLong();
        this.avatar = in.readString();
        this.slug = in.readString();
        this.province = in.readString();
        this.email = in.readString();
        this.sex = in.readString();
        this.isReported = in.readByte() != 0;
        this.isMyFriend = in.readByte() != 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User> (){
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public long getId() {
        return id;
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSecondName() {
        return secondName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public long getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(long birthDate) {
        this.birthDate = birthDate;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Derives a value only when avatar is non-empty and nothing is cached yet. With no avatar it
     * returns whatever is cached, which is null unless the twelve-argument constructor supplied a
     * value.
     */
    public String getThumb_100() {
        if (avatar != null && !avatar.isEmpty()) {
            if (avatarThumb_100 == null) {
                avatarThumb_100 = avatar;
                // For the media host, p/pic.jpg becomes p/pic-thumb.jpg by splitting at the last
                // dot. Any other URL gets w_100,f_auto inserted after /upload, so
                // a/upload/v1/x.png becomes a/upload/w_100,f_auto/v1/x.png, and a URL without
                // /upload is cached unchanged.
                if (avatar.contains("media-host.example")) {
                    int index = avatarThumb_100.lastIndexOf(".");
                    String name = avatarThumb_100.substring(0, index);
                    String ext = avatarThumb_100.substring(index);
                    ext = ext.replace(".", "-thumb.");
                    avatarThumb_100 = name + ext;
                } else {
                    avatarThumb_100 = avatar.replace("/upload", "/upload/w_100,f_auto");
                }
            }
        }

        return avatarThumb_100;
    }

    /**
     * Uses the same lazy derive-and-cache steps as getThumb_100, but keeps its result in a
     * separate field and inserts w_800 for /upload URLs.
     */
    public String getThumb_800() {
        if (avatar != null && !avatar.isEmpty()) {
            if (avatarThumb_800 == null) {
                avatarThumb_800 = avatar;
                if (avatar.contains("media-host.example")) {
                    int index = avatarThumb_800.lastIndexOf(".");
                    String name = avatarThumb_800.substring(0, index);
                    String ext = avatarThumb_800.substring(index);
                    ext = ext.replace(".", "-thumb.");
                    avatarThumb_800 = name + ext;
                } else {
                    avatarThumb_800 = avatar.replace("/upload", "/upload/w_800,f_auto");
                }
            }
        }

        return avatarThumb_800;
    }

    /**
     * Clearing both caches first makes the next thumbnail call recompute from the new avatar
     * instead of returning the old result.
     */
    public void setAvatar(String avatar) {
        avatarThumb_100 = null;
        avatarThumb_800 = null;
        this.avatar = avatar;
    }

    /**
     * Replaces only the last path segment of the current avatar, so a/b/old.png with new.png gives
     * a/b/new.png. If avatar has no slash, lastIndexOf gives -1 and the whole string is replaced.
     * avatar must already be non-null for the StringBuilder, and the thumbnail caches are left as
     * they are.
     */
    public void setImage(String avatar) {
        StringBuilder builder = new StringBuilder(this.avatar);

        int index = builder.lastIndexOf("/");
        builder.replace(index + 1, builder.length(), avatar);
        this.avatar = builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(creationDate);
        dest.writeString(username);
        dest.writeString(firstName);
        dest.writeString(secondName);
        dest.writeLong(birthDate);
        dest.writeString(avatar);
        dest.writeString(slug);
        dest.writeString(province);
        dest.writeString(email);
        dest.writeString(sex);
        // Each boolean is written as one byte, and the Parcel constructor reads any nonzero byte
        // as true.
        dest.writeByte((byte) (isReported ? 1 : 0));
        dest.writeByte((byte) (isMyFriend ? 1 : 0));
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSex() {
        return sex;
    }

    public Location getCity() {
        return city;
    }

    public void setCity(Location city) {
        this.city = city;
    }

    public Location getProvinceLoc() {
        return provinceLoc;
    }

    public void setProvinceLoc(Location provinceLoc) {
        this.provinceLoc = provinceLoc;
    }

    public Location getCountry() {
        return country;
    }

    public void setCountry(Location country) {
        this.country = country;
    }

    public void setReported(boolean reported) {
        isReported = reported;
    }

    public boolean isReported() {
        return isReported;
    }

    public boolean isMyFriend() {
        return isMyFriend;
    }

    public void setMyFriend(boolean myFriend) {
        isMyFriend = myFriend;
    }
}
