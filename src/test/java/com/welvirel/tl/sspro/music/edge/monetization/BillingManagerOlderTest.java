package com.welvirel.tl.sspro.music.edge.monetization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;


import com.welvirel.tl.sspro.music.edge.monetization.iab.BillingHelper;
import com.welvirel.tl.sspro.music.edge.monetization.iab.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerOlderTest {

    @Test
    public void withoutStoreProStaysLocked() {
        Context context = RuntimeEnvironment.getApplication();
        BillingManager billingManager = new BillingManager(context);
        billingManager.connectBillingService();

        assertFalse(billingManager.isProUnlocked("welvirel_prover"));
    }

    @Test
    public void withoutStoreSetupReportsBillingUnavailable() {
        BillingResult[] results = new BillingResult[1];
        new BillingHelper(RuntimeEnvironment.getApplication(), "key").startSetup(result -> results[0] = result);

        assertNotNull(results[0]);
        assertFalse(results[0].isSuccess());
    }
}
