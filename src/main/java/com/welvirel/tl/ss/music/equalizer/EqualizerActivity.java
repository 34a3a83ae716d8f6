/*
 * Keeps one process-wide Equalizer bound to the last audio session id handed to applySettings, and
 * re-applies the stored choice each time. The stored choice is the enabled flag plus either a
 * preset index or comma-separated band levels. The activity works on that same shared instance,
 * building a switch, one SeekBar per band and a preset spinner. Every change is written back to
 * Preferences. onCreate passes the last session id seen, which is 0 before any call from outside.
 */
package com.welvirel.tl.ss.music.equalizer;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.Preferences.PrefKey;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * The equalizer of the player's audio session: an on/off switch, the presets and a slider per
 * band. The choice is kept in the settings; MusicService hands in its session through
 * applySettings whenever it plays, which puts the kept choice on that session again.
 */
public class EqualizerActivity extends AppCompatActivity {
    /**
     * Both fields are static, so the service's calls and every instance of the activity share one
     * effect.
     */
    private static Equalizer equalizer;
    private static int audioSessionId;

    private final ArrayList<SeekBar> bandBars = new ArrayList<>();
    private Spinner presetSpinner;
    private short minLevel;

    /**
     * The Equalizer of the session, made when the session is new, with the kept settings on it.
     * Null when the device gives no equalizer.
     */
    public static synchronized Equalizer applySettings(int sessionId) {
        // A new effect is made only when none exists or the session changed. Otherwise the
        // existing one just gets the settings again.
        if (equalizer == null || sessionId != audioSessionId) {
            if (equalizer != null) {
                // The old effect is released before it is replaced.
                equalizer.release();
                equalizer = null;
            }
            audioSessionId = sessionId;
            try {
                // If construction throws, the field stays null, so the next call tries again.
                equalizer = new Equalizer(0, sessionId);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        }
        Preferences preferences = Preferences.getInstance();
        // -1 means custom band levels rather than a preset.
        int preset = preferences.getInt(PrefKey.EQUALIZER_PRESET, -1);
        // A stored preset beyond this device's preset count falls back to the stored band levels.
        if (preset >= 0 && preset < equalizer.getNumberOfPresets()) {
            equalizer.usePreset((short) preset);
        } else {
            // Example: "-300,0,150" sets bands 0 to 2. An empty setting splits to one empty
            // string, which the isEmpty check skips, so the levels stay unchanged.
            String[] levels = preferences.getString(PrefKey.EQUALIZER_BAND_LEVELS, "").split(",");
            // The loop stops at whichever runs out first, the device's bands or the stored values.
            for (short band = 0; band < equalizer.getNumberOfBands() && band < levels.length; band++) {
                if (!levels[band].isEmpty()) {
                    equalizer.setBandLevel(band, Short.parseShort(levels[band]));
                }
            }
        }
        equalizer.setEnabled(preferences.getBoolean(PrefKey.EQUALIZER_ENABLED, false));
        return equalizer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        setTitle(R.string.equalizer_title);
        // The session id passed here is whatever was last handed in.
        Equalizer eq = applySettings(audioSessionId);
        if (eq == null) {
            Toast.makeText(this, R.string.equalizer_unavailable, Toast.LENGTH_SHORT).show();
            // The activity finishes and returns so nothing below touches a null effect.
            finish();
            return;
        }
        SwitchCompat enableSwitch = findViewById(R.id.eq_switch);
        enableSwitch.setChecked(eq.getEnabled());
        enableSwitch.setOnCheckedChangeListener((button, checked) -> {
            equalizer.setEnabled(checked);
            Preferences.getInstance().putBoolean(PrefKey.EQUALIZER_ENABLED, checked);
        });

        // Sliders run from 0 to max - min, with progress = level - min. For a range of -1500..1500
        // the maximum is 3000, and progress 1500 means level 0.
        minLevel = eq.getBandLevelRange()[0];
        int maxLevel = eq.getBandLevelRange()[1];
        LinearLayout bandsLayout = findViewById(R.id.eq_bands);
        for (short band = 0; band < eq.getNumberOfBands(); band++) {
            // getCenterFreq gives milliHertz, so dividing by 1000 shows Hz.
            View row = getLayoutInflater().inflate(R.layout.equalizer_band, bandsLayout, false);
            ((TextView) row.findViewById(R.id.band_frequency)).setText(
                    getString(R.string.band_frequency, eq.getCenterFreq(band) / 1000));
            SeekBar bar = row.findViewById(R.id.band_level);
            bar.setMax(maxLevel - minLevel);
            final short bandIndex = band;
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Ignoring progress changes that did not come from the user stops
                    // showBandLevels from saving custom levels and resetting the preset.
                    if (fromUser) {
                        setBandLevel(bandIndex, (short) (progress + minLevel));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bandBars.add(bar);
            bandsLayout.addView(row);
        }

        ArrayList<String> presets = new ArrayList<>();
        // Entry 0 is "custom", so a spinner position is the preset index + 1. A stored -1 selects
        // entry 0.
        presets.add(getString(R.string.equalizer_custom));
        for (short i = 0; i < eq.getNumberOfPresets(); i++) {
            presets.add(eq.getPresetName(i));
        }
        presetSpinner = findViewById(R.id.eq_presets);
        presetSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.equalizer_preset, presets));
        presetSpinner.setSelection(Preferences.getInstance().getInt(PrefKey.EQUALIZER_PRESET, -1) + 1, false);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing "custom" changes nothing and leaves the current band levels as they
                // are.
                if (position > 0) {
                    equalizer.usePreset((short) (position - 1));
                    Preferences.getInstance().putInt(PrefKey.EQUALIZER_PRESET, position - 1);
                    // The sliders move to the preset's levels; those setProgress calls are not
                    // from the user, so nothing is saved.
                    showBandLevels();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        showBandLevels();
    }

    private void showBandLevels() {
        for (short band = 0; band < bandBars.size(); band++) {
            // The same level-to-progress offset used in onCreate.
            bandBars.get(band).setProgress(equalizer.getBandLevel(band) - minLevel);
        }
    }

    /** A slider moved: the band gets the level and the settings become the custom levels. */
    private void setBandLevel(short band, short level) {
        equalizer.setBandLevel(band, level);
        StringBuilder levels = new StringBuilder();
        // All bands are saved, not only the one that moved, so the stored string always holds a
        // full set.
        for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
            levels.append(i > 0 ? "," : "").append(equalizer.getBandLevel(i));
        }
        Preferences.getInstance().putString(PrefKey.EQUALIZER_BAND_LEVELS, levels.toString());
        Preferences.getInstance().putInt(PrefKey.EQUALIZER_PRESET, -1);
        // Position 0 does nothing in onItemSelected, so this does not re-enter a preset.
        presetSpinner.setSelection(0);
    }
}
