package com.welvirel.tl.ss.music;

import com.welvirel.tl.sspro.music.R;

/**
 * The attribute arrays the custom views hand to obtainStyledAttributes; each view reads the
 * values by their position in its array.
 */
public class AttributeIds {

    public static final int[] fastScrollerSong = {R.attr.fastScrollerBubbleColor, R.attr.fastScrollerBallRadius,
            R.attr.fastScrollerTextColor, R.attr.fastScrollerScale, R.attr.fastScrollerRadius};

    public static final int[] musicVisualizerCustom = {R.attr.visualizerAnimate};

    public static final int[] visualizerWave = {R.attr.waveColor, R.attr.waveDensity, R.attr.waveAnchor,
            R.attr.waveMaxAmplitude, R.attr.waveAnimationSpeed, R.attr.waveBarStyle, R.attr.waveStrokeWidth};
}
