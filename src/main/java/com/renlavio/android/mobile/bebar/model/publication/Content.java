package com.renlavio.android.mobile.bebar.model.publication;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The attachment of a publication. type is 0 image, 1 video, 2 gif, 3 link; image is the picture
 * (or the video/link thumbnail) and is never null; json is the raw attachment as the server sent
 * it.
 */
public class Content implements Parcelable, Serializable {

    public static final int IMAGE = 0;
    public static final int VIDEO = 1;
    public static final int GIF = 2;

    private long id;
    private int type;
    private String title;
    private String description;
    private String url;
    private String provider;
    private String image;
    private String json;

    /**
     * Cache for getMediumImage; null means not built yet.
     */
    private String mediumImage;

    public Content(long id, int type, String title, String descr, String url, String provider, String image, String json) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = descr;
        this.url = url;
        this.provider = provider;
        // Normalised to "" so the string operations in getMediumImage never meet null.
        this.image = image == null ? "" : image;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getProvider() {
        return provider;
    }

    public String getImage() {
        return image;
    }

    /**
     * The 500px variant of image, built like Resource.getMediumThumbnail and cached: on the app's
     * own media host ".../large/a.jpg" becomes ".../medium/a-medium.jpg", elsewhere a width/format
     * segment goes after "/upload". An empty image is returned as it is.
     */
    public String getMediumImage() {
        // image never changes after construction, so the first result can be cached.
        if (mediumImage == null) {
            int dot = image.lastIndexOf('.');
            // The dot test requires the extension to be in the last path segment; without one, the
            // branch below runs instead.
            if (image.contains("media-host.example") && dot > image.lastIndexOf('/')) {
                // e.g. ".../x/large/a.jpg" becomes ".../x/medium/a.jpg" here.
                String medium = image.replace("/large/", "/medium/");
                // Recomputed because "/medium/" is one character longer than "/large/", which
                // moves the dot.
                dot = medium.lastIndexOf('.');
                // e.g. ".../x/medium/a.jpg" becomes ".../x/medium/a-medium.jpg".
                mediumImage = medium.substring(0, dot) + "-medium" + medium.substring(dot);
            } else {
                // e.g. ".../upload/v1/a.jpg" becomes ".../upload/w_500,f_auto/v1/a.jpg". Every
                // "/upload" is replaced, and a URL without one, or "", comes back unchanged.
                mediumImage = image.replace("/upload", "/upload/w_500,f_auto");
            }
        }
        return mediumImage;
    }

    public String getJson() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in the same order as the Parcel constructor. mediumImage is not parcelled and is
     * rebuilt on demand.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(provider);
        dest.writeString(image);
        dest.writeString(json);
    }

    protected Content(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        title = in.readString();
        description = in.readString();
        url = in.readString();
        provider = in.readString();
        // Read as written; a Content built through the other constructor always wrote a non-null
        // image here.
        image = in.readString();
        json = in.readString();
    }

    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel source) {
            return new Content(source);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };
}
