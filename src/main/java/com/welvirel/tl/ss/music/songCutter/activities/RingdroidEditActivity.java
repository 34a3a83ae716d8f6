/*
 * Loads a sound with SoundFile, or first records one into the cache folder on a background thread,
 * and shows its gains in a WaveformView with a selected frame range whose two MarkerViews can be
 * dragged or moved by key. Every change to the range goes through setMarkerFrame, which clamps it
 * and redraws through updateDisplay. Playback runs MediaPlayer on the source file from the start
 * marker, and a polled Runnable stops it at the end marker. Saving writes the range with
 * SoundFile.writeFile, inserts it into MediaStore with kind flags, then offers to make it a
 * default sound or a contact's ringtone.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welvirel.tl.ss.music.songCutter.Ringdroid.MarkerView;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.RingdroidConstants;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.SoundFile;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.WaveformView;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.songCutter.Ringdroid.audio.Recorder;
import com.welvirel.tl.sspro.music.songCutter.dialogs.RingtoneChooserDialog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The song cutter's editor. Opened with FILE_PATH (and AUDIO_ID) it shows the sound with a start
 * and an end marker; FILE_PATH "record" records a sound first. It plays the frames between the
 * markers and saves them, without re-encoding, as a new music, alarm, notification or ringtone
 * file in MediaStore, which can become the default sound of its kind.
 */
public class RingdroidEditActivity extends AppCompatActivity implements MarkerView.MarkerListener {
    /**
     * The kinds are the spinner positions of the save dialog and also index KIND_FOLDERS, so their
     * order must match both.
     */
    public static final int KIND_MUSIC = 0, KIND_ALARM = 1, KIND_NOTIFICATION = 2, KIND_RINGTONE = 3;
    /**
     * Paths relative to external storage, one folder per kind.
     */
    private static final String[] KIND_FOLDERS = {"media/audio/music/", "media/audio/alarms/",
            "media/audio/notifications/", "media/audio/ringtones/"};

    private String filePath;
    private SoundFile soundFile;
    private WaveformView waveformView;
    private MarkerView startMarker, endMarker;
    private TextView startText, endText;
    private Button playButton;
    /**
     * A half-open range, 0 ≤ startFrame ≤ endFrame ≤ frame count, kept by setMarkerFrame.
     */
    private int startFrame, endFrame;
    /**
     * The finger x and marker pixel at touch down, the anchor that drags are measured from.
     */
    private float touchStartX;
    private int touchStartPixel;
    /**
     * Non-null while playback is set up; togglePlayback uses it to tell a play press from a stop
     * press.
     */
    private MediaPlayer player;
    private final Handler handler = new Handler();
    /**
     * Written on the main thread and read by the recording thread's callback, hence volatile.
     */
    private volatile boolean recording;

    private final Runnable watchPlayback = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            // Polls every 50 ms and stops at the end marker's time, or when the player has stopped
            // on its own, e.g. at the end of the file.
            if (player.getCurrentPosition() >= framesToMillis(endFrame) || !player.isPlaying()) {
                stopPlayback();
            } else {
                handler.postDelayed(this, 50);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor);
        setTitle(R.string.cutter_edit_title);
        waveformView = findViewById(R.id.waveform);
        startMarker = findViewById(R.id.startmarker);
        endMarker = findViewById(R.id.endmarker);
        startText = findViewById(R.id.starttext);
        endText = findViewById(R.id.endtext);
        playButton = findViewById(R.id.play);
        startMarker.setListener(this);
        endMarker.setListener(this);
        playButton.setOnClickListener(v -> togglePlayback());
        findViewById(R.id.save).setOnClickListener(v -> showSaveDialog());

