/*
 * Runs the main screen of a music player, keeping a tab strip and a pager of library pages in step
 * and switching both, along with the title row and the bottom fragment, into and out of a
 * selection edit mode. Blurred cover art for the current song is loaded off the UI thread and
 * crossfaded between two stacked image views, and a colour sampled from each cover animates the
 * bottom fragment's gradient. A broadcast receiver, registered only between onStart and onStop,
 * drives edit mode, the selection count and background refreshes. The last page shown is saved in
 * onPause and restored in onCreate and onResume, and a popup menu leads to settings, the
 * equalizer, search, feedback email and rating prompts.
 */
package com.welvirel.tl.sspro.main;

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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;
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

import com.welvirel.tl.sspro.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.DialogWelvirel.FeedbackDialogView;
import com.welvirel.tl.sspro.music.DialogWelvirel.RatingDialog;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.album.AlbumFragment;
import com.welvirel.tl.sspro.music.artists.ArtistFragment;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.edge.setting.EdgeSettingsFragment;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.genre.GenreFragment;
import com.welvirel.tl.ss.music.launcherActivity.MainPagerAdapter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.NotScrollViewPager;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.search.SearchActivity;
import com.welvirel.tl.sspro.music.songs.SongFragment;
import com.welvirel.tl.sspro.music.folder.EditableFragment;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import org.michaelevans.colorart.library.ColorArt;

import java.util.ArrayList;

