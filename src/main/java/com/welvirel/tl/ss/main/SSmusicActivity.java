/*
 * Runs the main library screen, where a horizontal tab strip and a view pager of library pages
 * follow each other, a pop-up menu opens the other features, and a blurred album-art background
 * follows the current song. A tap on the strip goes through TabClickListener to the pager, and the
 * pager's PageChangeListener scrolls the strip back, with userTouching and currentPage deciding
 * which side leads. The app-wide Common context supplies the music service or library, and the
 * last page used is saved in Preferences on pause and restored on create and resume. Pages and the
 * service talk to this screen through broadcasts that switch edit mode, update the selection title
 * or reload the art. Each new blurred art swaps between two stacked image views and tints the
 * bottom fragment with a color taken from the art.
 */
package com.welvirel.tl.ss.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.welvirel.tl.ss.main.artist.ArtistFragment;
import com.welvirel.tl.ss.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.DialogBuilder;
import com.welvirel.tl.ss.music.DialogWelvirel.FeedbackView;
import com.welvirel.tl.ss.music.album.AlbumFragment;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.setting.SettingFragment;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.main.favorite.FavoriteListFragment;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.genre.GenreFragment;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.support.activity.helper.ActivityHelper;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.launcherActivity.MainPagerAdapter;
import com.welvirel.tl.ss.music.nowPlaying.NotScrollViewPager;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.search.SearchActivity;
import com.welvirel.tl.ss.music.tracks.TracksFragment;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import org.michaelevans.colorart.library.ColorArt;

import java.util.ArrayList;

/**
 * Serves as the listener for the tab strip's scroll and item changes and as the click listener for
 * the toolbar buttons and every row of the menu dialog.
 */
public class SSmusicActivity extends AppCompatActivity implements DiscreteScrollView.ScrollStateChangeListener<TabAdapter.TabItem>, DiscreteScrollView.OnItemChangedListener<TabAdapter.TabItem>, View.OnClickListener {
    private DiscreteScrollView tabScroller;
    private NotScrollViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Last page the pager reported. The strip is sent back to it when it moves without a pending
     * touch.
     */
    private int currentPage;
    /**
     * Two stacked background views; bgSub sits over bgMain and is faded in or out to show the
     * newest blurred art.
     */
    private ImageView bgMain, bgSub;
    /**
     * Chooses which runnable switchBackground posts next. Starting at true makes the first art
     * load fade bgSub in.
     */
    private boolean bgToggled;
    /**
     * Latest blurred art, written in onPostExecute and read by both background runnables.
     */
    private Bitmap blurBitmap;
    private RelativeLayout titleContainer, titleContainerEdit;
    private View disableTabView;
    /**
     * Read by onBackPressed to leave edit mode instead of closing the screen.
     */
    private boolean editMode;
    /**
     * Item total from the last SUM_ITEM extra; shown when select-all is checked.
     */
    private int selectedCount;
    private TextView titleEdit;
    private ImageView menuButton, searchButton;
    RadioButton radioTitle;
    /**
     * Built anew by each showMenuDialog call; the menu-row cases in onClick dismiss it.
     */
    Dialog menuDialog;
    LinearLayout menuEdit, menuEq, menuSetting, menuFeedback, menuRate, menuPolicy;
    /**
     * Album id of the art last requested, so the same album is not loaded twice in a row.
     */
    private long lastAlbumId;
    /**
     * Queue read in the fallback art load when the service is not running.
     */
    private ArrayList<Song> songList;

    /**
     * Custom tab adapter listeners
     */
    class TabClickListener implements TabAdapter.TabListener {

        /**
         * A tap on a strip item moves the pager with animation; onPageSelected then updates
         * currentPage and scrolls the strip.
         */
        @Override
        public void scrollToPage(int position) {
            viewPager.setCurrentItem(position, true);
        }

        @Override
        public void onUserTouch() {
            // Consumed by the next onCurrentItemChanged() call.
            userTouching = true;
        }
    }

    /**
     * View pager page change listeners
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float offset, int pixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the strip in step with the pager. It also records the page that onCurrentItemChanged() falls back
            // to when no touch is pending.
            currentPage = position;
            tabScroller.smoothScrollToPosition(position);
        }
    }

    /**
     * Passed to both the rate and the exit dialog. It overrides no methods.
     */
    class RateListener implements DialogBuilder.Builder.ButtonListener {
    }