        // The literal "record" records a new sound instead of opening a path.
        filePath = getIntent().getStringExtra("FILE_PATH");
        if ("record".equals(filePath)) {
            recordSound();
        } else {
            loadSound(filePath);
        }
    }

    private void loadSound(String path) {
        try {
            soundFile = SoundFile.create(path);
        } catch (IOException e) {
            e.printStackTrace();
            // The failure dialog's only button finishes the activity.
            showFailure(R.string.cutter_read_error);
            return;
        }
        // Set again because a recording replaces "record" with the cached WAV's path, which
        // playback reads.
        filePath = path;
        startFrame = 0;
        // A newly loaded sound starts fully selected.
        endFrame = soundFile.getNumFrames();
        waveformView.setGains(soundFile.getFrameGains());
        // frameToPixel scales by the view's width, so placing the markers is posted to run later
        // from the view's queue rather than at once.
        waveformView.post(this::updateDisplay);
    }

    private void recordSound() {
        recording = true;
        // The dialog cannot be cancelled; only Stop clears the flag that the recorder's callback
        // returns.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.progress_dialog_recording)
                .setPositiveButton(R.string.progress_dialog_stop, (d, which) -> recording = false)
                .setCancelable(false)
                .show();
        new Thread(() -> {
            try {
                // The callback returns the recording flag, which Stop and onDestroy clear.
                Recorder recorder = Recorder.startRecording(elapsedSeconds -> recording);
                if (recorder == null) {
                    throw new IOException("No microphone");
                }
                File recorded = new File(getCacheDir(), "record.wav");
                // The frame count is rounded up so a last partial frame is kept: 10000 samples at
                // 1024 per frame gives 9 + 1 = 10.
                recorder.writeWav(recorded, 0, recorder.getNumSamples() / recorder.getSamplesPerFrame() + 1);
                // Views are touched only on the main thread, through handler.
                handler.post(() -> {
                    dialog.dismiss();
                    loadSound(recorded.getPath());
                });
            } catch (Exception e) {
                // Catches the missing-microphone IOException as well as anything the recorder
                // throws.
                e.printStackTrace();
                handler.post(() -> {
                    dialog.dismiss();
                    showFailure(R.string.record_error);
                });
            }
        }).start();
    }

    private void showFailure(int message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_failure)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    private int framesToMillis(int frames) {
        // Truncates to whole milliseconds.
        return (int) (soundFile.framesToSeconds(frames) * 1000);
    }

    private String formatTime(int frames) {
        // Locale.US keeps the decimal point a period on every device.
        return String.format(Locale.US, "%.2f", soundFile.framesToSeconds(frames));
    }

    /** Puts the markers over their frames and shows the selection and its times. */
    private void updateDisplay() {
        if (soundFile == null) {
            return;
        }
        waveformView.setSelection(startFrame, endFrame);
        startMarker.setTranslationX(waveformView.frameToPixel(startFrame));
        // Shifted left by its own width, so the end marker's right edge sits on the end frame
        // while the start marker's left edge sits on the start frame.
        endMarker.setTranslationX(waveformView.frameToPixel(endFrame) - endMarker.getWidth());
        startText.setText(formatTime(startFrame));
        endText.setText(formatTime(endFrame));
    }

    private void setMarkerFrame(MarkerView marker, int frame) {
        if (marker == startMarker) {
            // The start stays within [0, endFrame] and the end within [startFrame, frame count],
            // so the markers never cross; dragging the start to frame 900 with the end at 800
            // leaves it at 800.
            startFrame = Math.max(0, Math.min(frame, endFrame));
        } else {
            endFrame = Math.min(soundFile.getNumFrames(), Math.max(frame, startFrame));
        }
        updateDisplay();
    }

    private int markerPixel(MarkerView marker) {
        return waveformView.frameToPixel(marker == startMarker ? startFrame : endFrame);
    }

    /**
     * Focus, touch end, draw and key release need nothing here; the range changes only through
     * touch move and the move-left and move-right keys.
     */
    @Override
    public void onFocusGained(MarkerView v) {
    }

    @Override
    public void onTouchDown(MarkerView v, float x) {
        touchStartX = x;
        // The anchor is taken from the marker's current frame, so a drag moves the marker by the
        // finger's offset instead of jumping to the finger.
        touchStartPixel = markerPixel(v);
    }

    @Override
    public void onTouchMove(MarkerView v, float x) {
        // Markers can be touched before loading or recording finishes, when there is no sound to
        // clamp against.
        if (soundFile != null) {
            setMarkerFrame(v, waveformView.pixelToFrame(touchStartPixel + (int) (x - touchStartX)));
        }
    }

    @Override
    public void onTouchEnd(MarkerView v) {
    }

    @Override
    public void onMoveLeft(MarkerView v, int pixels) {
        if (soundFile != null) {
            // Steps in pixels and converts back, so each press moves the marker by the frames
            // those pixels cover.
            setMarkerFrame(v, waveformView.pixelToFrame(markerPixel(v) - pixels));
        }
    }

    @Override
    public void onMoveRight(MarkerView v, int pixels) {
        if (soundFile != null) {
            setMarkerFrame(v, waveformView.pixelToFrame(markerPixel(v) + pixels));
        }
    }

    @Override
    public void onCenterPressed(MarkerView v) {
        togglePlayback();
    }

    @Override
    public void draw() {
    }

    @Override
    public void onKeyReleased() {
    }

    private void togglePlayback() {
        // A press while playing stops playback instead.
        if (player != null) {
            stopPlayback();
            return;
        }
        if (soundFile == null) {
            return;
        }
        try {
            player = new MediaPlayer();
            // Plays the whole source file, not a cut, after seeking to the start marker.
            player.setDataSource(filePath);
            player.prepare();
            player.seekTo(framesToMillis(startFrame));
            player.start();
            playButton.setText(R.string.cutter_stop);
            // Starts the watcher that stops playback at the end marker.
            handler.postDelayed(watchPlayback, 50);
        } catch (IOException e) {
            e.printStackTrace();
            // Releases the half-made player so the next press can try again.
            stopPlayback();
            Toast.makeText(this, R.string.cutter_play_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void stopPlayback() {
        // Callbacks are removed first so the watcher cannot poll a released player; with no
        // player, only the button text is reset.
        handler.removeCallbacks(watchPlayback);
        if (player != null) {
            player.release();
            player = null;
        }
        playButton.setText(R.string.cutter_play);
    }

    private void showSaveDialog() {
        if (soundFile == null) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.file_save, null);
        EditText nameText = view.findViewById(R.id.filename);
        Spinner kindSpinner = view.findViewById(R.id.ringtone_type);
        new AlertDialog.Builder(this)
                .setTitle(R.string.cutter_save_as)
                .setView(view)
                .setPositiveButton(R.string.alert_ok_button, (dialog, which) -> {
                    String name = nameText.getText().toString();
                    // A blank name only shows a hint; the dialog still closes, so the user must
                    // open it again.
                    if (name.trim().isEmpty()) {
                        Toast.makeText(this, R.string.cutter_enter_name, Toast.LENGTH_SHORT).show();
                    } else {
                        // The spinner position is passed as the kind.
                        save(name, kindSpinner.getSelectedItemPosition());
                    }
                })
                .setNegativeButton(R.string.progress_dialog_cancel, null)
                .show();
    }

    /** A free path for the name in the folder of the kind, or null when a hundred are taken. */
    private String makeOutputPath(String name, int kind) {
        File folder = new File(Environment.getExternalStorageDirectory(), KIND_FOLDERS[kind]);
        folder.mkdirs();
        // Only letters and digits are kept: "My Song!" becomes "MySong".
        StringBuilder cleanName = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                cleanName.append(c);
            }
        }
        // Tries the plain name, then suffixes 1 to 99: MySong.mp3, MySong1.mp3 and so on.
        for (int i = 0; i < 100; i++) {
            File candidate = new File(folder, cleanName + (i > 0 ? String.valueOf(i) : "") + soundFile.getExtension());
            if (!candidate.exists()) {
                return candidate.getPath();
            }
        }
        return null;
    }

    private void save(String name, int kind) {
        String outPath = makeOutputPath(name, kind);
        if (outPath == null) {
            showFailure(R.string.no_unique_filename);
            return;
        }
        File outFile = new File(outPath);
        try {
            // endFrame − startFrame is the number of frames in the half-open selection.
            soundFile.writeFile(outFile, startFrame, endFrame - startFrame);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written file.
            outFile.delete();
            showFailure(R.string.write_error);
            return;
        }
        ContentValues values = new ContentValues();
        // The path and the kind flags let MediaStore list the file as music, alarm, notification
        // or ringtone; exactly one flag is true.
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.SIZE, outFile.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, soundFile.getMimeType());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.artist_name));
        values.put(MediaStore.Audio.Media.DURATION, framesToMillis(endFrame - startFrame));
        values.put(MediaStore.Audio.Media.IS_MUSIC, kind == KIND_MUSIC);
        values.put(MediaStore.Audio.Media.IS_ALARM, kind == KIND_ALARM);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, kind == KIND_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, kind == KIND_RINGTONE);
        // The inserted row's URI becomes the result for the caller and the value handed to
        // RingtoneManager or the contact picker.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(outPath), values);
        setResult(RESULT_OK, new Intent().setData(uri));

        if (kind == KIND_MUSIC) {
            Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
            finish();
        } else if (kind == KIND_RINGTONE) {
            // This handler reads the chosen button id from arg1; any other value only finishes.
            Message message = Message.obtain(new Handler(msg -> {
                if (msg.arg1 == R.id.button_make_default) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
                    Toast.makeText(this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == R.id.button_choose_contact) {
                    // The contact screen gets the URI as a string in SONG_URI.
                    startActivity(new Intent(this, ChooseContactActivity.class)
                            .putExtra(RingdroidConstants.SONG_URI, String.valueOf(uri)));
                }
                finish();
                return true;
            }));
            new RingtoneChooserDialog(this, message).show();
        } else {
            // Alarms and notifications share one yes/no dialog, and both answers finish the
            // activity.
            int type = kind == KIND_ALARM ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_success)
                    .setMessage(kind == KIND_ALARM ? R.string.set_default_alarm : R.string.set_default_notification)
                    .setPositiveButton(R.string.alert_yes_button, (dialog, which) -> {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        finish();
                    })
                    .setNegativeButton(R.string.alert_no_button, (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the flag so the recorder's callback sees false, and releases any player.
        recording = false;
        stopPlayback();
        super.onDestroy();
    }
}
