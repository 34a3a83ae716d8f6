package com.welvirel.tl.ss.music.edge.model.visuaeffect.wave;

/**
 * Whether the bars are filled or only outlined.
 */
public enum BarStyle {
    FILL, OUTLINE
}
