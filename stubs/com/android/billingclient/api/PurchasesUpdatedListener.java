/*
 * Plain stand-in for Google Play Billing's PurchasesUpdatedListener (the library is not served
 * here; BillingClient describes the stand-in). Told the outcome of each purchase flow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
