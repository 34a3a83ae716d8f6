package com.welvirel.tl.ss.music.songCutter.Ringdroid;

/**
 * Names shared by the song cutter's screens: the MediaStore volumes a song can live on and the
 * extra that carries a song's content URI to ChooseContactActivity.
 */
public class RingdroidConstants {
    public static final String INTERNAL = "internal";
    public static final String EXTERNAL = "external";
    public static final String SONG_URI = "SONG_URI";
}
