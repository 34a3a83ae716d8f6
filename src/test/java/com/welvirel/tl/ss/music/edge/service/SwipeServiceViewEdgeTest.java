/*
 * Checks that the edge handle view takes its side and colour from SettingsStore when it is built.
 * It stores the right side and a colour, builds the view, then expects the right edge shown, the
 * left edge gone, and the right edge's gradient background set to that colour.
 */
package com.welvirel.tl.ss.music.edge.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeServiceViewEdgeTest {

    @Test
    public void handleShowsOnTheStoredSideInTheStoredColour() {
        Context context = RuntimeEnvironment.getApplication();
        // Both settings are written before the view is built, because the assertions read the view
        // straight after construction with no refresh call.
        SettingsStore.putString(context, "SET_EDGE_DIRECTION", "right");
        SettingsStore.putInt(context, "SET_EDGE_COLOR", 0xFF00FF00);

        SwipeServiceView handle = new SwipeServiceView(context, null);

        assertEquals(View.VISIBLE, handle.rightEdge.getVisibility());
        assertEquals(View.GONE, handle.leftEdge.getVisibility());
        // Robolectric's GradientDrawable shadow records the last colour passed to setColor, so
        // this checks the colour the view actually applied.
        assertEquals(0xFF00FF00, shadowOf((GradientDrawable) handle.rightEdge.getBackground()).getLastSetColor());
    }
}
