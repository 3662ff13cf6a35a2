/*
 * Plain stand-in for Google Play Billing's ConsumeResponseListener (the library is not served
 * here; BillingClient describes the stand-in). Receives the outcome of a consume, with the token.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
