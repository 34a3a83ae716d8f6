/*
 * Shows six tag fields of an audio file read through jaudiotagger and writes the edited values
 * back. FIELDS and FIELD_VIEWS are parallel arrays, so the tag key at index i fills the text box
 * at index i. onCreate reads the file into audioFile and fills the boxes; saveTags then needs that
 * AudioFile, which is why a failed read disables the save button. Cancel finishes with
 * RESULT_CANCELED and leaves the file untouched.
 */
package com.welvirel.tl.sspro.music.tagEditor;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welvirel.tl.sspro.music.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

import java.io.File;

/**
 * Edits the tags of the song file given in SONG_PATH. Saving writes them into the file, asks the
 * media scanner to reread it and returns RESULT_OK, so the calling list reloads.
 */
public class Id3TagEditorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Same order as FIELD_VIEWS; adding a field means adding to both arrays at the same index.
     */
    private static final FieldKey[] FIELDS = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM,
            FieldKey.GENRE, FieldKey.YEAR, FieldKey.TRACK};
    private static final int[] FIELD_VIEWS = {R.id.tag_title, R.id.tag_artist, R.id.tag_album,
            R.id.tag_genre, R.id.tag_year, R.id.tag_track};

    private String songPath;
    /**
     * Set only when the read succeeds.
     */
    private AudioFile audioFile;
    private final EditText[] fieldTexts = new EditText[FIELDS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id3_tag_editor);
        // jaudiotagger is switched to its Android mode before the file is read.
        TagOptionSingleton.getInstance().setAndroid(true);
        songPath = getIntent().getStringExtra("SONG_PATH");
        for (int i = 0; i < FIELDS.length; i++) {
            fieldTexts[i] = findViewById(FIELD_VIEWS[i]);
        }
        Button saveButton = findViewById(R.id.tag_save);
        Button cancelButton = findViewById(R.id.tag_cancel);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        try {
            audioFile = AudioFileIO.read(new File(songPath));
            Tag tag = audioFile.getTag();
            // A file without a tag leaves every box empty.
            if (tag != null) {
                for (int i = 0; i < FIELDS.length; i++) {
                    fieldTexts[i].setText(tag.getFirst(FIELDS[i]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.tag_read_failed, Toast.LENGTH_SHORT).show();
            // With the save button off, saveTags can't run while audioFile is still unset.
            saveButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tag_save) {
            saveTags();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void saveTags() {
        try {
            // Creates a default tag when the file has none, so saving works on untagged files.
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            for (int i = 0; i < FIELDS.length; i++) {
                String value = fieldTexts[i].getText().toString().trim();
                // A field emptied by the user is deleted from the tag rather than written as an
                // empty string.
                if (value.isEmpty()) {
                    tag.deleteField(FIELDS[i]);
                } else {
                    tag.setField(FIELDS[i], value);
                }
            }
            audioFile.commit();
            // Asks the media scanner to reread the file so MediaStore lists the new tags.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{songPath}, null, null);
            Toast.makeText(this, R.string.tag_saved, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            // On failure the screen stays open with the user's text, and no result is set.
            e.printStackTrace();
            Toast.makeText(this, R.string.tag_save_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
