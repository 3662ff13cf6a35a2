/*
 * Plain stand-in for Google Play Billing's GetBillingConfigParams (the library is not served here;
 * BillingClient describes the stand-in). Carries nothing; the stand-in needs no options.
 */
package com.android.billingclient.api;

public final class GetBillingConfigParams {
    private GetBillingConfigParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {}

        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
