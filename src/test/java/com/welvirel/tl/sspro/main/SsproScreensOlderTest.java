package com.welvirel.tl.sspro.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.welvirel.tl.sspro.main.now.NowActivity;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsproScreensOlderTest {

    @Test
    public void mainScreenStartsWithItsPager() {
        SSmusicActivity activity = Robolectric.buildActivity(SSmusicActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.main_all_viewpager));
    }

    @Test
    public void listScreenStartsForAPlaylist() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCommon.class);
        intent.putExtra("TITLE_FRAGMENT", "Recently added");
        intent.putExtra("CALL_FROM_CLASS", "PlaylistFragment");
        intent.putExtra("ADAPTER_VALUE", "-1");
        ActivityCommon activity = Robolectric.buildActivity(ActivityCommon.class, intent).setup().get();

        assertFalse(activity.isFinishing());
    }

    @Test
    public void playerScreenStarts() {
        NowActivity activity = Robolectric.buildActivity(NowActivity.class).setup().get();

        assertFalse(activity.isFinishing());
    }
}
