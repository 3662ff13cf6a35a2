/*
 * Plain stand-in for Google Play Billing's Purchase (the library is not served here; BillingClient
 * describes the stand-in). A purchase is its original JSON (order id, package, product, time, token,
 * quantity, obfuscated ids) and the signature over it; the getters read that JSON. The stand-in
 * completes every flow at once, so its purchases are always PURCHASED.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    final String productType;
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    Purchase(String originalJson, String signature, String productType) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.productType = productType;
        this.json = new JSONObject(originalJson);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String account = json.optString("obfuscatedAccountId", null);
        String profile = json.optString("obfuscatedProfileId", null);
        return (account == null && profile == null) ? null : new AccountIdentifiers(account, profile);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
