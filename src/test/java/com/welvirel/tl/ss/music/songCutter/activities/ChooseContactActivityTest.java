/*
 * Opens the contact picker for a song uri with an in-memory contacts provider that holds one
 * contact. The test taps that contact and checks that the provider was asked to set the song as
 * its custom ringtone and that the picker then finished.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.RingdroidConstants;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseContactActivityTest {

    @Test
    public void pickedContactGetsTheSongAsRingtone() {
        // The provider is installed under the contacts authority, so the picker's query and its
        // update both go to it and are recorded.
        MediaStoreTestProvider contacts = MediaStoreTestProvider.installEmpty(ContactsContract.AUTHORITY);
        ContentValues ann = new ContentValues();
        ann.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann");
        // The first inserted row gets id 1, which is why the update is expected at CONTENT_URI/1.
        contacts.insert(ContactsContract.Contacts.CONTENT_URI, ann);
        String songUri = "content://media/external/audio/media/7";

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseContactActivity.class)
                .putExtra(RingdroidConstants.SONG_URI, songUri);
        ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // performItemClick(0) taps the only row in the list.
        shadowOf(list).performItemClick(0);

        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/1", contacts.updatedUri.toString());
        assertEquals(songUri, contacts.updatedValues.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertTrue(activity.isFinishing());
    }
}
