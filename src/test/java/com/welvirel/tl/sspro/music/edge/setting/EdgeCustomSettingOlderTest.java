/*
 * Starts the edge customisation screen, first plainly and then with a stored bar value. The second
 * test releases the height bar without moving it and checks which settings are written.
 */
package com.welvirel.tl.sspro.music.edge.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EdgeCustomSettingOlderTest {

    @Test
    public void edgeCustomisationScreenStarts() {
        EdgeCustomSetting activity = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();

        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRestoredBarReleasedUnmovedSavesItsOwnValue() {
        // A bar value of 50 is stored before the screen starts, so the screen restores it.
        SettingsStore.putInt(RuntimeEnvironment.getApplication(), "SEE_BAR_HEIGHT_VALUE", 50);
        EdgeCustomSetting activity = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();

        // The touch is ended with no drag, so no progress change happens first.
        activity.onStopTrackingTouch(activity.findViewById(R.id.set_height));

        // The edge height is expected to become 75, while the stored bar value keeps 50 and is not
        // overwritten.
        assertEquals(75, SettingsStore.getInt(activity, "SET_EDGE_HEIGHT"));
        assertEquals(50, SettingsStore.getInt(activity, "SEE_BAR_HEIGHT_VALUE"));
    }
}
