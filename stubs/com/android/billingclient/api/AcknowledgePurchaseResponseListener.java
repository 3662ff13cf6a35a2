/*
 * Plain stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (the library is not
 * served here; BillingClient describes the stand-in). Receives the outcome of an acknowledgement.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
