// Stand-in for Play Billing, which no registry here serves and which is not rebuilt: only what
// PadBilling calls.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String id;

    UnfetchedProduct(String id) { this.id = id; }

    public String getProductId() { return id; }
}
