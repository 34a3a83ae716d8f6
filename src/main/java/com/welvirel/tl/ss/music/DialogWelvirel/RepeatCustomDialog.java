/*
 * Builds an alert dialog with two seek bars in whole seconds, from 0 to the playing song's length
 * as read from the service's player. PointListener keeps each bar's label in step with it. OK
 * calls applyRepeat, which rejects a B that is not after A. Otherwise it saves NEED_COUNT and
 * REPEAT_COUNT, passes the range in milliseconds to setAbRepeat and starts MainService with
 * UP_DATE_SV_UI. Cancel only dismisses.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

/**
 * A-B repeat: the user picks point A and point B of the playing song (in seconds) and how many
 * times to repeat (empty or 0 repeats until turned off). OK stores the count and hands the range
 * to MusicService, which switches to repeat mode 3 and tells the player screens to refresh.
 */
public class RepeatCustomDialog extends DialogFragment {

    private SeekBar pointASeekBar;
    private SeekBar pointBSeekBar;
    private TextView pointAText;
    private TextView pointBText;
    private EditText repeatCountText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Common app = (Common) requireContext().getApplicationContext();
        // The root is null because the alert dialog supplies the parent when setView adds the
        // layout.
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_repeat_custom, null);
        pointASeekBar = layout.findViewById(R.id.repeat_point_a);
        pointBSeekBar = layout.findViewById(R.id.repeat_point_b);
        pointAText = layout.findViewById(R.id.repeat_point_a_text);
        pointBText = layout.findViewById(R.id.repeat_point_b_text);
        repeatCountText = layout.findViewById(R.id.repeat_count);

        // Integer division drops the leftover milliseconds, so a 215 500 ms song gives bars of 0
        // to 215 and B starts just under the true end.
        int durationSeconds = app.getMusicService().getMediaPlayer().getDuration() / 1000;
        int positionSeconds = app.getMusicService().getMediaPlayer().getCurrentPosition() / 1000;
        pointASeekBar.setMax(durationSeconds);
        pointBSeekBar.setMax(durationSeconds);
        // A starts at the current playback second and B at the last whole second.
        pointASeekBar.setProgress(positionSeconds);
        pointBSeekBar.setProgress(durationSeconds);
        // The labels are set here because the listeners are attached only after setProgress, so
        // those first values trigger no callback.
        pointAText.setText(Common.formatDuration(positionSeconds * 1000));
        pointBText.setText(Common.formatDuration(durationSeconds * 1000));
        pointASeekBar.setOnSeekBarChangeListener(new PointListener(pointAText));
        pointBSeekBar.setOnSeekBarChangeListener(new PointListener(pointBText));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.ab_repeat_title);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> applyRepeat(app));
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> dialogInterface.dismiss());
        return builder.create();
    }

    private void applyRepeat(Common app) {
        int pointA = pointASeekBar.getProgress();
        int pointB = pointBSeekBar.getProgress();
        // Equal points are rejected too: A = 30 and B = 30 show the toast and save nothing.
        if (pointB <= pointA) {
            Toast.makeText(app, R.string.ab_repeat_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        String countText = repeatCountText.getText().toString().trim();
        int count = countText.isEmpty() ? 0 : Integer.parseInt(countText);
        // NEED_COUNT is true only for a positive count, so "3" stores true and 3, while "" stores
        // false and 0.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, count > 0);
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_COUNT, count);
        // Seconds go back to milliseconds: A = 30 and B = 45 become 30000 and 45000.
        app.getMusicService().setAbRepeat(pointA * 1000, pointB * 1000);

        Intent serviceUpdate = new Intent(app, MainService.class);
        serviceUpdate.setAction("UP_DATE_SV_UI");
        app.startService(serviceUpdate);
    }

    /**
     * The listener is static and holds only its label, so it keeps no reference to the dialog.
     */
    private static class PointListener implements SeekBar.OnSeekBarChangeListener {
        private final TextView pointText;

        PointListener(TextView pointText) {
            this.pointText = pointText;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The progress is in seconds and the formatter takes milliseconds, so 75 shows as the
            // time of 75000 ms.
            pointText.setText(Common.formatDuration(progress * 1000));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
