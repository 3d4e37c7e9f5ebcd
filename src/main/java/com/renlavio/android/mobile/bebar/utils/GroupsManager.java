/*
 * Holds one process-wide list of Group objects, reached through getInstance. Callers replace the
 * list, extend it, remove entries by id, and read it back as the live list itself.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;

import com.renlavio.android.mobile.bebar.model.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupsManager {

    private static GroupsManager instance;

    private List<Group> followedGroups = new ArrayList<>();

    private GroupsManager(Context context) {

    }

    /**
     * The first call creates the instance; later calls return that same instance and ignore the
     * context they pass.
     */
    public static GroupsManager getInstance(Context context) {
        if(instance == null)
            instance = new GroupsManager(context);

        return instance;
    }

    public List<Group> getFollowedGroups() {
        // Returns the internal list, not a copy, so a caller's edits change the shared state.
        return followedGroups;
    }

    public void setGroups(List<Group> groups) {
        if(groups == null)
            throw new IllegalArgumentException("Parameter \"Groups\" can not be null");

        // Clearing and refilling keeps the same list object, so lists already handed out by
        // getFollowedGroups see the new contents.
        followedGroups.clear();
        followedGroups.addAll(groups);
    }

    public void addGroups(List<Group> groups) {
        if(groups == null)
            throw new IllegalArgumentException("Parameter \"Groups\" can not be null");

        // No duplicate check is made; a group added twice appears twice.
        followedGroups.addAll(groups);
    }

    public void addGroup(Group group) {
        if(group == null)
            throw new IllegalArgumentException("Parameter \"Group\" can not be null");
        followedGroups.add(group);
    }

    public void removeGroup(Group group) {
        if(group == null)
            throw new IllegalArgumentException("Parameter \"Group\" can not be null");
        // Entries match by getId, not by object identity, so a different Group instance carrying
        // the same id removes the stored one.
        for(int i = 0; i < followedGroups.size(); i++)
            if(followedGroups.get(i).getId() == group.getId())
                followedGroups.remove(i);

    }

}
