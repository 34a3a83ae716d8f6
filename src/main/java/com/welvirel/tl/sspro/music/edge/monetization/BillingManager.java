/*
 * Tracks whether a pro in-app product is owned and starts its purchase through the Play Store
 * billing service, reached over a bound AIDL interface. connectBillingService or
 * launchPurchaseFlow binds that service and keeps the binder in billingService, which
 * getPurchasedSkus and the direct purchase path read. When no binder exists yet,
 * launchPurchaseFlow defers the purchase to the connection callback. Purchase results arrive
 * through the ads purchase listener and are recorded in SettingsStore and the PRO_VER preference,
 * which isProUnlocked checks before querying the service. startSetup separately creates a
 * BillingHelper with publicKey and only logs its setup outcome.
 */
package com.welvirel.tl.sspro.music.edge.monetization;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;
import com.welvirel.tl.sspro.music.edge.monetization.iab.BillingHelper;
import com.welvirel.tl.sspro.music.edge.monetization.iab.BillingResult;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.utils.Preferences;

import java.util.List;

public class BillingManager implements PlayStorePurchaseListener {

    /**
     * Holds the result of the second bindService call and is read only when unbinding in the
     * branch where no billing service was found.
     */
    private boolean bound = false;
    /**
     * Null until onServiceConnected runs and null again after a disconnect, so every call through
     * it has to check for null first.
     */
    private IInAppBillingService billingService;
    private ServiceConnection serviceConnection;
    String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    BillingHelper iabHelper;
    Context context;

    public BillingManager(Context context)
    {
        this.context = context;


    }


