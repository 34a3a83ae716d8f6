/*
 * Checks that moving VolumDialog's slider sets the music stream volume one for one, so progress 3
 * reads back as STREAM_MUSIC volume 3.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumDialogEdgeTest {

    @Test
    public void movingTheSliderSetsTheMusicVolume() {
        Context context = RuntimeEnvironment.getApplication();
        // The dialog is built on the application context with a null second argument; its views
        // are reached without showing it.
        VolumDialog dialog = new VolumDialog(context, null);
        SeekBar slider = dialog.findViewById(R.id.volume_seekbar_sv);

        slider.setProgress(3);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
