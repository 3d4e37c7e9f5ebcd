/*
 * Describes one resource record (type, title, description, provider, two URL strings, thumbnail,
 * path and raw JSON) and passes it between Android components as a Parcelable. The public
 * constructor fills those ten fields, while pinId, mediumThumbnail and sender start at 0 or null
 * and are set later or arrive from a Parcel. writeToParcel and the Parcel constructor, reached
 * through CREATOR, use one fixed order of thirteen values. getMediumThumbnail derives a smaller
 * image URL from thumbnail, choosing the rule by which host the URL contains, and stores it.
 */
package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Resource implements Parcelable{

    private long id;

    private String type;
    private String title;
    private String description;
    private String provider;
    private String url_petition;
    private String url_iframe;
    private String thumbnail;
    private String path;
    private String json;

    /**
     * Not set by the public constructor; it comes from setPinId or from a Parcel.
     */
    private long pinId;
    /**
     * Starts null from the public constructor and is filled by getMediumThumbnail or read from a
     * Parcel.
     */
    private String mediumThumbnail;
    private String sender;


    public Resource(long id, String type, String title, String description, String provider, String url_petition, String url_iframe, String thumbnail, String path, String json) {
        super();
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.provider = provider;
        this.url_petition = url_petition;
        this.url_iframe = url_iframe;
        this.thumbnail = thumbnail;
        this.path = path;
        this.json = json;
    }

    /**
     * Order must match writeToParcel: id, then pinId, then the eleven strings from type through
     * json; any mismatch assigns every later value to the wrong field.
     */
    protected Resource(Parcel in) {
        super();
        this.id = in.readLong();
        this.pinId = in.readLong();
        this.type = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.provider = in.readString();
        this.url_petition = in.readString();
        this.url_iframe = in.readString();
        this.thumbnail = in.readString();
        this.mediumThumbnail = in.readString();
        this.path = in.readString();
        this.sender = in.readString();
        this.json = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(pinId);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(provider);
        dest.writeString(url_petition);
        dest.writeString(url_iframe);
        dest.writeString(thumbnail);
        dest.writeString(mediumThumbnail);
        dest.writeString(path);
        dest.writeString(sender);
        dest.writeString(json);
    }

    public static final Parcelable.Creator<Resource> CREATOR   =
            new Parcelable.Creator<Resource> (){

                @Override
                public Resource createFromParcel(Parcel in) {
                    return new Resource(in);
                }

                @Override
                public Resource[] newArray(int size) {
                    return new Resource[size];
                }
            };

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getProvider() {
        return provider;
    }

    public String getUrl_petition() {
        return url_petition;
    }

    public String getUrl_iframe() {
        return url_iframe;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Requires thumbnail to be non-null, since every branch calls a method on it. Each call writes
     * its result into mediumThumbnail before returning it.
     */
    public String getMediumThumbnail() {

        // Runs only while mediumThumbnail is null or empty. Example: a thumbnail ending in
        // x/large/pic.jpg becomes x/medium/pic.jpg, is split at the last dot into x/medium/pic and
        // .jpg, and the extension becomes -medium.jpg, giving x/medium/pic-medium.jpg.
        if(thumbnail.contains("media-host.example") && (mediumThumbnail == null || mediumThumbnail.isEmpty())) {
            mediumThumbnail = thumbnail.replace("/large/", "/medium/");
            int index = mediumThumbnail.lastIndexOf(".");
            String name = mediumThumbnail.substring(0, index);
            String ext = mediumThumbnail.substring(index);
            mediumThumbnail = ext.replace(".", "-medium.");
            mediumThumbnail = name + mediumThumbnail;
        }
        else if(thumbnail.contains("cloudinary")) {
            mediumThumbnail = thumbnail.replace("/upload", "/upload/w_500,f_auto");
        }
        else mediumThumbnail = thumbnail;

        return mediumThumbnail;
    }

    public String getPath() {
        return path;
    }

    public long getPinId() {
        return pinId;
    }

    public void setPinId(long pinId) {
        this.pinId = pinId;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
