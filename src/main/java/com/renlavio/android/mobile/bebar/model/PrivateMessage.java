package com.renlavio.android.mobile.bebar.model;

/**
 * One message of a private (1:1) chat. timestamp is epoch ms; id is -1 for a message that only
 * arrived by push.
 */
public class PrivateMessage {

    private long id;
    private User sender;
    private String message;
    private long timestamp;
    /**
     * The only field that changes after construction, through setRead.
     */
    private boolean isRead;

    public PrivateMessage(long id, User sender, String message, long timestamp, boolean isRead) {
        this.id = id;
        this.sender = sender;
        this.message = message;
        this.timestamp = timestamp;
        this.isRead = isRead;
    }

    /**
     * A message the user has just sent, so it counts as read.
     */
    public PrivateMessage(long id, User sender, String message, long timestamp) {
        // Covers messages the user sent.
        this(id, sender, message, timestamp, true);
    }

    /**
     * A message received by push while the chat is open: it has no id yet and is shown unread.
     */
    public PrivateMessage(User sender, String message, long timestamp) {
        // Both -1 and false are fixed here, so such a message cannot be told apart by id from
        // another push message.
        this(-1, sender, message, timestamp, false);
    }

    public long getId() {
        return id;
    }

    public User getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }
}
