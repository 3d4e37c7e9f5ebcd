/*
 * Callbacks for entering a group, receiving chat messages, creating pins and pin replies, admin
 * messages, and errors.
 */
package com.renlavio.android.mobile.bebar.chat;

import com.renlavio.android.mobile.bebar.model.ChatMessage;

import java.util.List;

public interface SocketEventListener {
    void groupEntered();
    void messageReceived(List<ChatMessage> messages);
    void pinCreated();
    void pinReplyCreated();
    void adminMessageReceived(String message);
    void errorOccurred(Throwable throwable);
}
