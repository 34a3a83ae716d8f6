package com.welvirel.tl.ss.music.edge.model;

import android.view.animation.Interpolator;

/**
 * Ease-out curve for the press feedback on the control icons: fast at the start, settling softly
 * at the end.
 */
public class EaseInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        float remaining = 1f - input;
        return 1f - remaining * remaining * remaining;
    }
}
