/*
 * Pins Utils date parsing and count shortening and MentionUtils' @-mention handling to fixed
 * inputs and outputs.
 */
package com.renlavio.android.mobile.bebar.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void serverDatesParseWithTheirOffsetAndBadOnesGiveZero() {
        long utcNoon = 1493812800000L; // 2017-05-03T12:00:00Z
        // 14:00 at +02 is noon UTC, with or without a colon in the offset.
        assertEquals(utcNoon, Utils.parseDate("2017-05-03T14:00:00+0200"));
        assertEquals(utcNoon, Utils.parseDate("2017-05-03T14:00:00+02:00"));
        assertEquals(utcNoon, Utils.parseDate("2017-05-03T12:00:00.250Z"));
        // A date alone is expected to give midnight UTC of that day, 12 hours before noon.
        assertEquals(utcNoon - 12 * 3600000L, Utils.parseDate("2017-05-03"));
        assertEquals(0, Utils.parseDate("null"));
        // An unparsable date comes back as the text itself, even with null as the second argument.
        assertEquals("null", Utils.getElapsedTime("null", null));
    }

    @Test
    public void countsAreShortenedByThousands() {
        assertEquals("999", Utils.handleCounts(999));
        assertEquals("1.2K", Utils.handleCounts(1250));
        assertEquals("35K", Utils.handleCounts(35400));
        assertEquals("2.5M", Utils.handleCounts(2500000));
    }

    @Test
    public void aMentionBeingTypedIsReplacedByTheChosenUser() {
        MentionUtils mentions = new MentionUtils();
        // The cursor, 8, sits just after "@b"; that partial mention becomes "@ben", and the new
        // cursor, 11, lands past the space after it.
        MentionUtils.InsertionResult r = mentions.replaceMention(8, "hello @b more", "@ben");
        assertEquals("hello @ben more", r.result);
        assertEquals(11, r.position);
        assertEquals(-1, mentions.replaceMention(5, "hello there", "@ben").position);
        // An @ right after a letter, as in "mail@b" or "a@b" below, starts no mention.
        assertEquals(-1, mentions.getMentionPrefix(5, "mail@b").start);
        assertEquals(2, mentions.getMentions("@ana and @ben.o, not a@b").size());
    }
}
