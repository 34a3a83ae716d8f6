/*
 * Lets the user set the edge panel's vertical position, width, height, side and color, saving each
 * choice to SettingsStore and applying it straight to the running service. onCreate sets the
 * window flags, the toolbar and the ad banner, then bindViews restores stored values into the
 * controls before attaching listeners. Seek bar changes are only computed in onProgressChanged;
 * they are saved and applied in onStopTrackingTouch, which writes MainService's shared static
 * layout params and lays out its swipe root again. Side changes reach the service as intent
 * actions, and color changes recolor both edge backgrounds.
 */
package com.welvirel.tl.sspro.music.edge.setting;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.edge.monetization.ads.AdBanner;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;

/**
 * Settings screen for the edge panel's position, size, side and color.
 */
public class EdgeCustomSetting extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Applied in onCreate before super.onCreate, along with FLAG_LAYOUT_NO_LIMITS.
     */
    final int uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    /**
     * Dp at full scale: progress over 100 times this value, so progress 50 gives 6.5 dp of width
     * and, with heightScale, 75 dp of height.
     */
    private final int widthScale = 13;
    private final int heightScale = 150;
    /**
     * Initialized in onCreate; a load is requested whenever the screen is left through
     * onBackPressed.
     */
    private AdBanner adBanner = new AdBanner();
    int opacity;
    private SeekBar positionSeekBar;
    private SeekBar widthSeekBar;
    private SeekBar heightSeekBar;
    Toolbar toolbar;
    ScrollView layoutContainer;
    ImageView fullScrollButton;
    /**
     * Each derived value is kept next to the raw progress it came from, and both are written when
     * the bar is released.
     */
    private float positionPx;
    private int positionProgress;
    private float widthDp;
    private int widthProgress;
    private float heightDp;
    private int heightProgress;
    private RadioButton rightRadio;
    private RadioButton leftRadio;

    ColorSeekBar colorSlider;

    /**
     * @param colorBarPosition Position selected on the color bar
     * @param alphaBarPosition Position selected on the alpha bar
     * @param color            The selected color
     */
    private void saveEdgeColor(int colorBarPosition, int alphaBarPosition, int color) {
        // The choice is saved first, so it stays even when the edges are unavailable and the
        // recoloring below throws. The two bar positions are what restoreSettings later feeds back
        // to the slider.
        SettingsStore.putInt(this, "SET_EDGE_COLOR", color);

        SettingsStore.putInt(this, "SET_EDGE_COLOR_POS", colorBarPosition);

        SettingsStore.putInt(this, "SET_EDGE_COLOR_A_POS", alphaBarPosition);
        // Both edges get the same color whatever side is active; the cast needs each background to
        // be a GradientDrawable.
        try {
            ((GradientDrawable) MainService.swipeView.leftEdge.getBackground()).setColor(color);
            ((GradientDrawable) MainService.swipeView.rightEdge.getBackground()).setColor(color);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the toolbar's up arrow through onBackPressed, so it also triggers the ad load.
     */
    private void goBack(View view) {
        onBackPressed();
    }

    /**
     * Unchecking the other radio fires that one's listener with false, which does nothing, so the
     * two never call each other in a loop. The direction is stored before the intent, so it is
     * kept even if startService throws.
     */
    private void setLeftDirection(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            rightRadio.setChecked(false);
            SettingsStore.putString(this, "SET_EDGE_DIRECTION", "left");

            try {
                Intent intent = new Intent(this, MainService.class);
                intent.setAction("ACTION_LEFT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of setLeftDirection with the right-side value and action.
     */
    private void setRightDirection(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            leftRadio.setChecked(false);
            SettingsStore.putString(this, "SET_EDGE_DIRECTION", "right");
            try {
                Intent intent = new Intent(this, MainService.class);
                intent.setAction("ACTION_RIGHT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void bindViews() {

        positionSeekBar = findViewById(R.id.set_position);
        widthSeekBar = findViewById(R.id.set_width);
        heightSeekBar = findViewById(R.id.set_height);

        rightRadio = findViewById(R.id.set_right);

        leftRadio = findViewById(R.id.set_left);
        colorSlider = findViewById(R.id.colorSlider);

        // Restored before any listener is set, so putting back stored progress and checks saves
        // nothing and sends no intent to the service.
        restoreSettings();

        rightRadio.setOnCheckedChangeListener((buttonView, isChecked) -> setRightDirection(buttonView, isChecked));

        leftRadio.setOnCheckedChangeListener((buttonView, isChecked) -> setLeftDirection(buttonView, isChecked));
        positionSeekBar.setOnSeekBarChangeListener(this);

        widthSeekBar.setOnSeekBarChangeListener(this);

        heightSeekBar.setOnSeekBarChangeListener(this);

        colorSlider.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> saveEdgeColor(colorBarPosition, alphaBarPosition, color));
    }

    // NOT_SET marks a value that was never stored
    private void restoreSettings() {
        // One try covers every step, so a throw at any point skips the steps after it.
        try {
            if (SettingsStore.getInt(this, "SEE_BAR_POS_VALUE") != SettingsStore.NOT_SET) {
                positionSeekBar.setProgress(SettingsStore.getInt(this, "SEE_BAR_POS_VALUE"));
            }
            if (SettingsStore.getInt(this, "SEE_BAR_WIDTH_VALUE") != SettingsStore.NOT_SET) {
                widthSeekBar.setProgress(SettingsStore.getInt(this, "SEE_BAR_WIDTH_VALUE"));
            }
            if (SettingsStore.getInt(this, "SEE_BAR_HEIGHT_VALUE") != SettingsStore.NOT_SET) {
                heightSeekBar.setProgress(SettingsStore.getInt(this, "SEE_BAR_HEIGHT_VALUE"));
            }

            // Any stored direction other than right, in any letter case, checks the left radio.
            if (SettingsStore.getString(this, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                rightRadio.setChecked(true);
                leftRadio.setChecked(false);
            } else {
                rightRadio.setChecked(false);
                leftRadio.setChecked(true);
            }
            // Only the color key is checked; saveEdgeColor writes it in the same call as the two
            // bar positions.
            if (SettingsStore.getInt(this, "SET_EDGE_COLOR") != SettingsStore.NOT_SET) {
                colorSlider.setColorBarPosition(SettingsStore.getInt(this, "SET_EDGE_COLOR_POS"));
                colorSlider.setAlphaBarPosition(SettingsStore.getInt(this, "SET_EDGE_COLOR_A_POS"));

            } else {
                colorSlider.setColorBarPosition(50);
                colorSlider.setAlphaBarPosition(50);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The ad load is requested before the activity finishes.
        adBanner.loadAd();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.full_scroll) {
            layoutContainer.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets the window extend under the system bars; the margins set at the end of onCreate
        // keep the content above the navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_setting_edg);

        adBanner.initialize(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);

        // Not null here, since setSupportActionBar ran just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Edge Custom");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener((view -> this.goBack(view)));
        bindViews();
        fullScrollButton = findViewById(R.id.full_scroll);
        fullScrollButton.setOnClickListener(this);
        // Looked up after bindViews; onClick scrolls it, and the casts below need its parent and
        // the button's parent to be a RelativeLayout.
        layoutContainer = findViewById(R.id.layout_container);

        // The bottom margin equals the navigation bar height, so the container ends above it; the
        // button sits 20 dp from the right and 20 dp above that bar.
        int bottomMargin = ScreenUtils.getNavigationBarHeight(this);

            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) layoutContainer.getLayoutParams();
            containerParams.setMargins(0, 0, 0, bottomMargin);
            layoutContainer.setLayoutParams(containerParams);

            RelativeLayout.LayoutParams scrollButtonParams = (RelativeLayout.LayoutParams) fullScrollButton.getLayoutParams();
            scrollButtonParams.setMargins(0, 0, ScreenUtils.dpToPx(this, 20.0F), bottomMargin + ScreenUtils.dpToPx(this, 20.0F));
            fullScrollButton.setLayoutParams(scrollButtonParams);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each bar is matched by id in its own if; only fields are updated here, and nothing is
        // saved.
        if (seekBar.getId() == R.id.set_position) {
            positionProgress = progress;
            // The float cast keeps the fraction, since without it progress / 100 is 0 for every
            // value under 100. Example: progress 25 on a 2400 px tall screen gives 600 px.
            positionPx = (float) progress / 100 * MainService.getScreenSize(this).y;
        }

        if (seekBar.getId() == R.id.set_width) {
            widthProgress = progress;
            widthDp = (float) progress / 100 * widthScale;
        }

        if (seekBar.getId() == R.id.set_height) {
            heightProgress = progress;
            heightDp = (float) progress / 100 * heightScale;
        }

        if (seekBar.getId() == R.id.set_opacity) {
            opacity = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only the width bar makes the edge background fully opaque while dragging; release fades
        // it out over 1000 ms.
        if (seekBar.getId() == R.id.set_width) {
            try {
                MainService.swipeView.bgEdge.setAlpha(1f);
                MainService.swipeView.bgEdge.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Values are saved and applied only when the bar is released. The raw progress is stored
        // alongside the derived value so that restoreSettings can put the bar back. The bar's own
        // progress is read first, since a bar restored and released unmoved reported no change.
        onProgressChanged(seekBar, seekBar.getProgress(), false);
        if (seekBar.getId() == R.id.set_position) {
            // The int cast truncates, so 612.8 px becomes 612; position is stored in px, while
            // width and height below are stored in dp.
            SettingsStore.putInt(this, "SET_EDGE_POS", (int) positionPx);
            SettingsStore.putInt(this, "SEE_BAR_POS_VALUE", positionProgress);
            try {
                // The service's shared params are changed in place and the root is laid out again;
                // if this throws it is printed, and the values stored above are kept.
                MainService.swipeParams.y = (int) positionPx;
                MainService.windowManager.updateViewLayout(MainService.swipeRoot, MainService.swipeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (seekBar.getId() == R.id.set_width) {
            SettingsStore.putInt(this, "SET_EDGE_WIDTH", (int) widthDp);
            SettingsStore.putInt(this, "SEE_BAR_WIDTH_VALUE", widthProgress);
            try {
                MainService.swipeView.bgEdge.animate().alpha(0f).setDuration(1000L);
                // The live width uses the untruncated dp value, so progress 50 lays out 6.5 dp
                // while 6 is stored.
                MainService.swipeParams.width = ScreenUtils.dpToPx(this, widthDp);
                MainService.windowManager.updateViewLayout(MainService.swipeRoot, MainService.swipeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (seekBar.getId() == R.id.set_height) {
            SettingsStore.putInt(this, "SET_EDGE_HEIGHT", (int) heightDp);
            SettingsStore.putInt(this, "SEE_BAR_HEIGHT_VALUE", heightProgress);

            try {
                // Height is converted from dp to px the same way; progress 50 gives 75 dp.
                MainService.swipeParams.height = ScreenUtils.dpToPx(this, heightDp);
                MainService.windowManager.updateViewLayout(MainService.swipeRoot, MainService.swipeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
