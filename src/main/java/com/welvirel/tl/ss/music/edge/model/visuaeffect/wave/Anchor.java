package com.welvirel.tl.ss.music.edge.model.visuaeffect.wave;

/**
 * Where the bars stand: hanging from the top edge or rising from the bottom edge.
 */
public enum Anchor {
    TOP, BOTTOM
}
