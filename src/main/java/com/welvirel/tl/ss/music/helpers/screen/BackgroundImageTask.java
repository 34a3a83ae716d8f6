/*
 * Picks the current song, then decodes and blurs its album art off the UI thread. The result, or
 * the def4 drawable when there is none, is set on the ImageView on the UI thread. The activity and
 * view are held weakly so the task does not keep them alive; each step stops quietly if either has
 * been collected.
 */
package com.welvirel.tl.ss.music.helpers.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingActivity;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Default player background: the current song's album art, blurred off the UI thread. Without
 * art the built-in def4 image is shown.
 */
public class BackgroundImageTask extends AsyncTask<Void, Void, Bitmap> {

    private final WeakReference<NowPlayingActivity> activityReference;
    private final WeakReference<ImageView> imageReference;

    public BackgroundImageTask(NowPlayingActivity activity, ImageView imageView) {
        activityReference = new WeakReference<>(activity);
        imageReference = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        NowPlayingActivity activity = activityReference.get();
        // With the activity gone there is nothing to load; onPostExecute then shows the fallback
        // if the view still exists.
        if (activity == null) return null;
        Song song = currentSong(activity);
        if (song == null) return null;
        // try-with-resources closes the stream. Any failure to open or decode, such as missing
        // art, ends in the catch and the fallback image.
        try (InputStream stream = activity.getContentResolver().openInputStream(MediaUtils.getAlbumArtUri(song.albumId))) {
            Bitmap art = BitmapFactory.decodeStream(stream);
            return art == null ? null : BitmapBlur.blur(art, 0.1f, 20);
        } catch (Exception e) {
            return null;
        }
    }

    private Song currentSong(NowPlayingActivity activity) {
        Common common = (Common) activity.getApplicationContext();
        // While the service runs it decides the current song. Otherwise the stored queue position
        // is read against the activity's queueSongs.
        if (common.isRunning()) {
            return common.getMusicService().getCurrentSong();
        }
        int position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
        // The bounds check covers a stored position that no longer fits the queue.
        if (activity.queueSongs == null || position < 0 || position >= activity.queueSongs.size()) return null;
        return activity.queueSongs.get(position);
    }

    @Override
    protected void onPostExecute(Bitmap background) {
        ImageView imageView = imageReference.get();
        // If the view has been collected, the result is dropped.
        if (imageView == null) return;
        if (background != null) {
            imageView.setImageBitmap(background);
        } else {
            imageView.setImageResource(R.drawable.def4);
        }
    }
}
