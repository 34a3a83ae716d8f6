package com.welvirel.tl.sspro.music.folder;

import android.view.View;

/**
 * The folder page as FolderAdapter sees it: the directory shown and what a row tap does.
 */
public interface EditableFragment {
    String getCurrentDirectory();

    void goToParentDirectory();

    void onItemClick(int position);

    void onFolderOverflowClick(View view, int position);

    void onSongOverflowClick(View view, int songIndex);
}
