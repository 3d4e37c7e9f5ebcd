package com.renlavio.android.mobile.bebar.fcm;

import android.content.Intent;

import com.renlavio.android.mobile.bebar.model.Push;

import java.util.Map;

/**
 * A push's data payload is "type", "groupId" (the group or private chat), "senderId" and "message".
 * It arrives as the message's data map, or as the extras of the tray notification's intent.
 */
public class PushDataParser {

    public static Push parsePush(Map<String, String> data) {
        return new Push(data.get("type"), number(data.get("groupId")), number(data.get("senderId")), data.get("message"));
    }

    public static Push parsePush(Intent intent) {
        return new Push(intent.getStringExtra("type"), number(intent.getStringExtra("groupId")),
                number(intent.getStringExtra("senderId")), intent.getStringExtra("message"));
    }

    /**
     * A missing or non-numeric id becomes 0, because Long.parseLong throws NumberFormatException
     * for both null and "abc".
     */
    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
