/*
 * Settings screen for the swipe edge shown by MainService: its vertical position, width, height,
 * side and colour. On creation it restores the saved values into the controls, then attaches the
 * listeners, so restoring sends nothing to the service. From then on, a side change is saved and
 * sent to MainService as an intent, while colour and seek-bar changes are saved and written
 * straight into MainService's static views and window parameters. Seek bars save only when a touch
 * ends, using the conversions in onProgressChanged. Every write to the service's views is wrapped
 * in try/catch, so a failure there leaves the saved values in place.
 */
package com.welvirel.tl.ss.music.edge.setting;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvirel.tl.ss.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.support.activity.helper.ActivityHelper;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.sspro.music.R;

public class EdgeCustomSetting extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private SeekBar positionSeekBar;
    private SeekBar widthSeekBar;
    private SeekBar heightSeekBar;
    /**
     * Raw bar progress, saved so the bars can be restored; each stays 0 until its bar reports.
     */
    private int positionProgress;
    private int widthProgress;
    private int heightProgress;
    private RadioButton rightButton;
    private RadioButton leftButton;
    /**
     * Position in pixels as a share of the screen height; the width and height fields below are in
     * dp.
     */
    private float positionPx;
    private float widthDp;
    private float heightDp;
    Toolbar toolbar;
    ImageView fullScrollButton;
    ScrollView layoutContainer;

    /**
     * Bound to the application context in onCreate and told of every back press.
     */
    private ActivityHelper activityHelper = new ActivityHelper();
    ColorSeekBar colorSeekBar;

    /**
     * Called before any listener is attached. So restoring progress or checked state sends no
     * intent to the service and leaves the derived dp fields at 0 until a bar is released.
     */
    private void loadSavedValues() {
        try {
            // A stored NOT_SET is skipped, and the bar keeps its layout progress. The same rule
            // applies to width and height.
            if (SettingsStore.getInt(this, "SEE_BAR_POS_VALUE") != SettingsStore.NOT_SET) {
                positionSeekBar.setProgress(SettingsStore.getInt(this, "SEE_BAR_POS_VALUE"));
            }

            if (SettingsStore.getInt(this, "SEE_BAR_WIDTH_VALUE") != SettingsStore.NOT_SET) {
                widthSeekBar.setProgress(SettingsStore.getInt(this, "SEE_BAR_WIDTH_VALUE"));
            }

            if (SettingsStore.getInt(this, "SEE_BAR_HEIGHT_VALUE") != SettingsStore.NOT_SET) {
                heightSeekBar.setProgress(SettingsStore.getInt(this, "SEE_BAR_HEIGHT_VALUE"));
            }

            // Any stored direction other than "right", in any letter case, checks the left button.
            if (SettingsStore.getString(this, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                rightButton.setChecked(true);
                leftButton.setChecked(false);
            } else {
                rightButton.setChecked(false);
                leftButton.setChecked(true);
            }

            // Only the presence of a saved colour is checked, and the two stored slider positions
            // are then used as they are; with no colour saved, both sliders start at 50.
            if (SettingsStore.getInt(this, "SET_EDGE_COLOR") != SettingsStore.NOT_SET) {
                colorSeekBar.setColorBarPosition(SettingsStore.getInt(this, "SET_EDGE_COLOR_POS"));
                colorSeekBar.setAlphaBarPosition(SettingsStore.getInt(this, "SET_EDGE_COLOR_A_POS"));
            } else {
                colorSeekBar.setColorBarPosition(50);
                colorSeekBar.setAlphaBarPosition(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupListeners() {
        // The views are looked up here, so this must run after setContentView.
        positionSeekBar = findViewById(R.id.set_position);
        widthSeekBar = findViewById(R.id.set_width);
        heightSeekBar = findViewById(R.id.set_height);
        rightButton = findViewById(R.id.set_right);
        leftButton = findViewById(R.id.set_left);
        colorSeekBar = findViewById(R.id.colorSlider);
        loadSavedValues();

        // Each button's handler unchecks the other button when it becomes checked.
        rightButton.setOnCheckedChangeListener((buttonView, isChecked) -> onRightChecked(buttonView, isChecked));

        leftButton.setOnCheckedChangeListener((buttonView, isChecked) -> onLeftChecked(buttonView, isChecked));

        positionSeekBar.setOnSeekBarChangeListener(this);
        widthSeekBar.setOnSeekBarChangeListener(this);
        heightSeekBar.setOnSeekBarChangeListener(this);

        colorSeekBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> onEdgeColorChanged(colorBarPosition, alphaBarPosition, color));
    }

    /**
     * Acts only when the button becomes checked, so the uncheck it causes on the left button sends
     * nothing.
     */
    private void onRightChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            leftButton.setChecked(false);
            SettingsStore.putString(this, "SET_EDGE_DIRECTION", "right");
            try {
                Intent intent = new Intent(this, MainService.class);
                intent.setAction("ACTION_RIGHT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(intent);
            } catch (Exception e) {
                // If starting the service fails, the error is printed and the saved side remains.
                e.printStackTrace();
            }
        }
    }

    private void onLeftChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            rightButton.setChecked(false);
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
     * The colour is saved before it is applied to both edges, so the three saves stay even when
     * applying it throws.
     */
    private void onEdgeColorChanged(int colorPosition, int alphaPosition, int inputColor) {
        SettingsStore.putInt(this, "SET_EDGE_COLOR", inputColor);
        SettingsStore.putInt(this, "SET_EDGE_COLOR_POS", colorPosition);
        SettingsStore.putInt(this, "SET_EDGE_COLOR_A_POS", alphaPosition);
        try {
            ((GradientDrawable) MainService.swipeView.leftEdge.getBackground()).setColor(inputColor);
            ((GradientDrawable) MainService.swipeView.rightEdge.getBackground()).setColor(inputColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The toolbar's up arrow behaves exactly like back.
     */
    private void onNavigationClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The helper is told before the activity finishes.
        activityHelper.handleBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.full_scroll) {
            // Jumps the settings list to its bottom.
            layoutContainer.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets the window draw under the system bars; the margins set further down keep the
        // content and the button clear of the navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_setting_edg);
        // Bound here so it is ready before any back press reaches handleBack.
        activityHelper.bindContext(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Edge Custom");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        // Restores the saved values first, then attaches the listeners.
        setupListeners();

        fullScrollButton = findViewById(R.id.full_scroll);
        fullScrollButton.setOnClickListener(this);
        layoutContainer = findViewById(R.id.layout_container);
        // Used for both the container's bottom margin and the button's offset.
        int navigationBarHeight = ScreenUtils.getNavigationBarHeight(this);

        // content layout set margin navigation bar
        ViewGroup.LayoutParams layoutParams = layoutContainer.getLayoutParams();
        ((RelativeLayout.LayoutParams) layoutParams).setMargins(0, 0, 0, navigationBarHeight);
        layoutContainer.setLayoutParams(layoutParams);

        // float hide button move up navigation height and add extra
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) fullScrollButton.getLayoutParams();
        // With a 48 px navigation bar and 20 dp worth 50 px, the button sits 50 px from the right
        // and 98 px from the bottom.
        buttonParams.setMargins(0, 0, ScreenUtils.dpToPx(this, 20), navigationBarHeight + ScreenUtils.dpToPx(this, 20));
        fullScrollButton.setLayoutParams(buttonParams);
    }

    /**
     * Records the raw progress and derives a size for whichever bar moved; nothing is saved or
     * applied here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.set_position) {
            positionProgress = progress;
            // For example, progress 25 on a 2000 px tall screen gives 500 px.
            positionPx = (progress / 100.0f) * MainService.getScreenSize(this).y;
        }

        if (seekBar.getId() == R.id.set_width) {
            widthProgress = progress;
            // For example, progress 50 gives 6.5 dp, which is later saved as the whole number 6.
            widthDp = (progress / 100.0f) * 13.0f;
        }

        if (seekBar.getId() == R.id.set_height) {
            heightProgress = progress;
            // For example, progress 40 gives 60 dp.
            heightDp = (progress / 100.0f) * 150.0f;
        }

        seekBar.getId();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Shows the edge background fully opaque while the width is being dragged; releasing the
        // bar fades it out.
        if (seekBar.getId() == R.id.set_width) {
            try {
                MainService.swipeView.bgEdge.setAlpha(1.0f);
                MainService.swipeView.bgEdge.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves happen only on release. The raw progress is saved to restore the bar, and the
        // derived value is saved for the window. Both are taken from the bar first, since a bar
        // restored and released unmoved reported no change.
        onProgressChanged(seekBar, seekBar.getProgress(), false);
        if (seekBar.getId() == R.id.set_position) {
            // The pixel value is truncated to an int, so 500.8 becomes 500.
            SettingsStore.putInt(this, "SET_EDGE_POS", (int) positionPx);
            SettingsStore.putInt(this, "SEE_BAR_POS_VALUE", positionProgress);
            try {
                // Moves the live edge window to its new y at once by updating its layout.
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
                // Fades the edge background out over one second once the width drag ends.
                MainService.swipeView.bgEdge.animate().alpha(0.0f).setDuration(1000);
                // The saved width is whole dp, but the window receives the fractional dp converted
                // to pixels.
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
                // As with width, the window receives the unrounded dp converted to pixels.
                MainService.swipeParams.height = ScreenUtils.dpToPx(this, heightDp);
                MainService.windowManager.updateViewLayout(MainService.swipeRoot, MainService.swipeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
