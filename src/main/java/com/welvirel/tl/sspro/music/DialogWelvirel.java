/*
 * Gives the ss dialogs sspro names by thin subclassing. The rating dialog's builder overrides each
 * setter only to return its own type, so a chain of setters ends in this builder's build, which
 * makes the sspro RatingDialog. The feedback view and the repeat dialog add nothing to their base
 * classes.
 */
package com.welvirel.tl.sspro.music;

import android.app.Activity;
import android.content.Context;

import com.welvirel.tl.ss.music.DialogWelvirel.DialogBuilder;
import com.welvirel.tl.ss.music.DialogWelvirel.FeedbackView;
import com.welvirel.tl.ss.music.DialogWelvirel.RepeatCustomDialog;

/** The sspro names of the dialogs; each is the ss dialog of the same role. */
public class DialogWelvirel {

    public static class RatingDialog extends com.welvirel.tl.ss.music.DialogWelvirel.RatingDialog {
        RatingDialog(DialogBuilder.Builder builder) {
            super(builder);
        }

        public static class RatingDialogBuilder extends DialogBuilder.Builder {
            /**
             * Adds nothing to ButtonListener; it names the listener under this builder.
             */
            public interface RatingDialogListener extends ButtonListener {
            }

            public RatingDialogBuilder(Activity activity) {
                super(activity);
            }

            /**
             * Covariant returns: without these overrides, a chain such as
             * setThreshold(...).build() would be typed as the base Builder and return the ss
             * dialog type.
             */
            @Override
            public RatingDialogBuilder setThreshold(float threshold) {
                super.setThreshold(threshold);
                return this;
            }

            @Override
            public RatingDialogBuilder setListener(ButtonListener listener) {
                super.setListener(listener);
                return this;
            }

            @Override
            public RatingDialogBuilder setFromMenu(boolean fromMenu) {
                super.setFromMenu(fromMenu);
                return this;
            }

            @Override
            public RatingDialog build() {
                return new RatingDialog(this);
            }
        }
    }

    public static class FeedbackDialogView extends FeedbackView {
        public FeedbackDialogView(Context context) {
            super(context);
        }
    }

    public static class CustomRepeatDialog extends RepeatCustomDialog {
    }
}
