/*
 * Discover entry for a suggested-group listing that is built with or without initial groups. It
 * defers fetching them to the given GroupsLoader.
 */
package com.renlavio.android.mobile.bebar.model.discover;

import com.renlavio.android.mobile.bebar.http.GroupsLoader;
import com.renlavio.android.mobile.bebar.model.Group;

import java.util.List;

public class SuggestedGroupsDiscoverItem extends GroupsDiscoverItem {

    public SuggestedGroupsDiscoverItem(long id, String name, long categoryId, List<Group> groups) {
        super(id, name, categoryId, groups);
    }

    public SuggestedGroupsDiscoverItem(long id, String name, long categoryId) {
        super(id, name, categoryId);
    }

    @Override
    public void loadGroups(GroupsLoader groupsLoader, GroupsLoader.OnGroupsLoadedListener groupsListener) {
        // Because this is statically typed as this subclass, overload resolution picks the most
        // specific loader method that accepts it.
        groupsLoader.loadGroups(this, groupsListener);
    }
}
