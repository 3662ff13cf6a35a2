/*
 * Plain stand-in for Google Play Billing's BillingClientStateListener (the library is not served
 * here; BillingClient describes the stand-in). Told when setup finishes or the service goes away.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
