package com.renlavio.android.mobile.bebar.utils;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the group ids that key the saved order of the user's groups; it is saved with that map.
 */
public class OderComparator implements Comparator<Long>, Serializable {

    /**
     * Kept fixed so maps saved with this comparator still read back after changes to the class.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Long first, Long second) {
        return first.compareTo(second);
    }
}
