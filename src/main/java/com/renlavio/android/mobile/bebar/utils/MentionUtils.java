package com.renlavio.android.mobile.bebar.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds "@username" mentions in a chat message: at the start of the text or after white space,
 * made of letters, digits and '_', with single '.' or '-' inside.
 */
public class MentionUtils {

    private static final Pattern MENTION = Pattern.compile("(?<!\\S)@[\\p{L}\\p{N}_]+(?:[.\\-][\\p{L}\\p{N}_]+)*");
    // the mention being typed: from an '@' up to the end of the text before the cursor
    private static final Pattern PREFIX = Pattern.compile("(?<!\\S)@[\\p{L}\\p{N}_.\\-]*$");

    /** The mention that ends at the cursor, with start -1 when there is none. */
    public Mention getMentionPrefix(int cursor, String text) {
        Mention mention = new Mention();
        // A cursor outside the text gives no mention instead of an exception.
        if (cursor < 0 || cursor > text.length()) return mention;
        // With the text "hi @an" cut at the cursor, "@an" is found at 3..6.
        Matcher m = PREFIX.matcher(text.substring(0, cursor));
        if (m.find()) {
            mention.start = m.start();
            mention.end = m.end();
            mention.username = m.group();
        }
        return mention;
    }

    /** Every mention of the text; end is exclusive. */
    public List<Mention> getMentions(String text) {
        List<Mention> mentions = new ArrayList<>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            Mention mention = new Mention();
            mention.start = m.start();
            mention.end = m.end();
            mention.username = m.group();
            mentions.add(mention);
        }
        return mentions;
    }

    /**
     * Replaces the mention being typed before the cursor with atUsername and a space; position is
     * the cursor after it, or -1 (with the text unchanged) when no mention is being typed.
     */
    public InsertionResult replaceMention(int cursor, String text, String atUsername) {
        InsertionResult result = new InsertionResult();
        Mention mention = getMentionPrefix(cursor, text);
        if (mention.start == -1) {
            result.result = text;
            result.position = -1;
            return result;
        }
        String after = text.substring(cursor);
        // An existing space after the cursor is reused instead of adding a second one. Text after
        // the cursor is kept.
        String inserted = atUsername + (after.startsWith(" ") ? "" : " ");
        result.result = text.substring(0, mention.start) + inserted + after;
        // The cursor lands after the space either way. For "hi @an" with the cursor at 6 and
        // "@anna", the result is "hi @anna " with position 9.
        result.position = mention.start + inserted.length() + (after.startsWith(" ") ? 1 : 0);
        return result;
    }

    public static class Mention {
        public int start = -1;
        public int end = -1;
        public String username;
    }

    public static class InsertionResult {
        public String result;
        public int position;
    }
}
