/*
 * Plain stand-in for Google Play Billing's BillingResult (the library is not served here;
 * BillingClient describes the stand-in). A response code as Play Billing defines them, and a debug
 * message.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
