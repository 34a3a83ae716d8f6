/*
 * Maps action strings to their effects in one switch, reached either through the click listener
 * bindAction installs or by calling perform directly. Transport actions go through AppCache, which
 * may start the service. Repeat and shuffle write Preferences and then broadcast a UI refresh.
 * Favourite and open-activity actions go to MainService as intents.
 */
package com.welvirel.tl.ss.music.edge.model;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.utils.Preferences;

/**
 * Binds a player or edit-mode button to its action. Player actions go to the playback engine;
 * the bottom bar's edit-mode buttons ("bot_...") are broadcast as EDIT_MODE_... to the page in
 * edit mode.
 */
public class ButtonActions {

    public static void bindAction(View view, Context context, String action) {
        // The listener captures context and action, so each click reads the preferences as they
        // are at that moment.
        view.setOnClickListener(v -> perform(context, action));
    }

    public static void perform(Context context, String action) {
        Common app = (Common) context.getApplicationContext();
        // An action that matches no case and does not start with bot_ does nothing.
        switch (action) {
            case "next":
                app.getAppCache().playNext();
                break;
            case "previous":
                app.getAppCache().playPrevious();
                break;
            case "playpause":
                app.getAppCache().togglePlayback();
                break;
            case "repeat":
                int repeatMode = Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0);
                // When leaving mode 3, the loop on the running service is cleared before the mode
                // changes.
                if (repeatMode == 3 && app.isRunning()) {
                    app.getMusicService().clearAbRepeat();
                }
                // Cycles 0 to 1 to 2 and back to 0. Any other stored value, 3 included, goes to 0.
                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, repeatMode == 0 ? 1 : repeatMode == 1 ? 2 : 0);
                sendUiUpdate(context);
                break;
            case "shuff":
                // shuffle holds the new state: it is true when shuffle was off.
                boolean shuffle = Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0;
                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, shuffle ? 1 : 0);
                if (app.isRunning()) {
                    // The running service's queue is reordered to match; without a running service
                    // only the preference changes.
                    if (shuffle) app.getMusicService().shuffleSongs();
                    else app.getMusicService().unshuffleSongs();
                }
                sendUiUpdate(context);
                break;
            case "addfavorite":
                // This needs a running service with a current song; otherwise the tap is ignored.
                if (app.isRunning() && app.getMusicService().getCurrentSong() != null) {
                    app.getMusicLibrary().toggleFavorite(app.getMusicService().getCurrentSong());
                    Intent favoriteIntent = new Intent(context, MainService.class);
                    favoriteIntent.setAction("UPDATE_FAVORITE_UI");
                    // The favourite state is read back after the toggle, so MainService receives
                    // the new value.
                    favoriteIntent.putExtra("is_love", app.getMusicLibrary().isFavorite(app.getMusicService().getCurrentSong().id));
                    context.startService(favoriteIntent);
                }
                break;
            case "openactivity":
                Intent openIntent = new Intent(context, MainService.class);
                openIntent.setAction("OPEN_ACTIVITY");
                context.startService(openIntent);
                break;
            default:
                if (action.startsWith("bot_")) {
                    // Strips the four-character prefix and upper-cases the rest, so bot_delete is
                    // sent as EDIT_MODE_DELETE. bot_edit_tag is the exception and is sent as
                    // EDIT_MODE_TAG.
                    String command = action.equals("bot_edit_tag") ? "TAG" : action.substring(4).toUpperCase();
                    context.sendBroadcast(new Intent("EDIT_MODE_" + command));
                }
                break;
        }
    }

    /**
     * Shared by repeat and shuffle. It announces the changed mode on the now-playing update
     * action, with JUST_UPDATE_UI set to true.
     */
    private static void sendUiUpdate(Context context) {
        Intent intent = new Intent(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        intent.putExtra("JUST_UPDATE_UI", true);
        context.sendBroadcast(intent);
    }
}
