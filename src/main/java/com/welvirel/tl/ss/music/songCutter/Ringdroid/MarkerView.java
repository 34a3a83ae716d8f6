/*
 * Turns a focusable marker image into a source of movement requests, leaving the actual
 * repositioning and redrawing to one listener. D-pad presses accelerate: each key-down raises a
 * counter that sets the step size, and any key-up resets it. Touches take focus and report raw
 * screen X coordinates.
 */
package com.welvirel.tl.ss.music.songCutter.Ringdroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

// A focusable marker that can be moved by touching or by using the d-pad.
// Drawing, focus, key and touch events are forwarded to a MarkerListener.

@SuppressLint("AppCompatCustomView")
public class MarkerView extends ImageView {
    public interface MarkerListener {
        void onFocusGained(MarkerView v);

        void onTouchDown(MarkerView v, float x);

        void onMoveLeft(MarkerView v, int pixels);

        void onMoveRight(MarkerView v, int pixels);

        void onTouchMove(MarkerView v, float x);

        void onTouchEnd(MarkerView v);

        void onCenterPressed(MarkerView v);

        void draw();

        void onKeyReleased();
    }

    private MarkerListener listener;
    /**
     * Number of key-down events since the last key-up, including auto-repeats; it sets the step
     * size in onKeyDown.
     */
    private int keyRepeatCount;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        keyRepeatCount = 0;
        listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (listener != null) {
            listener.draw();
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus) {
            if (listener != null)
                listener.onFocusGained(this);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Counted for every key, not only left and right, so any held key speeds up later d-pad
        // steps.
        keyRepeatCount++;
        final int REPEAT_THRESHOLD = 2;
        // Integer division makes the step grow slowly: counts 1 to 5 give 1 pixel, 6 gives
        // sqrt(4)=2, and 16 gives sqrt(9)=3.
        int delta = (int) Math.sqrt(keyRepeatCount / REPEAT_THRESHOLD + 1);
        if (listener != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.onMoveLeft(this, delta);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                listener.onMoveRight(this, delta);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                listener.onCenterPressed(this);
                return true;
            }
        }
        // Other keys, or any key with no listener set, fall through to the default ImageView
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyRepeatCount = 0;
        if (listener != null) {
            listener.onKeyReleased();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the focus, draw and key handlers, these calls don't check listener for null, so
        // setListener must be called before the view receives touches.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taking focus here also fires onFocusGained through onFocusChanged before
                // onTouchDown is sent.
                requestFocus();
                listener.onTouchDown(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onTouchEnd(this);
                break;
        }
        // Consuming every event, whatever its action, keeps the following MOVE and UP events
        // coming to this view.
        return true;
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }
}
