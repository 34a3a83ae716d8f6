// Stand-in for the old Play services ads in-app purchase API, which no served package provides.
package com.google.android.gms.ads.purchase;

public interface PlayStorePurchaseListener {
    boolean isValidPurchase(String productId);

    void onInAppPurchaseFinished(InAppPurchaseResult result);
}
