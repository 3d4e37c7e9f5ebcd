/*
 * Holds the chat server's host URL and port, which ChatManager.initSocket joins with a colon to
 * open the socket.
 */
package com.renlavio.android.mobile.bebar.chat;

public class SocketConst {
    static public String HOST_SOCKET;
    public static final int PORT_CHAT = 9876;

    static {
        HOST_SOCKET = "https://ws.chatservice.example";
        if("live".equals("stage"))
            HOST_SOCKET = "https://stage-ws.chatservice.example";
    }

    public static void init(){
    }
}
