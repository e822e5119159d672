// Stand-in for the Play Billing Library (see README): only what MainActivity calls; no store is reached.
package com.android.billingclient.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Purchase {
    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String sku;
    private final String orderId;
    private final String purchaseToken;

    Purchase(String sku) {
        String id = UUID.randomUUID().toString();
        this.sku = sku;
        this.orderId = "order-" + id;
        this.purchaseToken = "token-" + id;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED in this stub, unlike the library, which reads the state from the purchase's
     * JSON, so it can also be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return false; // the store is never told of one: a purchase is consumed instead
    }

    public String getOriginalJson() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("orderId", orderId);
        fields.put("productId", sku);
        fields.put("purchaseToken", purchaseToken);
        fields.put("purchaseState", getPurchaseState());
        fields.put("acknowledged", isAcknowledged());
        return new JSONObject(fields).toString();
    }

    public String getSignature() {
        return ""; // the stand-in signs nothing
    }
}
