/*
 * Plain stand-in for Google Play Billing's PendingPurchasesParams (the library is not served here;
 * BillingClient describes the stand-in). The stand-in completes every flow at once, so it has no
 * pending purchases and these options change nothing.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {}

        public Builder enableOneTimeProducts() {
            return this;
        }

        public Builder enablePrepaidPlans() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
