/*
 * Shows a searchable list of device songs fetched through SongQuery and starts the edit screen for
 * a chosen item, or the recording editor. onCreate checks the external storage state, then builds
 * the toolbar, a RecyclerView whose SongAdapter shares the items list, and an artwork load in the
 * background. onResume, the storage permission result and search text all refill that list by
 * querying again. The blurred artwork of the playing or queued song cross-fades between two
 * stacked ImageViews: toggleBackground flips mainVisible and posts one of two Runnables on the
 * handler, and both Runnables read blurredBitmap and firstBackground. Each permission result
 * resumes the action that needed it.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.cutter.adapter.SongAdapter;
import com.welvirel.tl.ss.music.cutter.model.SongItem;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.RingdroidConstants;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.SongQuery;
import com.welvirel.tl.ss.music.songCutter.Views.FastScroller;
import com.welvirel.tl.ss.music.support.activity.helper.ActivityHelper;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.Preferences.PrefKey;
import com.welvirel.tl.sspro.music.songCutter.Ringdroid.Permissions;
import com.welvirel.tl.sspro.music.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RingdroidSelectActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private ImageView mainBackground, subBackground;
    private Bitmap blurredBitmap;
    private Song currentSong;
    /**
     * Id of the song whose artwork was last requested; both loaders compare against it so an
     * unchanged song is not loaded twice. It starts at 0.
     */
    private long lastSongId;
    private Common commonApp;
    private Handler handler;
    private ArrayList<Song> songs;
    private SearchView searchView;
    private ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Tracks which background view is in front; only toggleBackground flips it, choosing whether
     * the next bitmap fades in on the sub view or lands on the main view.
     */
    private boolean mainVisible = true;
    /**
     * Stays true until the first bitmap or fallback color is shown, so the very first bitmap
     * appears on the sub view at once instead of fading in.
     */
    private boolean firstBackground = true;
    /**
     * Item position that the contacts permission result (request code 47) passes to
     * openContactChooser once access is granted.
     */
    public int selectedPosition;
    private RecyclerView recyclerView;
    private SongAdapter adapter;
    /**
     * The one list the adapter was built with; loadSongs and onQueryTextChange clear and refill it
     * in place and then pass it to updateItems again.
     */
    private ArrayList<SongItem> items;

    private Button allowButton;
    private LinearLayout permissionMessageLayout;
    private FastScroller fastScroller;
    private Context context;

    private Toolbar toolbar;

    /**
     * Passes the literal "record" as FILE_PATH instead of a file path, and uses request code 1 so
     * onActivityResult can relay the editor's result. A failure to start is only logged.
     */
    private void startRecordEditor() {
        try {
            Intent intent = new Intent(RingdroidSelectActivity.this, RingdroidEditActivity.class);
            intent.putExtra("FILE_PATH", "record");

            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    /**
     * The dialog cannot be cancelled and its only button finishes the activity, so after a storage
     * error the screen is never usable.
     */
    private void showErrorDialog(CharSequence message) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Sends the item's path and id to the editor; position must be a valid index into items.
     * startActivity is used here, so unlike the record editor no result comes back.
     */
    public void openEditor(int position) {
        Intent intent = new Intent(context, RingdroidEditActivity.class);
        intent.putExtra("FILE_PATH", items.get(position).path);
        intent.putExtra("AUDIO_ID", items.get(position).id);
        startActivity(intent);
    }

    // Loads the artwork of the current (or last played) song as a blurred background.
    @SuppressLint("StaticFieldLeak")
    private void loadBackgroundImage() {
        // With the music service running the current song comes from the service; otherwise it
        // comes from the library queue and the saved position.
        if (commonApp.isRunning()) {
            currentSong = commonApp.getMusicService().getCurrentSong();
            // A missing song or an unchanged id skips the load entirely, so no toggle happens
            // either.
            if (currentSong != null && lastSongId != currentSong.id) {
                lastSongId = currentSong.id;
                new AsyncTask<Void, Void, Bitmap>() {
                    int radius = 3;
                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Uri uri = MediaUtils.getArtworkUri(currentSong.id);
                        Bitmap originalBitmap;
                        try {
                            // A failed artwork read returns null, and onPostExecute still toggles,
                            // so the fallback color is shown instead.
                            originalBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                        return BitmapBlur.blur(originalBitmap, scale, radius);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        blurredBitmap = bitmap;
                        // Runs on the main thread after the load, so each completed load flips the
                        // visible background exactly once.
                        toggleBackground();
                    }
                }.execute();
            }
        } else {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int position;
                    int radius = 3;
                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            // Runs on the background thread and writes songs and lastSongId from
                            // there.
                            songs = commonApp.getMusicLibrary().getQueue();
                            position = Preferences.getInstance().getInt(PrefKey.CURRENT_SONG_POSITION, 0);
                            // The saved position defaults to 0; an empty queue or an out-of-range
                            // position throws, which the catch turns into null. An unchanged id
                            // also returns null, and onPostExecute then still toggles and shows
                            // the fallback color.
                            if (lastSongId != songs.get(position).id) {
                                lastSongId = songs.get(position).id;
                                Uri uri = MediaUtils.getArtworkUri(songs.get(position).id);
                                Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                                return BitmapBlur.blur(originalBitmap, scale, radius);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        blurredBitmap = bitmap;
                        toggleBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Fades the sub background in with the current bitmap (or the main color when there is none).
    Runnable showSubBackgroundTask = new Runnable() {
        @Override
        public void run() {
            // No bitmap means the main color is shown and any previous image is cleared from the
            // sub view.
            if (blurredBitmap == null) {
                firstBackground = false;
                subBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                subBackground.setImageResource(0);
            } else {
                // The first bitmap is placed directly, skipping the fade animation below, and
                // marks later bitmaps to fade in.
                if (firstBackground) {
                    firstBackground = false;
                    subBackground.setImageBitmap(blurredBitmap);
                    subBackground.setVisibility(View.VISIBLE);
                    return;
                }
                // Clears any color filter before showing the new bitmap, so it is drawn
                // unfiltered.
                subBackground.clearColorFilter();
                subBackground.setImageBitmap(blurredBitmap);
            }
            subBackground.setVisibility(View.VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            subBackground.startAnimation(fadeInAnimation);
        }
    };

    // Puts the bitmap on the main background and fades the sub background out over it.
    Runnable hideBackgroundTask = new Runnable() {
        @Override
        public void run() {
            Animation fadeOutAnimation;
            Animation.AnimationListener animationListener;
            // The main view gets the new content underneath first, then the sub view fades out to
            // reveal it.
            if (blurredBitmap == null) {
                firstBackground = false;
                mainBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                mainBackground.setImageResource(0);
                fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Making the sub view invisible when the fade ends keeps the main view
                        // showing afterwards.
                        subBackground.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
            } else {
                mainBackground.clearColorFilter();
                // The bitmap goes on the main view before the sub view fades out, so the change is
                // a cross-fade rather than a blank gap.
                mainBackground.setImageBitmap(blurredBitmap);
                fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
            }
            // Both branches differ only in the main view's content; either way the sub view fades
            // out and is hidden.
            fadeOutAnimation.setAnimationListener(animationListener);
            subBackground.startAnimation(fadeOutAnimation);
        }
    };

    /**
     * Chooses the MediaStore table by the item's volume: EXTERNAL gives the external audio URI,
     * while INTERNAL and any other value give the internal one. The key is always SONG_URI and the
     * method always returns true. For an external item with id "42" the extra is the external
     * audio content URI with 42 appended.
     */
    private boolean openContactChooser(int position) {
        Intent contactChooser = new Intent(this, ChooseContactActivity.class);

        String extraKey;
        Uri songUri;

        if (items.get(position).volume.equalsIgnoreCase(RingdroidConstants.INTERNAL)) {
            extraKey = RingdroidConstants.SONG_URI;
            songUri = getInternalAudioUri(position);
        } else if (items.get(position).volume.equalsIgnoreCase(RingdroidConstants.EXTERNAL)) {
            extraKey = RingdroidConstants.SONG_URI;
            songUri = getExternalAudioUri(position);
        } else {
            extraKey = RingdroidConstants.SONG_URI;
            songUri = getInternalAudioUri(position);
        }
        contactChooser.putExtra(extraKey, String.valueOf(songUri));
        startActivity(contactChooser);
        return true;
    }

    private Uri getExternalAudioUri(int position) {
        // Long.parseLong throws NumberFormatException if the item id is not numeric.
        return ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(items.get(position).id));
    }

    private Uri getInternalAudioUri(int position) {
        return ContentUris.withAppendedId(
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                Long.parseLong(items.get(position).id));
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void loadSongs() {
        // A null filter returns every song; onQueryTextChange uses the same query with the typed
        // text.
        items.clear();
        items.addAll(SongQuery.querySongs(getApplicationContext(), false, null));
        adapter.updateItems(items);
    }

    public void toggleBackground() {
        // Each call alternates between the two Runnables: sub view in, then main view updated and
        // sub view out. removeCallbacks drops a pending run of the same task, so it is never
        // queued twice.
        if (mainVisible) {
            mainVisible = false;
            handler.removeCallbacks(showSubBackgroundTask);
            handler.post(showSubBackgroundTask);
        } else {
            mainVisible = true;
            handler.removeCallbacks(hideBackgroundTask);
            handler.post(hideBackgroundTask);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false so the search view keeps its default submit handling; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change in the search text runs a fresh query with that text and replaces the whole
        // list.
        items.clear();
        items.addAll(SongQuery.querySongs(getApplicationContext(), false, newText));
        adapter.updateItems(items);
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the record editor, is handled. A successful result is passed on
        // unchanged as this activity's own result; this activity is not finished. Any other result
        // is ignored.
        switch (requestCode) {
            case 1: {
                if (resultCode != RESULT_OK) {
                    return;
                }
                setResult(RESULT_OK, data);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Detaches the helper before the default back handling closes the screen.
        activityHelper.detach();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Lets content draw behind the system bars; the navigation bar height is added back below
        // as a bottom margin on the list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        context = getApplicationContext();
        // Each storage problem (read-only, shared or not mounted) shows the finishing dialog and
        // returns before setContentView, leaving items null, which onResume checks.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showErrorDialog(getResources().getText(R.string.sdcard_readonly));
            return;
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showErrorDialog(getResources().getText(R.string.sdcard_shared));
            return;
        } else if (!status.equals(Environment.MEDIA_MOUNTED)) {
            showErrorDialog(getResources().getText(R.string.no_sdcard));
            return;
        }

        setContentView(R.layout.media_select);

        permissionMessageLayout = findViewById(R.id.permission_message_layout);
        allowButton = findViewById(R.id.button_allow);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Song cutter");
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));


        mainBackground = findViewById(R.id.bg_main);
        subBackground = findViewById(R.id.bg_sub);
        // The cast requires the application object to be a Common instance and fails otherwise.
        commonApp = (Common) getApplicationContext();
        handler = new Handler();

        items = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view);
        fastScroller = findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        adapter = new SongAdapter(this, items);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);

        allowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Requests storage access with the flag set to true; the outcome arrives in
                // onRequestPermissionsResult under STORAGE_PERMISSION_REQUEST.
                SongQuery.checkStoragePermission(RingdroidSelectActivity.this, true);
            }
        });

        activityHelper.bindActivity(this);
        // Called only after the views and handler exist, since the load's callbacks post to the
        // handler and change both background views.
        loadBackgroundImage();
        int navBarHeight = ScreenUtils.getNavigationBarHeight(this);

        RelativeLayout.LayoutParams recyclerViewLayoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        recyclerViewLayoutParams.setMargins(0, 0, 0, navBarHeight);
        recyclerView.setLayoutParams(recyclerViewLayoutParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_options, menu);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Search is offered only when storage access is already granted; invalidateOptionsMenu
        // after a grant re-runs this method to show it.
        boolean visible = SongQuery.checkStoragePermission(this, false);
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        if (visible) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }

        // Keeps the search field expanded while clearing focus, so no keyboard opens when the menu
        // is built.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; returning false leaves every selection to default
        // handling.
        switch (item.getItemId()) {
            default:
                return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case SongQuery.STORAGE_PERMISSION_REQUEST: {
                // The map starts as granted and is then overwritten by the actual results. If the
                // permission is missing from the results the default granted value stays. With
                // results READ_EXTERNAL_STORAGE and DENIED the lookup is DENIED and nothing loads.
                // An empty grantResults, as after a cancelled request, changes nothing.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // On a grant the list is filled and shown, the permission message is hidden
                    // and the menu is rebuilt so search appears.
                    if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        loadSongs();
                        fastScroller.setVisibility(View.VISIBLE);
                        permissionMessageLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        invalidateOptionsMenu();
                    }
                }
                break;
            }
            // Request code 47 works the same way for contacts access and reopens the chooser for
            // selectedPosition.
            case 47: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        openContactChooser(selectedPosition);
                    }
                }
                break;
            }
            // The record request starts the recording editor once audio recording is granted.
            case Permissions.RECORD_REQUEST: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        startRecordEditor();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate and on every return to the screen, so the song list
        // is re-queried each time. After a storage error onCreate set up no list, and its dialog
        // finishes the activity.
        if (items == null) return;
        // Checks without asking again; a missing permission hides the list and scroller and shows
        // the message with the allow button instead.
        boolean permission = SongQuery.checkStoragePermission(this, false);
        if (permission) {
            loadSongs();
        } else {
            fastScroller.setVisibility(View.GONE);
            permissionMessageLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
