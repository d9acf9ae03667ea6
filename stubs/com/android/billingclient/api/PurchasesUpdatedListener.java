// Stand-in for Play Billing, which no registry here serves and which is not rebuilt: only what
// PadBilling calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult r, List<Purchase> list);
}
