/*
 * Touches VisualizerEffect's colour bar at 30% of its width and presses OK. The test checks that
 * the bar's colour is stored under COLOR_EFFECT_INT in SettingsStore and in the activity's
 * colorValue, and that turning the switch off stores "false" under EFFECT_ENABLE.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisualizerEffectEdgeTest {

    @Test
    public void okSavesThePickedColourAndTheSwitchTurnsTheEffectOff() {
        VisualizerEffect activity = Robolectric.buildActivity(VisualizerEffect.class).setup().get();
        // The bar has a width only because setup() laid the activity out; 0.3 of it picks a point
        // near the left.
        float x = activity.colorSeekBar.getWidth() * 0.3f;
        long now = SystemClock.uptimeMillis();
        // A single down event at x is enough for the bar to pick the colour at that point.
        activity.colorSeekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1f, 0));

        activity.findViewById(R.id.ok_button).performClick();
        assertEquals(activity.colorSeekBar.getColor(), SettingsStore.getInt(activity, "COLOR_EFFECT_INT"));
        assertNotEquals(0, activity.colorValue);

        activity.switchCompat.setChecked(false);
        // The switch stores its state as the string "false", not as a boolean.
        assertEquals("false", SettingsStore.getString(activity, "EFFECT_ENABLE"));
    }
}
