/*
 * Queries every contact's id and display name, sorted case-insensitively, into two parallel lists
 * and shows the names. Tapping a row writes the song URI from the launching intent into that
 * contact's custom ringtone column, shows a confirmation naming the contact, and closes the
 * screen.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welvirel.tl.ss.music.songCutter.Ringdroid.RingdroidConstants;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * Lists the contacts; picking one makes the song (the content URI in the SONG_URI extra) that
 * contact's ringtone.
 */
public class ChooseContactActivity extends AppCompatActivity {
    /**
     * Indexed by list position, in step with contactNames, so a tapped row maps back to its
     * contact id.
     */
    private final ArrayList<Long> contactIds = new ArrayList<>();
    private final ArrayList<String> contactNames = new ArrayList<>();
    private String songUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_contact);
        setTitle(R.string.choose_contact_title);
        songUri = getIntent().getStringExtra(RingdroidConstants.SONG_URI);

        Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null,
                Contacts.DISPLAY_NAME + " COLLATE NOCASE");
        // A null cursor leaves both lists empty, and the screen shows no rows.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contactIds.add(cursor.getLong(0));
                contactNames.add(cursor.getString(1));
            }
            cursor.close();
        }

        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, contactNames));
        listView.setOnItemClickListener((parent, view, position, id) -> assignRingtone(position));
    }

    private void assignRingtone(int position) {
        // The contact's row URI is built from its id, so the update touches only that contact.
        Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactIds.get(position)));
        ContentValues values = new ContentValues();
        values.put(Contacts.CUSTOM_RINGTONE, songUri);
        getContentResolver().update(contactUri, values, null, null);
        Toast.makeText(this, getString(R.string.success_contact_ringtone, contactNames.get(position)),
                Toast.LENGTH_SHORT).show();
        finish();
    }
}
