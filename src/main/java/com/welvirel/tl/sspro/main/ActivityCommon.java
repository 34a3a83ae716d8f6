/*
 * Hosts one track list page, choosing ArtistSongsFragment or SongFragment from the CALL_FROM_CLASS
 * and ADAPTER_VALUE intent extras, under a toolbar that is swapped for a select-all title bar in
 * edit mode. A broadcast receiver, registered between onStart and onStop, links the activity to
 * the list fragments and the music service. Edit-mode broadcasts toggle the bars and the selected
 * count, and now-playing updates call updateBackground. updateBackground loads and blurs the
 * current song's artwork off the UI thread, stores it in albumArt and calls refreshBackground.
 * refreshBackground's two runnables cross-fade bgSub over bgMain and tint the bottom fragment from
 * a strip of the art. onCreate must run first, because the later handlers read the views,
 * callFromClass and bottomFragment it sets.
 */
package com.welvirel.tl.sspro.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.main.artist.ArtistSongsFragment;
import com.welvirel.tl.sspro.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.main.favorite.FavoriteItem;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.album.AlbumFragment;
import com.welvirel.tl.sspro.music.artists.ArtistAdapter;
import com.welvirel.tl.sspro.music.artists.ArtistFragment;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.sspro.music.edge.monetization.ads.AdBanner;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.genre.GenreFragment;
import com.welvirel.tl.ss.music.genre.GenreListFragment;
import com.welvirel.tl.ss.music.playList.AddSongToPlayList;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.search.SearchActivity;
import com.welvirel.tl.sspro.music.songs.SongFragment;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;

import org.michaelevans.colorart.library.ColorArt;

import java.util.ArrayList;

@SuppressLint("Registered")
public class ActivityCommon extends AppCompatActivity implements View.OnClickListener {
    public final static String TAG = "ActivityCommon";
    /**
     * Caller tag read from CALL_FROM_CLASS. It is compared case-insensitively against fragment and
     * adapter tags to choose the hosted fragment, the visible buttons, the menu items and the edit
     * label. onCreate dereferences it, so a missing extra fails there.
     */
    String callFromClass;
    LinearLayout menuEdit;
    LinearLayout menuEq;
    LinearLayout menuSetting;
    LinearLayout menuFeedback;
    /**
     * A new dialog is built on each showMenuDialog call. The menu click cases in onClick dismiss
     * it, so they rely on it having been shown.
     */
    Dialog menuDialog;
    Fragment currentFragment;
    /**
     * Set in onCreate to one of four page names; it stays null for any other caller.
     */
    String pageType;
    private ImageView backButton;
    private Handler handler;
    private boolean editMode;
    /**
     * Id of the song whose art was last requested. It starts at 0 and lets updateBackground skip
     * the decode when the song has not changed.
     */
    private long currentSongId;
    private ImageView bgMain;
    private ImageView bgSub;
    private Common app;
    /**
     * Blurred artwork passed from the load tasks to the fade runnables. Null means no art could be
     * loaded, and the runnables then show the plain main color.
     */
    private Bitmap albumArt;
    private MainBottomFragment bottomFragment;
    private TextView titleView;
    private TextView subTitleView;
    private TextView editTitleView;
    private TextView addToPlaylistView;
    private RelativeLayout toolBar;
    private ImageView favoriteButton;
    private ImageView settingOptionButton;
    private ImageView searchButton;
    private RadioButton radioTitle;
    /**
     * Stable layout, immersive mode and a light navigation bar, applied to the decor view in
     * onCreate.
     */
    final int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    /**
     * Selects which fade runnable refreshBackground posts next; true means fadeInBg.
     */
    private boolean bgToggle = true;
    private Song currentSong;
    private ArrayList<Song> songList;
    // true until the first background has been shown
    private boolean firstFrame = true;
    /**
     * Total number of selectable items, reported by the list through SUM_ITEM. It stays 0 until
     * then, so select-all before that shows the empty prompt and disables the bottom bar.
     */
    private int itemCount;
    private AdBanner adBanner = new AdBanner();

