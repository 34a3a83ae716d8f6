package com.welvirel.tl.ss.music.util;

/**
 * An adapter that names the section of a position, shown in the fast scroller's bubble.
 */
public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
