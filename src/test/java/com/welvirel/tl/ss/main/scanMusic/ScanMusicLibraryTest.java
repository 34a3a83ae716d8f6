package com.welvirel.tl.ss.main.scanMusic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.Preferences.PrefKey;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanMusicLibraryTest {

    @Test
    public void chosenScanFrequencyDecidesWhenTheLibraryIsBuiltAgain() {
        ScanMusicLibrary activity = Robolectric.buildActivity(ScanMusicLibrary.class).setup().get();
        activity.findViewById(R.id.scan_frequency).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.num_5).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Preferences preferences = Preferences.getInstance();
        preferences.putBoolean(PrefKey.FIRST_LAUNCH, false);
        preferences.putInt(PrefKey.LAUNCH_COUNT, 5);
        assertFalse(LibraryQuery.needsLibraryBuild());
        preferences.putInt(PrefKey.LAUNCH_COUNT, 6);
        assertTrue(LibraryQuery.needsLibraryBuild());
    }

    @Test
    public void buildLibraryAsksForARestart() {
        ScanMusicLibrary activity = Robolectric.buildActivity(ScanMusicLibrary.class).setup().get();
        activity.findViewById(R.id.build_lib_layout).performClick();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(intent -> "ACTION_RESTART_APP".equals(intent.getAction())));
        assertTrue(activity.isFinishing());
    }
}
