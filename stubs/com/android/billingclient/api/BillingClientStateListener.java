// Stand-in for the Play Billing Library (see README): only what MainActivity calls; no store is reached.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
