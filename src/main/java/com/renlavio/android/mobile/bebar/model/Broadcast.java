package com.renlavio.android.mobile.bebar.model;

import com.renlavio.android.mobile.bebar.model.publication.Publication;

/**
 * A group's "message to all" pin as shown in the chat banner. hidden is the user's collapsed
 * state, kept in the local Broadcasts table under the pin's id.
 */
public class Broadcast {

    private long id;
    private String message;
    private Publication pin;
    /**
     * Not set by the constructor, so a new pin starts shown (false) until setHidden applies the
     * stored state.
     */
    private boolean hidden;

    /**
     * The id is the key the hidden state is stored under locally.
     */
    public Broadcast(long id, String message, Publication pin) {
        this.id = id;
        this.message = message;
        this.pin = pin;
    }

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Publication getPin() {
        return pin;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
