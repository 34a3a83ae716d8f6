/*
 * Loads the music library settings screen from XML and wires two entries to the shared Preferences
 * singleton: the scan-frequency list stores its chosen value as an integer, and the rebuild entry
 * sets the first-launch flag and relaunches the app's launcher activity after closing this screen.
 */
package com.welvirel.tl.ss.music.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

public class SettingsMusicLibraryFragment extends PreferenceActivity {

    private ListPreference scanFrequencyPreference;
    private Preference rebuildLibraryPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_music_library);
        scanFrequencyPreference = (ListPreference) getPreferenceManager().findPreference("preference_key_scan_frequency");
        // Changing the scan frequency resets the stored launch count.
        scanFrequencyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // The list entry value arrives as a String and must parse as an integer, otherwise
            // Integer.parseInt throws NumberFormatException; returning true lets the
            // ListPreference save the new choice.
            Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, Integer.parseInt((String) newValue));
            Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_COUNT, 0);
            return true;
        });
        rebuildLibraryPreference = getPreferenceManager().findPreference("preference_key_rebuild_music_library");
        rebuildLibraryPreference.setOnPreferenceClickListener(preference -> onRebuildLibraryClick(preference));
    }

    // Marks the next start as a first launch and restarts the app.
    private boolean onRebuildLibraryClick(Preference preference) {
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, true);
        // The package manager resolves the app's own launcher intent; CLEAR_TOP with NEW_TASK
        // starts it in a fresh task, and NO_HISTORY keeps it off the back stack once left.
        Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        finish();
        startActivity(launchIntent);
        // Returning false reports the click as not handled by this listener.
        return false;
    }
}