    /**
     * A RESULT_OK activity result is not enough here: the RESPONSE_CODE extra must also be 0, and
     * a missing extra defaults to 0 and counts as success. finishPurchase runs before that check.
     * Ownership is stored under the product ID key, which isProUnlocked reads back when given the
     * same ID. Any exception is printed and swallowed.
     */
    @Override
    public void onInAppPurchaseFinished(InAppPurchaseResult purchase) {

        try {

            int billingResponseCode = purchase.getResultCode();
            String skuPurchase = purchase.getProductId();

            if (billingResponseCode == Activity.RESULT_OK) {
                int responseCode = purchase.getPurchaseData().getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = purchase.getPurchaseData().getStringExtra("INAPP_PURCHASE_DATA");
                purchase.finishPurchase();

                if (responseCode == 0) {
                    SettingsStore.setValue(context, skuPurchase, "true");
                    Preferences.getInstance().putBoolean(Preferences.PrefKey.PRO_VER, true);
                }


            }
            else
            {
                Log.d("ahihi", "false");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Reports every product ID as not valid.
     */
    @Override
    public boolean isValidPurchase(String s) {
        return false;
    }


    /**
     * Queries API version 3 for "inapp" items with a null continuation token and does not follow
     * any further token. It throws when the service is unbound, which isProUnlocked turns into
     * false, and it returns null on any nonzero RESPONSE_CODE.
     */
    private List<String> getPurchasedSkus() throws Exception {
        if (billingService == null) {
            throw new Exception();
        }

        final Bundle availablePurchases = billingService.getPurchases(3, context.getPackageName(),
                "inapp", null);

        if (availablePurchases.getInt("RESPONSE_CODE") == 0) {
            return availablePurchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        }

        return null;
    }

    /**
     * Does nothing if a binder is already held. Binding is asynchronous, so billingService stays
     * null until the callback fires, and all exceptions are dropped.
     */
    public void connectBillingService() {
        try {
            if (billingService == null) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name,
                                                   IBinder service) {
                        billingService = IInAppBillingService.Stub
                                .asInterface(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        billingService = null;
                    }
                };

                Intent serviceIntent = new Intent(
                        "com.android.vending.billing.InAppBillingService.BIND");

                // Restricting the intent to the Play Store package makes it explicit, which
                // bindService requires on Android 5.0 and later.
                serviceIntent.setPackage("com.android.vending");

                // Binding is attempted only when the Play Store resolves the billing service;
                // otherwise nothing happens.
                if ((context.getPackageManager()
                        .queryIntentServices(serviceIntent, 0)
                        .isEmpty())) {

                } else {
                    List<ResolveInfo> intentServices = context
                            .getPackageManager().queryIntentServices(
                                    serviceIntent, 0);
                    if (intentServices != null && !intentServices.isEmpty()) {

                        context.bindService(serviceIntent, serviceConnection,
                                Context.BIND_AUTO_CREATE);
                        bound = context.bindService(serviceIntent,
                                serviceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        // No Service Found
                        if (serviceConnection != null) {
                            context.unbindService(serviceConnection);
                            if (bound) {
                                context.unbindService(serviceConnection);
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {

        }
    }


    /**
     * Uses the context passed in rather than the field. The setup result is only logged, and
     * iabHelper is not read anywhere else in this class.
     */
    public void startSetup(final Context context) {

        Log.d(Purchased, "Creating IAB helper.");
        iabHelper = new BillingHelper(context, publicKey);
        iabHelper.enableDebugLogging(true);
        Log.d(Purchased, "Starting setup.");
        iabHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            public void onSetupFinished(BillingResult result) {
                Log.d(Purchased, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(Purchased, "Problem setting up in-app billing: " + result);
                    return;
                }
            }
        });
    }


    /**
     * Log tag shared by startSetup and launchPurchaseFlow.
     */
    private static final String Purchased = "Purchased";


    /**
     * With a binder, this fetches the buy intent and fires it at once. Without one, it replaces
     * serviceConnection with a connection whose onServiceConnected fetches and fires the buy
     * intent, so the purchase starts only once binding completes. RemoteException and
     * CanceledException end the call silently.
     */
    public void launchPurchaseFlow(final String sku) {

        Log.d(Purchased, "sku+  " + sku);

        try {
            if (billingService != null) {

                final Bundle buyIntentBundle = billingService
                        .getBuyIntent(3, context.getPackageName(), sku,
                                "inapp", null);

                PendingIntent pendingIntent = buyIntentBundle
                        .getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    // Sending the PendingIntent directly opens the Play Store purchase screen
                    // without startIntentSenderForResult, so no activity result comes back to this
                    // class.
                    pendingIntent.send(0);
                }

            } else {

                try {

                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name,
                                                       IBinder service) {

                            try {
                                billingService = IInAppBillingService.Stub
                                        .asInterface(service);

                                final Bundle buyIntentBundle = billingService
                                        .getBuyIntent(3, context
                                                .getPackageName(), sku,
                                                "inapp", null);


                                PendingIntent pendingIntent = buyIntentBundle
                                        .getParcelable("BUY_INTENT");

                                // A missing BUY_INTENT makes this throw; the generic catch below
                                // only prints it.
                                pendingIntent.send(0);

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            billingService = null;
                        }
                    };

                    Intent serviceIntent = new Intent(
                            "com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");

                    if (((context.getPackageManager()
                            .queryIntentServices(serviceIntent, 0)
                            .isEmpty()))) {

                    } else {

                        List<ResolveInfo> intentServices = context
                                .getPackageManager().queryIntentServices(
                                        serviceIntent, 0);
                        if (intentServices != null
                                && !intentServices.isEmpty()) {
                            context.bindService(serviceIntent,
                                    serviceConnection,
                                    Context.BIND_AUTO_CREATE);
                            bound = context.bindService(serviceIntent,
                                    serviceConnection, Context.BIND_AUTO_CREATE);
                        } else {

                            if (serviceConnection != null) {
                                context.unbindService(serviceConnection);
                                if (bound) {
                                    context.unbindService(serviceConnection);
                                }
                            }
                        }

                    }

                } catch (Exception e) {
                }

            }

        }
        catch (RemoteException | PendingIntent.CanceledException ex)
        {
            return;
        }

    }

    /**
     * Checks three sources in order and stops at the first positive one: the PRO_VER preference,
     * then the SettingsStore entry for productName, then a live purchase query. Each positive
     * answer sets PRO_VER, so later calls return at the first check. Example: the preference is
     * false, the store entry is not "true", and the service returns ["pro"] for productName "pro";
     * the method then writes both flags and returns true.
     */
    public boolean isProUnlocked(String productName) {

        try
        {
            if (!Preferences.getInstance().getBoolean(Preferences.PrefKey.PRO_VER, false)) {
                if (!SettingsStore.getValue(context, productName).equalsIgnoreCase("true")) {
                    {
                        List<String> purchasedSKU = getPurchasedSkus();

                        if (purchasedSKU != null && purchasedSKU.size() != 0) {
                            if (purchasedSKU.contains(productName)) {

                                // Writes a fixed key rather than productName, so the next call is
                                // caught by the PRO_VER check, not the per-product store check.
                                SettingsStore.setValue(context, "welvirel_prover", "true");
                                Preferences.getInstance().putBoolean(Preferences.PrefKey.PRO_VER, true);
                                return true;
                            } else return false;
                        } else return false;
                    }
                    }
                    else
                {
                    Preferences.getInstance().putBoolean(Preferences.PrefKey.PRO_VER, true);
                    return true;
                }

            }


 else {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.PRO_VER, true);
            return true;
        }

        } catch (Exception e) {
            // Any failure, including an unbound service in getPurchasedSkus, reports the product
            // as locked.
            return false;
    }

    }
}
