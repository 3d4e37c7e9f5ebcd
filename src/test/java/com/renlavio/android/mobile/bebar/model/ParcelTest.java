/*
 * Checks that model objects come back intact after riding in an Intent extra through a Parcel, as
 * when they are passed between components. roundTrip writes the whole Intent, rewinds the Parcel
 * and rebuilds the Intent through its CREATOR, so both the value's writer and its own creator run.
 */
package com.renlavio.android.mobile.bebar.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlavio.android.mobile.bebar.model.publication.Content;
import com.renlavio.android.mobile.bebar.model.publication.Message;
import com.renlavio.android.mobile.bebar.model.publication.Publication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T extends Parcelable> T roundTrip(String key, T value) {
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra(key, value).writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise createFromParcel would read past the written data.
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        // The extras are unparcelled with the app's class loader so the model classes can be
        // found.
        back.setExtrasClassLoader(value.getClass().getClassLoader());
        return back.getParcelableExtra(key);
    }

    @Test
    public void aRepinnedPublicationKeepsItsMessageAndAttachment() {
        Content video = new Content(5, Content.VIDEO, "Live", "a set", "http://v/1", "YouTube", "http://i/1.png", "{}");
        Group bar = new Group(3, "Jazz", "http://i/g.png", "music");
        // Of the numbers only the id, 9, and the likes, 4, are checked; the message holds a video
        // Content so the nested resource is round-tripped too.
        Publication pin = new Publication(9, 1000, 4, 10, 2, 1, new Message(8, "listen", video), new User(), bar);
        // The explicit Parcelable type argument makes roundTrip return Parcelable, hence the cast.
        Publication back = (Publication) ParcelTest.<Parcelable>roundTrip("pin", pin);
        assertEquals(9, back.getId());
        assertEquals(4, back.getLikes());
        assertEquals("listen", back.getMessage().getText());
        assertEquals(Content.VIDEO, back.getMessage().getResource().getType());
        assertEquals("http://v/1", back.getMessage().getResource().getUrl());
        assertEquals("Jazz", back.getBar().getName());
    }

    @Test
    public void aPushSurvivesTheIntent() {
        Push back = roundTrip("push", new Push("private_message", 4, 2, "hi"));
        assertEquals("private_message", back.getType());
        assertEquals(4, back.getGroupId());
        assertEquals(2, back.getSenderID());
        assertEquals("hi", back.getMessage());
    }
}
