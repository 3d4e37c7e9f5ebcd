package com.renlavio.android.mobile.bebar.model;

/**
 * An oEmbed answer for a pasted URL: type ("video", "photo", "link"...), url, provider name,
 * title, description, thumbnail, provider url and, for videos, the embed html.
 */
public class Link {

    private String type;
    private String url;
    private String name;
    private String title;
    private String descr;
    private String image;
    private String provider;
    /**
     * Not a constructor argument, so it is null unless setiFrame is called; non-video links keep
     * null.
     */
    private String iFrame;

    /**
     * All seven parameters are Strings, so passing two in the wrong order compiles without any
     * error.
     */
    public Link(String type, String url, String name, String title, String descr, String image, String provider) {
        this.type = type;
        this.url = url;
        this.name = name;
        this.title = title;
        this.descr = descr;
        this.image = image;
        this.provider = provider;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescr() {
        return descr;
    }

    public String getImage() {
        return image;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * May return null; test it before embedding.
     */
    public String getiFrame() {
        return iFrame;
    }

    public void setiFrame(String iFrame) {
        this.iFrame = iFrame;
    }
}
