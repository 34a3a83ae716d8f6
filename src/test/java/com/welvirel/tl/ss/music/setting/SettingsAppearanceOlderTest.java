/*
 * Builds the appearance settings screen as an activity, taps the full player style option and
 * checks that SettingsStore then holds 1 under STYLE_NOW.
 */
package com.welvirel.tl.ss.music.setting;

import static org.junit.Assert.assertEquals;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppearanceOlderTest {

    @Test
    public void choosingThePlayerStyleStoresTheStyleThePlayerPagesRead() {
        SettingsAppearanceFragment activity = Robolectric.buildActivity(SettingsAppearanceFragment.class).setup().get();

        // A single click on the option view stores the value, with no confirm step.
        activity.findViewById(R.id.appearance_style_full).performClick();

        assertEquals(1, SettingsStore.getInt(activity, "STYLE_NOW"));
    }
}
