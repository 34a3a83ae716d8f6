/*
 * Lets the user pick the visualizer color on a ColorSeekBar, preview it live on a wave view, save
 * it to SettingsStore and switch the effect on or off from the menu. The seek bar listener feeds
 * updateColor, which tints the preview and keeps the latest position, alpha and color in fields.
 * The OK button and the switch read those fields when they write the three color keys. Saved
 * positions are put back on the seek bar in onCreate, after the listener is attached.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.welvirel.tl.ss.music.support.activity.helper.ActivityHelper;
import com.welvirel.tl.ss.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.R;

public class VisualizerEffect extends AppCompatActivity implements View.OnClickListener {

    /**
     * Latest values from the color bar, written to COLOR_EFFECT_POS, COLOR_EFFECT_ALPHA and
     * COLOR_EFFECT_INT on save; they stay 0 until updateColor has run.
     */
    int alphaPosition, colorPosition, colorValue;
    ColorSeekBar colorSeekBar;
    MusicVisualizerWave wavePreview;
    SwitchCompat switchCompat;
    TextView okButton;
    private ActivityHelper activityHelper = new ActivityHelper();
    private Toolbar toolbar;

    private void loadColorSettings() {
        // NOT_SET means no color has been saved yet, so the default positions are used
        if (SettingsStore.getInt(this, "COLOR_EFFECT_INT") != SettingsStore.NOT_SET) {
            colorSeekBar.setColorBarPosition(
                    SettingsStore.getInt(
                            this, "COLOR_EFFECT_POS"));
            colorSeekBar.setAlphaBarPosition(SettingsStore.getInt(this, "COLOR_EFFECT_ALPHA"));
            return;
        }
        colorSeekBar.setColorBarPosition(50);
        colorSeekBar.setAlphaBarPosition(50);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * The preview is tinted before the fields change, so if setColor throws, the fields keep their
     * previous values and a later save stores the last color that reached the preview.
     */
    private void updateColor(int position, int alpha, int value) {
        try {
            wavePreview.setColor(value);
            colorPosition = position;
            alphaPosition = alpha;
            colorValue = value;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showEffectNote() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.effect_note);
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        activityHelper.detach();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok_button) {
            SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_INT", colorValue);
            SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_POS", colorPosition);
            SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_ALPHA", alphaPosition);
            showEffectNote();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.visualizer_effect);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Visualizer effect");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        okButton = findViewById(R.id.ok_button);
        wavePreview = findViewById(R.id.wave_preview);
        wavePreview.start();
        colorSeekBar = findViewById(R.id.color_effect);
        // The listener is attached before loadColorSettings so that any change the restored
        // positions cause reaches updateColor.
        colorSeekBar.setOnColorChangeListener((position, alpha, value) -> updateColor(position, alpha, value));
        loadColorSettings();
        okButton.setOnClickListener(this);
        activityHelper.bindActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_menu, menu);
        switchCompat = menu.findItem(R.id.myswitch).getActionView().findViewById(R.id.switchButton);
        String effectSetting = SettingsStore.getString(this, "EFFECT_ENABLE");
        // Any stored value other than "false", in any letter case, shows the switch as on.
        if (!effectSetting.equalsIgnoreCase("false")) {
            switchCompat.setChecked(true);
        } else {
            switchCompat.setChecked(false);
        }
        // The listener is set after the initial setChecked, so showing the saved state writes
        // nothing back to SettingsStore.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on also stores the color currently on screen, so the effect uses it even
                // if OK was never pressed; turning off writes only the flag and leaves the saved
                // color as it was.
                if (isChecked) {
                    SettingsStore.putString(VisualizerEffect.this.getApplicationContext(), "EFFECT_ENABLE", "true");
                    SettingsStore.putInt(VisualizerEffect.this.getApplicationContext(), "COLOR_EFFECT_INT", colorValue);
                    SettingsStore.putInt(VisualizerEffect.this.getApplicationContext(), "COLOR_EFFECT_POS", colorPosition);
                    SettingsStore.putInt(VisualizerEffect.this.getApplicationContext(), "COLOR_EFFECT_ALPHA", alphaPosition);
                    return;
                }
                SettingsStore.putString(VisualizerEffect.this.getApplicationContext(), "EFFECT_ENABLE", "false");
            }
        });
        return true;
    }
}
