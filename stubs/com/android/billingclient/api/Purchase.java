/*
 * Stand-in for Play billing's Purchase: the billing library version that still has getSku() is
 * not served here. Reads the store's purchase data (see PlayBilling).
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject data;

    public Purchase(String originalJson, String signature) throws JSONException {
        // The signature is dropped here, unlike the library's Purchase.
        data = new JSONObject(originalJson);
    }

    public String getOrderId() {
        return data.optString("orderId");
    }

    public long getPurchaseTime() {
        return data.optLong("purchaseTime");
    }

    public String getSku() {
        return data.optString("productId");
    }
}
