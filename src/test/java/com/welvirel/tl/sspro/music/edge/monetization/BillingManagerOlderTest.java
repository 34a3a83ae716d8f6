/*
 * Connects a BillingManager built on the test application and expects the "welvirel_prover"
 * product to stay locked, because no store app runs under Robolectric to report a purchase.
 */
package com.welvirel.tl.sspro.music.edge.monetization;

import static org.junit.Assert.assertFalse;

import android.content.Context;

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
}
