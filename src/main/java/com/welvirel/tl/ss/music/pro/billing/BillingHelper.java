package com.welvirel.tl.ss.music.pro.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API version 3). Until the store is bound, or when
 * no store is installed, every product counts as not purchased.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    public static final int PURCHASE_REQUEST_CODE = 1001;

    private Activity activity;
    private IInAppBillingService billingService;
    private ServiceConnection serviceConnection;
    private boolean bound;
    private String pendingSku;

    public BillingHelper(Activity activity) {
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void startConnection() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (activity.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            Log.d(TAG, "No billing service found");
            return;
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                if (pendingSku != null) {
                    String sku = pendingSku;
                    pendingSku = null;
                    if (!isPurchased(sku)) {
                        purchase(sku);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };
        bound = activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void endConnection() {
        if (bound) {
            activity.unbindService(serviceConnection);
            bound = false;
        }
        billingService = null;
    }

    /**
     * True only when the store lists the product among the owned in-app items. The store's answer
     * is then kept in SettingsStore under the product id, where the pro checks read it.
     */
    public boolean isPurchased(String sku) {
        if (billingService == null) {
            return false;
        }
        try {
            Bundle ownedItems = billingService.getPurchases(API_VERSION, activity.getPackageName(), "inapp", null);
            if (ownedItems == null || ownedItems.getInt("RESPONSE_CODE") != 0) {
                return false;
            }
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            if (ownedSkus != null && ownedSkus.contains(sku)) {
                SettingsStore.putString(activity, sku, "true");
                return true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the store's purchase screen. Called before the store is bound, the purchase starts once
     * the connection comes up and the store does not list the product as owned; with no store it
     * does nothing.
     */
    public void purchase(String sku) {
        if (billingService == null) {
            if (bound) {
                pendingSku = sku;
            }
            return;
        }
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(API_VERSION, activity.getPackageName(), sku, "inapp", null);
            if (buyIntentBundle == null || buyIntentBundle.getInt("RESPONSE_CODE") != 0) {
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
                        new Intent(), 0, 0, 0);
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }
}
