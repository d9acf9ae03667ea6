// Stand-in for Play Billing, which no registry here serves and which is not rebuilt: only what
// PadBilling calls. The store answers from catalogue.csv beside this file, and the buyer never pays:
// only a test can hand it a purchase, through the package-private field paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() {}
    }

    public interface ProductDetailsResponseListener { void onProductDetailsResponse(BillingResult r, QueryProductDetailsResult res); }
    public interface PurchasesResponseListener { void onQueryPurchasesResponse(BillingResult r, List<Purchase> list); }
    public interface ConsumeResponseListener { void onConsumeResponse(BillingResult r, String token); }
    public interface AcknowledgePurchaseResponseListener { void onAcknowledgePurchaseResponse(BillingResult r); }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> found;
        private final List<UnfetchedProduct> missing;
        QueryProductDetailsResult(List<ProductDetails> found, List<UnfetchedProduct> missing) { this.found = found; this.missing = missing; }
        public List<ProductDetails> getProductDetailsList() { return found; }
        public List<UnfetchedProduct> getUnfetchedProductList() { return missing; }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private Builder() {}
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    /** Test hook: the purchase that the next billing flow answers with. Nothing outside the tests sets it. */
    static Purchase paid;

    private final PurchasesUpdatedListener listener;
    private final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private final List<Purchase> owned = new ArrayList<>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.csv"), StandardCharsets.UTF_8))) {
            // id,formatted price,price in micros,currency code,offer token
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split(",");
                catalogue.put(f[0], new ProductDetails(f[0],
                        new ProductDetails.OneTimePurchaseOfferDetails(f[1], Long.parseLong(f[2]), f[3], f[4])));
            }
        } catch (IOException e) {
            throw new IllegalStateException("catalogue.csv", e);
        }
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    /**
     * Connects at once and calls the listener before returning, while Play Billing connects
     * asynchronously. onBillingServiceDisconnected is never called here.
     */
    public void startConnection(BillingClientStateListener l) {
        ready = true;
        l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    /**
     * Answers before returning and ignores the product type, unlike Play Billing, which answers
     * asynchronously.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> missing = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails d = catalogue.get(p.id);
            if (d != null) found.add(d); else missing.add(new UnfetchedProduct(p.id));
        }
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found, missing));
    }

    /** The flow opens; its result reaches the listener afterwards, from the main looper. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Shows no purchase screen and ignores activity and params. Without a planted purchase it
        // reports USER_CANCELED, as if the buyer had backed out.
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        Purchase p = paid;
        paid = null;
        if (p != null) owned.add(p);
        BillingResult r = p != null ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.USER_CANCELED, "the buyer did not pay");
        List<Purchase> list = p != null ? Collections.singletonList(p) : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(r, list));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        // Ignores the product type and answers before returning with a copy of every purchase
        // still owned, in the order bought.
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        Purchase p = owned(params.token);
        if (p != null) owned.remove(p);
        l.onConsumeResponse(result(p), params.token);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        Purchase p = owned(params.token);
        if (p != null) p.acknowledged = true;
        l.onAcknowledgePurchaseResponse(result(p));
    }

    private Purchase owned(String token) {
        for (Purchase p : owned) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }

    private static BillingResult result(Purchase owned) {
        return owned != null ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
    }
}
