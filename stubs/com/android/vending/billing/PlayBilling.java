/*
 * Stand-in for the Play Store's billing side, which is not on these machines. Like the store on a
 * device with no account, it answers unpaid: the user owns nothing, and every purchase is refused
 * with BILLING_UNAVAILABLE. Only a test's own call (addPurchase, setPurchaseResponse) gives it a
 * purchase or another answer.
 */
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlayBilling {
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;

    private static final Map<String, List<String>> owned = new HashMap<>();
    private static int purchaseResponse = BILLING_UNAVAILABLE;
    private static int orders;

    private PlayBilling() {
    }

    /** The purchase data of what the user owns of the product type ("inapp" or "subs"). */
    public static synchronized List<String> getPurchases(String product) {
        List<String> purchases = owned.get(product);
        return purchases == null ? new ArrayList<String>() : new ArrayList<>(purchases);
    }

    /** The store's answer to buying the sku: its response code and, when bought, the purchase data. */
    public static synchronized Intent purchase(String product, String sku) {
        Intent result = new Intent().putExtra(RESPONSE_CODE, purchaseResponse);
        // Buying a sku the user already owns still answers OK and adds a second copy, where the
        // Play Store answers ITEM_ALREADY_OWNED.
        if (purchaseResponse == OK) {
            String data = purchaseData(product, sku);
            addPurchase(product, data);
            result.putExtra(PURCHASE_DATA, data);
        }
        return result;
    }

    /** Test only: the user owns this purchase. */
    public static synchronized void addPurchase(String product, String data) {
        List<String> purchases = owned.get(product);
        if (purchases == null) {
            purchases = new ArrayList<>();
            owned.put(product, purchases);
        }
        purchases.add(data);
    }

    /** Test only: how the store answers the next purchases (OK buys). */
    public static synchronized void setPurchaseResponse(int response) {
        purchaseResponse = response;
    }

    /** Test only: back to a store that answers unpaid. */
    public static synchronized void reset() {
        owned.clear();
        purchaseResponse = BILLING_UNAVAILABLE;
    }

    /** Purchase data as the store writes it. */
    public static String purchaseData(String product, String sku) {
        try {
            return new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orders))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", "token-" + orders)
                    .put("autoRenewing", "subs".equals(product))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
