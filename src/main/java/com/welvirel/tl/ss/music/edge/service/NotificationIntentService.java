/*
 * Runs each intent on an IntentService worker thread. For "stop_service" it stops MainService,
 * stores "false" under NOTI_SERVICE and SERVICE_ON, and broadcasts ACTION_UPDATE_SETTING_UI. Other
 * actions do nothing; a null action makes the switch throw inside the try, and the exception is
 * only logged.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;

@SuppressLint("Registered")
public class NotificationIntentService extends IntentService {
    public NotificationIntentService() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            switch (intent.getAction()) {
                case "stop_service" :
                    getApplicationContext().stopService(new Intent(getApplicationContext(), MainService.class));
                    SettingsStore.putString(getApplicationContext(), "NOTI_SERVICE", "false");
                    SettingsStore.putString(getApplicationContext(), "SERVICE_ON", "false");
                    Intent intentUpdateUI = new Intent("ACTION_UPDATE_SETTING_UI");
                    getApplicationContext().sendBroadcast(intentUpdateUI);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
