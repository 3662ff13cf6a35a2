/*
 * Plain stand-in for Google Play Billing's BillingConfig (the library is not served here;
 * BillingClient describes the stand-in). The store's country for this account.
 */
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
