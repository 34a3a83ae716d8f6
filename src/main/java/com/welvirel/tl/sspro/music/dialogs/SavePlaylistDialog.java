/*
 * Shows a text field and, on OK, creates a MediaStore playlist with the trimmed name. It then
 * inserts one member row per id from the PLAYLIST_IDS argument, with PLAY_ORDER equal to the id's
 * index. Cancel only dismisses, and a toast reports either a playlist that could not be created or
 * a saved one.
 */
package com.welvirel.tl.sspro.music.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welvirel.tl.sspro.music.R;

/** Asks for a name and saves the songs given as "PLAYLIST_IDS" as a new playlist in that order. */
public class SavePlaylistDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText nameInput = new EditText(requireContext());
        nameInput.setHint(R.string.playlist_name_hint);
        // The name is trimmed before saving, so a name of only spaces counts as empty.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.save_queue_as_playlist)
                .setView(nameInput)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> savePlaylist(nameInput.getText().toString().trim()))
                .create();
    }

    private void savePlaylist(String name) {
        long[] songIds = requireArguments().getLongArray("PLAYLIST_IDS");
        // An empty name or missing ids return silently: nothing is created and no toast shows.
        if (name.isEmpty() || songIds == null) return;
        ContentResolver resolver = requireContext().getContentResolver();
        ContentValues playlistValues = new ContentValues();
        playlistValues.put(MediaStore.Audio.Playlists.NAME, name);
        // A null result means the provider did not create the row; playlist_not_saved is shown and
        // no members are added.
        Uri playlistUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);
        if (playlistUri == null) {
            Toast.makeText(requireContext(), R.string.playlist_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        // The new playlist's id is the last path segment of the returned URI; its members are
        // addressed under that id on the external volume.
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistUri.getLastPathSegment()));
        ContentValues[] members = new ContentValues[songIds.length];
        for (int i = 0; i < songIds.length; i++) {
            members[i] = new ContentValues();
            members[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songIds[i]);
            // PLAY_ORDER is the array index, so the saved order matches PLAYLIST_IDS: ids {42, 7}
            // get orders 0 and 1.
            members[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
        }
        // All members go in with one bulkInsert call.
        resolver.bulkInsert(membersUri, members);
        Toast.makeText(requireContext(), R.string.playlist_saved, Toast.LENGTH_SHORT).show();
    }
}
