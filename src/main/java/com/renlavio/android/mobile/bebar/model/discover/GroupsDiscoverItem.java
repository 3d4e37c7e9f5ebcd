/*
 * Holds one category row of the discover list: the constructors set the id, title and category,
 * and the group list is supplied either at construction or later through setGroups. loadGroups
 * hands this item and a listener to a GroupsLoader, which thus gets the item itself and can read
 * its category id.
 */
package com.renlavio.android.mobile.bebar.model.discover;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.http.GroupsLoader;
import com.renlavio.android.mobile.bebar.model.Group;

import java.util.List;

/**
 * Discover row listing the groups of one category under a title. groups stays null until loaded.
 */
public class GroupsDiscoverItem implements DiscoverItem {

    private long id;
    private String name;
    private long categoryId;
    private List<Group> groups;

    public GroupsDiscoverItem(long id, String name, long categoryId) {
        this.id = id;
        this.name = name;
        this.categoryId = categoryId;
    }

    public GroupsDiscoverItem(long id, String name, long categoryId, List<Group> groups) {
        // Chains to the three-argument constructor so id, name and category are set in one place.
        this(id, name, categoryId);
        this.groups = groups;
    }

    /**
     * The view type of the row; DiscoverHolderFactory switches on layout ids.
     */
    @Override
    public int getType() {
        return R.layout.item_discover;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        // The id can change after construction, so it is not a fixed key for this row.
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public void loadGroups(GroupsLoader groupsLoader, GroupsLoader.OnGroupsLoadedListener groupsListener) {
        // Only delegates; nothing is stored here, so whether and when groups is set depends on the
        // loader.
        groupsLoader.loadGroups(this, groupsListener);
    }
}