    /**
     * Set by a touch on the strip and read once by onCurrentItemChanged().
     */
    private boolean userTouching = false;
    /**
     * Lets the first onResume load the art at once and later resumes load it after a delay.
     */
    private boolean resumedOnce = false;

    /**
     * Opens activities and intents; onResume binds it to this activity first.
     */
    public ActivityHelper activityHelper = new ActivityHelper();

    private Common appContext;

    /**
     * Reads the text typed into the feedback view and splits the address resource on semicolons,
     * so "a;b" gives two recipients. It then passes everything to sendEmail. Any exception is
     * printed, and the dialog is dismissed either way.
     */
    private void sendFeedback(View dialogView, DialogInterface dialog, int which) {
        try {
            EditText feedbackContent = dialogView.findViewById(R.id.feedback_content);

            String[] mailTo = getString(R.string.feedback_mail).split(";");

            sendEmail(mailTo, getString(R.string.feedback_subject) + " SSMS ", getString(R.string.feedback_title), feedbackContent.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dialog.dismiss();
    }

    /**
     * One handler for the search and menu buttons on the screen and for the rows inside the menu
     * dialog. The row cases dismiss menuDialog, which exists because those rows are only wired up
     * in showMenuDialog. Any exception is printed and logged with its message.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.search_btn:
                    activityHelper.openActivity(SearchActivity.class);

                    break;
                case R.id.menu_feedback:
                    menuDialog.dismiss();
                    showFeedbackDialog();
                    break;
                case R.id.menu_main:
                    showMenuDialog();
                    break;
                case R.id.menu_policy:
                    menuDialog.dismiss();
                    try {
                        // Opens the policy page as a new task; if no app can handle it, the
                        // exception is printed and the menu stays closed.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy"));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;
                case R.id.menu_eq:
                    menuDialog.dismiss();
                    Intent equBtnIntent = new Intent(this, EqualizerActivity.class);
                    equBtnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(equBtnIntent);
                    break;
                case R.id.menu_rate:
                    menuDialog.dismiss();
                    showRateDialog();
                    break;
                case R.id.menu_edit:
                    menuDialog.dismiss();
                    // Takes the adapter's fragment for the current pager index and starts edit
                    // mode if it is one of six page types. Folder and setting pages have no case
                    // here, and showMenuDialog hides the edit row on them.
                    Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
                    if (fragment instanceof PlaylistFragment) {
                        ((PlaylistFragment) fragment).startEditMode();
                    } else if (fragment instanceof FavoriteListFragment) {
                        ((FavoriteListFragment) fragment).startEditMode();
                    } else if (fragment instanceof AlbumFragment) {
                        ((AlbumFragment) fragment).startEditMode();
                    } else if (fragment instanceof GenreFragment) {
                        ((GenreFragment) fragment).startEditMode();
                    } else if (fragment instanceof TracksFragment) {
                        ((TracksFragment) fragment).startEditMode();
                    } else if (fragment instanceof ArtistFragment) {
                        ((ArtistFragment) fragment).startEditMode();
                    }
                    break;
                case R.id.menu_setting:
                    // Searches the page titles for an exact, case-sensitive "SETTING". If none
                    // matches, it falls back to index 7, the eighth and last entry of
                    // getTabTitles().
                    int index = 7;
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        if (pagerAdapter.getPageTitle(i).equals("SETTING")) {
                            index = i;
                            break;
                        }
                    }
                    viewPager.setCurrentItem(index);
                    menuDialog.dismiss();
                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("APP_EXCEPTION", e.getMessage() + "");
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window draw under the system bars. That is why the bottom dark view's margin is
        // raised by the navigation bar height further down.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
         WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(
         View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(R.layout.main_ssms_ac);

        searchButton = findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);

        menuButton = findViewById(R.id.menu_main);
        menuButton.setOnClickListener(this);
        titleContainer = findViewById(R.id.title_container);
        titleContainerEdit = findViewById(R.id.title_container_edit);
        titleEdit = findViewById(R.id.title_edit);
        radioTitle = findViewById(R.id.radio_title);
        // Needs titleContainerEdit and radioTitle, which are looked up just above.
        setupSelectAll();

        disableTabView = findViewById(R.id.disable_tab_view);

        // The rest of the activity reaches the service and the library through this cast
        // application object.
        appContext = (Common) SSmusicActivity.this.getApplicationContext();
        // Created on the main thread and used by switchBackground to post the background
        // runnables.
        handler = new Handler();
        // A running service reloads its own queue. Otherwise the library queue is requested and
        // the returned list is not kept here.
        if (appContext.isRunning()) {
            appContext.getMusicService().loadQueue();
        } else {
            appContext.getMusicLibrary().getQueue();
        }

        String[] tabTitles = getTabTitles();

        tabScroller = findViewById(R.id.main_tab_trip);
        bgMain = findViewById(R.id.bg_main);
        bgSub = findViewById(R.id.bg_sub);
        bgToggled = true;

        // The strip gets the same titles as the pager and reports taps through TabClickListener.
        tabScroller.setAdapter(new TabAdapter(tabTitles, this, new SSmusicActivity.TabClickListener()));
        // Restores the saved page. The default 1 is the second title in getTabTitles().
        tabScroller.scrollToPosition(Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 1));
        tabScroller.setSlideOnFling(true);
        tabScroller.setSlideOnFlingThreshold(900);
        tabScroller.setItemTransitionTimeMillis(100);
        tabScroller.setFadingEdgeLength(70);
        tabScroller.setHorizontalFadingEdgeEnabled(true);
        tabScroller.setOverScrollEnabled(false);
        tabScroller.addOnItemChangedListener(SSmusicActivity.this);
        tabScroller.addScrollStateChangeListener(SSmusicActivity.this);
        // Eight offscreen items, one for each title, so every tab stays laid out in the strip.
        tabScroller.setOffscreenItems(8);

        ScaleTransformer.Builder transformerBuilder = new ScaleTransformer.Builder();
        // The centered tab is drawn at 1.25 times its size and tabs further out shrink toward
        // 0.65.
        transformerBuilder.setMaxScale(1.25f);
        transformerBuilder.setMinScale(0.65f);
        tabScroller.setItemTransformer(transformerBuilder.build());

        setupTouchListener();
        int navigationBarHeight = ScreenUtils.getNavigationBarHeight(this);
        View mainBottomDarkBG = findViewById(R.id.view_bot);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainBottomDarkBG.getLayoutParams();
        // Example: a 20 px margin with a 48 px navigation bar becomes 68 px, which keeps the view
        // above the bar.
        params.bottomMargin += navigationBarHeight;
        mainBottomDarkBG.setLayoutParams(params);

        viewPager = findViewById(R.id.main_all_viewpager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tabTitles, this);

        viewPager.setAdapter(pagerAdapter);
        // Keeps up to six pages on each side alive. With eight pages, opening the first keeps
        // pages 1 to 6 and drops the last.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setCurrentItem(Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 1));
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // Read after setCurrentItem so it matches the restored page before any page-change event
        // arrives.
        currentPage = viewPager.getCurrentItem();

        // onResume and the other bottom-bar calls use this without a null check, so the layout's
        // fragment must carry this tag.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");
    }

    /**
     * The order of this array fixes the page index of each title for the strip, the pager and
     * LibraryQuery. The settings title is last, which the index 7 fallback in onClick depends on.
     */
    private String[] getTabTitles() {
        String[] titles = {


                getResources().getString(R.string.favorite),
                getResources().getString(R.string.title_playlist),
                getResources().getString(R.string.title_track),
        getResources().getString(R.string.title_alb),

        getResources().getString(R.string.title_artist),
        getResources().getString(R.string.title_genres),
        getResources().getString(R.string.title_folder),
        getResources().getString(R.string.title_setting)};

        LibraryQuery.setTabTitles(titles);

        return titles;
    }

    /**
     * A tap on the edit title bar flips the radio button and broadcasts ACTION_CHECK_ALL with the
     * new state. The title shows the stored selectedCount when checked and the select prompt,
     * count 0, when cleared.
     */
    private void setupSelectAll() {
        titleContainerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkAll = false;
                if (radioTitle.isChecked()) {
                    radioTitle.setChecked(false);
                    checkAll = false;
                    updateSelectionTitle(0);
                } else {
                    radioTitle.setChecked(true);
                    checkAll = true;
                    updateSelectionTitle(selectedCount);
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CHECK_ALL");
                intent.putExtra("ACTION_CHECK_ALL", checkAll);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Saves the current page, which onCreate and onResume read back.
     */
    @Override
    protected void onPause() {
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, viewPager.getCurrentItem());
        super.onPause();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        tabScroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    userTouching = true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.bindActivity(this);
        activityHelper.bindContext(this);
        viewPager.setCurrentItem(Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 1));
        bottomFragment.updatePlayPauseIcon();
        if (!resumedOnce) {
            resumedOnce = true;
            loadCurrentArt();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCurrentArt();
                }
            }, 500);
        }
    }

    @Override
    public void onScrollStart(TabAdapter.TabItem holder, int position) {
    }

    @Override
    public void onScroll(float offset, int position, int pixels, TabAdapter.TabItem previous, TabAdapter.TabItem next) {

    }

    @Override
    public void onCurrentItemChanged(TabAdapter.TabItem holder, int position) {
        // The flag is set by an ACTION_DOWN on the strip or by onUserTouch, and it is cleared here
        // on first use. Only a change that follows a touch is passed to the pager. Any other
        // change hands the strip currentPage, the last page the pager reported in onPageSelected().
        if (userTouching) {
            userTouching = false;
            viewPager.setCurrentItem(position, true);
        } else {
            tabScroller.smoothScrollToPosition(currentPage);
        }
    }

    @Override
    public void onScrollEnd(TabAdapter.TabItem holder, int position) {

    }

    /**
     * Builds the rating dialog with a 4.0 threshold, marked as opened from the menu. Failures are
     * printed.
     */
    public void showRateDialog() {
        try {
            DialogBuilder.Builder builderRate = new DialogBuilder.Builder(this);
            builderRate.setThreshold(4.0f);
            builderRate.setListener(new RateListener());
            builderRate.setFromMenu(true);
            builderRate.build().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same dialog as showRateDialog but not marked as from the menu. It is shown by onBackPressed
     * on every second back press.
     */
    public void showExitDialog() {
        try {
            DialogBuilder.Builder builderExit = new DialogBuilder.Builder(this);
            builderExit.setThreshold(4.0f);
            builderExit.setListener(new RateListener());
            builderExit.setFromMenu(false);
            builderExit.build().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends an ACTION_SEND intent with the recipients, subject and body, and shows a chooser
     * titled with the given text.
     */
    public void sendEmail(String[] emailTo, String subject, String title, String body) {

        Intent selectorIntent = new Intent(Intent.ACTION_SEND);
        selectorIntent.setType("text/email");
        selectorIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
        selectorIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        selectorIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(selectorIntent, title));
    }

    /**
     * Song the service reported in the last loadCurrentArt call.
     */
    private Song currentSong;

    @Override
    public void onStart() {
        // The receiver is registered here and removed in onStop, so broadcasts sent while the
        // screen is stopped are missed. The art load in onResume catches up with any song change.
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        intentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(actionReceiver);
    }

    private Handler handler;
    /**
     * Handles three kinds of broadcast: stop edit mode, edit-mode updates from the pages, and any
     * other registered action, which is the now-playing update. Actions are compared ignoring
     * case.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                setEditMode(false);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                // Each extra is checked on its own, so one intent can switch edit mode, store the
                // total and update the title together. Edit mode is applied first so the title
                // change lands after it.
                if (intent.hasExtra("NEED_UPDATE_TITLE")) {
                    setEditMode(intent.getBooleanExtra("NEED_UPDATE_TITLE", false));
                }
                if (intent.hasExtra("SUM_ITEM")) {
                    selectedCount = intent.getIntExtra("SUM_ITEM", 0);
                }
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                    updateSelectionTitle(intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0));
                }

            } else {
                // A now-playing update with the PLAY_PAUSE extra reports a play-state change, which
                // keeps the art; without it, the update reloads the art.
                if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                    // Play/pause keeps the current art
                } else {
                    loadCurrentArt();
                }
            }
        }
    };

    /**
     * Zero shows the select prompt and sets the bottom bar's edit-mode alpha. Any other count
     * shows the number, for example 3 shows "3", and clears that alpha.
     */
    private void updateSelectionTitle(int selection) {
        if (selection == 0) {
            titleEdit.setText(R.string.select_tracks);
            bottomFragment.setEditModeAlpha(true);
        } else {
            bottomFragment.setEditModeAlpha(false);
            titleEdit.setText(String.valueOf(selection));
        }
    }

    private MainBottomFragment bottomFragment;

    /**
     * Shows the new art by loading it into bgSub and fading it in over bgMain. It then crops the
     * bottom band of the art to pick a tint for the bottom bar.
     */
    Runnable showBgRunnable = new Runnable() {
        @Override
        public void run() {
            Bitmap dominantColorBitmap;
            try {
                bgSub.setImageBitmap(blurBitmap);
                bgSub.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
                bgSub.startAnimation(anim);


                // The crop takes the middle four fifths of the width and the bottom tenth of the
                // height. Example: a 50×50 bitmap gives x 10, y 45, width 40, height 5.
                dominantColorBitmap = Bitmap.createBitmap(blurBitmap, blurBitmap.getWidth() / 5,
                 blurBitmap.getHeight() - (blurBitmap.getHeight() / 10), blurBitmap.getWidth()
                 * 4 / 5, blurBitmap.getHeight() / 10);
            } catch (Exception e) {
                // Reached when the art is under 10 px tall, because the band height h/10 is then
                // 0, or when any earlier step threw. The whole bitmap is used instead.
                dominantColorBitmap = Bitmap.createBitmap(blurBitmap, 0, 0, blurBitmap.getWidth(), blurBitmap.getHeight());
                e.printStackTrace();
            }
            int extractedColor = new ColorArt(dominantColorBitmap).getBackgroundColor();
            bottomFragment.animateBackground(extractedColor);
        }
    };

    /**
     * Builds a fresh untitled menu dialog each time and wires every row to onClick. The edit row
     * is hidden on the folder page, and both edit and setting rows on the settings page. It sits
     * at the top end, or the top start when the right-to-left resource is true.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            menuEdit = menuDialog.findViewById(R.id.menu_edit);
            menuEdit.setOnClickListener(this);
            menuEq = menuDialog.findViewById(R.id.menu_eq);
            menuEq.setOnClickListener(this);
            menuSetting = menuDialog.findViewById(R.id.menu_setting);
            menuSetting.setOnClickListener(this);
            menuFeedback = menuDialog.findViewById(R.id.menu_feedback);
            menuFeedback.setOnClickListener(this);
            menuRate = menuDialog.findViewById(R.id.menu_rate);
            menuRate.setVisibility(View.VISIBLE);
            menuRate.setOnClickListener(this);
            menuPolicy = menuDialog.findViewById(R.id.menu_policy);
            menuPolicy.setVisibility(View.VISIBLE);
            menuPolicy.setOnClickListener(this);
            Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
            if (fragment instanceof FolderFragment) {
                menuEdit.setVisibility(View.GONE);
            } else if (fragment instanceof SettingFragment) {
                menuEdit.setVisibility(View.GONE);
                menuSetting.setVisibility(View.GONE);
            }
            WindowManager.LayoutParams params = menuDialog.getWindow().getAttributes();
            if (getResources().getBoolean(R.bool.is_right_to_left)) params.gravity = Gravity.TOP | Gravity.START;
            else params.gravity = Gravity.TOP | Gravity.END;
            menuDialog.getWindow().setAttributes(params);
            menuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Alternates between fading bgSub in and fading it out, so each new art lands on the view that
     * ends up visible. Removing the runnable first drops a pending post of it, so it runs once.
     */
    public void switchBackground() {
        if (bgToggled) {
            bgToggled = false;
            handler.removeCallbacks(showBgRunnable);
            handler.post(showBgRunnable);
        } else {
            bgToggled = true;
            handler.removeCallbacks(hideBgRunnable);
            handler.post(hideBgRunnable);
        }
    }

    /**
     * Shows the new art by loading it into bgMain under bgSub, fading bgSub out and hiding it when
     * the fade ends. It takes the tint from the same bottom band as showBgRunnable.
     */
    Runnable hideBgRunnable = new Runnable() {
        @Override
        public void run() {
            Bitmap dominantColorBitmap;
            bgMain.setImageBitmap(blurBitmap);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
            anim.setAnimationListener(new Animation.AnimationListener() {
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
                bgSub.startAnimation(anim);

                dominantColorBitmap = Bitmap.createBitmap(blurBitmap, blurBitmap.getWidth() / 5,
                 blurBitmap.getHeight() - (blurBitmap.getHeight() / 10), blurBitmap.getWidth()
                 * 4 / 5, blurBitmap.getHeight() / 10);
            } catch (Exception e) {
                // Same fallback as in showBgRunnable: a band that is too thin, or a failed
                // animation start, uses the whole bitmap.
                e.printStackTrace();
                dominantColorBitmap = Bitmap.createBitmap(blurBitmap, 0, 0, blurBitmap.getWidth(), blurBitmap.getHeight());
            }
            int extractedColor = new ColorArt(dominantColorBitmap).getBackgroundColor();
            bottomFragment.animateBackground(extractedColor);
        }
    };

    /**
     * Loads the blurred album art of the current song and switches the background to it.
     * Uses the playing service when it runs, else the saved song position.
     */
    private void loadCurrentArt() {

        // A running service gives the current song directly. Otherwise the saved queue position is
        // looked up on a background thread.
        if (appContext.isRunning()) {
            currentSong = appContext.getMusicService().getCurrentSong();

            // Keyed on the album id, so a new song from the same album does not reload the
            // art. It is set before the load, so a failed load is not retried until another album
            // is shown.
            if (currentSong != null && lastAlbumId != currentSong.albumId) {
                lastAlbumId = currentSong.albumId;
                new AsyncTask<Void, Void, Bitmap>() {
                    // Blur settings passed to BitmapBlur.blur; the fallback branch below uses the
                    // same values.
                    int radius = 3;
                    float scale = 0.04f;
                    // Taken on the UI thread: currentSong may change before the load runs.
                    long albumId = currentSong.albumId;

                    @Override
                    protected Bitmap doInBackground(Void... params) {

                        // If the album has no readable art, getBitmap throws and null is returned,
                        // so the background stays as it was.
                        Uri uri = MediaUtils.getAlbumArtUri(albumId);
                        try {
                            return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(
                             getApplicationContext().getContentResolver(), uri),
                             scale, radius);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        // A null result leaves blurBitmap and the background untouched.
                        if (result != null) {
                            blurBitmap = result;
                            switchBackground();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {

            // The queue and the saved position, default 0, are read off the UI thread. An empty
            // queue or an out-of-range position throws inside the try and yields null.
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int radius = 3;
                    float scale = 0.04f;
                    // Saved queue position, read in doInBackground.
                    int index;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            songList = appContext.getMusicLibrary().getQueue();
                            index = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // lastAlbumId is read and written on the background thread in this
                            // branch.
                            if (lastAlbumId != songList.get(index).albumId) {
                                lastAlbumId = songList.get(index).albumId;
                                Uri uri = MediaUtils.getAlbumArtUri(songList.get(index).albumId);
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(
                                 getApplicationContext().getContentResolver(), uri),
                                 scale, radius);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            blurBitmap = result;
                            switchBackground();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Entering edit mode locks pager swiping, clears the select-all radio, swaps the normal title
     * for the edit title, dims the strip to 0.3 and shows the overlay view. Leaving undoes each
     * step. The bottom fragment gets the mode and the current page title.
     */
    public void setEditMode(boolean edit) {
        editMode = edit;
        if (edit) {
            viewPager.setPagingEnabled(false);
            radioTitle.setChecked(false);
            titleContainerEdit.setVisibility(View.VISIBLE);
            titleContainer.setVisibility(View.INVISIBLE);
            tabScroller.setAlpha(0.3f);
            disableTabView.setVisibility(View.VISIBLE);
        } else {
            viewPager.setPagingEnabled(true);
            titleContainerEdit.setVisibility(View.INVISIBLE);
            titleContainer.setVisibility(View.VISIBLE);
            tabScroller.setAlpha(1f);
            disableTabView.setVisibility(View.INVISIBLE);
        }
        // String.valueOf turns a null page title into "null" instead of throwing.
        String pageTitle = String.valueOf(viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem()));
        bottomFragment.setEditMode(edit, pageTitle);
    }

    /**
     * Called by the settings page's remove-ads row, which stays hidden: ads are not rebuilt.
     */
    public void showRemoveAdsDialog() {
    }

    /**
     * Passes the intent to activityHelper, which onResume binds to this activity.
     */
    public void handlePlayerIntent(Intent intent) {
        activityHelper.openIntent(intent);
    }

    /**
     * OK sends the text typed into this FeedbackView through sendFeedback; Cancel only dismisses.
     * Failures are printed and logged.
     */
    public void showFeedbackDialog() {
        try {
            @SuppressLint("ResourceType") View dialogContent = new FeedbackView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_feedback);
            builder.setTitle(R.string.feedback_subject);
            builder.setView(dialogContent);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> sendFeedback(dialogContent, dialog, which));
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("APP_EXCEPTION", e.getMessage() + "");
        }
    }

    /**
     * In edit mode, Back leaves edit mode and broadcasts ACTION_STOP_EDITMODE to the pages. This
     * screen's own receiver also matches that action and calls setEditMode(false) again.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            setEditMode(false);
            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            sendBroadcast(intent);
        } else if (!SettingsStore.getString(this, "SHOW_NEVER").equalsIgnoreCase("true")) {
            int count = SettingsStore.getInt(this, "lunch_count");

            if (count < 0) {
                count = 0;
            }

            count++;

            SettingsStore.putInt(this, "lunch_count", count);
            if (count % 2 == 0) {
                showExitDialog();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
