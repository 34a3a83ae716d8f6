/*
 * Runs the record screen against a simulated microphone on real threads. The test polls the
 * activity's private fields and joins its threads with time limits. The first test records, names
 * and saves a clip, then checks the single media-store insert and the file it points to. The
 * second test checks that the back key on the recording dialog ends the recording thread.
 */
package com.welvirel.tl.sspro.music.songCutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    @Test
    public void recordingIsSavedAsMusicInMediaStore() throws Exception {
        // The screen needs both permissions before it will record and write the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The provider is kept so that the rows it inserted can be read after the save.
        MediaStoreTestProvider media = MediaStoreTestProvider.installEmpty(MediaStore.AUTHORITY);
        // Each read sleeps as long as the samples would last at 44100 per second and then reports
        // them all, so 4410 shorts take 100 ms. An interrupt returns 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInShorts * 1000L / 44100);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();

        activity.findViewById(R.id.btn_record).performClick();
        AlertDialog recordDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The test polls until 1.5 recorded seconds are reached, with a 30-second real-time limit.
        long deadline = System.currentTimeMillis() + 30000;
        while (ReflectionHelpers.<Double>getField(activity, "currentSeconds") < 1.5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // OK ends the recording. The record thread then gets up to 10 seconds to exit, and a
        // second idle runs what it posted.
        recordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread recordThread = ReflectionHelpers.getField(activity, "recordThread");
        recordThread.join(10000);
        assertFalse(recordThread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.name_audio)).setText("Memo");
        activity.findViewById(R.id.textM).performClick();
        activity.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The save thread gets up to 20 seconds, and idle then runs the work it posted.
        ReflectionHelpers.<Thread>getField(activity, "saveThread").join(20000);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one row must be inserted, marked as music and pointing at Memo.wav.
        assertEquals(1, media.rows.size());
        ContentValues saved = media.rows.get(0);
        assertEquals(true, saved.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
        File file = new File(saved.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Memo.wav", file.getName());
        // The file must be larger than 44100 bytes, so the recorded samples were written.
        assertTrue(file.length() > 44100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBackKeyOnTheRecordingDialogEndsTheRecording() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();

        activity.findViewById(R.id.btn_record).performClick();
        // No audio source is set here, and the back key alone must stop recording.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Thread recordThread = ReflectionHelpers.getField(activity, "recordThread");
        // The thread gets 5 seconds to finish after the dialog closes.
        recordThread.join(5000);

        assertFalse(recordThread.isAlive());
    }
}
