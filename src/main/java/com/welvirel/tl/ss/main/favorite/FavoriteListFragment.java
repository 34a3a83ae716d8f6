package com.welvirel.tl.ss.main.favorite;

/**
 * The favourites page's tag: the CALL_FROM_CLASS value of the favourite songs list.
 */
public class FavoriteListFragment {
    public static final String TAG = "FavoriteListFragment";
}
