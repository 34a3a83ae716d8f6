package com.welvirel.tl.ss.music.support.activity.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Kept by a screen to open other screens from it. The screen binds itself on start or resume and
 * lets go on its way out. It shows no ads, on back or before opening a screen: handleBack does
 * nothing.
 */
public class ActivityHelper {
    private Activity activity;
    private Context context;

    public void bindActivity(Activity activity) {
        this.activity = activity;
        context = activity;
    }

    public void bindContext(Context context) {
        this.context = context;
    }

    public void detach() {
        activity = null;
    }

    public void handleBack() {
    }

    public void openActivity(Class<?> screen) {
        openIntent(new Intent(context, screen));
    }

    public void openIntent(Intent intent) {
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
