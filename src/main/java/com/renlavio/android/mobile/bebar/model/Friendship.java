package com.renlavio.android.mobile.bebar.model;

/**
 * Relation between the current user and a partner. State 1 is accepted, 2 pending; the default 0
 * means there is no relation.
 */
public class Friendship {

    private long id;
    private long initiatorId;
    private long acceptorId;
    private int state;

    /**
     * Leaves both ids at 0 and state at 0, the "no relation" value.
     */
    public Friendship() {
    }

    /**
     * id and both user ids are all longs, so swapped arguments still compile.
     */
    public Friendship(long id, long initiatorId, long acceptorId, int state) {
        this.id = id;
        this.initiatorId = initiatorId;
        this.acceptorId = acceptorId;
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public long getInitiatorId() {
        return initiatorId;
    }

    public long getAcceptorId() {
        return acceptorId;
    }

    public int getState() {
        return state;
    }
}
