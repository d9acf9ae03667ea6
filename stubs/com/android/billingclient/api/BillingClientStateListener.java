// Stand-in for Play Billing, which no registry here serves and which is not rebuilt: only what
// PadBilling calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult r);
    void onBillingServiceDisconnected();
}
