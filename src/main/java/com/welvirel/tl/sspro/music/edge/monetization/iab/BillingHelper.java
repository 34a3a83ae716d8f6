/*
 * Binds to the store's billing service, asks whether in-app billing v3 is supported, and reports
 * the result through the listener passed to startSetup. From onServiceConnected the listener gets
 * the service's response code, or IABHELPER_REMOTE_EXCEPTION if the check throws. startSetup
 * itself reports BILLING_UNAVAILABLE when no matching service exists or binding fails.
 * getResponseDesc turns these codes into text.
 */
package com.welvirel.tl.sspro.music.edge.monetization.iab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Sets up the connection to the store's in-app billing service (API version 3) and reports the
 * outcome as a BillingResult. With no store on the device the setup reports billing unavailable.
 */
public class BillingHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;

    /**
     * Index equals code: entry 3 is "3:Billing Unavailable", so getResponseDesc can index the
     * array directly.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = (
            "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                    + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    private final Context context;
    private boolean debugLogging;
    private IInAppBillingService billingService;
    private ServiceConnection serviceConnection;

    public BillingHelper(Context context, String base64PublicKey) {
        // The application context is kept when there is one, so the helper does not hold on to an
        // Activity; the given context is the fallback.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // 3 is the billing API version and "inapp" the purchase type the check asks
                    // about.
                    int response = billingService.isBillingSupported(3, context.getPackageName(), "inapp");
                    logDebug("Billing supported response: " + response);
                    listener.onSetupFinished(new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only drops the reference; the listener is not called on disconnect.
                billingService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The service query runs first, so a device without the store package fails without
        // binding; bindService returning false takes the same path. Either way the listener is
        // called before startSetup returns.
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public static String getResponseDesc(int code) {
        // Codes 0 to 8 map straight to the table, so 7 gives "7:Item Already Owned".
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        if (code == IABHELPER_REMOTE_EXCEPTION) {
            return "Remote exception during initialization";
        }
        // Any other code, such as -5, becomes "-5:Unknown".
        return code + ":Unknown";
    }

    private void logDebug(String message) {
        // Stays off unless enableDebugLogging(true) has been called.
        if (debugLogging) {
            Log.d("BillingHelper", message);
        }
    }
}
