/*
 * Screen for picking the visualizer effect color and switching the effect on or off. Color seek
 * bar changes flow through applyColorValues, which tints the live wave preview and caches the bar
 * position, alpha position and color in fields. The OK button and the toolbar switch both write
 * those cached values to SettingsStore under COLOR_EFFECT_INT, COLOR_EFFECT_POS and
 * COLOR_EFFECT_ALPHA. The switch also stores EFFECT_ENABLE as the string "true" or "false".
 * Leaving the screen by back or by the toolbar arrow first asks the ad banner to load.
 */
package com.welvirel.tl.sspro.music.edge.model.visuaeffect;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.edge.monetization.ads.AdBanner;
import com.welvirel.tl.ss.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;

public class VisualizerEffect extends AppCompatActivity implements View.OnClickListener {

    /**
     * These hold the last values reported by the color seek bar and stay 0 until its listener
     * fires; they are what OK and the switch persist.
     */
    int colorBarPosition, alphaBarPosition, colorValue;
    TextView okButton;
    ColorSeekBar colorSeekBar;
    MusicVisualizerWave wavePreview;
    private Toolbar toolbar;
    SwitchCompat switchView;
    private AdBanner adBanner = new AdBanner();

    private void applyColorValues(int barPosition, int alphaPosition, int color) {

        // The preview is tinted before the fields are set, so if setColor throws, the cached
        // fields keep their previous values and a later save writes the older color.
        try {
            wavePreview.setColor(color);
            colorBarPosition = barPosition;
            alphaBarPosition = alphaPosition;
            colorValue = color;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Only the stored color int decides whether saved positions are used; when it is absent, both
     * bars start at 50.
     */
    private void restoreSavedColors() {
        // NOT_SET marks that no effect color has been saved yet
        if (SettingsStore.getInt(this, "COLOR_EFFECT_INT") != SettingsStore.NOT_SET) {
            colorSeekBar.setColorBarPosition(SettingsStore.getInt(this, "COLOR_EFFECT_POS"));
            colorSeekBar.setAlphaBarPosition(SettingsStore.getInt(this, "COLOR_EFFECT_ALPHA"));
        } else {
            colorSeekBar.setColorBarPosition(50);
            colorSeekBar.setAlphaBarPosition(50);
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

    /**
     * Back, and the toolbar arrow through onNavigationClick, load an ad before the activity
     * finishes.
     */
    @Override
    public void onBackPressed() {
        adBanner.loadAd();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Saves the cached color and both positions, then shows the effect note dialog; the enable
        // flag is left as it is.
        if (view.getId() == R.id.ok_button) {
            SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_INT", colorValue);
            SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_POS", colorBarPosition);
            SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_ALPHA", alphaBarPosition);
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
        colorSeekBar.setOnColorChangeListener((barPosition, alphaPosition, colorValue) -> applyColorValues(barPosition, alphaPosition, colorValue));
        restoreSavedColors();

        okButton.setOnClickListener(this);

        adBanner.initialize(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.switch_menu, menu);

        // In switch menu
        MenuItem item = menu.findItem(R.id.myswitch);
        // The switch sits in the menu item's action view, so it is looked up from that view rather
        // than from the activity layout.
        View view = item.getActionView();
        switchView = view.findViewById(R.id.switchButton);

        // Switch condition checking
        if (!SettingsStore.getString(this, "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            // Any stored value other than "false", ignoring case, shows the switch as on.
            switchView.setChecked(true);

        } else {
            switchView.setChecked(false);
        }

        // The listener is attached after the initial setChecked, so restoring the state writes
        // nothing back. Turning the switch on also saves the current cached color and positions,
        // the same three values the OK button writes.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SettingsStore.putString(getApplicationContext(), "EFFECT_ENABLE", "true");
                    SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_INT", colorValue);
                    SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_POS", colorBarPosition);
                    SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_ALPHA", alphaBarPosition);
                } else {
                    SettingsStore.putString(getApplicationContext(), "EFFECT_ENABLE", "false");
                }
            }
        });
        return true;
    }

}
