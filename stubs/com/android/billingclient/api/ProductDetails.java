/*
 * Plain stand-in for Google Play Billing's ProductDetails (the library is not served here;
 * BillingClient describes the stand-in). One product of catalog.json: an in-app product has a
 * one-time price; a subscription has, for each base plan, the plan itself (no offer id) followed by
 * its offers, each with an offer token and its pricing phases. Prices are kept in micros with the
 * catalog's currency and formatted for the default locale when asked.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Play Billing's class, which the store's answer fills, this one is read from a catalog
 * entry and has no getName or getProductType.
 */
public final class ProductDetails {
    final String productType;
    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(JSONObject product, String currency) throws JSONException {
        productId = product.getString("productId");
        productType = product.getString("type");
        title = product.getString("title");
        description = product.optString("description");
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimePurchaseOfferDetails = null;
            subscriptionOfferDetails = new ArrayList<>();
            JSONArray plans = product.getJSONArray("basePlans");
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                String basePlanId = plan.getString("basePlanId");
                // Play Billing's offer tokens are opaque strings from the store, but these are
                // readable: product gold with base plan monthly gives gold/monthly, and its offer
                // trial gives gold/monthly/trial.
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(
                        productId + "/" + basePlanId, null, plan.getJSONArray("phases"), currency));
                JSONArray offers = plan.optJSONArray("offers");
                for (int j = 0; offers != null && j < offers.length(); j++) {
                    JSONObject offer = offers.getJSONObject(j);
                    String offerId = offer.getString("offerId");
                    subscriptionOfferDetails.add(new SubscriptionOfferDetails(
                            productId + "/" + basePlanId + "/" + offerId, offerId,
                            offer.getJSONArray("phases"), currency));
                }
            }
        } else {
            oneTimePurchaseOfferDetails =
                    new OneTimePurchaseOfferDetails(product.getLong("priceMicros"), currency);
            subscriptionOfferDetails = null;
        }
    }

    private static String format(long micros, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        Currency priceCurrency = Currency.getInstance(currency);
        format.setCurrency(priceCurrency);
        // setCurrency keeps the locale's own currency digits: show the price's currency digits.
        format.setMinimumFractionDigits(priceCurrency.getDefaultFractionDigits());
        format.setMaximumFractionDigits(priceCurrency.getDefaultFractionDigits());
        // Play Billing takes the formatted price from the store, but here the device formats the
        // micros, so 1990000 micros of USD shows as $1.99 in a US locale.
        return format.format(micros / 1_000_000.0);
    }

    boolean hasOfferToken(String offerToken) {
        for (SubscriptionOfferDetails offer : subscriptionOfferDetails) {
            if (offer.offerToken.equals(offerToken)) return true;
        }
        return false;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /** A price in micros of a currency: what a one-time offer and a pricing phase both give. */
    abstract static class Price {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return format(priceAmountMicros, priceCurrencyCode);
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }

    public static final class SubscriptionOfferDetails {
        final String offerToken;
        private final String offerId;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, String offerId, JSONArray phases, String currency)
                throws JSONException {
            this.offerToken = offerToken;
            this.offerId = offerId;
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < phases.length(); i++) {
                // A phase here holds only a price, while Play Billing's phases also give a billing
                // period, cycle count and recurrence mode.
                list.add(new PricingPhase(phases.getJSONObject(i).getLong("priceMicros"), currency));
            }
            this.pricingPhases = new PricingPhases(list);
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase extends Price {
        PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }
}
