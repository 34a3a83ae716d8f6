/*
 * Checks that choosing a scan frequency on the music library settings screen stores it and sets
 * the launch count back to 0.
 */
package com.welvirel.tl.ss.music.setting;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.Preferences.PrefKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsMusicLibraryFragmentTest {

    @Test
    public void scanFrequencyChosenOnThePreferenceScreenIsKept() {
        SettingsMusicLibraryFragment activity = Robolectric.buildActivity(SettingsMusicLibraryFragment.class).setup().get();
        ListPreference frequency = (ListPreference) activity.getPreferenceManager().findPreference("preference_key_scan_frequency");
        // A nonzero LAUNCH_COUNT is set first so that its reset to 0 can be seen.
        Preferences.getInstance().putInt(PrefKey.LAUNCH_COUNT, 7);

        // The change listener is called directly with the entry value as a string, which skips the
        // list dialog; the assertions expect it to be stored as the int 10.
        frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "10");

        assertEquals(10, Preferences.getInstance().getInt(PrefKey.LAUNCH_SCAN_SET, 3));
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.LAUNCH_COUNT, -1));
    }
}
