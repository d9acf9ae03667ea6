// Stand-in for Play Billing, which no registry here serves and which is not rebuilt: only what
// PadBilling calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Holds a product ID and one offer; the offer list always contains exactly that offer, even when
 * null.
 */
public final class ProductDetails {
    private final String id;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String id, OneTimePurchaseOfferDetails offer) { this.id = id; this.offer = offer; }

    public String getProductId() { return id; }
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return Collections.singletonList(offer); }

    public static final class OneTimePurchaseOfferDetails {
        private final String price;
        private final long micros;
        private final String currency;
        private final String token;

        OneTimePurchaseOfferDetails(String price, long micros, String currency, String token) {
            this.price = price; this.micros = micros; this.currency = currency; this.token = token;
        }

        public String getFormattedPrice() { return price; }
        public long getPriceAmountMicros() { return micros; }
        public String getPriceCurrencyCode() { return currency; }
        public String getOfferToken() { return token; }
    }
}
