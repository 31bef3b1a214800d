package com.facebook.adx.checkout;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it in its purchase data. */
public class Purchase {
    public final String sku;
    public final String orderId;
    public final long time;
    public final int state;
    public final String token;
    public final boolean autoRenewing;

    Purchase(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        sku = json.getString("productId");
        orderId = json.optString("orderId");
        time = json.optLong("purchaseTime");
        state = json.optInt("purchaseState");
        token = json.optString("purchaseToken");
        autoRenewing = json.optBoolean("autoRenewing");
    }
}
