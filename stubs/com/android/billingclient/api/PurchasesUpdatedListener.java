// Stand-in for the Play Billing Library (see README): only what MainActivity calls; no store is reached.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
