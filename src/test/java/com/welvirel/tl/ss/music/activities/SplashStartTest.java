package com.welvirel.tl.ss.music.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.launcherActivity.MainPagerAdapter;
import com.welvirel.tl.ss.music.tracks.TracksFragment;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    @Test
    public void theFirstLaunchBuildsTheLibraryAndTheTracksPageListsItsSongs() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaStoreTestProvider.install("Alpha", "Beta");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 2);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SSmusicActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SSmusicActivity main = Robolectric.buildActivity(SSmusicActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.main_all_viewpager);
        Fragment tracks = ((MainPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(tracks instanceof TracksFragment);
        List<String> shown = texts(tracks.getView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Alpha") && shown.contains("Beta"));
    }

    static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
