package com.welvirel.tl.ss.music.DialogWelvirel;

import android.app.Activity;

/**
 * Builds the rating dialog: the star threshold from which the user is sent to the store page,
 * whether it was opened from the menu (else it is the exit prompt), and a listener.
 */
public class DialogBuilder {

    public static class Builder {

        /** Told what the user chose; every method is optional. */
        public interface ButtonListener {
            default void onRated(float rating, boolean thresholdCleared) {
            }

            default void onNever() {
            }

            default void onLater() {
            }
        }

        final Activity activity;
        float threshold = 4.0f;
        ButtonListener listener = new ButtonListener() {
        };
        boolean fromMenu;
        boolean cancelable = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setListener(ButtonListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setFromMenu(boolean fromMenu) {
            this.fromMenu = fromMenu;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
