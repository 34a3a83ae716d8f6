package com.welvirel.tl.ss.music.launcherActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.welvirel.tl.ss.main.artist.ArtistFragment;
import com.welvirel.tl.ss.music.album.AlbumFragment;
import com.welvirel.tl.ss.music.edge.setting.SettingFragment;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.songCutter.activities.RingdroidSelectActivity;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityOlderTest {

    private static String startedFromDrawer(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        MenuItem item = navigationView.getMenu().findItem(itemId);
        activity.onNavigationItemSelected(item);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started.getComponent().getClassName();
    }

    @Test
    public void drawerOpensTheEqualizerAndTheSongCutter() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(EqualizerActivity.class.getName(), startedFromDrawer(activity, R.id.nav_equalizer));
        assertEquals(RingdroidSelectActivity.class.getName(), startedFromDrawer(activity, R.id.nav_song_cutter));
    }

    @Test
    public void choosingAnAlbumSortOrderStoresItAndTogglingFlipsTheDirection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.album_sort_year));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.album_sort_type));

        assertEquals("minyear", Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album_key"));
        assertEquals(" DESC", Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC"));
    }

    @Test
    public void eachTabShowsThePageOfItsTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Class<?>> pages = new HashMap<>();
        pages.put("EDGE", SettingFragment.class);
        pages.put("ALBUMS", AlbumFragment.class);
        pages.put("ARTISTS", ArtistFragment.class);
        pages.put("DIRECTORY", FolderFragment.class);

        for (int position = 0; position < activity.pagerAdapter.getCount(); position++) {
            Class<?> page = pages.get(activity.pagerAdapter.getPageTitle(position).toString());
            if (page != null) assertEquals(page, activity.pagerAdapter.getItem(position).getClass());
        }
    }
}
