/*
 * Exercises BillingHelper against the older in-app billing service interface. With no store
 * installed, it must report nothing bought and leave SettingsStore unmarked. With FakeStore bound
 * in place of the store, it must mark only the SKUs that the store lists as owned.
 * installFakeStore makes the bind intent resolve and hands the bind the FakeStore stub. FakeStore
 * returns data only from getPurchases and records whether a buy intent was asked for.
 */
package com.welvirel.tl.ss.music.pro.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.material.navigation.NavigationView;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.launcherActivity.MainActivity;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperOlderTest {

    @Test
    public void withoutStoreNothingIsPurchasedAndNothingIsMarkedPaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingHelper billingHelper = new BillingHelper(activity);
        billingHelper.setActivity(activity);
        // No store is installed in this test, so the connection is started with nothing registered
        // for the bind intent.
        billingHelper.startConnection();
        // Idling runs whatever the connection posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(billingHelper.isPurchased("welvirel_prover"));
        // purchase is called with no store reachable; the next line checks that it did not mark
        // the product as paid.
        billingHelper.purchase("welvirel_prover");
        assertFalse("true".equalsIgnoreCase(SettingsStore.getString(activity, "welvirel_prover")));
    }

    @Test
    public void storeAnsweringPaidUnlocksOnlyTheOwnedProduct() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The store lists only welvirel_prover as owned, so donate_small is the control that must
        // stay unmarked.
        installFakeStore(activity, Collections.singletonList("welvirel_prover"));
        BillingHelper billingHelper = new BillingHelper(activity);
        billingHelper.startConnection();
        // The bind and any work it posts run here, before the purchase state is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(billingHelper.isPurchased("welvirel_prover"));
        // The owned product must also be stored in SettingsStore as the string true, not only
        // reported by isPurchased.
        assertEquals("true", SettingsStore.getString(activity, "welvirel_prover"));
        assertFalse(billingHelper.isPurchased("donate_small"));
        assertFalse("true".equalsIgnoreCase(SettingsStore.getString(activity, "donate_small")));
    }

    @Test
    public void removeAdsOnTheOlderMainScreenRecognisesTheBoughtProVersion() {
        // The main screen is built first because the store is registered against its package
        // manager and application.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FakeStore store = installFakeStore(activity, Collections.singletonList("welvirel_prover"));
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // Selecting the remove-ads item directly opens a dialog, and the next line presses that
        // dialog's negative button.
        activity.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_remove_ads));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("true", SettingsStore.getString(activity, "welvirel_prover"));
        // buyAsked stays false only if getBuyIntent was never called, so the owned pro version is
        // recognised without starting a purchase.
        assertFalse("the buy screen was asked for", store.buyAsked);
    }

    /**
     * Makes the billing bind intent resolvable and binds it to a new FakeStore that owns
     * ownedSkus, and returns that store so a test can read buyAsked. Both registrations are
     * needed: the package manager entry lets the intent resolve, and the bind mapping supplies the
     * binder.
     */
    private static FakeStore installFakeStore(Activity activity, List<String> ownedSkus) {
        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bindIntent.setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        // This component name must match the one given to the bind mapping below.
        resolveInfo.serviceInfo.name = "FakeBillingService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bindIntent, resolveInfo);
        FakeStore store = new FakeStore(ownedSkus);
        shadowOf((Application) activity.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent, new ComponentName("com.android.vending", "FakeBillingService"), store);
        return store;
    }

    /**
     * Billing service stub in which every call returns 0 or null, except two. getPurchases lists
     * the owned SKUs, and getBuyIntent also records that it was called.
     */
    private static class FakeStore extends IInAppBillingService.Stub {
        private final List<String> ownedSkus;
        /**
         * Set by getBuyIntent and read by the tests to show that no purchase was started.
         */
        boolean buyAsked;

        FakeStore(List<String> ownedSkus) {
            this.ownedSkus = ownedSkus;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = new Bundle();
            // Response code 0 is the billing API's OK result; the owned list is passed as a new
            // copy, not as ownedSkus itself.
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
            return owned;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 reports billing as supported for every version and type.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            return null;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Only the flag matters here; returning null gives the caller no buy intent to launch.
            buyAsked = true;
            return null;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String token) {
            return 0;
        }

        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku,
                                                String type, String payload) {
            return null;
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                              String payload, Bundle extraParams) {
            return null;
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                         Bundle extraParams) {
            return null;
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
            return 0;
        }
    }
}
