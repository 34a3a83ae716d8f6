/*
 * Robolectric tests for the scan-library screen and the splash launch path. They check four
 * things: a scan frequency picked in a dialog makes the splash rebuild the library on the launch
 * it names; a library build that fails still forwards to the main activity; storage permissions
 * granted after the settings detour let the splash go on; and the build row broadcasts a restart
 * and closes the screen. Tests that run the build swap RxJava's io scheduler for the trampoline,
 * and the @After hook puts the normal schedulers back.
 */
package com.welvirel.tl.ss.main.scanMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.activities.SplashActivity;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.Preferences.PrefKey;
import com.welvirel.tl.sspro.music.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanMusicLibraryTest {

    @After
    public void resetRx() {
        // Clears every RxJava hook, including the io scheduler handler set in the tests, so the
        // trampoline does not carry over into later tests in the same JVM.
        RxJavaPlugins.reset();
    }

    @Test
    public void chosenScanFrequencyRebuildsTheLibraryOnTheLaunchItNames() {
        // The trampoline runs io work on the calling thread, so the build has finished by the time
        // each setup() returns.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        MediaStoreTestProvider.installLibrary();
        // Granting storage up front keeps both activities from stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScanMusicLibrary activity = Robolectric.buildActivity(ScanMusicLibrary.class).setup().get();
        activity.findViewById(R.id.scan_frequency).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing this entry is what makes the third launch the rebuilding one, as the assertion
        // at the end checks.
        dialog.findViewById(R.id.num_3).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the dialog's confirm posted before any preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        Preferences preferences = Preferences.getInstance();
        // The test clears the first-launch flag so the counted launches below start from a
        // non-first state.
        preferences.putBoolean(PrefKey.FIRST_LAUNCH, false);

        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Each splash setup adds one to the counter: two launches read 2.
        assertEquals(2, preferences.getInt(PrefKey.LAUNCH_COUNT, 0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        // On the third launch the counter reaches the chosen frequency, the library is rebuilt and
        // the count goes back to 0, so the sequence reads 1, 2, then 0.
        assertEquals("the third launch rebuilt the library", 0, preferences.getInt(PrefKey.LAUNCH_COUNT, 0));
    }

    @Test
    public void aFailedLibraryBuildStillOpensTheMainScreen() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Dropping the audio table makes the library query fail, which is the failure the splash
        // must survive.
        MediaStoreTestProvider.installEmpty(MediaStore.AUTHORITY).sql("DROP TABLE audio");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the paused main looper by three seconds so the splash's delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(SSmusicActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsGrantedOnTheSettingsPageLetTheSplashGoOn() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        MediaStoreTestProvider.installLibrary();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no permissions granted, Robolectric records the permission request as a started
        // activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        // Reporting both permissions denied makes the splash show the AlertDialog whose positive
        // button is clicked next.
        splash.onRequestPermissionsResult(33, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Grants while the splash is away, as if the user had allowed storage on the settings
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Returns RESULT_CANCELED for the activity the dialog started, so the splash must find the
        // permissions by checking them, not from the result code.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(SSmusicActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buildLibraryAsksForARestart() {
        ScanMusicLibrary activity = Robolectric.buildActivity(ScanMusicLibrary.class).setup().get();
        activity.findViewById(R.id.build_lib_layout).performClick();

        // Robolectric records every broadcast the application sent, so the restart request can be
        // found among them.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(intent -> "ACTION_RESTART_APP".equals(intent.getAction())));
        assertTrue(activity.isFinishing());
    }
}
