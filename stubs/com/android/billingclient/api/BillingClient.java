/*
 * Plain stand-in for Google Play Billing's BillingClient (the library is not served here). It acts
 * as the store for this app, answering on the main thread:
 * - startConnection reports setup OK asynchronously; calls made while not connected answer
 *   SERVICE_DISCONNECTED (-1).
 * - Product details come from catalog.json next to this class; ids the catalog does not hold (or
 *   asked with another type) are absent from the answer.
 * - getBillingConfigAsync gives the default locale's country.
 * - It answers unpaid: launchBillingFlow returns OK, then reports USER_CANCELED (1) with no
 *   purchases, and nothing is owned. Only a test may set the private field "paid"; then a flow
 *   delivers a PURCHASED purchase (new token and order id, the flow's obfuscated ids, original JSON
 *   signed SHA1withRSA with a key made once per process), owned until consumed; buying a product
 *   already owned gives ITEM_ALREADY_OWNED (7). consumeAsync and acknowledgePurchase act on owned
 *   tokens and give ITEM_NOT_OWNED (8) for others. A subscription flow needs one of the product's
 *   offer tokens, else DEVELOPER_ERROR (5).
 * Owned purchases are the store's side: every client of the process sees the same ones.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    // Response codes as Play Billing defines them.
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int SERVICE_DISCONNECTED = -1;

    /** The store answers unpaid; nothing in the build sets this. */
    private static boolean paid;
    /** Owned purchases by token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Map<String, ProductDetails> catalog;
    private static KeyPair signingKey;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            // This stub ignores the params, whereas Play Billing records that pending purchases
            // are enabled.
            return this;
        }

        /**
         * This stub builds without a listener or a pending-purchases call, whereas Play Billing's
         * build() throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static synchronized Map<String, ProductDetails> catalog() throws Exception {
        if (catalog == null) {
            try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
                JSONObject root = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                JSONArray products = root.getJSONArray("products");
                Map<String, ProductDetails> map = new LinkedHashMap<>();
                for (int i = 0; i < products.length(); i++) {
                    ProductDetails details = new ProductDetails(products.getJSONObject(i), root.getString("currency"));
                    map.put(details.getProductId(), details);
                }
                catalog = map;
            }
        }
        return catalog;
    }

    private static synchronized KeyPair signingKey() throws Exception {
        if (signingKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = generator.generateKeyPair();
        }
        return signingKey;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds here and onBillingServiceDisconnected is never called, whereas the
        // real client binds to the Play Store service, which can fail or drop.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        main.post(() -> {
            if (!ready) {
                configListener.onBillingConfigResponse(disconnected(), null);
            } else {
                // This stub uses the country of the device's default locale, whereas Play Billing
                // reports the country of the user's Play account.
                configListener.onBillingConfigResponse(result(OK, ""), new BillingConfig(Locale.getDefault().getCountry()));
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        main.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            if (!ready) {
                detailsListener.onProductDetailsResponse(disconnected(), new QueryProductDetailsResult(found));
                return;
            }
            try {
                for (QueryProductDetailsParams.Product product : params.productList) {
                    ProductDetails details = catalog().get(product.productId);
                    if (details != null && details.productType.equals(product.productType)) found.add(details);
                }
            } catch (Exception e) {
                throw new IllegalStateException("catalog.json unreadable", e);
            }
            detailsListener.onProductDetailsResponse(result(OK, ""), new QueryProductDetailsResult(found));
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        // Only the first product is read and the activity goes unused, whereas Play Billing opens
        // its purchase screen over that activity.
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails details = item.productDetails;
        if (details.getSubscriptionOfferDetails() != null && !details.hasOfferToken(item.offerToken)) {
            return result(DEVELOPER_ERROR, "A subscription needs one of its offer tokens.");
        }
        main.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(result(USER_CANCELED, "The purchase was not completed."), null);
                return;
            }
            for (Purchase purchase : owned.values()) {
                if (purchase.getProducts().contains(details.getProductId())) {
                    listener.onPurchasesUpdated(result(ITEM_ALREADY_OWNED, "Item is already owned."), null);
                    return;
                }
            }
            Purchase purchase = newPurchase(details, params.obfuscatedAccountId, params.obfuscatedProfileId);
            owned.put(purchase.getPurchaseToken(), purchase);
            listener.onPurchasesUpdated(result(OK, ""), Collections.singletonList(purchase));
        });
        return result(OK, "");
    }

    private Purchase newPurchase(ProductDetails details, String accountId, String profileId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format(Locale.ROOT, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", context.getPackageName());
            json.put("productId", details.getProductId());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("quantity", 1);
            if (accountId != null) json.put("obfuscatedAccountId", accountId);
            if (profileId != null) json.put("obfuscatedProfileId", profileId);
            String originalJson = json.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey().getPrivate());
            signer.update(originalJson.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.getEncoder().encodeToString(signer.sign());
            return new Purchase(originalJson, signature, details.productType);
        } catch (Exception e) {
            throw new IllegalStateException("purchase could not be made", e);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        main.post(() -> {
            if (!ready) {
                consumeListener.onConsumeResponse(disconnected(), params.purchaseToken);
            } else if (owned.remove(params.purchaseToken) != null) {
                consumeListener.onConsumeResponse(result(OK, ""), params.purchaseToken);
            } else {
                consumeListener.onConsumeResponse(result(ITEM_NOT_OWNED, "Item is not owned."), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        main.post(() -> {
            if (!ready) {
                ackListener.onAcknowledgePurchaseResponse(disconnected());
            } else if (owned.containsKey(params.purchaseToken)) {
                ackListener.onAcknowledgePurchaseResponse(result(OK, ""));
            } else {
                ackListener.onAcknowledgePurchaseResponse(result(ITEM_NOT_OWNED, "Item is not owned."));
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        main.post(() -> {
            List<Purchase> found = new ArrayList<>();
            if (!ready) {
                purchasesListener.onQueryPurchasesResponse(disconnected(), found);
                return;
            }
            for (Purchase purchase : owned.values()) {
                if (purchase.productType.equals(params.productType)) found.add(purchase);
            }
            purchasesListener.onQueryPurchasesResponse(result(OK, ""), found);
        });
    }
}
