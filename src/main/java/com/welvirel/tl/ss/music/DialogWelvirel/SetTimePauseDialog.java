/*
 * Overlay view for choosing a sleep timer and sending it to MainService. Tapping one of ten
 * duration buttons highlights it, stores the length in seconds and updates the title. OK then
 * starts the service with the action "SET_TIME_PAUSE" and that number of seconds, while Stop sends
 * -1 with the same action and extra. show reads MainService.timerRemaining to choose between the
 * countdown layout and the selection layout. Tapping the background, Cancel or No only hides the
 * view.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.sspro.music.R;

public class SetTimePauseDialog extends RelativeLayout implements View.OnClickListener{
    View rootView;
    private TextView fiveMinButton;
    private TextView tenMinButton;
    private TextView fifteenMinButton;
    private TextView twentyMinButton;
    private TextView thirtyMinButton;
    private TextView fortyMinButton;
    private TextView sixtyMinButton;
    private TextView eightyMinButton;
    private TextView hundredMinButton;
    private TextView twoHourButton;
    private TextView stopButton;
    private TextView cancelButton;
    private TextView okButton;
    private TextView noButton;
    private TextView titleView;
    /**
     * Static, so it holds the countdown text of the most recently inflated instance and can be
     * reached without a reference to the dialog.
     */
    public static TextView timerTextView;
    /**
     * Chosen length in seconds. It stays 0 until a duration button is tapped, so pressing OK
     * before any choice sends 0.
     */
    private int selectedSeconds;
    LinearLayout setTimeLayout;
    LinearLayout timeCountLayout;

    /**
     * Used when the view is inflated from XML. All child views are looked up here, so the layout
     * must contain every id that initViews uses.
     */
    public SetTimePauseDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Sets all ten duration buttons back to white, so that after a tap only the chosen button
     * stays pink.
     */
    private void resetColors() {
        fiveMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        tenMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        fifteenMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        twentyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        thirtyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        fortyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        sixtyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        eightyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        hundredMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        twoHourButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
    }

    private void initViews() {
        // Inflating with this as the parent attaches the dialog_timer views to this layout, so
        // rootView is this view itself.
        rootView = RelativeLayout.inflate(getContext(), R.layout.dialog_timer, this);
        setTimeLayout = rootView.findViewById(R.id.settime_layout);
        timeCountLayout = rootView.findViewById(R.id.time_count_layout);
        timerTextView = rootView.findViewById(R.id.text_view_timer_dialog);
        titleView = rootView.findViewById(R.id.title_set_time);
        fiveMinButton = rootView.findViewById(R.id.m5);
        tenMinButton = rootView.findViewById(R.id.m10);
        fifteenMinButton = rootView.findViewById(R.id.m15);
        twentyMinButton = rootView.findViewById(R.id.m20);
        thirtyMinButton = rootView.findViewById(R.id.m30);
        fortyMinButton = rootView.findViewById(R.id.m40);
        sixtyMinButton = rootView.findViewById(R.id.m60);
        eightyMinButton = rootView.findViewById(R.id.m80);
        hundredMinButton = rootView.findViewById(R.id.m100);
        twoHourButton = rootView.findViewById(R.id.m120);
        stopButton = rootView.findViewById(R.id.stop_dialog);
        noButton = rootView.findViewById(R.id.no_dialog);
        cancelButton = rootView.findViewById(R.id.cancle_dialog);
        okButton = rootView.findViewById(R.id.ok_dialog);

        stopButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        fiveMinButton.setOnClickListener(this);
        tenMinButton.setOnClickListener(this);
        fifteenMinButton.setOnClickListener(this);
        twentyMinButton.setOnClickListener(this);
        thirtyMinButton.setOnClickListener(this);
        fortyMinButton.setOnClickListener(this);
        sixtyMinButton.setOnClickListener(this);
        eightyMinButton.setOnClickListener(this);
        hundredMinButton.setOnClickListener(this);
        twoHourButton.setOnClickListener(this);
        // The buttons handle their own clicks, so this fires only for taps on the rest of the
        // overlay.
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void hide() {
        // GONE takes the view out of the layout. The handlers in onClick use INVISIBLE instead,
        // which keeps its space.
        rootView.setVisibility(View.GONE);
    }

    /**
     * A positive timerRemaining means a timer is running, so the countdown layout is shown;
     * otherwise the duration choices are shown. The hidden layout is set INVISIBLE, so both
     * layouts keep their space and the view's size stays the same.
     */
    public void show() {
        rootView.setVisibility(VISIBLE);
        if (MainService.timerRemaining>0) {
            timeCountLayout.setVisibility(VISIBLE);
            setTimeLayout.setVisibility(INVISIBLE);
        } else {
            timeCountLayout.setVisibility(INVISIBLE);
            setTimeLayout.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The first switch handles the action buttons and returns. Any other id falls through to
        // the duration switch below.
        switch (id) {
            // Cancel and No share one case: they hide the view and leave the timer untouched.
            case R.id.cancle_dialog:
            case R.id.no_dialog:
                rootView.setVisibility(INVISIBLE);
                return;
            case R.id.stop_dialog:
                rootView.setVisibility(INVISIBLE);
                Intent stopIntent = new Intent(getContext(), MainService.class);
                stopIntent.setAction("SET_TIME_PAUSE");
                // Sending -1 with the same action and extra as a normal duration stops the timer.
                stopIntent.putExtra("INTENT_SET_TIME", -1);
                getContext().startService(stopIntent);
                return;
            case R.id.ok_dialog:
                rootView.setVisibility(INVISIBLE);
                Intent timerIntent = new Intent(getContext(), MainService.class);
                timerIntent.setAction("SET_TIME_PAUSE");
                // The service receives seconds, not minutes; for example, if the 15 button was
                // tapped last, 900 is sent.
                timerIntent.putExtra("INTENT_SET_TIME", selectedSeconds);
                getContext().startService(timerIntent);
                return;
        }
        String title;
        // Each case resets the highlights, tints its own button pink, stores its minutes times 60
        // and builds the title from the set_time_pause text, the number and the time_min text. For
        // example, tapping 10 stores 600 and shows that text with " 10 " before the minute word.
        switch (id) {
            case R.id.m10:
                resetColors();
                tenMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 10 * 60;
                title = getContext().getResources().getString(R.string.set_time_pause) + " 10 ";
                titleView.setText(title + getContext().getResources().getString(R.string.time_min));
                return;
            case R.id.m100:
                resetColors();
                hundredMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 100 * 60;
                title = getContext().getResources().getString(R.string.set_time_pause) + " 100 ";
                titleView.setText(title + getContext().getResources().getString(R.string.time_min));
                return;
            case R.id.m120:
                resetColors();
                twoHourButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 120 * 60;
                title = getContext().getResources().getString(R.string.set_time_pause) + " 120 ";
                titleView.setText(title + getContext().getResources().getString(R.string.time_min));
                return;
            case R.id.m15:
                resetColors();
                fifteenMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 15 * 60;
                title = getContext().getResources().getString(R.string.set_time_pause) + " 15 ";
                titleView.setText(title + getContext().getResources().getString(R.string.time_min));
                return;
            case R.id.m20:
                resetColors();
                twentyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 20 * 60;
                title = getContext().getResources().getString(R.string.set_time_pause) + " 20 ";
                titleView.setText(title + getContext().getResources().getString(R.string.time_min));
                return;
            case R.id.m30:
                resetColors();
                thirtyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 30 * 60;
                title = getContext().getResources().getString(R.string.set_time_pause) + " 30 ";
                titleView.setText(title + getContext().getResources().getString(R.string.time_min));
                return;
            case R.id.m40:
                resetColors();
                fortyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 40 * 60;
                title = getContext().getResources().getString(R.string.set_time_pause) + " 40 ";
                titleView.setText(title + getContext().getResources().getString(R.string.time_min));
                return;
            case R.id.m5:
                resetColors();
                fiveMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 5 * 60;
                title = getContext().getResources().getString(R.string.set_time_pause) + " 5 ";
                titleView.setText(title + getContext().getResources().getString(R.string.time_min));
                return;
            case R.id.m60:
                resetColors();
                sixtyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 60 * 60;
                title = getContext().getResources().getString(R.string.set_time_pause) + " 60 ";
                titleView.setText(title + getContext().getResources().getString(R.string.time_min));
                return;
            case R.id.m80:
                resetColors();
                eightyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 80 * 60;
                title = getContext().getResources().getString(R.string.set_time_pause) + " 80 ";
                titleView.setText(title + getContext().getResources().getString(R.string.time_min));
                return;
        }
    }

}
