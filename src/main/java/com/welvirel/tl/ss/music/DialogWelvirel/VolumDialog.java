/*
 * Overlay view whose seek bar sets the music stream volume on every change. The bar's range and
 * starting position are read from AudioManager once, when the view is built. OK, or a tap on the
 * background, hides it.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvirel.tl.sspro.music.R;

public class VolumDialog extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    View rootView;
    boolean showOkButton = true;
    AudioManager audioManager;

    public VolumDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        rootView = RelativeLayout.inflate(getContext(), R.layout.sv_volume_dialog, this);
        SeekBar seekBar = rootView.findViewById(R.id.volume_seekbar_sv);
        TextView textOk = rootView.findViewById(R.id.text_ok_volum);
        if (!showOkButton) {
            textOk.setVisibility(GONE);
        }
        textOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.setVisibility(INVISIBLE);
            }
        });
        // The maximum is set before the progress so the bar's default maximum does not clamp the
        // current volume. The listener is attached last, so this first position does not write the
        // volume back.
        seekBar.setMax(maxVolume);
        seekBar.setProgress(currentVolume);
        seekBar.setOnSeekBarChangeListener(this);
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void hide() {
        rootView.setVisibility(GONE);
    }

    public void show() {
        rootView.setVisibility(VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every change, whether it came from the user or not. A flag of 0 shows no system
        // volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
