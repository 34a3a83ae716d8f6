/*
 * Restarts MainService after the device boots, but only when the stored SERVICE_ON setting reads
 * true in any letter case. Below Android O it skips the start if the service is already running
 * and otherwise calls ScreenUtils.startEdgeService; from O on it calls startForegroundService
 * directly. Both branches delay the start by one second through a Handler on the receiving thread.
 * Any exception from the check is caught and printed rather than thrown.
 */
package com.welvirel.tl.ss.music.edge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;

public class StartUpBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Other broadcasts are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            try {
                String value = SettingsStore.getString(context,"SERVICE_ON");
                // If getString returns null, this throws a NullPointerException that the catch
                // below prints.
                if (value.equalsIgnoreCase("true")){

                    Log.d("StartUpBootReceiver", "   hehe");

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){

                        if (ScreenUtils.isServiceRunning(context,MainService.class)){
                            return;
                        }

                        // The one-second delay runs on the Handler of the thread calling
                        // onReceive.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("StartUpBootReceiver", "   start service < O");
                                ScreenUtils.startEdgeService(context);
                            }
                        },1000);
                    }
                    else {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.startForegroundService(new Intent(context, MainService.class));
                            }
                        },1000);
                    }
                }
            } catch (Exception e) {
                 e.printStackTrace();
            }
        }
    }

}
