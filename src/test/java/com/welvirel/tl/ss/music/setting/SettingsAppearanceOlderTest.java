package com.welvirel.tl.ss.music.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppearanceOlderTest {

    @Test
    public void choosingAThemeTellsTheEdgeServiceAndKeepsTheChoice() {
        SettingsAppearanceFragment activity = Robolectric.buildActivity(SettingsAppearanceFragment.class).setup().get();
        RadioGroup themeGroup = activity.findViewById(R.id.appearance_theme_group);

        themeGroup.getChildAt(2).performClick();

        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent themeIntent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("CUSTOM_ACTION_CHANGE_THEME", themeIntent.getAction());
        assertEquals("lime", themeIntent.getStringExtra("new_theme"));
        assertEquals("lime", SettingsStore.getString(activity, "EDGE_THEME"));
    }

    @Test
    public void choosingThePlayerStyleStoresTheStyleThePlayerPagesRead() {
        SettingsAppearanceFragment activity = Robolectric.buildActivity(SettingsAppearanceFragment.class).setup().get();

        activity.findViewById(R.id.appearance_style_full).performClick();

        assertEquals(1, SettingsStore.getInt(activity, "STYLE_NOW"));
    }
}
