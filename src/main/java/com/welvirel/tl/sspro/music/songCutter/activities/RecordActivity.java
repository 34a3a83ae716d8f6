/*
 * Records audio from a dialog, then saves it under a user-entered name as a music, ringtone, alarm
 * or notification file and registers it with the MediaStore. Tapping one of the four type labels
 * sets selectedType. The record button starts a worker thread that runs Recorder while the
 * dialog's Stop and Cancel actions flip the recording flag that the Recorder listener returns. The
 * save button checks the name and type and sends a Message whose Handler calls saveRecording. That
 * method writes M4A on a worker thread, falls back to WAV, and posts addToMediaStore back to the
 * main handler, while a blurred album-art background is loaded asynchronously and cross-faded
 * between two stacked image views.
 */
package com.welvirel.tl.sspro.music.songCutter.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.edge.monetization.ads.AdBanner;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.songCutter.Ringdroid.Permissions;
import com.welvirel.tl.sspro.music.songCutter.Ringdroid.audio.Recorder;
import com.welvirel.tl.sspro.music.songCutter.dialogs.RingtoneChooserDialog;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.RingdroidConstants;
import com.welvirel.tl.ss.music.songCutter.activities.ChooseContactActivity;
import com.welvirel.tl.ss.music.songCutter.activities.RingdroidEditActivity;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;

