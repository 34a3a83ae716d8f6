package com.welvirel.tl.sspro.music;

import com.welvirel.tl.ss.music.AttributeIds;

/**
 * The attribute array of the sspro bar visualizer; the same as AttributeIds.musicVisualizerCustom.
 */
public class VisualizerAttrs {

    public static class VisuaViewAttrs {
        public static final int[] MyVisuaView = AttributeIds.musicVisualizerCustom;
    }
}
