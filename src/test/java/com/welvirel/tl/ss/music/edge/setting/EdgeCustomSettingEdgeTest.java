/*
 * Drives the edge customisation screen's controls and checks what they write to SettingsStore. One
 * test releases the width bar at 100 and picks the right side, expecting the saved width values,
 * the side string, and a service start with the matching action. The other restores a saved height
 * bar position and releases it unmoved, expecting the derived height to be saved anyway.
 */
package com.welvirel.tl.ss.music.edge.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;
import android.widget.SeekBar;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EdgeCustomSettingEdgeTest {

    @Test
    public void savesTheHandleWidthAndSide() {
        EdgeCustomSetting activity = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();

        SeekBar width = activity.findViewById(R.id.set_width);
        width.setProgress(100);
        // setProgress alone is not expected to save anything. The save is expected on the release
        // callback, which stores both the raw progress of 100 and the derived width of 13.
        activity.onStopTrackingTouch(width);
        assertEquals(13, SettingsStore.getInt(activity, "SET_EDGE_WIDTH"));
        assertEquals(100, SettingsStore.getInt(activity, "SEE_BAR_WIDTH_VALUE"));

        ((RadioButton) activity.findViewById(R.id.set_right)).performClick();
        assertEquals("right", SettingsStore.getString(activity, "SET_EDGE_DIRECTION"));
        assertEquals("ACTION_RIGHT", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void aRestoredBarReleasedUnmovedSavesItsOwnValue() {
        // The bar value is stored before the activity is built, so setup restores the height bar
        // to 50. Releasing it unmoved must still save the derived height of 75.
        SettingsStore.putInt(RuntimeEnvironment.getApplication(), "SEE_BAR_HEIGHT_VALUE", 50);
        EdgeCustomSetting activity = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();

        activity.onStopTrackingTouch(activity.findViewById(R.id.set_height));

        assertEquals(75, SettingsStore.getInt(activity, "SET_EDGE_HEIGHT"));
    }
}
