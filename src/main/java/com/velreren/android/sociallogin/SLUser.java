package com.velreren.android.sociallogin;

/**
 * This class is used so as to store a simple user
 */
public class SLUser {
    /*
        Gender values
     */
    public static final int MALE = 0;
    public static final int FEMALE = 1;
    public static final int UNKNOWN = 2;


    // -1000 marks an id that has not been set
    private long id = -1000L;
    private String stringId;
    private String email;
    private String name;
    private String surname;
    // -1 marks a gender that has not been set
    private int gender = -1;
    private String picture;
    private String link;

    public long getId() throws NoDataException {
        // -1000 is the unset marker, so a real id of -1000 is also reported as missing.
        if (id == -1000) throw new NoDataException("There no id available");
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStringId() throws NoDataException {
        if (stringId == null) throw new NoDataException("There no id available");
        return stringId;
    }

    public void setStringId(String id) {
        this.stringId = id;
    }

    public String getEmail() throws NoDataException {
        if (email == null) throw new NoDataException("There no email available");
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() throws NoDataException {
        if (name == null) throw new NoDataException("There no name available");
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() throws NoDataException {
        if (surname == null) throw new NoDataException("There no surname available");
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public int getGender() throws NoDataException {
        if (gender == -1) throw new NoDataException("There no gender available");
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getPicture() throws NoDataException {
        if (picture == null) throw new NoDataException("There no picture available");
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getLink() throws NoDataException {
        if (link == null) throw new NoDataException("There no link available");
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String toString() {
        // Unset fields print as null, an unset id as -1000 and an unset gender as -1; no getter is called, so this
        // never throws NoDataException.
        return this.id + " " + this.email + " " + this.name + " " + this.surname + " " + this.gender + " " + this.picture + " " + this.link;
    }
}
