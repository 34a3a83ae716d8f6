package com.welvirel.tl.ss.music.equalizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    @Test
    public void bandLevelSetOnTheScreenIsOnThePlayersSessionEqualizer() {
        Preferences.getInstance().putString(Preferences.PrefKey.EQUALIZER_BAND_LEVELS, "0,0,0,0,0,0,0,0,0,0");
        MusicService service = new PlaybackFixture().playTwoSongs();
        int session = ReflectionHelpers.<MediaPlayer>getField(service, "mediaPlayer").getAudioSessionId();

        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        LinearLayout bands = activity.findViewById(R.id.eq_bands);
        SeekBar firstBand = bands.getChildAt(0).findViewById(R.id.band_level);
        short level = (short) (EqualizerActivity.applySettings(session).getBandLevelRange()[0] + firstBand.getMax() / 4);
        shadowOf(firstBand).getOnSeekBarChangeListener().onProgressChanged(firstBand, firstBand.getMax() / 4, true);

        assertEquals(level, EqualizerActivity.applySettings(session).getBandLevel((short) 0));
    }
}
