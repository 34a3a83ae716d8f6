/*
 * Checks DatabaseHelper's favourites: toggling a song adds it, and toggling it again removes it,
 * keyed by song id. Toggling a favourite page adds or removes it by title.
 */
package com.welvirel.tl.ss.music.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.welvirel.tl.ss.main.favorite.FavoriteItem;
import com.welvirel.tl.ss.music.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * The helper is a singleton fetched with the Robolectric application.
     */
    private final DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void favouriteSongIsSavedAndFound() {
        Song song = new Song(11L, "Alpha", "First Album", 101L, "Ann", 1001L, "/music/alpha.mp3", 1, 180000L);

        helper.toggleFavorite(song);

        // Lookup is by song id, so a different id such as 12 is not a favourite.
        assertTrue(helper.isFavorite(11L));
        assertFalse(helper.isFavorite(12L));
        // The stored favourite keeps the song's file path.
        assertEquals("/music/alpha.mp3", helper.getFavorites().get(0).filePath);
        helper.toggleFavorite(song);
        assertFalse(helper.isFavorite(11L));
    }

    @Test
    public void favouritePageTogglesByItsTitle() {
        // The page is looked up by its title, "First Album", not by the "101" id field.
        FavoriteItem album = new FavoriteItem("First Album", "AlbumActivity", "101", "", "2 tracks", "Ann", "Album");

        helper.toggleFavorite(album);
        assertTrue(helper.isFavorite("First Album"));
        helper.toggleFavorite(album);
        assertFalse(helper.isFavorite("First Album"));
    }
}
