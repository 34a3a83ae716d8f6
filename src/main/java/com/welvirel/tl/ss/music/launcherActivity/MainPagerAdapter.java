package com.welvirel.tl.ss.music.launcherActivity;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welvirel.tl.ss.main.artist.ArtistFragment;
import com.welvirel.tl.ss.music.album.AlbumFragment;
import com.welvirel.tl.ss.music.edge.setting.SettingFragment;
import com.welvirel.tl.ss.main.favorite.FavoriteListFragment;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.genre.GenreFragment;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.tracks.TracksFragment;
import com.welvirel.tl.sspro.music.R;

/**
 * The pages of the main screen, one per tab title; the older main screen's titles (EDGE, ALBUMS,
 * ARTISTS, DIRECTORY) name the same pages. Each page is made once, so the page the pager
 * shows is the one getItem returns to the screen's menu. Every page that is made is also resumed,
 * not only the current one, since the pages load in onResume.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final String[] titles;
    private final Fragment[] pages;

    public MainPagerAdapter(FragmentManager fragmentManager, String[] titles, Activity activity) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.titles = titles;
        pages = new Fragment[titles.length];
        for (int i = 0; i < titles.length; i++) {
            pages[i] = createPage(titles[i], activity);
        }
    }

    private static Fragment createPage(String title, Activity activity) {
        if (title.equals(activity.getString(R.string.favorite))) return new FavoriteListFragment();
        if (title.equals(activity.getString(R.string.title_playlist))) return new PlaylistFragment();
        if (title.equals(activity.getString(R.string.title_alb)) || title.equals("ALBUMS")) return new AlbumFragment();
        if (title.equals(activity.getString(R.string.title_artist)) || title.equals("ARTISTS")) return new ArtistFragment();
        if (title.equals(activity.getString(R.string.title_genres))) return new GenreFragment();
        if (title.equals(activity.getString(R.string.title_folder)) || title.equals("DIRECTORY")) return new FolderFragment();
        if (title.equals(activity.getString(R.string.title_setting)) || title.equals("EDGE")) return new SettingFragment();
        return new TracksFragment();
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
