/*
 * Shows a list of add options over a blurred copy of the current song's album art. onCreate makes
 * the window draw under the system bars, reads the items from the intent and binds them to an
 * AddItemAdapter. Each onResume refreshes the background and reloads the device playlists into
 * that adapter, with both jobs running as AsyncTasks. The song id is taken from the music service
 * if it is running, or else from the library queue at the saved position. lastSongId is shared by
 * both branches so the same song's art is not blurred again.
 */
package com.welvirel.tl.ss.main.bottom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.model.BottomAddData;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.sspro.music.R;

import java.io.IOException;
import java.util.ArrayList;

public class AddOptionActivity extends AppCompatActivity {
    private Common app;
    private ArrayList<Song> songs;
    private Bitmap blurredBitmap;
    private RecyclerView addItemList;
    private ImageView backgroundView;
    /**
     * Starts at 0, so the first updateBackground call blurs art for any song whose id is not 0. In
     * the else branch it is read and written on the background thread.
     */
    private long lastSongId;
    private Song currentSong;
    private ArrayList<Song> addItems;
    private AddItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window extend under the status and navigation bars; the margin set further down
        // compensates for this.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Immersive, stable-layout mode with dark navigation bar icons so they stay visible on a
        // light bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(R.layout.activity_add_bottom);
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        app = (Common) getApplicationContext();

        backgroundView = findViewById(R.id.img_bg);
        addItemList = findViewById(R.id.list_add_item);
        int navigationBarHeight = ScreenUtils.getNavigationBarHeight(AddOptionActivity.this);
        // Adds a bottom margin equal to the navigation bar height so the list's last rows are not
        // drawn under that bar; with no bar (height 0) the layout is left as is.
        if (navigationBarHeight > 0) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addItemList.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, navigationBarHeight);
        }
        // If the extra is missing, the null data makes getItems throw, which is caught here;
        // addItems then stays null and the adapter is built with null.
        try {
            BottomAddData data = (BottomAddData) getIntent().getSerializableExtra("BOTTOM_ADD_DATA");
            addItems = data.getItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter = new AddItemAdapter(AddOptionActivity.this, addItems);
        addItemList.setAdapter(adapter);
        addItemList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }

    @SuppressLint("StaticFieldLeak")
    private void updateBackground() {
        if (app.isRunning()) {
            currentSong = app.getMusicService().getCurrentSong();
            // Skips all work when there is no current song or it is the same song as the last
            // blur; the id is recorded before loading, so a failed load is not retried for that
            // song.
            if (currentSong != null && lastSongId != currentSong.id) {
                lastSongId = currentSong.id;
                new AsyncTask<Void, Void, Bitmap>() {
                    // Same scale and radius as the else branch, passed straight to
                    // BitmapBlur.blur.
                    int radius = 3;
                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Uri albumArtUri = MediaUtils.getArtworkUri(currentSong.id);
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(AddOptionActivity.this.getApplicationContext().getContentResolver(), albumArtUri);
                            return BitmapBlur.blur(bitmap, scale, radius);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap blurredBitmap) {
                        super.onPostExecute(blurredBitmap);
                        if (blurredBitmap != null) {
                            AddOptionActivity.this.blurredBitmap = blurredBitmap;
                            backgroundView.setImageBitmap(blurredBitmap);
                        }
                    }
                }.execute();
            }
        } else {
            // The player is not running, so the song is taken from the library queue at the
            // position saved in Preferences (default 0).
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int radius = 3;
                    float scale = 0.04f;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            songs = app.getMusicLibrary().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // For example, with saved position 2 and the id at queue index 2 equal
                            // to lastSongId, this returns null and the background stays unchanged.
                            // An empty queue or out-of-range position throws and is caught below,
                            // also giving null.
                            if (lastSongId != songs.get(position).id) {
                                lastSongId = songs.get(position).id;
                                Uri albumArtUri = MediaUtils.getArtworkUri(songs.get(position).id);
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(AddOptionActivity.this.getApplicationContext().getContentResolver(), albumArtUri);
                                return BitmapBlur.blur(bitmap, scale, radius);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap blurredBitmap) {
                        super.onPostExecute(blurredBitmap);
                        if (blurredBitmap != null) {
                            AddOptionActivity.this.blurredBitmap = blurredBitmap;
                            backgroundView.setImageBitmap(blurredBitmap);
                        }
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBackground();
        // Reloaded on every resume, so playlists created while this screen was in the background
        // show up when it returns.
        new LoadPlaylistsTask(AddOptionActivity.this).execute();
    }

    @SuppressLint("StaticFieldLeak")
    class LoadPlaylistsTask extends AsyncTask<Void, Void, ArrayList<Playlist>> {

        private Cursor cursor;
        private Context mContext;
        private ArrayList<Playlist> playlists;

        LoadPlaylistsTask(Context context) {
            mContext = context;
            playlists = new ArrayList<>();
        }

        @Override
        protected ArrayList<Playlist> doInBackground(Void... voids) {
            try {
                // Reads go by index: 1 for the playlist id and 2 for the name, so changing this
                // order needs matching changes in the getLong and getString calls below.
                String[] projection = {
                        android.provider.BaseColumns._ID,
                        MediaStore.Audio.Playlists._ID,
                        MediaStore.Audio.Playlists.NAME,
                        MediaStore.Audio.Playlists.DATA
                };

                // No selection, so every external playlist is returned, sorted by name.
                cursor = mContext.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        MediaStore.Audio.Playlists.NAME);

                // moveToFirst is false for an empty result, leaving the list empty rather than
                // null.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Playlist playlist = new Playlist(cursor.getLong(1), cursor.getString(2));
                        playlists.add(playlist);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns the list built in the constructor, which is empty if the query failed
            // or found nothing.
            return playlists;
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> playlists) {
            super.onPostExecute(playlists);
            // Runs on the UI thread, so the adapter can update its rows directly.
            adapter.setPlaylists(playlists);
        }
    }
}
