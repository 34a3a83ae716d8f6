package com.welvirel.tl.ss.music.DialogWelvirel;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvirel.tl.sspro.music.R;

/** The feedback form shown in an alert dialog: the message and the attach-log box. */
public class FeedbackView extends LinearLayout {
    public FeedbackView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.dialog_feedback_ss, this, true);
    }
}
