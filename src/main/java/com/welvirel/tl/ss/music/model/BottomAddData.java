package com.welvirel.tl.ss.music.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The songs handed to the add-options screen inside an Intent extra.
 */
public class BottomAddData implements Serializable {

    private final ArrayList<Song> items;

    public BottomAddData(ArrayList<Song> items) {
        this.items = items;
    }

    public ArrayList<Song> getItems() {
        return items;
    }
}
