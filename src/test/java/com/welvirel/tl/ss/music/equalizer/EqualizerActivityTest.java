/*
 * Tests the equalizer screen against a playing MusicService, and checks how its preset spinner is
 * styled. The first test plays two songs through the shared fixture and reads the player's audio
 * session by reflection. It then moves the first band's bar a quarter of the way and expects the
 * equalizer returned by applySettings for that session to report the matching level. The second
 * test expects the spinner's shown and dropdown text to be white over the screen's main colour.
 */
package com.welvirel.tl.ss.music.equalizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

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
        // Ten zero band levels are saved first, so the bands start from known values.
        Preferences.getInstance().putString(Preferences.PrefKey.EQUALIZER_BAND_LEVELS, "0,0,0,0,0,0,0,0,0,0");
        MusicService service = new PlaybackFixture().playTwoSongs();
        // mediaPlayer is private to the service, so ReflectionHelpers reads it. Its session id
        // ties the screen's bars and applySettings to the same player.
        int session = ReflectionHelpers.<MediaPlayer>getField(service, "mediaPlayer").getAudioSessionId();

        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        LinearLayout bands = activity.findViewById(R.id.eq_bands);
        SeekBar firstBand = bands.getChildAt(0).findViewById(R.id.band_level);
        // The expected level is the bottom of the band range plus a quarter of the bar's max. For
        // example, a range starting at -1500 with a bar max of 3000 gives -1500 + 750 = -750.
        short level = (short) (EqualizerActivity.applySettings(session).getBandLevelRange()[0] + firstBand.getMax() / 4);
        // The listener the screen attached is taken from the shadow and called with fromUser true,
        // as a user drag would report it.
        shadowOf(firstBand).getOnSeekBarChangeListener().onProgressChanged(firstBand, firstBand.getMax() / 4, true);

        // applySettings is called again for the same session after the change, and its equalizer
        // must report the level the bar set on band 0.
        assertEquals(level, EqualizerActivity.applySettings(session).getBandLevel((short) 0));
    }

    @Test
    public void presetListIsWhiteOnTheScreensBackground() {
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        Spinner presets = activity.findViewById(R.id.eq_presets);
        TextView shown = (TextView) presets.getAdapter().getView(0, null, presets);
        TextView listed = (TextView) presets.getAdapter().getDropDownView(0, null, presets);

        assertEquals(Color.WHITE, shown.getCurrentTextColor());
        assertEquals(Color.WHITE, listed.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.main_color_ss), ((ColorDrawable) presets.getPopupBackground()).getColor());
    }
}
