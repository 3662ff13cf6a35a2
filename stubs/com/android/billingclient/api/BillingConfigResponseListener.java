/*
 * Plain stand-in for Google Play Billing's BillingConfigResponseListener (the library is not
 * served here; BillingClient describes the stand-in). Receives the billing configuration.
 */
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
