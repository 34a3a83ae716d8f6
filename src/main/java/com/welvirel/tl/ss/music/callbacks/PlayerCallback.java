/*
 * Lets a player dialog's owner learn that the dialog was dismissed.
 */
package com.welvirel.tl.ss.music.callbacks;

public interface PlayerCallback {
    void onDialogDismissed();
}
