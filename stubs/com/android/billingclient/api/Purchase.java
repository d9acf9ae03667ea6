// Stand-in for Play Billing, which no registry here serves and which is not rebuilt: only what
// PadBilling calls.
// A purchase is its original JSON and its signature; the getters read that JSON.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    /**
     * acknowledgePurchase changes this in the stub, unlike Play Billing, whose Purchase does not
     * change once made.
     */
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
        this.acknowledged = json.optBoolean("acknowledged");
    }

    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public String getOrderId() { return json.optString("orderId", null); }
    public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }
    public int getPurchaseState() { return json.optInt("purchaseState"); }
    public boolean isAcknowledged() { return acknowledged; }
    public int getQuantity() { return json.optInt("quantity", 1); }
}
