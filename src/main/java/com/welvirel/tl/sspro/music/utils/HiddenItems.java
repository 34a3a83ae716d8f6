package com.welvirel.tl.sspro.music.utils;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.database.DatabaseHelper;

/**
 * Albums and artists the user chose to hide, kept in DatabaseHelper's hidden table by category
 * ("ALBUMS", "ARTIST", ...) and id; LibraryQuery.query reads the songs of such an item.
 */
public class HiddenItems {

    public static boolean isHidden(String category, String id) {
        return DatabaseHelper.getInstance(Common.getAppContext()).isHidden(category, id);
    }

    /**
     * The key that names one item of a category, e.g. "ALBUMS/12".
     */
    public static String createKey(String category, String id) {
        return category + "/" + id;
    }
}