public class RecordActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * textM, textR, textA and textN select music, ringtone, alarm and notification in onClick;
     * buttonSave triggers save(), and timeRecord shows the stopped recording length in whole
     * seconds.
     */
    TextView textM, textR, textA, textN, buttonSave, timeRecord;
    EditText nameAudio;

    /**
     * Set only by tapping a type label; while it still equals 5, save() shows a toast and does not
     * send the save message.
     */
    private int selectedType = 5;
    private Toolbar toolbar;
    private ImageView btnRecord;
    private Recorder recorder;
    /**
     * Handed back to Recorder by the listener on every progress call; set true in startRecording
     * and false by the dialog's Stop, Cancel or cancel event.
     */
    private boolean recording;
    private Thread recordThread;
    /**
     * Latest elapsed seconds reported by the listener, written on the recording thread and read
     * inside the UI runnable that formats the timer.
     */
    private double currentSeconds;
    /**
     * Time in nowMillis() units of the last timer refresh; the listener only posts a new timer
     * text when more than 5 ms have passed since it.
     */
    private long lastUpdate;
    private TextView timerText;
    private Thread saveThread;
    private ProgressDialog progressDialog;
    private AlertDialog recordDialog;
    /**
     * Set when the record dialog is cancelled; the recording thread then finishes the activity
     * instead of leaving the recorder for saving.
     */
    private boolean cancelled;
    /**
     * Wall-clock milliseconds taken at record start and at Stop; saveRecording derives the saved
     * length from their difference.
     */
    long startTime, stopTime;

    private Common app;
    /**
     * Main-thread Handler created in onCreate; worker threads post result dialogs and the
     * MediaStore insert through it, and the background runnables are queued on it.
     */
    private Handler handler;
    /**
     * Blurred album art from the last load, or null when no bitmap was produced, in which case the
     * show runnables fall back to a solid colour.
     */
    private Bitmap background;
    /**
     * bgMain and bgSub are stacked; each new background is placed on one of them while bgSub fades
     * in or out over bgMain.
     */
    private ImageView bgMain;
    private ImageView bgSub;
    private Song currentSong;
    private ArrayList<Song> playlist;
    /**
     * Id of the song whose art was last requested; a later load for the same id is skipped.
     */
    private long lastSongId;

    private String tempPath;
    private String lastPath;
    private File recordedFile;
    /**
     * Holds the toString of the latest recording or save exception.
     */
    private String errorText;
    /**
     * Carries the typed name in obj and the chosen kind in arg1 to the Handler created in save().
     */
    private Message saveMessage;

    /**
     * Copied from the save message's arg1 right before saveRecording; it picks the folder in
     * makeOutputPath, the MediaStore kind flags and the dialog shown after saving.
     */
    private int outputType;
    private AdBanner adBanner = new AdBanner();

    /**
     * Applied to the decor view in onCreate: stable layout, immersive mode and a light navigation
     * bar.
     */
    final int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    /**
     * Make an absolute pathname for the given filename by combining
     * the directory for the current output type with the filename provided and
     * an extension. Makes sure that directory exists, and picks
     * a variation of the suggested filename that doesn't already exist.
     */
    private String makeOutputPath(CharSequence title, String extension) {

        // Start from the external storage root.
        String base = Environment.getExternalStorageDirectory().getPath();
        // Guarantees a separator so that base plus subDir forms a valid directory path.
        if (!base.endsWith("/")) {
            base += "/";
        }
        String subDir;
        // Alarm, notification and ringtone each get their own folder; any other kind, music
        // included, goes to the music folder.
        switch (outputType) {
            case RingdroidEditActivity.KIND_ALARM:
                subDir = "media/audio/alarms/";
                break;
            case RingdroidEditActivity.KIND_NOTIFICATION:
                subDir = "media/audio/notifications/";
                break;
            case RingdroidEditActivity.KIND_RINGTONE:
                subDir = "media/audio/ringtones/";
                break;
            default:
                subDir = "media/audio/music/";
        }

        // Make sure the target directory exists; fall back to the root otherwise.
        String destPath = base + subDir;
        File destDir = new File(destPath);
        destDir.mkdirs();
        if (destDir.isDirectory()) {
            base = destPath;
        }
        String fileName = "";
        // Remove illegal characters from suggested name
        for (int i = 0; i < title.length(); i++) {
            if (Character.isLetterOrDigit(title.charAt(i))) {
                fileName += title.charAt(i);
            }
        }
        // Try to make the filename unique
        String path = null;
        // Tries fileName, then fileName1 through fileName99. A candidate counts as free when opening it
        // read-only throws. If all 100 exist, this returns null, and callers report
        // no_unique_filename.
        for (int i = 0; i < 100; i++) {
            String testPath;
            if (i > 0)
                testPath = base + fileName + i + extension;
            else
                testPath = base + fileName + extension;

            // Any exception while opening, not only a missing file, marks the candidate as free.
            try {
                RandomAccessFile file = new RandomAccessFile(new File(testPath), "r");
                file.close();
            } catch (Exception e) {
                // Good, the file didn't exist
                path = testPath;
                break;
            }
        }

        return path;
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }
    private void saveRecording(final CharSequence title) {
        // Saved length in seconds from the wall-clock difference; for example 4250 ms between
        // start and Stop gives 4.25.
        double endTime = (double) (stopTime - startTime)/1000;
        // Writing always begins at the first recorded frame.
        double startTime = 0;
        if (recorder == null) {
            Toast.makeText(this, "Nothing to save.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Converts the time span to frame indexes; for example 4.25 s at 44100 Hz and 1024 samples
        // per frame gives 187425 / 1024 = 183.03, rounded to 183.
        int startFrame = secondsToFrame(startTime, recorder.getSampleRate(), recorder.getSamplesPerFrame());
        int endFrame = secondsToFrame(endTime, recorder.getSampleRate(), recorder.getSamplesPerFrame());
        // Rounded to whole seconds before scaling, so 4.25 s is stored as 4000 ms and 4.6 s as
        // 5000 ms.
        int durationMs = (int)(endTime - startTime + 0.5);
        durationMs *= 1000;
        final int finalDurationMs = durationMs;

        // Non-cancelable spinner shown while the worker thread writes the file.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // File writing runs off the main thread; everything that touches dialogs or the MediaStore
        // is posted back through handler.
        saveThread = new Thread() {
            public void run() {
                // First attempt is M4A; a failure there switches to WAV below.
                String outPath = makeOutputPath(title, ".m4a");
                if (outPath == null) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showError(new Exception(), R.string.no_unique_filename);
                        }
                    };
                    handler.post(runnable);
                    return;
                }

                File outFile = new File(outPath);
                boolean fallbackToWAV = false;

                // Write the new file
                Exception e = null;
                try {
                    // Writes endFrame - startFrame frames beginning at startFrame; with startFrame
                    // 0 this is the whole span up to Stop.
                    recorder.writeM4a(outFile, startFrame, endFrame - startFrame);
                } catch (Exception e1) {
                    // log the error and try to create a .wav file instead
                    if (outFile.exists()) {
                        // A partly written .m4a is removed before the WAV attempt.
                        outFile.delete();
                    }
                    StringWriter writer = new StringWriter();
                    e1.printStackTrace(new PrintWriter(writer));
                    Log.e("Ringdroid", "Error: Failed to create " + outPath);
                    Log.e("Ringdroid", writer.toString());
                    e = e1;
                    fallbackToWAV = true;
                }

                // Try again and create a .wav file this time.
                if (fallbackToWAV) {
                    // New unique name with the .wav extension, built again from the same title.
                    outPath = makeOutputPath(title, ".wav");
                    if (outPath == null) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showError(new Exception(), R.string.no_unique_filename);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }

                    outFile = new File(outPath);
                    try {
                        recorder.writeWav(outFile, startFrame, endFrame - startFrame);
                    } catch (Exception e1) {
                        progressDialog.dismiss();
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        e = e1;
                        errorText = e.toString();
                        CharSequence errorMessage;
                        // Matched by exact message text so the dedicated out-of-space string can
                        // be shown instead of the generic write error.
                        if (e.getMessage() != null
                                && e.getMessage().equals("No space left on device")) {
                            errorMessage = getResources().getText(R.string.no_space_error);
                            e = null;
                        } else {
                            errorMessage = getResources().getText(R.string.write_error);
                        }
                        final Exception finalException = e;
                        final CharSequence finalErrorMessage = errorMessage;
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showResult(finalException, finalErrorMessage);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                }
                try {
                    // Opens the finished file through Recorder.open with a listener that always
                    // returns true; any exception here is reported as a write error.
                    Recorder.open(outPath,
                            new Recorder.Listener() {
                                public boolean onProgress(double fractionComplete) {
                                    return true;
                                }
                            });
                } catch (final Exception e1) {
                    progressDialog.dismiss();
                    e1.printStackTrace();
                    errorText = e1.toString();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showResult(e1, getResources().getText(R.string.write_error));
                        }
                    };
                    handler.post(runnable);
                    return;
                }
                // On success the spinner is closed and the path and rounded duration go to
                // addToMediaStore on the main thread.
                progressDialog.dismiss();
                final String finalOutPath = outPath;
                Runnable runnable = new Runnable() {
                    public void run() {
                        addToMediaStore(title, finalOutPath, finalDurationMs);
                    }
                };
                handler.post(runnable);
            }
        };
        saveThread.start();
    }

    private void addToMediaStore(CharSequence title, final String outPath, int durationMs ) {
        final Uri uri;
        File outFile = new File(outPath);
        long fileSize = outFile.length();

        // Reject files too small to be valid audio
        if (fileSize <= 512) {
            // Files of 512 bytes or fewer are deleted and a failure alert is shown; the activity
            // stays open.
            outFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        // Create the database record, pointing to the existing file path
        final String mimeType;
        // MIME type follows the extension that makeOutputPath gave the file.
        if (outPath.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm";
        } else if (outPath.endsWith(".wav")) {
            mimeType = "audio/wav";
        } else {
            // This is currently unreachable, except if someone manually codes
            // a different extension like .ogg or .3gpp - in which case they
            // need to put themselves in here
            mimeType = "audio/mpeg";
        }

        // Concatenating with an empty string turns the CharSequence resource into a String.
        String artist = "" + getResources().getText(R.string.artist_name);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        // Each of these flags is true only when outputType equals that kind.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, outputType == RingdroidEditActivity.KIND_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, outputType == RingdroidEditActivity.KIND_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, outputType == RingdroidEditActivity.KIND_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, outputType == RingdroidEditActivity.KIND_MUSIC);

        //Insert it into the database
        uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(outPath), values);
        setResult(RESULT_OK, new Intent().setData(uri));

        // Music and alarm just toast and close; notification asks whether to make the file the
        // default notification sound; every other kind opens RingtoneChooserDialog.
        if (outputType == RingdroidEditActivity.KIND_MUSIC || outputType == RingdroidEditActivity.KIND_ALARM) {
            Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
            finish();
        } else if (outputType == RingdroidEditActivity.KIND_NOTIFICATION) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_success)
                    .setMessage(R.string.set_default_notification)
                    .setPositiveButton(R.string.alert_yes_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Yes sets the new file as the default notification sound; both
                            // answers then close the activity.
                            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, uri);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.alert_no_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // RingtoneChooserDialog reports the tapped button id in msg.arg1: choose-contact opens
            // ChooseContactActivity with the uri as a string and returns without finishing,
            // make-default sets the default ringtone, toasts and falls through to finish, and any
            // other id just finishes.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.arg1) {
                        case R.id.button_choose_contact: {
                            startActivity(new Intent(RecordActivity.this, ChooseContactActivity.class).putExtra(RingdroidConstants.SONG_URI, String.valueOf(uri)));
                            return;
                        }
                        case R.id.button_make_default: {
                            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
                            Toast.makeText(getApplicationContext(), R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    finish();
                }
            };
            new RingtoneChooserDialog(this, Message.obtain(handler)).show();
        }
    }

    /**
     * Resolves the string resource and delegates to showResult.
     */
    private void showError(Exception e, int strId) {
        showResult(e, getResources().getText(strId));
    }

    /**
     * A non-null exception marks failure: it logs an error, uses the failure title and sets
     * RESULT_CANCELED; a null one logs success. Either way, OK finishes the activity.
     */
    private void showResult(Exception e, CharSequence message) {
        CharSequence title;
        if (e != null) {
            Log.e("Ringdroid", "Error: " + message);
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.v("Ringdroid", "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Background art comes from the music service's current song when it is running, otherwise
     * from the queue entry at the saved song position. Both paths blur the album art at scale 0.04
     * and radius 3 off the main thread, store it in background, then call toggleBackground.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadBackground() {
        if (app.isRunning()) {
            currentSong = app.getMusicService().getCurrentSong();
            // No current song, or the same song as the last load, means nothing to reload.
            if (currentSong == null || lastSongId == currentSong.id)
                return;
            lastSongId = currentSong.id;
            final int radius = 3;
            final float scale = 0.04f;
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    Uri uri = MediaUtils.getAlbumArtUri(currentSong.id);
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                        return BitmapBlur.blur(bitmap, scale, radius);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    background = bitmap;
                    toggleBackground();
                }
            }.execute();

        } else {
            try {
                final int radius = 3;
                final float scale = 0.04f;
                new AsyncTask<Void, Void, Bitmap>() {
                    int position;
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        try {
                            // The whole lookup sits inside the try, so an empty queue or an
                            // out-of-range saved position ends in the catch and yields null.
                            playlist = app.getMusicLibrary().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // The same song as the last load yields null without reading its art.
                            if (lastSongId == playlist.get(position).id)
                                return null;
                            lastSongId = playlist.get(position).id;
                            Uri uri = MediaUtils.getAlbumArtUri(playlist.get(position).id);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                            return BitmapBlur.blur(bitmap, scale, radius);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        background = bitmap;
                        toggleBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void save() {
        // The Handler belongs to the calling main thread; when the message arrives, it copies arg1
        // into outputType and calls saveRecording with the name from obj.
        saveMessage = Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                CharSequence title = (CharSequence) msg.obj;
                if (title.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please Input name", Toast.LENGTH_SHORT).show();
                } else {
                    outputType = msg.arg1;
                    saveRecording(title);
                }
            }
        });
        saveMessage.obj = nameAudio.getText();
        // matches("") is true only for an empty string, so a name of spaces passes here;
        // makeOutputPath later drops every character that is not a letter or digit.
        if (nameAudio.getText().toString().matches("")) {
            Toast.makeText(this, "Please enter a name", Toast.LENGTH_SHORT).show();
        } else {
            saveMessage.arg1 = selectedType;
            // 5 means no type has been tapped yet; otherwise sendToTarget queues the message to
            // the Handler above.
            if (saveMessage.arg1 == 5) {
                Toast.makeText(getApplicationContext(), "Please choose type audio", Toast.LENGTH_SHORT).show();
            } else saveMessage.sendToTarget();
        }
    }

    /**
     * Puts the new background on bgMain and fades bgSub out, hiding it when the animation ends;
     * with no bitmap, bgMain gets the solid main colour and firstBackground is cleared.
     */
    Runnable showMainBackground = new Runnable() {
        @Override
        public void run() {
            if (background == null) {
                firstBackground = false;
                bgMain.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgMain.setImageResource(0);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }
                });
                bgSub.startAnimation(animation);
            } else {
                bgMain.clearColorFilter();
                bgMain.setImageBitmap(background);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }
                });
                try {
                    bgSub.startAnimation(animation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Puts the new background on bgSub and fades it in over bgMain. The very first bitmap is shown
     * at once without animation, and with no bitmap bgSub gets the solid main colour.
     */
    Runnable showSubBackground = new Runnable() {
        @Override
        public void run() {
            if (background == null) {
                firstBackground = false;
                bgSub.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgSub.setImageResource(0);
            } else {
                if (firstBackground) {
                    firstBackground = false;
                    bgSub.setImageBitmap(background);
                    bgSub.setVisibility(View.VISIBLE);
                    return;
                } else {
                    bgSub.clearColorFilter();
                    bgSub.setImageBitmap(background);
                }
            }
            bgSub.setVisibility(View.VISIBLE);
            bgSub.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main));
        }
    };

    /**
     * Resets all four type labels to the unselected colour before one is highlighted.
     */
    private void clearTypeHighlights() {
        textM.setBackgroundColor(getResources().getColor(R.color.transparent3));
        textR.setBackgroundColor(getResources().getColor(R.color.transparent3));
        textA.setBackgroundColor(getResources().getColor(R.color.transparent3));
        textN.setBackgroundColor(getResources().getColor(R.color.transparent3));
    }

    private void startRecording() {
        // Wall-clock start paired with stopTime for the saved length, separate from nowMillis,
        // which only throttles the timer.
        startTime = System.currentTimeMillis();
        recordedFile = null;
        tempPath = null;
        lastPath = null;
        lastUpdate = nowMillis();
        recording = true;
        cancelled = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.progress_dialog_recording));
        // Cancelable, so the dialog can also close without either button, e.g. with the back key.
        // That counts as Cancel.
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> {
            recording = false;
            cancelled = true;
        });
        // Cancel clears recording and sets cancelled, so the recording thread finishes the
        // activity instead of keeping the take.
        builder.setNegativeButton(
                getResources().getText(R.string.progress_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        recording = false;
                        cancelled = true;
                    }
                });
        // Stop clears recording without cancelling and records stopTime; the label uses integer
        // seconds, so 4250 ms shows "Time: 4 s".
        builder.setPositiveButton(
                getResources().getText(R.string.progress_dialog_stop),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        recording = false;
                        stopTime = System.currentTimeMillis();
                        timeRecord.setText("Time: " + (int) (stopTime - startTime) / 1000 + " s");
                    }
                });
        builder.setView(getLayoutInflater().inflate(R.layout.record_audio, null));

        recordDialog = builder.show();
        // Looked up after show(), when the dialog's inflated content can be searched.
        timerText = recordDialog.findViewById(R.id.record_audio_timer);
        final Recorder.Listener listener = new Recorder.Listener() {
            public boolean onProgress(double elapsedSeconds) {
                long now = nowMillis();
                // Posts at most one timer update per 5 ms window, but returns the current flag on
                // every call.
                if (now - lastUpdate > 5) {
                    currentSeconds = elapsedSeconds;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // For 75.5 s this gives minutes 1 and seconds 15.5, shown as
                            // "1:15.50"; %05.2f zero-pads the seconds to five characters.
                            int minutes = (int) (currentSeconds / 60.0);
                            float seconds = (float) (currentSeconds - minutes * 60);
                            timerText.setText(String.format("%d:%05.2f", minutes, seconds));
                        }
                    });
                    lastUpdate = now;
                }

                return recording;
            }
        };

        // Recorder.startRecording runs on this thread with the listener; after it returns, the
        // dialog is dismissed, and a null recorder or an exception is reported as a record error
        // through handler.
        recordThread = new Thread() {
            public void run() {
                try {
                    recorder = Recorder.startRecording(listener);
                    if (recorder == null) {
                        recordDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showResult(new Exception(), getResources().getText(R.string.record_error));
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                } catch (final Exception e) {
                    recordDialog.dismiss();
                    e.printStackTrace();
                    errorText = e.toString();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showResult(e, getResources().getText(R.string.record_error));
                        }
                    };
                    handler.post(runnable);
                    return;
                }

                recordDialog.dismiss();
                // A cancelled take closes the activity; otherwise recorder stays set so save() can
                // write it.
                if (cancelled) {
                    finish();
                } else {
                    Runnable runnable = new Runnable() {
                        public void run() {
                        }
                    };
                    handler.post(runnable);
                }
            }
        };
        recordThread.start();
    }

    /**
     * Milliseconds from the monotonic nanoTime clock, so wall-clock changes cannot upset the
     * throttling in the listener.
     */
    private long nowMillis() {
        return System.nanoTime() / 1000000;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest frame; for example 1.0 s at 8000 Hz with
     * 1024 samples per frame gives 7.8125 + 0.5, which becomes 8.
     */
    public int secondsToFrame(double seconds, int sampleRate,
                              int samplesPerFrame) {
        return (int) (1.0 * seconds * sampleRate / samplesPerFrame + 0.5);
    }

    /**
     * True means the next toggle sends the background to bgSub, false sends it to bgMain.
     */
    private boolean bgToggle = true;
    /**
     * True until the first background is shown, letting the first bitmap appear on bgSub without a
     * fade.
     */
    private boolean firstBackground = true;

    /**
     * Alternates the two show runnables so each new background goes to the view not currently on
     * top; removeCallbacks drops a still-queued post of the same runnable first.
     */
    public void toggleBackground() {
        if (bgToggle) {
            bgToggle = false;
            handler.removeCallbacks(showSubBackground);
            handler.post(showSubBackground);
        } else {
            bgToggle = true;
            handler.removeCallbacks(showMainBackground);
            handler.post(showMainBackground);
        }
    }

    @Override
    public void onBackPressed() {
        // loadAd runs before the default back handling; the toolbar's up arrow also ends up here.
        adBanner.loadAd();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        TextView textView;
        Drawable drawable;
        switch (v.getId()) {
            case R.id.textM:
                clearTypeHighlights();
                selectedType = RingdroidEditActivity.KIND_MUSIC;
                textView = textM;
                drawable = getResources().getDrawable(R.drawable.button_bg);
                break;
            case R.id.textR:
                clearTypeHighlights();
                selectedType = RingdroidEditActivity.KIND_RINGTONE;
                textView = textR;
                drawable = getResources().getDrawable(R.drawable.button_bg_tim);
                break;
            case R.id.textA:
                clearTypeHighlights();
                selectedType = RingdroidEditActivity.KIND_ALARM;
                textView = textA;
                drawable = getResources().getDrawable(R.drawable.button_bg);
                break;
            case R.id.textN:
                clearTypeHighlights();
                selectedType = RingdroidEditActivity.KIND_NOTIFICATION;
                textView = textN;
                drawable = getResources().getDrawable(R.drawable.button_bg_tim);
                break;
            case R.id.button_save:
                // save() runs only when storage can be accessed; otherwise the tap does nothing
                // here.
                if (MediaUtils.canAccessStorage(this))
                    save();
                return;
            case R.id.btn_record:
                if (Permissions.check(this))
                    startRecording();
                return;
            default:
                return;
        }
        // Reached only from the four type cases, each of which assigns both textView and drawable.
        textView.setBackground(drawable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the content draw under the system bars, together with the immersive flags set on
        // the decor view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        setContentView(R.layout.record_activity);
        app = (Common) getApplicationContext();
        // Must exist before loadBackground and any recording or saving, since all of them post to
        // it.
        handler = new Handler();
        bgMain = findViewById(R.id.bg_main);
        bgSub = findViewById(R.id.bg_sub);

        /* Toolbar setup */
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_record);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The up arrow is routed through onBackPressed, so it also triggers loadAd.
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        btnRecord = findViewById(R.id.btn_record);
        textM = findViewById(R.id.textM);
        textR = findViewById(R.id.textR);
        textA = findViewById(R.id.textA);
        textN = findViewById(R.id.textN);
        nameAudio = findViewById(R.id.name_audio);
        buttonSave = findViewById(R.id.button_save);
        timeRecord = findViewById(R.id.time_record);

        textM.setOnClickListener(this);
        textR.setOnClickListener(this);
        textA.setOnClickListener(this);
        textN.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
        btnRecord.setOnClickListener(this);

        adBanner.initialize(this);
        // Runs last, once the handler and both background views are in place, because its
        // callbacks use them.
        loadBackground();
    }

}
