/*
 * Plain stand-in for Google Play Billing's QueryProductDetailsResult (the library is not served
 * here; BillingClient describes the stand-in). The details found; ids the store does not know are
 * absent.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
