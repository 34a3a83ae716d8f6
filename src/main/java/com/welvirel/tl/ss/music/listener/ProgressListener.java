package com.welvirel.tl.ss.music.listener;

/**
 * Follows a long task: first the number of steps, then the steps done so far.
 */
public interface ProgressListener {
    void updateProgress(int progress);

    void setMaxProgress(int max);
}