    private RelativeLayout titleContainerEdit;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared ignoring case. Only the four actions added to the filter in
            // onStart reach this receiver.
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                setEditMode(false);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                // Each extra is applied independently and in this order, so one broadcast can set
                // the selected count, switch edit mode and set the total.
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                    updateSelectedCount(intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0));
                }
                if (intent.hasExtra("NEED_UPDATE_TITLE")) {
                    setEditMode(intent.getBooleanExtra("NEED_UPDATE_TITLE", false));
                }
                if (intent.hasExtra("SUM_ITEM")) {
                    itemCount = intent.getIntExtra("SUM_ITEM", 0);
                }

            } else if (!intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                if (intent.getAction().equalsIgnoreCase("ACTION_UPDATE_TITLE_COUNT_ITEM")) {
                    setSubTitle(intent.getStringExtra("ACTION_UPDATE_TITLE_COUNT_ITEM"));
                } else {
                    updateBackground();
                }
            }
        }
    };

    /**
     * Shows the count string, then a space, then the track_count label; for example "12" becomes
     * "12 " followed by that label. A null extra prints as "null".
     */
    private void setSubTitle(String count) {
        subTitleView.setText(count + " " + getResources().getString(R.string.track_count));
    }

    /**
     * Looks the title up in the music library. A favorite gets favorite_no and anything else gets
     * favorite_yes. It is called in onCreate and after each toggle.
     */
    private void updateFavoriteIcon(String title) {
        if (app.getMusicLibrary().isFavorite(title)) {
            favoriteButton.setImageResource(R.drawable.favorite_no);

        } else {
            favoriteButton.setImageResource(R.drawable.favorite_yes);
        }
    }

    /**
     * A count of zero shows the select_tracks prompt and disables clicks on the bottom fragment.
     * Any other count is shown as a number and re-enables those clicks.
     */
    private void updateSelectedCount(int count) {
        if (count == 0) {
            editTitleView.setText(R.string.select_tracks);
            bottomFragment.setDisableClick(true);
        } else {
            bottomFragment.setDisableClick(false);
            editTitleView.setText(String.valueOf(count));
        }
    }

    private void updateTitle(Intent intent) {
        titleView.setText(intent.getStringExtra("TITLE_FRAGMENT"));
    }

    /**
     * Tapping the edit title bar flips the radio. Unchecked becomes checked and shows itemCount as
     * the count; checked becomes unchecked and shows 0. The new state is broadcast as
     * ACTION_CHECK_ALL with a boolean extra so the list can apply it.
     */
    private void setupCheckAll() {
        titleContainerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCheckAll = false;
                if (radioTitle.isChecked()) {
                    radioTitle.setChecked(false);
                    isCheckAll = false;
                    updateSelectedCount(0);
                } else {
                    radioTitle.setChecked(true);
                    isCheckAll = true;
                    updateSelectedCount(itemCount);
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CHECK_ALL");
                intent.putExtra("ACTION_CHECK_ALL", isCheckAll);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * There are two paths to the song. If the service is running, the current song is read on the
     * UI thread. Otherwise the queue and the saved position are read inside the background task.
     * Both paths blur the art at scale 0.04 and radius 3 and hand the result to refreshBackground
     * on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateBackground() {
        if (app.isRunning()) {
            currentSong = app.getMusicService().getCurrentSong();
            // Skips the load when there is no current song or when its id matches the last one
            // requested. Repeated now-playing broadcasts for the same song therefore don't restart
            // the fade.
            if (currentSong != null && currentSongId != currentSong.id) {
                // Recorded before the load finishes, so a second call for the same song during the
                // load is also skipped.
                currentSongId = currentSong.id;
                // Load bitmap
                new AsyncTask<Void, Void, Bitmap>() {

                    int radius = 3;
                    float scale = 0.04f;
                    // Taken on the UI thread: currentSong may change before the load runs.
                    long songId = currentSong.id;

                    @Override
                    protected Bitmap doInBackground(Void... params) {

                        Uri uri = MediaUtils.getArtworkUri(songId);
                        try {
                            // Any failure, such as missing artwork, is caught and yields null,
                            // which the fade runnables render as the plain main color.
                            return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, radius);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        try {
                            // onPostExecute runs on the UI thread, so in this path albumArt is
                            // written only there.
                            albumArt = result;
                            refreshBackground();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


        } else {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    // Stays true unless the song is unchanged. A failed load (null) still
                    // refreshes to the plain color, while an unchanged song leaves the background
                    // as it is.
                    boolean changed = true;
                    int position;

                    int radius = 3;
                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            // The queue and saved position are read on the worker thread, where
                            // songList and currentSongId are also written. The position defaults
                            // to 0. If the queue is empty, shorter than that position or null, the
                            // lookup throws. The catch then returns null with changed still true,
                            // and the background falls back to the main color.
                            songList = app.getMusicLibrary().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0) ;
                            if (currentSongId != songList.get(position).id) {
                                currentSongId = songList.get(position).id;
                                Uri uri = MediaUtils.getArtworkUri(songList.get(position).id);
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, radius);
                            }else {
                                changed = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        // Only a changed song, or a failed load, updates albumArt and starts a
                        // fade.
                        if (changed) {
                            albumArt = result;
                            refreshBackground();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds a fresh dialog without a title on every call and sends clicks on edit, equalizer and
     * settings to this activity's onClick. Edit is hidden on artist pages, and feedback is always
     * hidden. The dialog is anchored to the top corner chosen by the is_right_to_left resource.
     * Any exception is printed, and an exception before show leaves no dialog on screen.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            menuEdit = menuDialog.findViewById(R.id.menu_edit);
            menuEdit.setOnClickListener(this);
            if (callFromClass.equalsIgnoreCase(ArtistAdapter.TAG)) {
                menuEdit.setVisibility(View.GONE);
            }
            menuEq = menuDialog.findViewById(R.id.menu_eq);
            menuEq.setOnClickListener(this);
            menuSetting = menuDialog.findViewById(R.id.menu_setting);
            menuSetting.setOnClickListener(this);
            menuFeedback = menuDialog.findViewById(R.id.menu_feedback);
            menuFeedback.setVisibility(View.GONE);
            WindowManager.LayoutParams wmlp = menuDialog.getWindow().getAttributes();
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                wmlp.gravity = Gravity.TOP | Gravity.START;
            } else {
                wmlp.gravity = Gravity.TOP | Gravity.END;
            }
            menuDialog.getWindow().setAttributes(wmlp);
            menuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Swaps the toolbar and the edit title bar. INVISIBLE is used rather than GONE, so each bar
     * keeps its space. Entering edit mode clears the select-all radio. The bottom fragment gets
     * the same flag plus a label: playlist_child for folder and playlist callers, track for
     * everyone else.
     */
    public void setEditMode(boolean isEditMode) {

        editMode = isEditMode;
        if (editMode) {
            radioTitle.setChecked(false);
            titleContainerEdit.setVisibility(View.VISIBLE);
            toolBar.setVisibility(View.INVISIBLE);
        } else {
            titleContainerEdit.setVisibility(View.INVISIBLE);
            toolBar.setVisibility(View.VISIBLE);
        }
        String label = getResources().getString(R.string.track);
        if (callFromClass.equalsIgnoreCase(FolderFragment.TAG)
                || callFromClass.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
            label = getString(R.string.playlist_child);
        }
        bottomFragment.setEditMode(isEditMode, label);


    }

    /**
     * The two background views take turns, so consecutive calls cross-fade. The first call posts
     * fadeInBg, which fades bgSub in with the new art. The next posts fadeOutBg, which
     * puts the art on bgMain and fades bgSub out. Pending runs of the same runnable are removed
     * first, so a burst of updates shows only the latest art.
     */
    public void refreshBackground() {


        if (bgToggle) {
            bgToggle = false;
            // removeCallbacks only drops a run that is still queued. The toggle has already
            // flipped, so the next call posts the other runnable.
            handler.removeCallbacks(fadeInBg);
            handler.post(fadeInBg);
        } else {
            bgToggle = true;
            handler.removeCallbacks(fadeOutBg);
            handler.post(fadeOutBg);
        }

    }


    /**
     * Puts the new art on bgSub, the upper view, and gives the bottom fragment a color sampled
     * from the bottom strip of the art.
     */
    private Runnable fadeInBg = new Runnable() {
        @Override
        public void run() {

            // Without art, the image is cleared and the main color is used as a solid background
            // that fades in, and the bottom gradient animates to the same color. firstFrame is
            // cleared so that later art will fade in.
            if (albumArt == null) {
                firstFrame = false;
                bgSub.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgSub.setImageResource(0);
                bgSub.setVisibility(View.VISIBLE);

                Animation startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);

                bgSub.startAnimation(startAnimation);

                bottomFragment.updateGradientColorsAnimated(getApplicationContext().getResources().getColor(R.color.main_color_ss));

            } else {
                if (firstFrame) {
                    // the first background is shown without animation
                    firstFrame = false;
                    bgSub.setImageBitmap(albumArt);
                    bgSub.setVisibility(View.VISIBLE);
                    Bitmap bottomBg;
                    try {
                        // The strip is the lowest tenth of the height, from one fifth of the width
                        // to the right edge. For 100x100 art that means x 20, y 90, width 80,
                        // height 10. If the art is under 10 pixels tall or only 1 pixel wide, a
                        // side rounds to 0 and createBitmap throws, so the whole bitmap is sampled
                        // instead.
                        bottomBg = Bitmap.createBitmap(albumArt, albumArt.getWidth() / 5, albumArt.getHeight() - (albumArt.getHeight() / 10), albumArt.getWidth() * 4 / 5, albumArt.getHeight() / 10);
                    } catch (Exception e) {
                        bottomBg = Bitmap.createBitmap(albumArt, 0, 0, albumArt.getWidth(), albumArt.getHeight());
                        e.printStackTrace();
                    }
                    int color = new ColorArt(bottomBg).getBackgroundColor();
                    // On the first frame the gradient is set without animation, matching the art
                    // that appears without a fade.
                    bottomFragment.updateGradientColors(color);

                } else {
                    // Removes any color filter so the new art shows untinted before the fade-in.
                    bgSub.clearColorFilter();

                    bgSub.setImageBitmap(albumArt);
                    bgSub.setVisibility(View.VISIBLE);

                    Animation startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
                    bgSub.startAnimation(startAnimation);

                    Bitmap bottomBg = null;
                    try {
                        bottomBg = Bitmap.createBitmap(albumArt, albumArt.getWidth() / 5, albumArt.getHeight() - (albumArt.getHeight() / 10), albumArt.getWidth() * 4 / 5, albumArt.getHeight() / 10);
                    } catch (Exception e) {
                        bottomBg = Bitmap.createBitmap(albumArt, 0, 0, albumArt.getWidth(), albumArt.getHeight());
                        e.printStackTrace();
                    }
                    int color = new ColorArt(bottomBg).getBackgroundColor();
                    bottomFragment.updateGradientColorsAnimated(color);
                }

            }

        }
    };
    /**
     * Puts the new art on bgMain, the lower view, and then fades bgSub out over it. bgSub is set
     * INVISIBLE only in onAnimationEnd, so it stays drawn while it fades.
     */
    private Runnable fadeOutBg = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                // no album art loaded
                firstFrame = false;
                // Without art, bgMain becomes the solid main color before bgSub fades out over it,
                // and the bottom gradient animates to that color.
                bgMain.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgMain.setImageResource(0);
                Animation endAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                endAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
                bgSub.startAnimation(endAnimation);

                bottomFragment.updateGradientColorsAnimated(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                bgMain.clearColorFilter();
                bgMain.setImageBitmap(albumArt);
                Animation endAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                endAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
                Bitmap bottomBg;
                try {
                    // The fade starts before the crop, so if the crop throws and the fallback
                    // runs, the animation is already under way.
                    bgSub.startAnimation(endAnimation);
                    bottomBg = Bitmap.createBitmap(albumArt, albumArt.getWidth() / 5, albumArt.getHeight() - (albumArt.getHeight() / 10), albumArt.getWidth() * 4 / 5, albumArt.getHeight() / 10);
                } catch (Exception e) {
                    e.printStackTrace();
                    bottomBg = Bitmap.createBitmap(albumArt, 0, 0, albumArt.getWidth(), albumArt.getHeight());
                }
                int color = new ColorArt(bottomBg).getBackgroundColor();
                bottomFragment.updateGradientColorsAnimated(color);
            }

        }
    };

    /**
     * In edit mode, Back only leaves edit mode and broadcasts ACTION_STOP_EDITMODE so the list
     * leaves it too. This activity's registered receiver also gets that broadcast and repeats
     * setEditMode(false) with the same result. Otherwise an ad is loaded before the normal back
     * handling runs.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            setEditMode(false);
            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            sendBroadcast(intent);
        } else {
            adBanner.loadAd();
            super.onBackPressed();
        }

    }

    /**
     * Dispatches by view id for both the toolbar buttons and the menu dialog items. Ids not listed
     * here fall through to default and are ignored.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add_song_to_playlist:
                long idPlaylist;
                // Folder pages always use "-2". Other pages take ADAPTER_VALUE, which must parse
                // as a long; a non-numeric or null value makes Long.parseLong throw
                // NumberFormatException.
                String idPlaylistStr = callFromClass.equalsIgnoreCase(FolderFragment.TAG) ? "-2"
                        : getIntent().getStringExtra("ADAPTER_VALUE");
                intent = new Intent(getApplicationContext(), AddSongToPlayList.class);
                idPlaylist = Long.parseLong(idPlaylistStr);
                intent.putExtra("ID_PLAYLIST", idPlaylist);
                startActivity(intent);
                break;
            case R.id.favorite:
                // Only genre and artist pages build a favorite. The button is hidden on folder and
                // playlist pages, and for any other caller a click does nothing.
                if (callFromClass.equalsIgnoreCase(GenreListFragment.TAG)
                        || callFromClass.equalsIgnoreCase(ArtistAdapter.TAG)) {
                    Intent rawIntent = getIntent();
                    String tagTitle = rawIntent.getStringExtra("TITLE_FRAGMENT");
                    String tagCallFromClass = rawIntent.getStringExtra("CALL_FROM_CLASS");
                    String tagAdapterValue = rawIntent.getStringExtra("ADAPTER_VALUE");
                    String tagAlbumArtUri = rawIntent.getStringExtra("FAV_IMG_URI");
                    String tagNumberOfTrack = rawIntent.getStringExtra("FAV_NUM_TRACK");
                    String tagType = null;
                    if (callFromClass.equalsIgnoreCase(GenreListFragment.TAG)) {
                        tagType = getResources().getString(R.string.genres);
                    } else if (callFromClass.equalsIgnoreCase(ArtistAdapter.TAG)) {
                        tagType = getResources().getString(R.string.artist);
                    }

                    // The favorite is built from the raw intent extras, with the sixth argument
                    // null and a localized type label for genre or artist.
                    FavoriteItem fav = new FavoriteItem(tagTitle, tagCallFromClass, tagAdapterValue,
                            tagAlbumArtUri,
                            tagNumberOfTrack, null, tagType);
                    // The toggle runs first, so the icon update that follows reads the new state
                    // for the same title.
                    app.getMusicLibrary().toggleFavorite(fav);
                    updateFavoriteIcon(tagTitle);
                }
                break;
            case R.id.setting_option:
                showMenuDialog();
                break;
            case R.id.search:
                intent = new Intent(this, SearchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.menu_edit:
                menuDialog.dismiss();
                // Only these four fragment types are refreshed; any other hosted fragment is left
                // unchanged after the dialog closes.
                if (currentFragment instanceof SongFragment) {

                    ((SongFragment) currentFragment).refresh();

                } else if (currentFragment instanceof AlbumFragment) {

                    ((AlbumFragment) currentFragment).refresh();

                } else if (currentFragment instanceof ArtistFragment) {

                    ((ArtistFragment) currentFragment).refresh();

                } else if (currentFragment instanceof GenreFragment) {

                    ((GenreFragment) currentFragment).refresh();

                }
                break;
            case R.id.menu_eq:
                menuDialog.dismiss();
                Intent eqIntent = new Intent(this, EqualizerActivity.class);
                startActivity(eqIntent);
                break;
            case R.id.menu_setting:
                // Stores 7 under LAST_PAGE_USED before starting SSmusicActivity. CLEAR_TOP closes
                // activities above an existing instance of it. NO_HISTORY keeps the started
                // activity off the back stack once the user leaves it.
                Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 7);
                Intent settingIntent = new Intent(getApplicationContext(),
                        SSmusicActivity.class);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(settingIntent);
                menuDialog.dismiss();
                break;
            default:
                break;
        }

    }


    /**
     * The order of steps matters. Views are looked up after setContentView, and callFromClass is
     * read before any branch compares it. bottomFragment is looked up last, by the tag
     * "bottom_fragment", and later handlers use it without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NO_LIMITS lets the window draw under the system bars, which is why the bottom bar is
        // extended below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        setContentView(R.layout.common_activity_pro);
        app = (Common) getApplicationContext();
        handler = new Handler();
        // float layout
        toolBar = findViewById(R.id.tool_bar);
        titleView = findViewById(R.id.title);
        subTitleView = findViewById(R.id.sub_title);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);

        updateTitle(getIntent());

        // title edit mode
        titleContainerEdit = findViewById(R.id.title_container_edit);
        editTitleView = findViewById(R.id.title_edit);
        radioTitle = findViewById(R.id.radio_title);
        setupCheckAll();

        favoriteButton = findViewById(R.id.favorite);
        addToPlaylistView = findViewById(R.id.add_song_to_playlist);
        settingOptionButton = findViewById(R.id.setting_option);
        searchButton = findViewById(R.id.search);

        favoriteButton.setOnClickListener(this);
        addToPlaylistView.setOnClickListener(this);
        settingOptionButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        // The favorite icon is set from TITLE_FRAGMENT before the caller is known, so it is set
        // even on pages that later hide the button.
        updateFavoriteIcon(getIntent().getStringExtra("TITLE_FRAGMENT"));
        callFromClass = getIntent().getStringExtra("CALL_FROM_CLASS");
        if (callFromClass.equalsIgnoreCase(FolderFragment.TAG)) {
            pageType = "FAVOURITES";
            searchButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
        } else if (callFromClass.equalsIgnoreCase(GenreListFragment.TAG)) {
            pageType = "GENRES";
            addToPlaylistView.setVisibility(View.GONE);
            subTitleView.setVisibility(View.GONE);
        } else if (callFromClass.equalsIgnoreCase(ArtistAdapter.TAG)) {
            pageType = "ARTIST";
            addToPlaylistView.setVisibility(View.GONE);
            subTitleView.setVisibility(View.GONE);
        } else if (callFromClass.equalsIgnoreCase(PlaylistFragment.class
                .getSimpleName())) {
            pageType = "PLAYLIST";
            favoriteButton.setVisibility(View.GONE);
            // Playlist values -1, -3 and -4 hide add-to-playlist, and any other value shows it.
            // ADAPTER_VALUE must be present here, or equalsIgnoreCase fails on null.
            if (getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-1") ||
                    getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-3") ||
                    getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-4")) {
                addToPlaylistView.setVisibility(View.GONE);
            } else {
                addToPlaylistView.setVisibility(View.VISIBLE);
            }
        }

        // Background
        bgMain = findViewById(R.id.bg_main);
        bgSub = findViewById(R.id.bg_sub);
        View bottomBar = findViewById(R.id.bottom_bar);

        int navigationBarHeight = ScreenUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomBar
                .getLayoutParams();
        // Extends the bottom bar by the navigation bar height so its content clears that bar. For
        // example, a height of 56 plus 48 gives 104.
        lp.height += navigationBarHeight;
        bottomBar.setLayoutParams(lp);

        FragmentTransaction transaction;
        transaction = getSupportFragmentManager().beginTransaction();

        // Artist callers get ArtistSongsFragment keyed by ADAPTER_VALUE. Every other caller gets
        // SongFragment with both the caller tag and that value.
        if (callFromClass.equalsIgnoreCase(ArtistAdapter.TAG)) {
            currentFragment = new ArtistSongsFragment(getIntent().getStringExtra("ADAPTER_VALUE"));
        }else {
            currentFragment = new SongFragment(callFromClass,
                    getIntent().getStringExtra("ADAPTER_VALUE"));

        }
        transaction.replace(R.id.frame_layout, currentFragment);
        // commit schedules the replace, so the fragment is attached after onCreate returns rather
        // than at this point.
        transaction.commit();

        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag(
                "bottom_fragment");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. The id checks in updateBackground skip the decode when the song is
        // unchanged.
        updateBackground();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers the receiver for the now-playing update and the three list broadcasts. This
        // registration is paired with the unregister call in onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_UPDATE_TITLE_COUNT_ITEM");
        registerReceiver(receiver, filter);
        // The ad banner is initialized with the application context on each start; loadAd is
        // called later, in onBackPressed.
        adBanner.initialize(getApplicationContext());

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters on every stop, so no broadcast updates views while the activity is stopped.
        // Because it pairs with onStart, each start registers the receiver exactly once.
        unregisterReceiver(receiver);

    }
}
