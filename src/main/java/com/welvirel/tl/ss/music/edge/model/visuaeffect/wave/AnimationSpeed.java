package com.welvirel.tl.ss.music.edge.model.visuaeffect.wave;

/**
 * How fast the bars move, declared from slow to fast: MusicVisualizerWave derives its step count
 * from the ordinal.
 */
public enum AnimationSpeed {
    SLOW, MEDIUM, FAST
}