public class SSmusicActivity extends AppCompatActivity implements View.OnClickListener,
        DiscreteScrollView.ScrollStateChangeListener<RecyclerView.ViewHolder>,
        DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
    /**
     * Holds one page per tab title from buildTabTitles, so a page index is also a tab index;
     * paging is switched off while edit mode is on.
     */
    private NotScrollViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Last page the pager reported as selected; a strip scroll that was not started by a touch is
     * pulled back to it.
     */
    private int currentPage;
    private ImageView backgroundImage;
    /**
     * Upper background layer: the fade-in path shows each new cover here, and the fade-out path
     * hides it to reveal backgroundImage underneath.
     */
    private ImageView subBackgroundImage;
    /**
     * Picks which runnable crossfadeBackground posts next: true posts the fade-in, false the
     * fade-out, and each call flips it.
     */
    private boolean backgroundToggle;
    private Common commonApp;
    private Song currentSong;
    private ArrayList<Song> songList;
    private View disableTabView;
    private Handler handler;
    /**
     * Latest blurred cover, written in onPostExecute and read by whichever fade runnable runs
     * next.
     */
    private Bitmap coverBitmap;
    /**
     * Id of the song whose art was last requested; a song with this id is not loaded again, and it
     * starts at 0.
     */
    private long lastSongId;
    private RelativeLayout titleContainer;
    private RelativeLayout editTitleContainer;
    private TextView editTitle;
    /**
     * While true, Back leaves edit mode instead of exiting or prompting for a rating.
     */
    private boolean editMode;
    /**
     * Last SUM_ITEM count received by the receiver; it becomes the title when the select-all radio
     * is turned on.
     */
    private int selectedCount;
    private ImageView searchButton;
    private ImageView menuButton;
    RadioButton titleRadio;
    MainBottomFragment bottomFragment;
    LinearLayout menuEdit;
    LinearLayout menuEqualizer;
    LinearLayout menuSetting;
    LinearLayout menuFeedback;
    LinearLayout menuRate;
    LinearLayout menuPolicy;
    LinearLayout menuRemoveAds;
    Dialog menuDialog;
    /**
     * Queue taken once in onCreate, from the music service if it is running and from the library
     * otherwise.
     */
    public ArrayList<Song> currentList;
    private DiscreteScrollView tabScroller;
    /**
     * Applied to the decor view in onCreate together with FLAG_LAYOUT_NO_LIMITS, so the layout
     * extends under the system bars and the bottom bar has to be grown by the navigation bar
     * height.
     */
    final int uiVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    /**
     * Set by a touch-down on the strip or by the adapter's onItemTouched, and consumed by
     * onTabTouched to tell a user drag from a programmatic scroll.
     */
    private boolean tabTouched;
    /**
     * False until the first onResume, which loads the art at once; every later resume waits 500
     * ms.
     */
    private boolean resumedOnce;


    /**
     * DiscreteScrollView passes plain ViewHolders; each is cast to TabAdapter.TabViewHolder, which
     * holds because onCreate gives tabScroller a TabAdapter.
     */
    @Override
    public void onScroll(float offset, int position,
                  int pixels, RecyclerView.ViewHolder previous,
                  RecyclerView.ViewHolder next) {
        onTabScrolled(offset, position, pixels,
                (TabAdapter.TabViewHolder) previous,
                (TabAdapter.TabViewHolder) next);
    }


    public void onTabScrolled(float offset,
                              int position,
                              int pixels,
                              TabAdapter.TabViewHolder previous,
                              TabAdapter.TabViewHolder next) {

    }


    /**
     * The start of any strip scroll goes through onTabTouched, which decides whether the pager
     * follows or the strip snaps back.
     */
    @Override
    public void onScrollStart(RecyclerView.ViewHolder holder,
                  int position) {
        onTabTouched((TabAdapter.TabViewHolder) holder,
                position);
    }


    public void onTabFocused(TabAdapter.TabViewHolder holder,
                             int position) {
    }

    /**
     * A touch on a tab item marks the next strip scroll as user-driven; a click moves the pager
     * straight to that page, and onPageSelected then scrolls the strip to match.
     */
    class TabAdapterCallbacks implements TabAdapter.TabAdapterListener {

        @Override
        public void onItemTouched() {
            tabTouched = true;
        }

        @Override
        public void onItemClicked(int position) {
            viewPager.setCurrentItem(position,
                    true);
        }
    }

    /**
     * Entering locks the pager, clears the select-all radio, swaps the normal title row for the
     * selection title and dims the strip to 0.3 alpha behind the covering view; leaving restores
     * paging, the title row and full alpha but leaves the radio as it is. Either way the bottom
     * fragment gets the flag with the current page's title, passed through String.valueOf, so a
     * null title arrives as the text "null".
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            viewPager.setPagingEnabled(false);
            titleRadio.setChecked(false);
            editTitleContainer.setVisibility(View.VISIBLE);
            titleContainer.setVisibility(View.INVISIBLE);
            tabScroller.setAlpha(0.3f);
            disableTabView.setVisibility(View.VISIBLE);
        } else {
            viewPager.setPagingEnabled(true);
            editTitleContainer.setVisibility(View.INVISIBLE);
            titleContainer.setVisibility(View.VISIBLE);
            tabScroller.setAlpha(1.0f);
            disableTabView.setVisibility(View.INVISIBLE);
        }
        String title = String.valueOf(viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem()));
        bottomFragment.setEditMode(editMode, title);
    }

    /**
     * Only page selection is handled: it records the page and smooth-scrolls the strip to the same
     * index, which keeps the two in step after swipes, tab clicks and setCurrentItem calls.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position,
                      float offset,
                      int pixels) {
        }


        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            tabScroller.smoothScrollToPosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }


    @Override
    public void onScrollEnd(RecyclerView.ViewHolder holder,
                  int position) {
        onTabReleased((TabAdapter.TabViewHolder) holder,
                position);
    }


    public void onTabReleased(TabAdapter.TabViewHolder holder,
                              int position) {
    }


    @Override
    public void onCurrentItemChanged(RecyclerView.ViewHolder holder,
                  int position) {
        onTabFocused((TabAdapter.TabViewHolder) holder,
                position);
    }

    /**
     * A scroll begun by a touch consumes the flag and moves the pager to the position reported at
     * scroll start. Any other scroll, including the one onPageSelected starts, sends the strip
     * back to currentPage, so the strip cannot drift away from the shown page without a touch.
     */
    public void onTabTouched(TabAdapter.TabViewHolder holder,
                             int position) {
        if (tabTouched) {
            tabTouched = false;
            viewPager.setCurrentItem(position,
                    true);
        } else {
            tabScroller.smoothScrollToPosition(currentPage);
        }
    }

    /**
     * Shows coverBitmap on the upper layer and fades it in, then samples a colour from it for the
     * bottom gradient.
     */
    private Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            Bitmap bitmap;
            try {
                subBackgroundImage.setImageBitmap(coverBitmap);
                subBackgroundImage.setVisibility(View.VISIBLE);
                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.fade_in_bg_main);
                subBackgroundImage.startAnimation(animationFadeIn);
                // Crops the bottom tenth of the cover, skipping the leftmost fifth: a 100×200
                // bitmap gives x 20, y 180 and an 80×20 crop. A bitmap under 10 pixels tall gives
                // a crop height of 0, which createBitmap rejects, so the catch below runs.
                bitmap = Bitmap.createBitmap(coverBitmap,
                        coverBitmap.getWidth() / 5,
                        coverBitmap.getHeight() - coverBitmap.getHeight() / 10,
                        coverBitmap.getWidth() * 4 / 5,
                        coverBitmap.getHeight() / 10);

            } catch (Exception e) {
                // On any failure in the try, including the view calls above, the colour is sampled
                // from the whole bitmap instead.
                bitmap = Bitmap.createBitmap(coverBitmap,
                        0,
                        0,
                        coverBitmap.getWidth(),
                        coverBitmap.getHeight());
                e.printStackTrace();
            }
            // ColorArt picks a background colour from the sampled area, and the bottom fragment
            // animates its gradient towards it.
            int color = new ColorArt(bitmap).getBackgroundColor();
            bottomFragment.updateGradientColorsAnimated(color);
        }
    };

    /**
     * Puts coverBitmap on the lower layer first, then fades the upper layer out to reveal it;
     * afterwards the lower layer holds the cover, so the next cover goes on top through the
     * fade-in path. Colour sampling follows the same crop and fallback as the fade-in.
     */
    private Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            backgroundImage.setImageBitmap(coverBitmap);
            Animation animationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fade_out_bg_main);
            // Setting INVISIBLE when the animation ends keeps the upper layer hidden whatever
            // state the animation leaves it in, until the next fade-in makes it visible.
            animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    subBackgroundImage.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            Bitmap bitmap;
            try {
                subBackgroundImage.startAnimation(animationFadeOut);
                bitmap = Bitmap.createBitmap(coverBitmap,
                        coverBitmap.getWidth() / 5,
                        coverBitmap.getHeight() - coverBitmap.getHeight() / 10,
                        coverBitmap.getWidth() * 4 / 5,
                        coverBitmap.getHeight() / 10);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = Bitmap.createBitmap(coverBitmap,
                        0,
                        0,
                        coverBitmap.getWidth(),
                        coverBitmap.getHeight());
            }
            int color = new ColorArt(bitmap).getBackgroundColor();
            bottomFragment.updateGradientColorsAnimated(color);
        }
    };

    /**
     * The two runnables alternate, so each new cover goes onto whichever layer is not showing.
     * backgroundToggle starts true, so the first cover takes the fade-in path and lands on
     * subBackgroundImage. Removing a pending post first keeps a burst of updates from queueing the
     * same fade twice. Both runnables read coverBitmap only when they run, so the latest bitmap is
     * the one shown.
     */
    public void crossfadeBackground() {
        if (backgroundToggle) {
            backgroundToggle = false;
            handler.removeCallbacks(fadeInRunnable);
            handler.post(fadeInRunnable);
        } else {
            backgroundToggle = true;
            handler.removeCallbacks(fadeOutRunnable);
            handler.post(fadeOutRunnable);
        }
    }


    /**
     * Cancel only dismisses; OK hands the feedback view to onFeedbackConfirmed, which reads the
     * typed text from it. If building or showing the dialog throws, the error is logged under
     * MUSIC_EXCEPTION and no dialog appears.
     */
    public void showFeedbackDialog() {
        try {
            View feedbackContentView = new FeedbackDialogView(this);
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setIcon(R.drawable.ic_feedback);
            alertDialogBuilder.setTitle(R.string.feedback_subject);
            alertDialogBuilder.setView(feedbackContentView);
            alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                    (dialog,
                     which) -> dismissDialog(dialog,
                            which));
            alertDialogBuilder.setPositiveButton(android.R.string.ok,
                    (dialog,
                     which) -> onFeedbackConfirmed(feedbackContentView,
                            dialog,
                            which));
            alertDialogBuilder.create();
            alertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MUSIC_EXCEPTION",
                    "" + e.getMessage());
        }
    }

    class RatingSubmitListener implements RatingDialog.RatingDialogBuilder.RatingDialogListener {
    }

    public void showRatingDialog() {
        try {
            // Both rating dialogs use a threshold of 4.0. They differ only in setFromMenu,
            // which is true here and false for the exit prompt.
            RatingDialog ratingDialog = new RatingDialog.RatingDialogBuilder(this).setThreshold(4.0F)
                    .setListener(new RatingSubmitListener())
                    .setFromMenu(true)
                    .build();
            ratingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The feedback_mail string is split on ';' into the recipient array, so a value with two
     * entries separated by one semicolon yields two recipients. The dialog is dismissed even when
     * reading the text or starting the email throws.
     */
    private void onFeedbackConfirmed(View feedbackContentView, DialogInterface dialog, int which) {
        try {
            final EditText editText = feedbackContentView.findViewById(R.id.feedback_content);
            sendFeedbackEmail(getString(R.string.feedback_mail)
                            .split(";"),
                    getString(R.string.feedback_subject),
                    getString(R.string.feedback_title),
                    editText.getText()
                            .toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Goes through a chooser titled chooserTitle so the user picks the sending app; EXTRA_EMAIL
     * takes the whole address array.
     */
    public void sendFeedbackEmail(String[] addresses, String subject, String chooserTitle, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/email");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public void showRemoveAdsDialog() {
    }


    /**
     * Back has three outcomes: leave edit mode, show the exit rating prompt, or close. The stop
     * broadcast tells other listeners to leave edit mode too, and this activity's own receiver
     * also gets it and calls setEditMode(false) a second time.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            setEditMode(false);
            Intent closeEditMode = new Intent();
            closeEditMode.setAction("ACTION_STOP_EDITMODE");
            sendBroadcast(closeEditMode);
            return;
        }
        // A SHOW_NEVER setting equal to "true" in any letter case skips the counter, so Back
        // always closes.
        String showNever = SettingsStore.getString(this,
                "SHOW_NEVER");
        if (!showNever.equalsIgnoreCase("true")) {
            int count = SettingsStore.getInt(this,
                    "lunch_count");
            // A negative stored count is treated as 0. With 3 stored, the count becomes 4 and is
            // saved, and since it is even the rating dialog shows and the activity stays; the next
            // Back saves 5 and closes.
            if (count < 0) {
                count = 0;
            }
            count++;
            SettingsStore.putInt(this,
                    "lunch_count",
                    count);
            // Every second exit asks for a rating instead of closing
            if (count % 2 == 0) {
                showExitRatingDialog();
                return;
            }
        }
        super.onBackPressed();
    }

    public void showExitRatingDialog() {
        try {
            RatingDialog ratingDialog = new RatingDialog.RatingDialogBuilder(this).setThreshold(4.0F)
                    .setListener(new RatingSubmitListener())
                    .setFromMenu(false)
                    .build();
            ratingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh dialog on each call and routes every item to this activity's onClick. Rate
     * and policy are always shown and remove-ads is always hidden; pages that are EditableFragment
     * lose the edit item, and the edge settings page loses both edit and settings.
     */
    private void showMenu() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            menuEdit = menuDialog.findViewById(R.id.menu_edit);
            menuEdit.setOnClickListener(this);
            menuEqualizer = menuDialog.findViewById(R.id.menu_eq);
            menuEqualizer.setOnClickListener(this);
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
            menuRemoveAds = menuDialog.findViewById(R.id.menu_remove_ads);
            menuRemoveAds.setVisibility(View.GONE);
            menuRemoveAds.setOnClickListener(this);
            Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
            if (f instanceof EditableFragment) {
                menuEdit.setVisibility(View.GONE);
            } else if (f instanceof EdgeSettingsFragment) {
                menuEdit.setVisibility(View.GONE);
                menuSetting.setVisibility(View.GONE);
            }
            WindowManager.LayoutParams lp = menuDialog.getWindow()
                    .getAttributes();
            // The is_right_to_left resource chooses the top-start corner; otherwise the dialog
            // window sits at the top-end corner.
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                lp.gravity = Gravity.TOP | Gravity.START;
            } else {
                lp.gravity = Gravity.TOP | Gravity.END;
            }
            menuDialog.getWindow()
                    .setAttributes(lp);
            menuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One handler serves the search and menu buttons and every menu item, switching on the view
     * id. Menu items dismiss menuDialog first because they live in it; the menu and search buttons
     * do not touch it. Any exception is logged under MUSIC_EXCEPTION.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.menu_edit:
                    menuDialog.dismiss();
                    // Edit calls refresh on the current page's fragment when it is one of the six
                    // list types; on any other page only the dismiss happens.
                    Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
                    if (f instanceof PlaylistFragment) {
                        ((PlaylistFragment) f).refresh();
                    } else if (f instanceof SongFragment) {
                        ((SongFragment) f).refresh();
                    } else if (f instanceof AlbumFragment) {
                        ((AlbumFragment) f).refresh();
                    } else if (f instanceof ArtistFragment) {
                        ((ArtistFragment) f).refresh();
                    } else if (f instanceof GenreFragment) {
                        ((GenreFragment) f).refresh();
                    } else if (f instanceof FolderFragment) {
                        ((FolderFragment) f).refresh();
                    }
                    break;
                case R.id.menu_main:
                    showMenu();
                    break;
                case R.id.menu_setting:
                    // Defaults to 7, the index of the settings title in buildTabTitles. The loop
                    // replaces it only when a page title equals "SETTING" exactly and
                    // case-sensitively, so a title of "Settings" leaves the index at 7.
                    int settingIndex = 7;
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        if (pagerAdapter.getPageTitle(i)
                                .equals("SETTING")) {
                            settingIndex = i;
                            break;
                        }
                    }
                    viewPager.setCurrentItem(settingIndex);
                    menuDialog.dismiss();
                    break;
                case R.id.menu_policy:
                    menuDialog.dismiss();
                    // The inner catch keeps a failed launch, such as no app to open the link, out
                    // of the outer MUSIC_EXCEPTION log.
                    try {
                        Intent webPolicy = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://docs.example/privacy-policy"));
                        webPolicy.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(webPolicy);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.menu_eq:
                    menuDialog.dismiss();
                    Intent intent = new Intent(this,
                            EqualizerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case R.id.menu_rate:
                    menuDialog.dismiss();
                    showRatingDialog();
                    break;
                case R.id.menu_feedback:
                    menuDialog.dismiss();
                    showFeedbackDialog();
                    break;
                case R.id.menu_remove_ads:
                    menuDialog.dismiss();
                    showRemoveAdsDialog();
                    break;
                case R.id.search_btn:
                    Intent searchIntent = new Intent(this,
                            SearchActivity.class);
                    searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(searchIntent);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MUSIC_EXCEPTION",
                    "" + e.getMessage());
        }
    }

    /**
     * Views and commonApp are set up before anything reads them. Both the strip and the pager get
     * the same title array, so tab i and page i match, and both start at the saved LAST_PAGE_USED,
     * which defaults to 1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
        setContentView(R.layout.main_ssms_ac_pro);
        searchButton = findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);
        menuButton = findViewById(R.id.menu_main);
        menuButton.setOnClickListener(this);
        titleContainer = findViewById(R.id.title_container);
        editTitleContainer = findViewById(R.id.title_container_edit);
        editTitle = findViewById(R.id.title_edit);
        titleRadio = findViewById(R.id.radio_title);
        initCheckAllListener();
        disableTabView = findViewById(R.id.disable_tab_view);
        commonApp = (Common) getApplicationContext();
        handler = new Handler();
        // Reads the service queue only when the app reports the service as running, falling back
        // to the library queue.
        currentList = commonApp.isRunning() ? commonApp.getMusicService().getQueue() : commonApp.getMusicLibrary()
                .getQueue();
        String[] tabs = buildTabTitles();
        tabScroller = findViewById(R.id.main_tab_trip);
        backgroundImage = findViewById(R.id.bg_main);
        subBackgroundImage = findViewById(R.id.bg_sub);
        backgroundToggle = true;
        TabAdapter tabAdapter = new TabAdapter(tabs,
                this,
                new TabAdapterCallbacks());
        tabScroller.setAdapter(tabAdapter);
        tabScroller.scrollToPosition(Preferences.getInstance()
                .getInt(Preferences.PrefKey.LAST_PAGE_USED,
                        1));
        // A fling above 900 slides to another tab, tab changes take 100 ms, and tabs are scaled
        // between 0.65 and 1.25 by the transformer set below.
        tabScroller.setSlideOnFling(true);
        tabScroller.setSlideOnFlingThreshold(900);
        tabScroller.setItemTransitionTimeMillis(100);
        tabScroller.setFadingEdgeLength(70);
        tabScroller.setHorizontalFadingEdgeEnabled(true);
        tabScroller.setOverScrollEnabled(false);
        tabScroller.addScrollStateChangeListener(this);
        tabScroller.addOnItemChangedListener(this);
        tabScroller.setOffscreenItems(8);
        tabScroller.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1.25f)
                .setMinScale(0.65f)
                .build());
        initTabTouchListener();
        View bottomBar = findViewById(R.id.bottom_bar);
        // Because the layout draws under the navigation bar, the bottom bar's height is increased
        // by that bar's height: a 150 px bar with a 126 px navigation bar becomes 276 px.
        int navigationBarHeight = ScreenUtils.getNavigationBarHeight(this);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        params.height += navigationBarHeight;
        bottomBar.setLayoutParams(params);
        viewPager = findViewById(R.id.main_all_viewpager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
                tabs,
                this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps six pages on each side of the current one alive, so from page 0 the pages 0 to 6
        // stay created and only page 7 may be dropped.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setCurrentItem(Preferences.getInstance()
                .getInt(Preferences.PrefKey.LAST_PAGE_USED,
                        1));
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // The pager was placed before its listener came, so the start page is taken here.
        currentPage = viewPager.getCurrentItem();
        // Must find the fragment tagged "bottom_fragment": setEditMode, onResume,
        // updateSelectionTitle and both fade runnables call it without a null check.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");
        // SORRY_USER defaults to true and is set to false right away, so the remove-ads call here
        // happens only on the first launch.
        if (Preferences.getInstance()
                .getBoolean(Preferences.PrefKey.SORRY_USER,
                        true)) {
            Preferences.getInstance()
                    .putBoolean(Preferences.PrefKey.SORRY_USER,
                            false);
            showRemoveAdsDialog();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saving the page here is what lets onCreate and onResume reopen the same tab.
     */
    @Override
    protected void onPause() {
        Preferences.getInstance()
                .putInt(Preferences.PrefKey.LAST_PAGE_USED,
                        viewPager.getCurrentItem());
        super.onPause();
    }

    /**
     * Handles the three actions registered in onStart. The stop action ends edit mode; the click
     * action can set edit mode, store the selection count and update the title, each only when its
     * extra is present. Anything else is a now-playing update.
     */
    BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()
                    .equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                setEditMode(false);
            } else if (intent.getAction()
                    .equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                // The NEED_UPDATE_TITLE boolean sets edit mode on or off, defaulting to false if
                // the extra holds no boolean.
                if (intent.hasExtra("NEED_UPDATE_TITLE")) {
                    setEditMode(intent.getBooleanExtra("NEED_UPDATE_TITLE",
                            false));
                }
                if (intent.hasExtra("SUM_ITEM")) {
                    selectedCount = intent.getIntExtra("SUM_ITEM",
                            0);
                }
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                    updateSelectionTitle(intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE",
                            0));
                }
            } else if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                // MusicService sends PLAY_PAUSE after each play or pause: the state change keeps the art
            } else {
                // Any other now-playing update refreshes the art; updateBackgroundArt itself skips
                // songs already shown.
                updateBackgroundArt();
            }

        }
    };

    /**
     * Reapplies the saved page, refreshes the play or pause icon and updates the art. Later
     * resumes post the art update 500 ms ahead on a new Handler, separate from handler, so the
     * removeCallbacks calls in crossfadeBackground cannot cancel it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        viewPager.setCurrentItem(Preferences.getInstance()
                .getInt(Preferences.PrefKey.LAST_PAGE_USED,
                        1));
        bottomFragment.updatePlayPauseIcon();
        // Set up background
        if (!resumedOnce) {
            resumedOnce = true;
            updateBackgroundArt();
        } else {
            // Wait a bit before updating the background
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateBackgroundArt();
                }
            },
                    500);
        }
    }

    /**
     * Registered here and unregistered in onStop, so updates sent while stopped are missed; the
     * art update in onResume catches up.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        filter.addAction("ACTION_STOP_EDITMODE");
        registerReceiver(this.editModeReceiver,
                filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(editModeReceiver);
    }


    /**
     * With the service running, art comes from its current song; otherwise from the library queue
     * at the saved CURRENT_SONG_POSITION. Either way the artwork is loaded off the UI thread and
     * passed to BitmapBlur with scale 0.04 and radius 3, and a null result from an error or an
     * unchanged song leaves the background as it is.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateBackgroundArt() {
        if (commonApp.isRunning()) {
            currentSong = commonApp.getMusicService()
                    .getCurrentSong();
            // lastSongId is updated before the load starts, so if loading that song's art fails,
            // it is not tried again until a different song has played.
            if (currentSong != null && lastSongId != (currentSong.id)) {
                lastSongId = (currentSong.id);
                (new AsyncTask<Void, Void, Bitmap>() {

                    int radius = 3;

                    float scale = .04f;
                    // Taken on the UI thread: currentSong may change before the load runs.
                    long songId = currentSong.id;


                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap;
                        try {
                            // build uri of current song
                            Uri uri = MediaUtils.getArtworkUri(songId);
                            bitmap = BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext()
                                            .getContentResolver(),
                                    uri),
                                    scale,
                                    radius);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }

                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);

                        // Only a loaded bitmap replaces coverBitmap and starts a crossfade; on the
                        // UI thread this runs after doInBackground finishes.
                        if (bitmap != null) {
                            coverBitmap = bitmap;
                            crossfadeBackground();
                        }

                    }

                })
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {

            try {

                (new AsyncTask<Void, Void, Bitmap>() {

                    int  position;

                    int radius = 3;
                    float scale = .04f;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap;
                        try {

                            // In this branch the queue, position and id check are read in the
                            // background. A position beyond the queue, such as position 0 on an
                            // empty queue, throws inside the try and returns null, so the
                            // background stays unchanged.
                            songList = commonApp.getMusicLibrary().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);

                            if (lastSongId != (songList.get(position).id)) {
                                lastSongId = (songList.get(position).id);

                                // build uri of current song
                                Uri uri = MediaUtils.getArtworkUri(songList.get(position).id);
                                bitmap = BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext()
                                                .getContentResolver(),
                                        uri),
                                        scale,
                                        radius);


                            } else return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;

                        }

                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);

                        if (bitmap != null) {
                            coverBitmap = bitmap;
                            crossfadeBackground();
                        }

                    }

                })
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fixes eight titles in page order, settings last at index 7; the same array goes to
     * LibraryQuery and to both adapters in onCreate.
     */
    private String[] buildTabTitles() {
        String[] tabTitles = {getResources().getString(R.string.favorite),
                getResources().getString(R.string.title_playlist),
                getResources().getString(R.string.title_track),
                getResources().getString(R.string.title_alb),
                getResources().getString(R.string.title_artist),
                getResources().getString(R.string.title_genres),
                getResources().getString(R.string.title_folder),
                getResources().getString(R.string.title_setting)};
        LibraryQuery.setTabTitles(tabTitles);
        return tabTitles;
    }

    /**
     * Returning false lets the strip still handle the touch itself; the listener only marks that a
     * touch began.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initTabTouchListener() {
        tabScroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tabTouched = true;
                }
                return false;
            }
        });
    }
    /**
     * Zero shows the select_tracks prompt and disables the bottom fragment's clicks; any other
     * count is shown as digits, so 3 gives "3", and clicks are enabled.
     */
    private void updateSelectionTitle(int count) {
        if (count == 0) {
            editTitle.setText(R.string.select_tracks);
            bottomFragment.setDisableClick(true);
        } else {
            bottomFragment.setDisableClick(false);
            editTitle.setText(String.valueOf(count));
        }
    }

    /**
     * Tapping the selection title toggles the select-all radio. Turning it off shows the zero
     * state; turning it on shows selectedCount, so after a SUM_ITEM of 12 the title reads "12".
     * The new state is broadcast as the ACTION_CHECK_ALL extra.
     */
    private void initCheckAllListener() {
        editTitleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = false;
                if (titleRadio.isChecked()) {
                    titleRadio.setChecked(false);
                    updateSelectionTitle(0);
                } else {
                    titleRadio.setChecked(true);
                    isChecked = true;
                    updateSelectionTitle(selectedCount);
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CHECK_ALL");
                intent.putExtra("ACTION_CHECK_ALL",
                        isChecked);
                sendBroadcast(intent);
            }
        });
    }
}
