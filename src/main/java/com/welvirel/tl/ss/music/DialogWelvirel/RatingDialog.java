/*
 * Shows a rating bar and two buttons, all set up from the DialogBuilder.Builder it is built from.
 * Every path ends in close, which dismisses the dialog. Unless fromMenu is set, close also
 * finishes the owning activity. The never button and any rating at or above the threshold write
 * SHOW_NEVER as "true" through SettingsStore.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatDialog;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.R;

/**
 * Asks for stars. From the threshold up the store page opens and the prompt is not shown again
 * (SHOW_NEVER); below it the user is offered the feedback mail. As the exit prompt, its buttons
 * also close the screen.
 */
public class RatingDialog extends AppCompatDialog {

    /**
     * This subclass lets callers write new RatingDialog.Builder(activity); its inherited build
     * returns a RatingDialog.
     */
    public static class Builder extends DialogBuilder.Builder {
        public Builder(Activity activity) {
            super(activity);
        }
    }

    private final DialogBuilder.Builder builder;

    protected RatingDialog(DialogBuilder.Builder builder) {
        super(builder.activity);
        this.builder = builder;
        // cancelable decides whether back presses and outside touches can close the dialog without
        // choosing.
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before super.onCreate and setContentView, because
        // it cannot be changed once the content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rating_ss);
        RatingBar ratingBar = findViewById(R.id.rating_bar);
        Button neverButton = findViewById(R.id.rate_never);
        Button laterButton = findViewById(R.id.rate_later);
        laterButton.setText(builder.fromMenu ? R.string.rate_later : R.string.rate_exit);
        neverButton.setOnClickListener(v -> {
            SettingsStore.putString(getContext(), "SHOW_NEVER", "true");
            builder.listener.onNever();
            close();
        });
        laterButton.setOnClickListener(v -> {
            builder.listener.onLater();
            close();
        });
        // The first change of the bar decides and closes the dialog. With threshold 4.0, a rating
        // of 4.0 opens the store page and 3.5 offers the feedback mail.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            boolean cleared = rating >= builder.threshold;
            builder.listener.onRated(rating, cleared);
            if (cleared) {
                SettingsStore.putString(getContext(), "SHOW_NEVER", "true");
                openStorePage();
            } else {
                openFeedbackMail();
            }
            close();
        });
    }

    private void openStorePage() {
        // If no app handles the market link, startActivity throws, and the catch below lets the
        // dialog still close.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openFeedbackMail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/email");
        // EXTRA_EMAIL takes a String array, so a resource holding several addresses separated by
        // semicolons gives one entry per address.
        intent.putExtra(Intent.EXTRA_EMAIL, getContext().getString(R.string.feedback_mail).split(";"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.feedback_subject));
        Intent chooser = Intent.createChooser(intent, getContext().getString(R.string.feedback_title));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is dismissed before the activity finishes, so it is not left attached to a
     * finishing window.
     */
    private void close() {
        dismiss();
        if (!builder.fromMenu) {
            builder.activity.finish();
        }
    }
}
