package com.welvirel.tl.sspro.music.edge.setting;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EdgeCustomSettingOlderTest {

    @Test
    public void edgeCustomisationScreenStarts() {
        EdgeCustomSetting activity = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();

        assertFalse(activity.isFinishing());
    }
}
