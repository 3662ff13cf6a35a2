/*
 * Plain stand-in for Google Play Billing's ProductDetailsResponseListener (the library is not
 * served here; BillingClient describes the stand-in). Receives the answer to a product-details
 * query.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
