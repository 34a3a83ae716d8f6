package com.welvirel.tl.ss.music.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.interfaces.SongListener;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.interfaces.OnSongDeletedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static MediaStore helpers: content uris of songs and album art, song searches, playlists,
 * sharing and ringtones, and the texts of the sleep timers.
 */
public class MediaUtils {

    public static final String FILE_PROVIDER_AUTHORITY = "com.welvirel.tl.sspro.music.fileprovider";

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * The album art of one song, by the song's id.
     */
    public static Uri getArtworkUri(long songId) {
        return Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
    }

    public static Uri getAudioUri(long songId) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
    }

    public static Uri toUri(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * Runtime permissions exist from Android 6 on; before that nothing has to be asked.
     */
    public static boolean canSkipPermissionRequest() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean canAccessStorage(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Seconds as m:ss, or h:mm:ss from one hour on; negative values count as zero.
     */
    public static String formatTime(Context context, int seconds) {
        int total = Math.max(seconds, 0);
        int hours = total / 3600;
        int minutes = total / 60 % 60;
        int secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.getDefault(), "%d:%02d", minutes, secs);
    }

    /**
     * The set-minutes sleep dialog of the screens that run their own countdown: its title follows
     * the bar, and OK hands the chosen minutes to onMinutes.
     */
    public static void showSetTimerDialog(Activity activity, Consumer<Integer> onMinutes) {
        View setTimeView = activity.getLayoutInflater().inflate(R.layout.dialog_set_timer, null);
        SeekBar minutesBar = setTimeView.findViewById(R.id.seekbar_set_time_sleep);
        TextView title = setTimeView.findViewById(R.id.title);
        minutesBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                title.setText("Set time pause: " + progress + " min");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(setTimeView);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onMinutes.accept(minutesBar.getProgress()));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    public static long[] getSongIds(ArrayList<Song> songs) {
        long[] ids = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).id;
        }
        return ids;
    }

    /**
     * The music files whose title, artist or album contains the query, ordered by title.
     */
    public static ArrayList<Song> searchSongs(Context context, String query) {
        String like = "%" + query + "%";
        return LibraryQuery.readSongs(context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, LibraryQuery.SONG_PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + " != 0 AND (" + MediaStore.Audio.Media.TITLE + " LIKE ? OR "
                        + MediaStore.Audio.Media.ARTIST + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?)",
                new String[]{like, like, like}, MediaStore.Audio.Media.TITLE));
    }

    /**
     * Appends the songs to a MediaStore playlist after its last member.
     */
    @SuppressWarnings("deprecation")
    public static void addToPlaylist(Context context, long playlistId, ArrayList<Song> songs) {
        ContentResolver resolver = context.getContentResolver();
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int order = 0;
        Cursor cursor = resolver.query(membersUri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                order = cursor.getInt(0);
            }
            cursor.close();
        }
        ContentValues[] rows = new ContentValues[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            rows[i] = new ContentValues();
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).id);
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order + i + 1);
        }
        resolver.bulkInsert(membersUri, rows);
    }

    /**
     * Lists the MediaStore playlists as items of the given menu group; a null menu is left alone.
     */
    @SuppressWarnings("deprecation")
    public static void addPlaylistsToMenu(Context context, Menu menu, int groupId) {
        if (menu == null) {
            return;
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                menu.add(groupId, (int) cursor.getLong(0), Menu.NONE, cursor.getString(1));
            }
            cursor.close();
        }
    }

    public static void shareSong(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_song)));
    }

    /**
     * Shares the songs' files in one chooser and then tells the listener.
     */
    public static void shareSongs(Activity activity, ArrayList<Song> songs, SongListener listener) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Song song : songs) {
            uris.add(FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, new File(song.filePath)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_song)));
        listener.onSongsShared();
    }

    /**
     * Makes the song the phone's ringtone; without the system-settings permission the user is sent
     * to grant it first.
     */
    public static void setAsRingtone(Activity activity, long songId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(activity)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, getAudioUri(songId));
        Toast.makeText(activity, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Seven tabs do not fit the width of a phone, so the strip scrolls.
     */
    public static void setupTabs(Context context, TabLayout tabLayout) {
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.main_color_ss));
    }

    /**
     * The volume keys of a music screen change the music volume.
     */
    public static void setupActivity(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Takes one song out of a MediaStore playlist.
     */
    @SuppressWarnings("deprecation")
    public static void removeFromPlaylist(Context context, long playlistId, long songId) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{String.valueOf(songId)});
    }

    /**
     * Asks to confirm, deletes the songs' files, MediaStore and library rows and tells the listener. A
     * file the app may not write (on a removable card) is deleted through a granted folder tree;
     * without such a grant the folder picker is opened for the fragment with request 29, whose
     * result runs the deletion again.
     */
    public static void deleteSongs(Fragment fragment, ArrayList<Song> songs, OnSongDeletedListener listener) {
        if (songs.isEmpty()) return;
        Context context = fragment.getContext();
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete_songs_title)
                .setMessage(context.getResources().getQuantityString(R.plurals.delete_songs_message, songs.size(), songs.size()))
                .setPositiveButton(R.string.delete_confirm, (dialog, which) -> {
                    for (Song song : songs) {
                        File file = new File(song.filePath);
                        if (file.exists() && !file.delete() && !deleteThroughGrant(context, file)) {
                            fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 29);
                            return;
                        }
                        context.getContentResolver().delete(getAudioUri(song.id), null, null);
                        DatabaseHelper.getInstance(context).removeSong(song);
                    }
                    listener.onSongDeleted();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Deletes the songs of the library items named by comma-separated HiddenItems keys
     * ("ALBUMS/12,ALBUMS/40"), with the confirmation of deleteSongs.
     */
    public static void deleteItemSongs(Fragment fragment, String keys, OnSongDeletedListener listener) {
        ArrayList<Song> songs = new ArrayList<>();
        for (String key : keys.split(",")) {
            String[] parts = key.split("/");
            if (parts.length == 2) songs.addAll(LibraryQuery.query(parts[0], parts[1]));
        }
        deleteSongs(fragment, songs, listener);
    }

    /**
     * A granted tree of volume "1234-5678" has the document id "1234-5678:"; a file under
     * /storage/1234-5678/ is the document "1234-5678:" plus the rest of its path.
     */
    private static boolean deleteThroughGrant(Context context, File file) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            String treeId = DocumentsContract.getTreeDocumentId(permission.getUri());
            String volume = treeId.substring(0, treeId.indexOf(':'));
            String prefix = "/storage/" + volume + "/";
            if (permission.isWritePermission() && file.getAbsolutePath().startsWith(prefix)) {
                try {
                    return DocumentsContract.deleteDocument(context.getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(
                            permission.getUri(), volume + ":" + file.getAbsolutePath().substring(prefix.length())));
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }
}
