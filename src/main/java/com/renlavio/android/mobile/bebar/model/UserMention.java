/*
 * Pairs a user id with start and end positions; the constructor always replaces the -1 defaults.
 */
package com.renlavio.android.mobile.bebar.model;

public class UserMention {
    public int start = -1;
    public int end = -1;
    public long userId;

    public UserMention(int start, int end, long userId) {
        this.start = start;
        this.end = end;
        this.userId = userId;
    }
}
