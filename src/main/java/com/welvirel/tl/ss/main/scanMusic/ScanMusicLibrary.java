/*
 * An activity that shows a blurred album-cover background behind two options: one closes the
 * screen and broadcasts a restart request, the other picks a scan setting stored in Preferences.
 * onCreate sets up the window, toolbar and rows, then calls loadAlbumArt, which loads and blurs a
 * cover on a background task and passes it to swapBackground through the shared albumArt field.
 * swapBackground uses toggle to post fadeInRunnable and fadeOutRunnable in turn on the main-thread
 * handler, and both read albumArt and firstFrame. activityHelper is bound in onCreate and detached
 * on back or when the rebuild row is tapped.
 */
package com.welvirel.tl.ss.main.scanMusic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.support.activity.helper.ActivityHelper;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

@SuppressLint("Registered")
public class ScanMusicLibrary extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate by casting the application context; it supplies the music service, its
     * running state and the library queue.
     */
    private Common app;
    /**
     * True means the next swapBackground call posts fadeInRunnable; each call flips it, so calls
     * alternate between fading in and fading out.
     */
    private boolean toggle = true;

    /**
     * Queue read on the background thread when the service is not running, indexed by the saved
     * CURRENT_SONG_POSITION.
     */
    private ArrayList<Song> songs;
    private Song currentSong;
    private ImageView bgMain;
    private ImageView bgSub;

    /**
     * Latest blurred cover handed from onPostExecute to the runnables; null when loading failed,
     * which makes them show the solid main color instead.
     */
    private Bitmap albumArt;
    private Handler handler;
    /**
     * Album id of the last cover requested; it starts at 0, and a cover is loaded only when the
     * song's album id differs from it.
     */
    private long lastAlbumId;
    /**
     * Lets the first fade-in that has a cover show it at once without animation; cleared after the
     * first fade-in, or by either runnable when there is no cover.
     */
    private boolean firstFrame = true;

    private Toolbar toolbar;

    private ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Builds the scan-setting dialog by hand: five rows each map to one stored value (check1 to 0,
     * then 3, 5, 10, 20), and each row click checks its own button and unchecks the other four.
     */
    private void showFrequencyDialog() {
        View view = View.inflate(getApplicationContext(), R.layout.dialog_scan_music, null);
        final RadioButton num1 = view.findViewById(R.id.check1);
        final RadioButton num3 = view.findViewById(R.id.check3);
        final RadioButton num5 = view.findViewById(R.id.check5);
        final RadioButton num10 = view.findViewById(R.id.check10);
        final RadioButton num20 = view.findViewById(R.id.check20);

        final LinearLayout num_1 = view.findViewById(R.id.num_1);
        final LinearLayout num_3 = view.findViewById(R.id.num_3);
        final LinearLayout num_5 = view.findViewById(R.id.num_5);
        final LinearLayout num_10 = view.findViewById(R.id.num_10);
        final LinearLayout num_20 = view.findViewById(R.id.num_20);

        // Unset defaults to 3; a stored value that is not one of the five leaves every button
        // unchecked.
        int set = Preferences.getInstance().getInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 3);
        if (set == 0) num1.setChecked(true);
        else if (set == 3) num3.setChecked(true);
        else if (set == 5) num5.setChecked(true);
        else if (set == 10) num10.setChecked(true);
        else if (set == 20) num20.setChecked(true);
        // Unchecks the other four by hand so that only one choice stays checked.
        num_1.setOnClickListener(row -> {
            num1.setChecked(true);
            num3.setChecked(false);
            num5.setChecked(false);
            num10.setChecked(false);
            num20.setChecked(false);
        });
        num_3.setOnClickListener(row -> {
            num1.setChecked(false);
            num3.setChecked(true);
            num5.setChecked(false);
            num10.setChecked(false);
            num20.setChecked(false);
        });
        num_5.setOnClickListener(row -> {
            num1.setChecked(false);
            num3.setChecked(false);
            num5.setChecked(true);
            num10.setChecked(false);
            num20.setChecked(false);
        });
        num_10.setOnClickListener(row -> {
            num1.setChecked(false);
            num3.setChecked(false);
            num5.setChecked(false);
            num10.setChecked(true);
            num20.setChecked(false);
        });
        num_20.setOnClickListener(row -> {
            num1.setChecked(false);
            num3.setChecked(false);
            num5.setChecked(false);
            num10.setChecked(false);
            num20.setChecked(true);
        });
        AlertDialog.Builder builder = new
                AlertDialog.Builder(ScanMusicLibrary.this);
        builder.setView(view);
        builder.setNegativeButton("Cancel"
                , (dialog, id) -> dialog.dismiss());

        builder.setPositiveButton("Ok"
                , (dialog, whichButton) -> {
                    // First checked button wins; if none is checked, no value is written, but
                    // LAUNCH_COUNT below is still reset.
                    if (num1.isChecked())
                        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 0);
                    else if (num3.isChecked())
                        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 3);
                    else if (num5.isChecked())
                        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 5);
                    else if (num10.isChecked())
                        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 10);
                    else if (num20.isChecked())
                        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 20);
                    // Reset every time Ok is pressed, even when the chosen value is unchanged.
                    Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_COUNT, 0);
                    dialog.dismiss();
                });

        // The dialog created here is discarded; show() builds and shows its own.
        builder.create();
        builder.show();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadAlbumArt() {
        if (app.isRunning()) {
            currentSong = app.getMusicService().getCurrentSong();
            // No task is started when there is no current song or its album matches lastAlbumId,
            // so the background stays as it is.
            if (currentSong != null)
                if (lastAlbumId != currentSong.albumId) {
                    lastAlbumId = currentSong.albumId;
                    new AsyncTask<Void, Void, Bitmap>() {

                        // Blur settings passed to BitmapBlur.blur together with the decoded cover.
                        int blurRadius = 3;
                        float scale = 0.04F;

                        @Override
                        protected Bitmap doInBackground(Void... voids) {

                            Bitmap bitmap = null;
                            Uri uri = MediaUtils.getAlbumArtUri(currentSong.albumId);
                            try {
                                // Any failure, such as a song with no cover, returns null, which
                                // onPostExecute turns into the solid-color background.
                                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                                bitmap = BitmapBlur.blur(bitmap, scale, blurRadius);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                            return bitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            // Runs on the main thread, so albumArt is set before swapBackground
                            // posts a runnable that reads it.
                            albumArt = bitmap;
                            swapBackground();
                        }
                    }.execute();
                }
        } else {
            // Service not running: the queue and saved position are read on the background thread,
            // with position 0 by default.
            try {
                new AsyncTask<Void, Void, Bitmap>() {

                    int blurRadius = 3;
                    float scale = 0.04F;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {

                        Bitmap bitmap = null;
                        try {
                            songs = app.getMusicLibrary().getQueue();

                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // When the album matches lastAlbumId, bitmap stays null, so
                            // onPostExecute still runs and shows the color background. An empty
                            // queue or out-of-range position throws here and also yields null.
                            if (lastAlbumId != songs.get(position).albumId) {
                                lastAlbumId = songs.get(position).albumId;
                                Uri uri = MediaUtils.getAlbumArtUri(songs.get(position).albumId);
                                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                                bitmap = BitmapBlur.blur(bitmap, scale, blurRadius);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        albumArt = bitmap;
                        swapBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //region Animation

    Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstFrame = false;
                bgSub.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                // The very first cover is shown at once with no animation; the early return skips
                // the fade-in below.
                if (firstFrame) {
                    firstFrame = false;
                    bgSub.setImageBitmap(albumArt);
                    bgSub.setVisibility(View.VISIBLE);
                    return;
                }
                bgSub.clearColorFilter();
                bgSub.setImageBitmap(albumArt);
            }

            bgSub.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            bgSub.startAnimation(animation);
        }
    };

    /**
     * Puts the new cover, or the main color, on bgMain, then fades bgSub out and hides it when the
     * animation ends, so bgMain shows through.
     */
    Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            Animation animation;
            if (albumArt == null) {
                firstFrame = false;
                bgMain.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bgSub.startAnimation(animation);
                // The return stops the second fade-out below from also running on bgSub.
                return;
            } else {
                bgMain.clearColorFilter();
                bgMain.setImageBitmap(albumArt);
            }
            animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bgSub.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            try {
                bgSub.startAnimation(animation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Alternates fades so the two image views trade roles. For example, the first call with toggle
     * true posts fadeIn and sets toggle false, and the next posts fadeOut. removeCallbacks first
     * drops a still-pending post of the same runnable, so it runs once.
     */
    public void swapBackground() {
        if (toggle) {
            toggle = false;
            handler.removeCallbacks(fadeInRunnable);
            handler.post(fadeInRunnable);
        } else {
            toggle = true;

            handler.removeCallbacks(fadeOutRunnable);
            handler.post(fadeOutRunnable);
        }


    }

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_music);
        activityHelper.bindContext(getApplicationContext());
        // Lets the layout draw under the system bars so the blurred background fills the whole
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // This cast requires the app's Application class to be Common; otherwise a
        // ClassCastException is thrown here.
        app = (Common) getApplicationContext();
        // Must exist before loadAlbumArt, because onPostExecute calls swapBackground, which posts
        // to it.
        handler = new Handler();
        bgMain = findViewById(R.id.bg_main);
        bgSub = findViewById(R.id.bg_sub);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar was given the toolbar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.scan_music_title);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Routed through onBackPressed so that the toolbar arrow also detaches activityHelper.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        LinearLayout buildLibLayout = findViewById(R.id.build_lib_layout);
        LinearLayout frequencyLayout = findViewById(R.id.scan_frequency);
        buildLibLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases activityHelper and closes this screen first, then asks for a restart
                // through the ACTION_RESTART_APP broadcast.
                activityHelper.detach();
                finish();
                Intent restartIntent = new Intent();
                restartIntent.setAction("ACTION_RESTART_APP");
                sendBroadcast(restartIntent);
            }
        });
        frequencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a new dialog on each tap; the choice is saved only when Ok is pressed.
                showFrequencyDialog();
            }
        });

        // Called once per creation; onPostExecute calls swapBackground, which posts the first
        // fade.
        loadAlbumArt();
    }


    /**
     * Goes through onBackPressed so the toolbar's back arrow also releases activityHelper.
     */
    private void onNavigationClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Releases what activityHelper.bindContext set up in onCreate before the activity is finished.
        activityHelper.detach();
        // Detach comes first so the helper is released even though super finishes the activity.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

    }

}
