package com.welvirel.tl.sspro.music.interfaces;

/**
 * Marks the host activity a list page keeps while attached; the pages call nothing on it.
 */
public interface MainCallback {
}
