/*
 * Plain stand-in for Google Play Billing's PurchasesResponseListener (the library is not served
 * here; BillingClient describes the stand-in). Receives the owned purchases of one product type.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
