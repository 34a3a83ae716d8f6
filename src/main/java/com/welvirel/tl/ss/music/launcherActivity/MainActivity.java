/*
 * Runs the main music-library screen: a ViewPager of seven tabbed pages, a navigation drawer that
 * shrinks and slides the content as it opens, and a toolbar whose options menu is rebuilt for
 * whichever tab is current. Overlay fragments added through addFragment are recorded in
 * fragmentStack, so onBackPressed closes them newest first before it falls back to folder
 * navigation, the drawer, and then the default back handling. Values read from SettingsStore and
 * Preferences decide the background image and which dialogs appear, and they hold the sort state
 * that onPrepareOptionsMenu shows and onOptionsItemSelected writes. A sleep countdown kept in
 * timerRemaining and stepped by timerTask on the activity's Handler pauses playback when it runs
 * out.
 */
package com.welvirel.tl.ss.music.launcherActivity;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.FeedbackView;
import com.welvirel.tl.ss.music.DialogWelvirel.RatingDialog;
import com.welvirel.tl.ss.music.activities.SongListFragment;
import com.welvirel.tl.ss.music.callbacks.PlayerCallback;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.VisualizerEffect;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingFragment;
import com.welvirel.tl.ss.music.playList.TracksSubFragmentForPlayList;
import com.welvirel.tl.ss.music.pro.billing.BillingHelper;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.search.SearchActivity;
import com.welvirel.tl.ss.music.setting.SettingsAppearanceFragment;
import com.welvirel.tl.ss.music.setting.SettingsMusicLibraryFragment;
import com.welvirel.tl.sspro.music.songCutter.activities.RecordActivity;
import com.welvirel.tl.ss.music.songCutter.activities.RingdroidSelectActivity;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.interfaces.MainCallback;

