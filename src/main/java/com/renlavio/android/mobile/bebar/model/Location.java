package com.renlavio.android.mobile.bebar.model;

import java.io.Serializable;

/**
 * A country, province or city of a user profile; not android.location.Location. Serializable
 * because User keeps three of them.
 */
public class Location implements Serializable {

    private long id;
    private String name;

    /**
     * Both fields are written out with the User that holds this object, so any added field must
     * also be Serializable.
     */
    public Location(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
