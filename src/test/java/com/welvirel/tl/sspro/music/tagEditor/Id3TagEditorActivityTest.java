/*
 * Robolectric tests for the tag editor activity, which gets the path of the audio file and an
 * album id as extras. One test writes a minimal WAV file, edits two fields and saves, then checks
 * the result code, that the activity finishes, the tags read back from the file, and that a newly
 * opened editor shows the change. The other test passes a text file named .mp3 and expects the
 * save button to be disabled.
 */
package com.welvirel.tl.sspro.music.tagEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.welvirel.tl.sspro.music.R;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Id3TagEditorActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Id3TagEditorActivity open(File song) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Id3TagEditorActivity.class);
        intent.putExtra("SONG_PATH", song.getPath());
        intent.putExtra("ALBUM_ID", 1L);
        // setup() runs the activity through create, start, resume and visible, so the fields are
        // filled from the file before a test reads or edits them.
        return Robolectric.buildActivity(Id3TagEditorActivity.class, intent).setup().get();
    }

    @Test
    public void editedTagsAreWrittenIntoTheFileAndTheCallerGetsOk() throws Exception {
        File song = folder.newFile("song.wav");
        writeSilentWav(song);
        Id3TagEditorActivity activity = open(song);

        ((EditText) activity.findViewById(R.id.tag_title)).setText("Morning Song");
        ((EditText) activity.findViewById(R.id.tag_track)).setText("4");
        activity.findViewById(R.id.tag_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("Morning Song", tag.getFirst(FieldKey.TITLE));
        assertEquals("4", tag.getFirst(FieldKey.TRACK));
        // A second editor opened on the same file must show the saved title, which shows the
        // change reached the file and not only the field.
        assertEquals("Morning Song", ((EditText) open(song).findViewById(R.id.tag_title)).getText().toString());
    }

    @Test
    public void aFileWithoutReadableAudioCannotBeSaved() throws Exception {
        File song = folder.newFile("broken.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write("not audio".getBytes());
        }
        Id3TagEditorActivity activity = open(song);

        assertFalse(activity.findViewById(R.id.tag_save).isEnabled());
    }

    /**
     * One second of 8 kHz 16-bit mono silence as a plain PCM WAV file.
     */
    private static void writeSilentWav(File file) throws IOException {
        // 16000 bytes is 8000 samples of 2 bytes each, one second at 8 kHz; zero samples are
        // silence.
        int dataBytes = 16000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV fields are little-endian while DataOutputStream writes big-endian, hence
            // reverseBytes; the RIFF size counts everything after its first 8 bytes: 36 header
            // bytes plus 16000 data bytes, 16036.
            out.writeInt(Integer.reverseBytes(36 + dataBytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Audio format 1 (PCM), then 1 channel.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            // Byte rate 8000 × 1 channel × 2 bytes = 16000, then a block align of 2 bytes per
            // frame and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataBytes));
            out.write(new byte[dataBytes]);
        }
    }
}
