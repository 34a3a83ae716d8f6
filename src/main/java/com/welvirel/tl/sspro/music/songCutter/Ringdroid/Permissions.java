package com.welvirel.tl.sspro.music.songCutter.Ringdroid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The microphone permission the recorder needs before it starts. */
public class Permissions {
    public static final int RECORD_REQUEST = 46;

    /** Whether the microphone may be used; when not, asks for it and answers false. */
    public static boolean check(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_REQUEST);
        return false;
    }
}
