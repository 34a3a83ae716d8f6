/*
 * Installs a two-song MediaStore, grants storage and stores a last-used page, then resolves the
 * package's launch intent and builds that activity by class name. After three seconds on the main
 * looper, it builds the activity the launcher started with the same intent. Finally it reads the
 * fragment at the pager's current position and collects every non-empty text under that fragment's
 * view with the recursive texts helper.
 */
package com.welvirel.tl.ss.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.activities.SplashActivity;
import com.welvirel.tl.ss.music.tracks.TracksFragment;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.launcherActivity.MainPagerAdapter;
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

/**
 * The start command: launches the activity the manifest names for MAIN/LAUNCHER on a device whose
 * MediaStore holds two songs, follows it to the main screen and prints where it got to.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {

    @After
    public void resetRx() {
        // Undoes the io scheduler hook so later tests get RxJava's normal schedulers.
        RxJavaPlugins.reset();
    }

    @Test
    public void launch() throws Exception {
        // Trampoline io work and inline AsyncTasks let the splash and the song list finish loading
        // without background threads.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaStoreTestProvider.install("First song", "Second song");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The value stored here is the page the test expects the main screen to open on, which it
        // asserts is a TracksFragment.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 2);

        // This is null if no launcher activity is declared, and the getComponent call below would
        // then throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher activity: " + launch.getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // Loading the class by name follows whatever the manifest declares; asSubclass throws
        // ClassCastException if it is not an Activity.
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Three seconds of main-looper time let the splash's delayed forward run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("It opened: " + next.getComponent().getClassName());
        assertEquals(SSmusicActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // The splash's own intent is passed on, so the main activity sees any extras the splash
        // put on it.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.main_all_viewpager);
        // The fragment is taken from the pager adapter at the current position, which the stored
        // last page decided.
        Fragment page = ((MainPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(page instanceof TracksFragment);
        StringBuilder shown = new StringBuilder();
        texts(page.getView(), shown);
        System.out.println("Page " + pager.getAdapter().getPageTitle(pager.getCurrentItem()) + " shows:" + shown);
        // On failure the message shows every text collected, which makes a missing title easy to
        // spot.
        assertTrue(shown.toString(), shown.indexOf("First song") >= 0 && shown.indexOf("Second song") >= 0);
    }

    /**
     * Depth-first walk that appends each non-empty TextView text as " [text]"; a row showing
     * "First song" with an empty subtitle adds only " [First song]".
     */
    private static void texts(View view, StringBuilder shown) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) shown.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), shown);
        }
    }
}
