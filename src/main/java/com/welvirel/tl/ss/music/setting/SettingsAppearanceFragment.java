/*
 * Builds the appearance settings screen at runtime. onCreate sets each control from the value
 * saved in SettingsStore, and only then attaches the listener that writes changes back, so setting
 * up the screen never saves or broadcasts anything. Theme buttons are created here with ids 1 to
 * n, so a checked id minus one indexes THEME_NAMES. Skin groups map a button's position to
 * SKIN_IMAGES. Seek bars save only when the finger lifts, through StoreOnRelease.
 */
package com.welvirel.tl.ss.music.setting;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.welvirel.tl.ss.music.edge.model.ThemeInfo;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.R;

/**
 * The appearance page of the drawer: the edge bar's theme and opacity, which the running edge
 * service takes at once through its CUSTOM_ACTION_CHANGE_THEME / _OPACITY broadcasts, and the
 * skins of the main and player screens (background picture, its opacity and the player style),
 * which those screens read from SettingsStore.
 */
public class SettingsAppearanceFragment extends AppCompatActivity {

    /** Background pictures offered for the main and player screens; 0 keeps the default. */
    private static final int[] SKIN_IMAGES = {0, R.drawable.def2, R.drawable.def3, R.drawable.def4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_appearance);

        RadioGroup themeGroup = findViewById(R.id.appearance_theme_group);
        String currentTheme = SettingsStore.getString(this, "EDGE_THEME");
        for (int i = 0; i < ThemeInfo.THEME_NAMES.length; i++) {
            RadioButton themeButton = new RadioButton(this);
            // Ids start at 1 rather than 0. For example, the third theme gets id 3, and the change
            // listener subtracts 1 to read THEME_NAMES[2].
            themeButton.setId(i + 1);
            themeButton.setText(ThemeInfo.THEME_NAMES[i]);
            themeGroup.addView(themeButton);
            // The match ignores case. When no name matches the saved value, as when nothing was
            // saved, no theme button is checked.
            if (ThemeInfo.THEME_NAMES[i].equalsIgnoreCase(currentTheme)) {
                themeButton.setChecked(true);
            }
        }
        themeGroup.setOnCheckedChangeListener((group, checkedId) -> changeTheme(ThemeInfo.THEME_NAMES[checkedId - 1]));

        SeekBar opacityBar = findViewById(R.id.appearance_opacity_seekbar);
        int opacity = SettingsStore.getInt(this, "EDGE_OPACITY");
        // A saved value of 0 or below, as when nothing was saved yet, shows 90.
        opacityBar.setProgress(opacity > 0 ? opacity : 90);
        opacityBar.setOnSeekBarChangeListener(new StoreOnRelease(progress -> changeOpacity(progress)));

        bindSkinGroup(R.id.appearance_music_skin_group, "IMAGE_MUSIC_LAYOUT");
        bindAlphaBar(R.id.appearance_music_alpha_seekbar, "ALPHA_MUSIC_LAYOUT");
        bindSkinGroup(R.id.appearance_now_skin_group, "IMAGE_NOW_LAYOUT");
        bindAlphaBar(R.id.appearance_now_alpha_seekbar, "ALPHA_NOW_LAYOUT");

        RadioGroup styleGroup = findViewById(R.id.appearance_now_style_group);
        // Only a saved 1 shows the full style; any other value, including an unset one, shows
        // circle. Choosing circle saves 2.
        styleGroup.check(SettingsStore.getInt(this, "STYLE_NOW") == 1 ? R.id.appearance_style_full : R.id.appearance_style_circle);
        styleGroup.setOnCheckedChangeListener((group, checkedId) ->
                SettingsStore.putInt(this, "STYLE_NOW", checkedId == R.id.appearance_style_full ? 1 : 2));
    }

    /**
     * The new name is saved first, then broadcast in "new_theme", so the edge service can apply it
     * without reading the store.
     */
    private void changeTheme(String theme) {
        SettingsStore.putString(this, "EDGE_THEME", theme);
        Intent intent = new Intent("CUSTOM_ACTION_CHANGE_THEME");
        intent.putExtra("new_theme", theme);
        sendBroadcast(intent);
    }

    /**
     * Same pattern as changeTheme: the value is saved, then broadcast in "new_opa".
     */
    private void changeOpacity(int opacity) {
        SettingsStore.putInt(this, "EDGE_OPACITY", opacity);
        Intent intent = new Intent("CUSTOM_ACTION_CHANGE_OPACITY");
        intent.putExtra("new_opa", opacity);
        sendBroadcast(intent);
    }

    private void bindSkinGroup(int groupId, String key) {
        RadioGroup skinGroup = findViewById(groupId);
        int current = SettingsStore.getInt(this, key);
        // Button i stands for SKIN_IMAGES[i], so the group's buttons must line up one to one with
        // that array. A saved 0 checks the first button.
        for (int i = 0; i < skinGroup.getChildCount(); i++) {
            if (SKIN_IMAGES[i] == current) {
                ((RadioButton) skinGroup.getChildAt(i)).setChecked(true);
            }
        }
        // The checked button's position in the group picks the image. For example, the third
        // button saves R.drawable.def3.
        skinGroup.setOnCheckedChangeListener((group, checkedId) ->
                SettingsStore.putInt(this, key, SKIN_IMAGES[group.indexOfChild(group.findViewById(checkedId))]));
    }

    private void bindAlphaBar(int seekBarId, String key) {
        SeekBar alphaBar = findViewById(seekBarId);
        alphaBar.setProgress(SettingsStore.getInt(this, key));
        alphaBar.setOnSeekBarChangeListener(new StoreOnRelease(progress -> SettingsStore.putInt(this, key, progress)));
    }

    private interface ProgressChoice {
        void choose(int progress);
    }

    /**
     * Ignores progress while the thumb moves and calls the choice once, with the final value, when
     * the touch ends. Calls to setProgress in onCreate are not touches, so they never trigger a
     * save.
     */
    private static class StoreOnRelease implements SeekBar.OnSeekBarChangeListener {
        private final ProgressChoice choice;

        StoreOnRelease(ProgressChoice choice) {
            this.choice = choice;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            choice.choose(seekBar.getProgress());
        }
    }
}
