/*
 * Starts the colour effect screen, presses OK and checks that SettingsStore now holds the screen's
 * colorValue under "COLOR_EFFECT_INT" and its colorBarPosition under "COLOR_EFFECT_POS".
 */
package com.welvirel.tl.sspro.music.edge.model.visuaeffect;

import static org.junit.Assert.assertEquals;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisualizerEffectOlderTest {

    @Test
    public void screenStartsAndOkSavesTheChosenColour() {
        VisualizerEffect activity = Robolectric.buildActivity(VisualizerEffect.class).setup().get();

        activity.findViewById(R.id.ok_button).performClick();

        // Both expected values are read from the activity's own fields, so any colour chosen at
        // start passes.
        assertEquals(activity.colorValue, SettingsStore.getInt(activity, "COLOR_EFFECT_INT"));
        assertEquals(activity.colorBarPosition, SettingsStore.getInt(activity, "COLOR_EFFECT_POS"));
    }
}