import java.util.ArrayList;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements PlayerCallback, NavigationView.OnNavigationItemSelectedListener, MainCallback {
    /**
     * Seconds left in the sleep countdown. A value of 0 or below means no countdown is running,
     * and that is what showSleepTimerDialog tests to decide which dialog to show.
     */
    private int timerRemaining;
    private Common app;
    /**
     * The menu last passed to onPrepareOptionsMenu, kept so that onNavigationIconClick can run
     * that method again outside the framework's own call.
     */
    private Menu menu;
    private Handler handler;
    /**
     * Assigned only by showSleepTimerDialog while a countdown is running. Until then it is null,
     * and timerTask skips the text update.
     */
    private TextView timerText;
    private Toolbar toolbar;
    public MainPagerAdapter pagerAdapter;
    RelativeLayout mainParent;
    private Context context;
    DrawerLayout drawerLayout;
    public ViewPager viewPager;
    private TabLayout tabLayout;
    View floatBackground;
    /**
     * Overlay fragments in the order addFragment added them. onBackPressed closes and removes the
     * last entry, one per press.
     */
    private ArrayList<Fragment> fragmentStack;

    /**
     * The full-screen background image. onResume fills it from stored settings, and
     * WallpaperBlurTask fills it from the wallpaper.
     */
    private ImageView proBackground;

    /**
     * Runs once a second on the activity's Handler. It decrements the count, shows it, and
     * schedules itself again before it checks for zero, so the removeCallbacks at the end cancels
     * the run it has just queued. At zero the toast always shows, but playback is paused only when
     * app reports it is running. Example: 5 minutes gives 300 ticks, and the pause comes on the
     * 300th.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            timerRemaining--;
            if (timerText != null) {
                timerText.setText(MediaUtils.formatTime(context,timerRemaining));
            }
            handler.postDelayed(this, 1000);
            // A countdown of 0 minutes ends on its first tick.
            if (timerRemaining <= 0) {
                if (app.isRunning()) {
                    app.getAppCache().pause();
                }
                Toast.makeText(context, R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name_label);
        app = (Common) getApplicationContext();
        handler = new Handler();
        setContentView(R.layout.activity_main_transparent);


        // Fullscreen hides the status bar so the background image fills the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getSupportActionBar() != null) {getSupportActionBar().show();}

        proBackground = findViewById(R.id.bg_pro);
        floatBackground = findViewById(R.id.float_bg);
        mainParent = findViewById(R.id.main_parent);
        context = this;
        fragmentStack = new ArrayList<>();
        // TabLayout
        tabLayout = findViewById(R.id.id_tabs);
        viewPager = findViewById(R.id.view_pager);
        String[] pageTitles = createPageTitles();  // initializing before set to adapter
        // The same titles array serves as tab labels and as the keys that the menu and sort code
        // match against.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), pageTitles, this);
        viewPager.setAdapter(pagerAdapter);
        // Called after setAdapter so the chosen index refers to a page that exists in the pager.
        selectStartupScreen(pageTitles);
        // A limit of 7 pages on each side of the current one covers all seven tabs, so none of the
        // page fragments is torn down while swiping. The sort handlers depend on this when they
        // call onResume on a page's fragment.
        viewPager.setOffscreenPageLimit(7);
        // setupWithViewPager creates one tab per adapter page from its titles.
        // onPrepareOptionsMenu later reads the tab text back to choose a menu.
        tabLayout.setupWithViewPager(viewPager);
        MediaUtils.setupTabs(context, tabLayout);
        MediaUtils.setupActivity(MainActivity.this);
        // toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(view ->  {
            onNavigationIconClick(view);
        });
        final NavigationView navigationView =  findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        try {
            // The first child is cast to NavigationMenuView. A different view type throws
            // ClassCastException, which the catch absorbs, so only the scrollbar change is lost.
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar.setNavigationIcon(new DrawerArrowDrawable(this));
        // This listener is the one that stays in effect: tapping the navigation icon opens the
        // drawer if it is closed and closes it if it is open.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                } else {
                    drawerLayout.openDrawer(navigationView);
                }
            }
        });
        // A transparent scrim keeps the shrunken content from being dimmed while the drawer is
        // open.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Scaling pivots on the view's centre, so scaling down by `shrink` pulls the left edge
                // inward by width*shrink/2. Subtracting that from the drawer's slide distance puts
                // the scaled content's left edge exactly at the drawer's edge. Example: drawer 300
                // px, parent 1000 px, slideOffset 1 gives scale 0.7 and translation 300 - 150 =
                // 150. The scale never goes below 0.7.
                float shrink = 0.30f * slideOffset;
                mainParent.setScaleX(1 - shrink);
                mainParent.setScaleY(1 - shrink);
                float translationX =  (drawerView.getWidth() * slideOffset) - (mainParent.getWidth() * shrink/2 );
                mainParent.setTranslationX(translationX);
            }
        });
        // ic_nav is the icon that ends up shown. It replaces the DrawerArrowDrawable set above,
        // while the click listener stays as set.
        toolbar.setNavigationIcon(R.drawable.ic_nav);

        ImageView shuffleAllButton = findViewById(R.id.shuff_all_float_button);
        shuffleAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain broadcast with no extras. Any receiver registered for the action string
                // "ACTION_SHUFF_ALL" carries out the shuffle, and the activity keeps no state for
                // it.
                Intent sendDataIntent = new Intent();
                sendDataIntent.setAction("ACTION_SHUFF_ALL");
                sendBroadcast(sendDataIntent);
            }
        });

        // Shown at the end of onCreate, after the layout is set up. The dialog's own checks decide
        // whether it appears.
        showSorryDialog();
    }

    /**
     * Passed as the Resources argument when the blurred bitmap is wrapped in a BitmapDrawable.
     */
    private Resources resources;
    /**
     * Reads the device wallpaper in doInBackground, blurs it, and sets the result on proBackground
     * in onPostExecute. Any failure produces null, which shows the def4 drawable instead.
     */
    public class WallpaperBlurTask extends AsyncTask<Void, Void, Drawable> {

        /**
         * Both values are passed unchanged to BitmapBlur.blur.
         */
        private int blurRadius = 20;
        private float blurScale = 0.1f;

        @Override
        protected Drawable doInBackground(Void... voids) {
            return loadWallpaper();
        }

        private Drawable loadWallpaper()
        {
            try
            {
                Drawable wallpaperDrawable = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
                if (wallpaperDrawable == null)
                {
                    return null;
                }

                // A wallpaper that is not a BitmapDrawable throws ClassCastException here. The
                // catch turns that into null, so the default image is shown.
                Bitmap wallpaper = ((BitmapDrawable) wallpaperDrawable).getBitmap();
                if (wallpaper == null)
                {
                    return wallpaperDrawable;
                }

                // If blurring returns null, the wallpaper is used unblurred, so a blur failure
                // still shows the real wallpaper.
                Bitmap result = BitmapBlur.blur(wallpaper, blurScale, blurRadius);
                if (result != null)
                {
                    return new BitmapDrawable(resources, result);
                }
                else
                {
                    return wallpaperDrawable;
                }
            }
            catch (Throwable e)
            {
                // Catching Throwable also covers errors such as OutOfMemoryError during bitmap
                // work. In every failure case the fallback is the def4 drawable.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable wallpaperDrawable) {
            super.onPostExecute(wallpaperDrawable);
            if (wallpaperDrawable != null) {
                proBackground.setImageDrawable(wallpaperDrawable);
            } else {
                proBackground.setImageResource(R.drawable.def4);
            }

        }
    }



    @Override
    public void onResume() {
        super.onResume();
        try {
            // When the "welvirel_prover" value is "true", the background source is picked in
            // priority order: a resource id above 0, then a non-empty stored URI, then a stored
            // image, and finally the blurred wallpaper. Otherwise the blurred wallpaper is always
            // used.
            if (SettingsStore.getString(MainActivity.this,"welvirel_prover").equalsIgnoreCase("true")) {
                if (SettingsStore.getInt(getApplicationContext(), "IMAGE_MUSIC_LAYOUT") > 0) {
                    proBackground.setImageResource(SettingsStore.getInt(getApplicationContext(), "IMAGE_MUSIC_LAYOUT"));
                } else if (!SettingsStore.getString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI").equalsIgnoreCase("")) {
                    Uri uri = Uri.parse(
                            SettingsStore.getString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI"));
                    proBackground.setImageURI(uri);
                } else {
                    if (SettingsStore.getBytes(MainActivity.this, "IMAGE_MUSIC_LAYOUT_BITMAP") == null) {
                        new WallpaperBlurTask().execute();
                        // Returning here starts the async blur and skips the alpha step below, so
                        // floatBackground keeps its current alpha on this path.
                        return;
                    } else {
                        proBackground.setImageBitmap(ScreenUtils
                                .toBitmap(SettingsStore.getBytes(MainActivity.this, "IMAGE_MUSIC_LAYOUT_BITMAP")));
                    }
                }
                // The stored value is a percentage. Example: 40 becomes alpha 0.4, and 0 makes the
                // overlay fully transparent.
                floatBackground.setAlpha(SettingsStore.getInt(MainActivity.this, "ALPHA_MUSIC_LAYOUT") / 100f);
            } else {
                // On this path floatBackground's alpha is not changed.
                new WallpaperBlurTask().execute();
            }
        } catch (Exception e) {
            // Any exception in the settings path, such as a bad stored URI or undecodable bytes,
            // sets the overlay to half alpha.
            floatBackground.setAlpha(0.5f);
            e.printStackTrace();
        }
    }

    /**
     * Reads preference_key_startup_screen, with "EDGE" as the default, and compares it to the
     * titles ignoring case. Example: "songs" matches "SONGS" at index 1. With no match the pager
     * stays on page 0.
     */
    private void selectStartupScreen(String[] pageTitles) {
        final String defaultTab = PreferenceManager.getDefaultSharedPreferences(Common.getAppContext())
                .getString("preference_key_startup_screen", "EDGE");

        for (int i = 0; i < pageTitles.length; i++) {
            if (pageTitles[i].equalsIgnoreCase(defaultTab)) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
    }


    /**
     * An information dialog inflated from a layout; the Ok button only dismisses it.
     */
    private void showCommonProblemDialog() {
        View commonProblemDialog = View.inflate(this, R.layout.common_problem_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", (dialog, which ) -> { dialog.dismiss();});
        builder.setView(commonProblemDialog);
        builder.create();
        builder.show();
    }

    /**
     * The switch starts from the stored FADE_VOLUME_EFFECT value, false if unset. The new value is
     * saved only when Ok is tapped, so closing the dialog any other way discards the change.
     */
    private void showFadeVolumeDialog() {
        View fadeVolumeDialog = View.inflate(this, R.layout.fade_volume_dialog, null);
        Switch buttonFadeEffect = fadeVolumeDialog.findViewById(R.id.button_fade_effect);
        buttonFadeEffect.setChecked(Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", (dialog, which ) -> {
            if (buttonFadeEffect.isChecked()) {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, true);
            } else {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false);
            }
            dialog.dismiss();
        });
        builder.setView(fadeVolumeDialog);
        builder.create();
        builder.show();
    }

    /**
     * Same pattern as the fade dialog, except that saving goes through saveLockScreenSetting,
     * which can refuse to turn the option on.
     */
    private void showLockScreenDialog() {
        View lockScreenDialog = View.inflate(this, R.layout.lock_screen_dialog, null);
        Switch lockScreenSwitch = lockScreenDialog.findViewById(R.id.button_lock_screen);
        lockScreenSwitch.setChecked(Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", (dialog, which ) -> saveLockScreenSetting(lockScreenSwitch, dialog, which));
        builder.setView(lockScreenDialog);
        builder.create();
        builder.show();
    }

    /**
     * Reuses the sorry_dialog layout. The negative button, labelled "Remove Ads", starts the
     * purchase, and the positive "No" only dismisses.
     */
    private void showRemoveAdsDialog() {
        View purchaseDialog = View.inflate(this, R.layout.sorry_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton("Remove Ads", (dialog, which ) -> purchaseProVersion(dialog, which));
        builder.setPositiveButton("No", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setView(purchaseDialog);
        builder.create();
        builder.show();

    }

    /**
     * Connects a new BillingHelper and buys "welvirel_prover" unless isPurchased already reports
     * it, in which case a toast says so. The dialog is dismissed in both cases.
     */
    private void purchaseProVersion(DialogInterface dialog,
                                     @SuppressWarnings("unused") int which) {
        BillingHelper mBillingHelper = new BillingHelper(MainActivity.this);
        mBillingHelper.setActivity(MainActivity.this);
        mBillingHelper.startConnection();
        if (!mBillingHelper.isPurchased("welvirel_prover")) {
            mBillingHelper.purchase("welvirel_prover");
        } else {
            Toast.makeText(MainActivity.this, "You are Pro version", Toast.LENGTH_LONG).show();
        }
        dialog.dismiss();
    }

    /**
     * Skipped when the stored "welvirel_prover" string equals "true". Otherwise it shows while
     * SORRY_USER is true, its default. Only the Ok button clears the flag, so dismissing the
     * dialog any other way lets it appear again on the next onCreate.
     */
    private void showSorryDialog() {
            if (SettingsStore.getString(MainActivity.this,"welvirel_prover").equalsIgnoreCase("true")) {
            } else {
                if (!Preferences.getInstance().getBoolean(Preferences.PrefKey.SORRY_USER, true)) {
                } else {
                    View sorryDialog = View.inflate(this, R.layout.sorry_dialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setPositiveButton("Ok", (dialog, which ) -> {
                        Preferences.getInstance().putBoolean(Preferences.PrefKey.SORRY_USER, false);
                        dialog.dismiss();
                    });
                    builder.setView(sorryDialog);
                    builder.create();
                    builder.show();
                }
            }
        }
    private void showUserGuideDialog() {
        // Shown only while FIRST_USER_GUIDE is still true (the default). Tapping the layout's own
        // ok button clears it.
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.FIRST_USER_GUIDE, true)) {
            View userGuideDialog = View.inflate(this, R.layout.user_guide_dialog, null);
            Button okButton = userGuideDialog.findViewById(R.id.ok_guide);
            // The handler reads the dialog field, which is assigned below before show(), so it is
            // set by the time the button can be tapped.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_USER_GUIDE, false);
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(userGuideDialog);
            dialog = builder.create();
            // A transparent window background lets the layout draw its own shape without the
            // default dialog frame.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();
        }
    }

    /**
     * Holds the user-guide dialog so that its layout's ok button can dismiss it.
     */
    AlertDialog dialog;
    /**
     * SHOW_ON_LOCK becomes true only when the switch is on and the stored "SERVICE_ON" string
     * equals "true". Switch on with the service off stores false and shows a guidance toast.
     * Switch off stores false. The dialog is dismissed in every case.
     */
    private void saveLockScreenSetting(Switch lockScreenSwitch,
                                       DialogInterface dialog,
                                       @SuppressWarnings("unused") int which) {

        if (lockScreenSwitch.isChecked()) {
            if (SettingsStore.getString(MainActivity.this,"SERVICE_ON").equalsIgnoreCase("true")) {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, true);
            } else {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false);
                Toast.makeText(this, getResources().getString(R.string.lock_need_guide), Toast.LENGTH_LONG).show();
            }
        } else {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false);
        }
        dialog.dismiss();
    }

    /**
     * The array order fixes the page indexes: 0 EDGE through 6 DIRECTORY. selectStartupScreen,
     * onPrepareOptionsMenu and onOptionsItemSelected match against these exact strings, and
     * LibraryQuery receives the same array.
     */
    private String[] createPageTitles() {
        String[] titles = {"EDGE", "SONGS", "ALBUMS", "ARTISTS", "PLAYLIST", "GENRES", "DIRECTORY"};

        LibraryQuery.setTabTitles(titles);

        return titles;
    }

    /**
     * Sends the user to the home screen without finishing this activity, so the app stays in the
     * background.
     */
    private void goHome() {
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    /**
     * Rebuilds the options menu for the current tab and hides the action bar's home and up
     * affordances.
     */
    private void onNavigationIconClick(View view) {
        onPrepareOptionsMenu(menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

    }

    private void stopTimer(
            @SuppressWarnings("unused") DialogInterface dialog,
            @SuppressWarnings("unused") int which) {
        // Remove any pending timer callbacks.
        handler.removeCallbacks(timerTask);
        // Zeroing the count after removing the callback means showSleepTimerDialog offers to set
        // a new count.
        timerRemaining = 0;
    }

    @Override
    public void onDialogDismissed() {

    }

    /**
     * Runs each time the menu is prepared or invalidated. It clears the menu and inflates the one
     * for the current tab, then sets the check marks from stored sort preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from stacking items from earlier inflations.
        menu.clear();
        this.menu = menu;
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        try {
            // The tab is found by the pager's current index, and its text is compared with the
            // titles from createPageTitles. If the lookup fails, the catch leaves the menu empty.
            TabLayout.Tab currentTab = tabLayout.getTabAt(viewPager.getCurrentItem());
             if (currentTab.getText().equals("EDGE")) {
                getMenuInflater().inflate(R.menu.menu_edge, menu);

            } else if (currentTab.getText().equals("SONGS")) {
                getMenuInflater().inflate(R.menu.menu_song, menu);

            } else if (currentTab.getText().equals("ALBUMS")) {
                getMenuInflater().inflate(R.menu.menu_album, menu);
                // A checked sort-type item means ascending. The stored values carry a leading
                // space (" ASC" or " DESC"), and " ASC" is assumed when nothing is stored.
                if (Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.album_sort_type).setChecked(true);
                } else {
                    menu.findItem(R.id.album_sort_type).setChecked(false);
                }

                String sortBy = Preferences.getInstance().getString( Preferences.PrefKey.ALBUM_SORT_ORDER, "album_key");
                // The stored column name selects which item is checked, with "album_key" as the
                // default. A value outside the five listed leaves none of them checked.
                if (sortBy.equalsIgnoreCase("album_key")) {
                    menu.findItem(R.id.album_sort_default).setChecked(true);
                } else if (sortBy.equalsIgnoreCase("album")) {
                    menu.findItem(R.id.album_sort_name).setChecked(true);
                } else if (sortBy.equalsIgnoreCase("numsongs")) {
                    menu.findItem(R.id.album_sort_no_of_songs).setChecked(true);
                } else if (sortBy.equalsIgnoreCase("minyear")) {
                    menu.findItem(R.id.album_sort_year).setChecked(true);
                } else if (sortBy.equalsIgnoreCase("artist")) {
                    menu.findItem(R.id.album_sort_artist_name).setChecked(true);
                }

            } else if (currentTab.getText().equals("ARTISTS")) {
                getMenuInflater().inflate(R.menu.menu_artist, menu);
                if (Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.artist_sort_type).setChecked(true);
                } else {
                    menu.findItem(R.id.artist_sort_type).setChecked(false);
                }

                // The same scheme for artists: "artistName" is the default, and an unknown value
                // leaves none of the three items checked.
                String sortBy = Preferences.getInstance().getString( Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName");
                if (sortBy.equalsIgnoreCase("artistName")) {
                    menu.findItem(R.id.artist_sort_name).setChecked(true);
                } else if (sortBy.equalsIgnoreCase("noOfAlbumsByArtist")) {
                    menu.findItem(R.id.artist_sort_no_of_albums).setChecked(true);
                } else if (sortBy.equalsIgnoreCase("noOfTracksByArtist")) {
                    menu.findItem(R.id.artist_sort_no_of_songs).setChecked(true);
                }

            } else if (currentTab.getText().equals("PLAYLIST")) {
                getMenuInflater().inflate(R.menu.menu_playlists, menu);
            } else if (currentTab.getText().equals("GENRES")) {
                getMenuInflater().inflate(R.menu.menu_genre, menu);

                // The genre menu follows the same ascending and sort-order rules, with "genreName"
                // as the default order.
                if (Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.genre_sort_type).setChecked(true);
                } else {
                    menu.findItem(R.id.genre_sort_type).setChecked(false);
                }

                String sortBy;
                sortBy = Preferences.getInstance().getString( Preferences.PrefKey.GENRE_SORT_ORDER, "genreName");

                if (sortBy.equalsIgnoreCase("genreName")) {
                    menu.findItem(R.id.genre_sort_name).setChecked(true);
                } else if (sortBy.equalsIgnoreCase("noOfAlbumsInGenre")) {
                    menu.findItem(R.id.genre_sort_no_of_albums).setChecked(true);
                }

            } else if (currentTab.getText().equals("DIRECTORY")) {
                getMenuInflater().inflate(R.menu.menu_directory, menu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Counts exits under "lunch_count" unless "SHOW_NEVER" is "true". A negative count is reset to
     * 0 before incrementing. The rate dialog shows on every even count. Example: a stored 3
     * becomes 4 and shows the dialog, and then 4 becomes 5 and does not.
     */
    private void incrementExitCount() {
        if (SettingsStore.getString(MainActivity.this, "SHOW_NEVER")
                .equalsIgnoreCase("true")) {
        } else {
            int exitCount = SettingsStore.getInt(MainActivity.this,
                    "lunch_count");
            if (exitCount < 0) {
                exitCount = 0;
            }
            exitCount += 1;
            SettingsStore.putInt(MainActivity.this,
                    "lunch_count", exitCount);
            if (exitCount % 2 == 0) {
                showRateDialog();
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Order of precedence: the most recently added fragment closes first, one per press, and
     * returns. Then the folder tab navigates up, or goes to the home screen at "/", and returns.
     * Then an open drawer is handled. Otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        try {
            if (fragmentStack.size() > 0) {
                // Only the three listed fragment types have closeFragment called. A fragment of
                // any other type is just dropped from the list, and that press does nothing else.
                Fragment fragment = fragmentStack.get(fragmentStack.size() - 1);
                if (fragment instanceof SongListFragment) {
                    ((SongListFragment) fragment).closeFragment();
                }
                if (fragment instanceof TracksSubFragmentForPlayList) {
                    ((TracksSubFragmentForPlayList) fragment).closeFragment();
                }
                if (fragment instanceof NowPlayingFragment) {
                    ((NowPlayingFragment) fragment).closeFragment();
                }
                fragmentStack.remove(fragment);
                return;
            }

            // Folder navigation takes over back presses only while the DIRECTORY page is showing
            // and no overlay fragment is open.
            if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof FolderFragment) {
                FolderFragment folderFragment = (FolderFragment)
                        pagerAdapter.getItem(viewPager.getCurrentItem());
                // At the root directory "/", back goes to the home screen instead of closing the
                // activity.
                if (folderFragment.getCurrentDirectory().equals("/")) {
                    goHome();
                } else {
                    folderFragment.goToParentDirectory();
                }
                return;
            }
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                // Exits are counted only on this normal path. The exception path below calls super
                // without counting.
                incrementExitCount();
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    /**
     * Uses a 4.0-star threshold and a listener that adds nothing. The user can cancel it; it is
     * used from the menu and the drawer.
     */
    public void showRateDialogCancelable() {
        try {
            RatingDialog.Builder builder = new RatingDialog.Builder(this);
            float starValue = 4.0f;
            builder.setThreshold(starValue);
            builder.setListener(new EmptyDialogListener());
            builder.setCancelable(true);
            builder.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showRateDialogCancelable except the user cannot cancel it. It is used for the
     * automatic prompt from incrementExitCount.
     */
    public void showRateDialog() {
        try {
            RatingDialog.Builder builder = new RatingDialog.Builder(this);
            float starValue = 4.0f;
            builder.setThreshold(starValue);
            builder.setListener(new EmptyDialogListener());
            builder.setCancelable(false);
            builder.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty body compiles only if ButtonListener has no abstract methods, so the rating dialogs
     * get a listener with no behaviour of its own.
     */
    class EmptyDialogListener implements RatingDialog.Builder.ButtonListener {
    }

    /**
     * Builds an ACTION_SEND intent of type text/email and wraps it in a system chooser titled with
     * the title argument, so the user picks which app sends it.
     */
    public void sendEmail(String[] emailAddresses, String subject,
                          String title, String bodyText) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        emailIntent.putExtra(
                Intent.EXTRA_EMAIL, emailAddresses);
        emailIntent.putExtra(
                Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(
                Intent.EXTRA_TEXT,
                bodyText);
        startActivity(Intent.createChooser(emailIntent, title));
    }

    public void showSleepTimerDialog() {
        // While a countdown is active it shows the running-count layout; assigning timerText lets
        // timerTask refresh the visible time every tick. Otherwise it sets a countdown in minutes.
        if (timerRemaining > 0) {
            final View timerDialogView = getLayoutInflater().inflate(R.layout.dialog_timer, null);
            LinearLayout setTimeLayout = timerDialogView.findViewById(R.id.settime_layout);
            setTimeLayout.setVisibility(View.GONE);
            LinearLayout timerLayout = timerDialogView.findViewById(R.id.time_count_layout);
            timerLayout.setVisibility(View.VISIBLE);
            LinearLayout serviceLayout = timerDialogView.findViewById(R.id.button_on_service);
            serviceLayout.setVisibility(View.GONE);
            timerText = timerDialogView.findViewById(R.id.text_view_timer_dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(timerDialogView);
            builder.setPositiveButton(R.string.stop, (dialog, which) -> stopTimer(dialog, which));
            builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
                // noop
            });
            builder.show();
        } else {
            // Minutes become the seconds of the countdown.
            MediaUtils.showSetTimerDialog(this, minutes -> {
                timerRemaining = minutes * 60;
                handler.post(timerTask);
            });
        }
    }

    /**
     * Builds the dialog around a FeedbackView. Only the positive button leads to sendFeedback;
     * cancel just dismisses.
     */
    public void showFeedbackDialog() {
        try {

            View feedbackDialog = new FeedbackView(MainActivity.this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_feedback);
            builder.setTitle(R.string.feedback_subject);
            builder.setView(feedbackDialog);

            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> sendFeedback(feedbackDialog, dialog, which));
            builder.create();
            builder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The feedback_mail string is split on ";" into the recipient list. Example: "a;b" gives two
     * addresses. The body comes from the feedback_content field.
     */
    private void sendFeedback(View feedbackDialog, DialogInterface dialog, int which) {
        try {
            @SuppressWarnings("unused") CheckBox log = feedbackDialog
                    .findViewById(R.id.attach_log);
            EditText bodyEditText = feedbackDialog
                    .findViewById(R.id.feedback_content);
            String emailReceiver = getString(R.string.feedback_mail);

            sendEmail(emailReceiver.split(";"), getString(
                    R.string.feedback_subject), getString(
                    R.string.feedback_title),
                    bodyEditText.getText().toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept outside the try so the dialog closes even if building or sending the email fails.
        dialog.dismiss();
    }

    /**
     * Opens the policy page in whatever app handles ACTION_VIEW for that URI. If none can, the
     * exception is caught and printed.
     */
    public void openPrivacyPolicy() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://docs.example/privacy-policy"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items either show a dialog and return at once, or build an intent that reaches the single
     * startActivity at the end. An unrecognised id returns true and does nothing.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.nav_equalizer) {
            intent = new Intent(MainActivity.this, EqualizerActivity.class);
        } else if (id == R.id.nav_library) {
            intent = new Intent(MainActivity.this, SettingsMusicLibraryFragment.class);

        } else if (id == R.id.nav_sleep) {
            showSleepTimerDialog();
            return true;
        } else if (id == R.id.nav_donate) {
            // A new BillingHelper is connected on each selection and handed to the donate dialog.
            BillingHelper mBillingHelper = new BillingHelper(MainActivity.this);
            mBillingHelper.setActivity(MainActivity.this);
            mBillingHelper.startConnection();
            ScreenUtils.showDonateDialog(mBillingHelper, MainActivity.this);
            return true;

        } else if (id == R.id.nav_volume_fade_effect) {
            showFadeVolumeDialog();
            return true;

        } else if (id == R.id.nav_show_lock_screen) {
            showLockScreenDialog();
            return true;
        } else if (id == R.id.nav_remove_ads) {
            showRemoveAdsDialog();
            return true;
        } else if (id == R.id.nav_setting_appearance) {
            intent = new Intent(MainActivity.this, SettingsAppearanceFragment.class);
        } else if (id == R.id.nav_common_problem) {
            showCommonProblemDialog();
            return true;
        } else if (id == R.id.nav_song_cutter) {
            intent = new Intent(MainActivity.this, RingdroidSelectActivity.class);
        } else if (id == R.id.nav_record) {
            intent = new Intent(MainActivity.this, RecordActivity.class);
        } else if (id == R.id.nav_send) {
            showFeedbackDialog();
            return true;
        } else if (id == R.id.nav_share) {
            intent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK starts the share target in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=com.example.edgemusic");
        } else if (id == R.id.nav_effect) {
            intent = new Intent(MainActivity.this, VisualizerEffect.class);
        } else if (id == R.id.nav_rate) {
            showRateDialogCancelable();
            return true;
        } else if (id == R.id.nav_policy) {
            openPrivacyPolicy();
            return true;
        } else {
            return true;
        }

        startActivity(intent);
        return true;
    }

    /**
     * Adds the fragment over the main_parent container without a FragmentManager back-stack entry,
     * so onBackPressed closes it through fragmentStack. commitAllowingStateLoss lets the add go
     * through even after the state has been saved.
     */
    public void addFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.main_parent, fragment);
        fragmentTransaction.commitAllowingStateLoss();
        fragmentStack.add(fragment);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sort items store the new preference, call onResume on the fragment of the matching page so
     * it reloads, and then break to invalidateOptionsMenu so the check marks are rebuilt. Search
     * returns true directly and skips that refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.item_setting:
                    // The guide dialog is shown first (only on its first use), and the drawer
                    // opens behind it.
                    showUserGuideDialog();
                    drawerLayout.openDrawer(GravityCompat.START);
                    return super.onOptionsItemSelected(item);
                case R.id.item_feedback:
                    showFeedbackDialog();
                    return super.onOptionsItemSelected(item);
                case R.id.item_search:
                    Intent intent = new Intent(this, SearchActivity.class);
                    startActivity(intent);
                    return true;
                case R.id.item_rate:
                    showRateDialogCancelable();
                    return super.onOptionsItemSelected(item);
                case R.id.album_sort_default:
                    Preferences.getInstance().putString( Preferences.PrefKey.ALBUM_SORT_ORDER, "album_key");
                    // The bound of 7 matches the count of titles in createPageTitles. The loop
                    // finds the ALBUMS page by its title, not by a fixed index.
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }
                    break;
                case R.id.album_sort_name:
                    Preferences.getInstance().putString( Preferences.PrefKey.ALBUM_SORT_ORDER, "album");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }
                    break;
                case R.id.album_sort_no_of_songs:
                    Preferences.getInstance().putString( Preferences.PrefKey.ALBUM_SORT_ORDER, "numsongs");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }

                    break;
                case R.id.album_sort_year:
                    Preferences.getInstance().putString( Preferences.PrefKey.ALBUM_SORT_ORDER, "minyear");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }

                    break;
                case R.id.album_sort_artist_name:
                    Preferences.getInstance().putString( Preferences.PrefKey.ALBUM_SORT_ORDER, "artist");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }

                    break;

                case R.id.album_sort_type:
                    // Toggles between " ASC" and " DESC". Example: a stored " ASC" becomes "
                    // DESC", and after the menu is rebuilt the sort-type item shows unchecked.
                    if (Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        Preferences.getInstance().putString( Preferences.PrefKey.ALBUM_SORT_TYPE, " DESC");
                    } else {
                        Preferences.getInstance().putString( Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC");
                    }
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }
                    break;

                case R.id.artist_sort_name:
                    Preferences.getInstance().putString( Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ARTISTS")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }
                    break;
                case R.id.artist_sort_no_of_albums:
                    Preferences.getInstance().putString( Preferences.PrefKey.ARTIST_SORT_ORDER, "noOfAlbumsByArtist");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ARTISTS")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }
                    break;
                case R.id.artist_sort_no_of_songs:
                    Preferences.getInstance().putString( Preferences.PrefKey.ARTIST_SORT_ORDER, "noOfTracksByArtist");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ARTISTS")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }
                    break;

                case R.id.artist_sort_type:
                    if (Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        Preferences.getInstance().putString( Preferences.PrefKey.ARTIST_SORT_TYPE, " DESC");

                    } else {
                        Preferences.getInstance().putString( Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC");

                    }
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ARTISTS")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }
                    break;

                case R.id.genre_sort_name:
                    Preferences.getInstance().putString( Preferences.PrefKey.GENRE_SORT_ORDER, "genreName");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("GENRES")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }
                    break;
                case R.id.genre_sort_no_of_albums:
                    Preferences.getInstance().putString( Preferences.PrefKey.GENRE_SORT_ORDER, "noOfAlbumsInGenre");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("GENRES")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }
                    break;

                case R.id.genre_sort_type:
                    if (Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        Preferences.getInstance().putString( Preferences.PrefKey.GENRE_SORT_TYPE, " DESC");

                    } else {
                        Preferences.getInstance().putString( Preferences.PrefKey.GENRE_SORT_TYPE, " ASC");
                    }
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("GENRES")) {
                            pagerAdapter.getItem(i).onResume();
                        }
                    }
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            // Forces onPrepareOptionsMenu to run again so the check marks reflect the value just
            // stored.
            invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // GravityCompat.START is the same gravity onBackPressed uses.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

}
