package com.welvirel.tl.ss.music.dialogs;

import android.graphics.Bitmap;

import com.welvirel.tl.sspro.music.dialogs.QueueBottomSheet;

/** The play-queue sheet under the name the ss screens use. */
public class ArtDialog extends QueueBottomSheet {
    public ArtDialog() {
    }

    public ArtDialog(Bitmap bitmap) {
        super(bitmap);
    }
}
