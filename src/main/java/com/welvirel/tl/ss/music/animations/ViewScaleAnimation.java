package com.welvirel.tl.ss.music.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

/**
 * Scales a view about its centre from one size to another. The view is made visible when the
 * animation starts; scaling down to 0 hides it when the animation ends, so a later
 * setVisibility(VISIBLE) shows it at full size again.
 */
public class ViewScaleAnimation {

    private final View target;
    private final ScaleAnimation animation;

    public ViewScaleAnimation(View target, long durationMs, float fromScale, float toScale, Interpolator interpolator) {
        this.target = target;
        animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(durationMs);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (toScale == 0f) {
                    target.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void start() {
        target.setVisibility(View.VISIBLE);
        target.startAnimation(animation);
    }
}
