/*
 * Starts two songs, creates a queue widget on Robolectric's app-widget manager and checks its song
 * line. It clicks the widget's next button and checks that MusicService moved to index 1 and a
 * freshly fetched widget view shows the second title.
 */
package com.welvirel.tl.ss.music.appWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class QueueWidgetProviderTest {

    @Test
    public void theWidgetsNextButtonPlaysTheNextSongAndTheWidgetShowsIt() {
        PlaybackFixture fixture = new PlaybackFixture();
        MusicService service = fixture.playTwoSongs();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(fixture.app));
        // createWidget runs the provider's update, so the view below already holds the current
        // song.
        int id = widgets.createWidget(QueueWidgetProvider.class, R.layout.queue_widget_layout);

        View widget = widgets.getViewFor(id);
        assertEquals("first", ((TextView) widget.findViewById(R.id.songName5)).getText().toString());
        // The click fires the button's pending intent, and the idle lets the service act on it.
        widget.findViewById(R.id.notification_expanded_base_next).performClick();
        PlaybackFixture.idle();

        assertEquals(1, service.getCurrentSongIndex());
        // The widget view is fetched again because the update replaces the views shown.
        assertEquals("second", ((TextView) widgets.getViewFor(id).findViewById(R.id.songName5)).getText().toString());
    }
}
