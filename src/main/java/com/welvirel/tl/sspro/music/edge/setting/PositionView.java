/*
 * Builds a settings panel that moves, resizes, recolors and flips the side of an on-screen edge
 * handle. It inflates its layout, restores the saved slider, direction and color values, and then
 * attaches listeners. Moving a slider only computes pending values; these are saved and applied to
 * the overlay window, which MainService holds statically, when the touch ends. A direction change
 * is saved and sent to the service as an intent action, while a color change is applied to both
 * edge backgrounds at once and saved.
 */
package com.welvirel.tl.sspro.music.edge.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;

public class PositionView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
    View rootView;
    /**
     * Written in onProgressChanged and read in onStopTrackingTouch, so they carry the last dragged
     * value between the two callbacks.
     */
    private float positionPx, widthDp, heightDp; // seekbar progress converted to edge position (px) and size (dp)
    private int positionProgress, widthProgress, heightProgress; // seekbar progress
    private SeekBar positionSeekBar, widthSeekBar, heightSeekBar; // seekbars
    private RadioButton rightButton, leftButton; // edge direction buttons
    /**
     * The full slider range of 100 maps to this many dp. For example, progress 50 gives 6.5 dp,
     * which is saved as 6.
     */
    private final int maxWidthDp = 13;
    /**
     * For example, progress 40 gives 0.4 * 150 = 60 dp.
     */
    private final int maxHeightDp = 150;

    ColorSeekBar colorSlider;

    public PositionView(Context context) {
        super(context);
        initialize();
    }

    public PositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Every constructor calls this, so each inflation path gets the same views, restored state and
     * listeners.
     */
    private void initialize() {

        // get view
        rootView = inflate(getContext(), R.layout.setting_position_view, this);
        // get seek bars
        positionSeekBar = rootView.findViewById(R.id.set_position);
        widthSeekBar = rootView.findViewById(R.id.set_width);
        heightSeekBar = rootView.findViewById(R.id.set_height);
        // get right /left buttons
        rightButton = rootView.findViewById(R.id.set_right);
        leftButton = rootView.findViewById(R.id.set_left);
        colorSlider = rootView.findViewById(R.id.colorSlider);

        // set saved settings
        loadSettings();
        // set listeners
        rightButton.setOnCheckedChangeListener((buttonView, isChecked) -> onRightChecked(buttonView, isChecked));
        leftButton.setOnCheckedChangeListener((buttonView, isChecked) -> onLeftChecked(buttonView, isChecked));
        // Listeners are attached only after loadSettings, so restoring progress and checked states
        // does not save anything or send intents to the service.
        positionSeekBar.setOnSeekBarChangeListener(this);
        widthSeekBar.setOnSeekBarChangeListener(this);
        heightSeekBar.setOnSeekBarChangeListener(this);

        // Every color or alpha change is applied and saved right away, unlike the sliders, which
        // wait for the end of the touch.
        colorSlider.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> applyEdgeColor(colorBarPosition, alphaBarPosition, color));
    }

    /**
     * Sets the same color on both edge drawables and saves the color along with both bar
     * positions, so loadSettings can put the slider back where it was. Saving comes after
     * recoloring, so an exception while recoloring also skips the save.
     */
    private void applyEdgeColor(int colorBarPosition, int alphaBarPosition, int color) {
        try {
            ((GradientDrawable) MainService.swipeView.leftEdge.getBackground()).setColor(color);
            ((GradientDrawable) MainService.swipeView.rightEdge.getBackground()).setColor(color);
            SettingsStore.putInt(getContext(), "SET_EDGE_COLOR", color);
            SettingsStore.putInt(getContext(), "SET_EDGE_COLOR_POS", colorBarPosition);
            SettingsStore.putInt(getContext(), "SET_EDGE_COLOR_A_POS", alphaBarPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // load saved settings
    private void loadSettings() {
        // Any exception is printed and stops the restore, and any setting not yet reached keeps
        // its layout default.
        try {
            // set seek bar values
            if (SettingsStore.getInt(getContext(), "SEE_BAR_POS_VALUE") != SettingsStore.NOT_SET) {
                positionSeekBar.setProgress(SettingsStore.getInt(getContext(), "SEE_BAR_POS_VALUE"));
            }
            if (SettingsStore.getInt(getContext(), "SEE_BAR_WIDTH_VALUE") != SettingsStore.NOT_SET) {
                widthSeekBar.setProgress(SettingsStore.getInt(getContext(), "SEE_BAR_WIDTH_VALUE"));
            }
            if (SettingsStore.getInt(getContext(), "SEE_BAR_HEIGHT_VALUE") != SettingsStore.NOT_SET) {
                heightSeekBar.setProgress(SettingsStore.getInt(getContext(), "SEE_BAR_HEIGHT_VALUE"));
            }
            // get direction value
            if (SettingsStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                rightButton.setChecked(true);
                leftButton.setChecked(false);
            } else {
                rightButton.setChecked(false);
                leftButton.setChecked(true);
            }
            // Only the color key is checked; both bar positions are assumed to have been saved
            // with it in applyEdgeColor.
            if(SettingsStore.getInt(getContext(), "SET_EDGE_COLOR") != SettingsStore.NOT_SET){
                colorSlider.setColorBarPosition(SettingsStore.getInt(getContext(), "SET_EDGE_COLOR_POS"));
                colorSlider.setAlphaBarPosition(SettingsStore.getInt(getContext(), "SET_EDGE_COLOR_A_POS"));
            } else {
                // With no saved color, both bars start at 50.
                colorSlider.setColorBarPosition(50);
                colorSlider.setAlphaBarPosition(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Required by View.OnClickListener; clicks are not used.
     */
    @Override public void onClick(View view) {
    }

    /**
     * The two radio buttons are kept exclusive by hand. Unchecking the other button fires its
     * listener with isChecked false, which does nothing, so the two listeners cannot loop.
     */
    private void onRightChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            leftButton.setChecked(false);
            // Save position
            SettingsStore.putString(getContext(), "SET_EDGE_DIRECTION", "right");
            // send to service
            try {
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("ACTION_RIGHT");
                // Harmless for startService here and kept alongside the action.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onLeftChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            rightButton.setChecked(false);
            // Save position
            SettingsStore.putString(getContext(), "SET_EDGE_DIRECTION", "left");
            // send to service
            try {
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("ACTION_LEFT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on every progress step, including ones set in code, and only converts progress to a
     * value. Example: progress 25 on a screen 2000 px tall gives positionPx = 0.25 * 2000 = 500.
     */
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // get user selected position %
        if (seekBar.getId() == R.id.set_position) {
            positionProgress = progress;
            positionPx = ((float) progress / 100) * (MainService.getScreenSize(getContext()).y);
        }
        if (seekBar.getId() == R.id.set_width) {
            widthProgress = progress;
            widthDp = ((float) progress / 100) * (maxWidthDp);
        }
        if (seekBar.getId() == R.id.set_height) {
            heightProgress = progress;
            heightDp = ((float) progress / 100) * (maxHeightDp);
        }
    }

    /**
     * Only the width slider shows a preview: the background edge is made fully opaque and visible
     * while dragging, and it is faded out again in onStopTrackingTouch.
     */
    @Override public void onStartTrackingTouch(SeekBar seekBar) {
        // show width preview
        if (seekBar.getId() == R.id.set_width) {
            try {
                MainService.swipeView.bgEdge.setAlpha(1f);
                MainService.swipeView.bgEdge.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each branch saves two values. The converted value, truncated to an int, is what the edge
     * uses; the raw progress is what loadSettings uses to restore the slider.
     */
    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.set_position) {
            // save new value
            SettingsStore.putInt(getContext(), "SET_EDGE_POS", (int) positionPx);
            SettingsStore.putInt(getContext(), "SEE_BAR_POS_VALUE",positionProgress);
            // change edge position
            try {
                MainService.swipeParams.y = (int) positionPx;
                // Applies the changed y offset to the overlay already on screen; exceptions are
                // printed and ignored.
                MainService.windowManager.updateViewLayout(MainService.swipeRoot, MainService.swipeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (seekBar.getId() == R.id.set_width) {
            // save new value
            SettingsStore.putInt(getContext(), "SET_EDGE_WIDTH", (int) widthDp);
            SettingsStore.putInt(getContext(), "SEE_BAR_WIDTH_VALUE",widthProgress);

            // change edge width
            try {
                // hide preview
                MainService.swipeView.bgEdge.animate().alpha(0.0f).setDuration(1000);
                // set edge to new width
                MainService.swipeParams.width = ScreenUtils.dpToPx(getContext(), widthDp);
                // The width is converted from the float dp value, so the live edge can differ
                // slightly from the truncated int saved under SET_EDGE_WIDTH.
                MainService.windowManager.updateViewLayout(MainService.swipeRoot, MainService.swipeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same save-then-apply order as width, with no preview.
        if (seekBar.getId() == R.id.set_height) {
            // save new value
            SettingsStore.putInt(getContext(), "SET_EDGE_HEIGHT", (int) heightDp);
            SettingsStore.putInt(getContext(), "SEE_BAR_HEIGHT_VALUE",heightProgress);

            // change edge height
            try {
                // Like width, the height is converted to pixels from the untruncated dp value.
                MainService.swipeParams.height = ScreenUtils.dpToPx(getContext(), heightDp);
                MainService.windowManager.updateViewLayout(MainService.swipeRoot, MainService.swipeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
