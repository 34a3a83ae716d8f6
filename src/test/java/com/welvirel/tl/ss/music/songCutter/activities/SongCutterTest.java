/*
 * Runs the ringtone cutter from song list to saved file. One test checks that with storage
 * removed, the list shows the no_sdcard message in a dialog. The other writes a two-second WAV,
 * registers it in an in-memory media store, taps it in the list and follows the started intent
 * into the editor. There it drags the end marker from the right edge to the middle and saves under
 * a new name. It then checks the media store row, the file and the frame count that the save
 * produced.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.MarkerView;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.SoundFile;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.WaveformView;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SongCutterTest {

    /** Two seconds of 8 kHz mono sound: 16 frames of 1024 samples (the last one short). */
    private static File writeWav() throws Exception {
        // The file goes under external storage, which the test marks as mounted before calling
        // this.
        File file = new File(Environment.getExternalStorageDirectory(), "tone.wav");
        file.getParentFile().mkdirs();
        // 16000 samples of 2 bytes each: two seconds at 8000 Hz, mono.
        byte[] samples = new byte[16000 * 2];
        for (int i = 0; i < samples.length; i += 2) {
            // Only the high byte of each little-endian 16-bit sample is set, to an even value from
            // 0 to 62, so the waveform is not flat; each low byte stays 0.
            samples[i + 1] = (byte) (i % 64);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The header is given the data's byte count, 32000, so the file parses as PCM WAV.
            out.write(SoundFile.wavHeader(8000, 1, samples.length));
            out.write(samples);
        }
        return file;
    }

    @Test
    public void withoutStorageTheListShowsItsErrorInsteadOfCrashing() {
        // With storage reported as removed, the list must show an error dialog instead of loading
        // songs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RingdroidSelectActivity select = Robolectric.buildActivity(RingdroidSelectActivity.class).setup().get();

        assertEquals(select.getText(R.string.no_sdcard), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void songPickedInTheListIsCutAndSavedToMediaStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The store starts empty, so the tone inserted below becomes row 0 and the saved cut row
        // 1.
        MediaStoreTestProvider media = MediaStoreTestProvider.installEmpty(MediaStore.AUTHORITY);
        File wav = writeWav();
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.TITLE, "Tone");
        song.put(MediaStore.Audio.Media.ARTIST, "Tester");
        song.put(MediaStore.Audio.Media.DATA, wav.getPath());
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);

        RingdroidSelectActivity select = Robolectric.buildActivity(RingdroidSelectActivity.class).setup().get();
        RecyclerView list = select.findViewById(R.id.recycler_view);
        // Tapping the only row starts the editor; the started intent is captured and used to build
        // the editor below.
        PlaybackFixture.row(list, 0).performClick();
        Intent editIntent = shadowOf(select).getNextStartedActivity();
        assertEquals(wav.getPath(), editIntent.getStringExtra("FILE_PATH"));

        // visible() attaches the window, so the waveform has a width for the drag below.
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, editIntent).setup().visible().get();
        // Idling lets the WAV load before the markers are moved.
        shadowOf(Looper.getMainLooper()).idle();
        WaveformView waveform = editor.findViewById(R.id.waveform);
        MarkerView endMarker = editor.findViewById(R.id.endmarker);
        long now = SystemClock.uptimeMillis();
        // The drag moves the end marker from the full width to half of it; the assertions expect
        // the cut to keep 8 of the 16 frames.
        float halfWidth = waveform.getWidth() / 2f;
        endMarker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, halfWidth * 2, 10, 0));
        endMarker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, halfWidth, 10, 0));
        endMarker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, halfWidth, 10, 0));

        editor.findViewById(R.id.save).performClick();
        // Save opens a dialog for the new file's name, which is filled in on the next line.
        AlertDialog saveDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) saveDialog.findViewById(R.id.filename)).setText("Half tone");
        saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ContentValues saved = media.rows.get(1);
        // 8 frames of 1024 samples at 8000 Hz: 8 * 1024 * 1000 / 8000 = 1024 milliseconds.
        assertEquals(8 * 1024 * 1000 / 8000, (int) saved.getAsInteger(MediaStore.Audio.Media.DURATION));
        assertEquals(true, saved.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
        File cut = new File(saved.getAsString(MediaStore.MediaColumns.DATA));
        // The space in Half tone is dropped from the file name, and .wav is added.
        assertEquals("Halftone.wav", cut.getName());
        // The 44-byte WAV header plus 8 * 1024 samples of 2 bytes each gives 16428 bytes.
        assertEquals(44 + 8 * 1024 * 2, cut.length());
        // Reading the cut back with SoundFile must also give 8 frames.
        assertEquals(8, SoundFile.create(cut.getPath()).getNumFrames());
    }
}
