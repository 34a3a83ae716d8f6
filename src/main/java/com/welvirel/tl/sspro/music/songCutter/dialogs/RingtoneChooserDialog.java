package com.welvirel.tl.sspro.music.songCutter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.welvirel.tl.sspro.music.R;

/**
 * Asks what to do with a new ringtone: make it the default, give it to a contact, or nothing.
 * The id of the pressed button goes back to the caller in the message's arg1.
 */
public class RingtoneChooserDialog extends Dialog {
    private final Message response;

    public RingtoneChooserDialog(Context context, Message response) {
        super(context);
        this.response = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_chooser);
        setTitle(R.string.alert_title_success);
        findViewById(R.id.button_make_default).setOnClickListener(this::answer);
        findViewById(R.id.button_choose_contact).setOnClickListener(this::answer);
        findViewById(R.id.button_do_nothing).setOnClickListener(this::answer);
    }

    private void answer(View button) {
        response.arg1 = button.getId();
        response.sendToTarget();
        dismiss();
    }
}
