/*
 * Holds the trending-publications row of the discover list; its id and title are set at
 * construction, and its publication list is filled later through setPublications.
 */
package com.renlavio.android.mobile.bebar.model.discover;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.publication.Publication;

import java.util.List;

/**
 * Discover row listing trending publications. publications stays null until loaded.
 */
public class PublicationsDiscoverItem implements DiscoverItem {

    private long id;
    private String name;
    private List<Publication> publications;

    public PublicationsDiscoverItem(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getType() {
        // A different layout id from the group row, so the list can tell the two row kinds apart.
        return R.layout.item_discover_publications;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public List<Publication> getPublications() {
        return publications;
    }

    public void setPublications(List<Publication> publications) {
        // Stores the list as given; passing null puts the row back in its not-loaded state.
        this.publications = publications;
    }
}
