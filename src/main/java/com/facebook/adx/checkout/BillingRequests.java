package com.facebook.adx.checkout;

import com.android.vending.billing.PlayBilling;

/** The requests that a ready checkout sends to the store. */
public class BillingRequests {
    BillingRequests() {
    }

    /** Buys the sku of the product type ("inapp" or "subs"); the flow hears the answer. */
    public void purchase(String product, String sku, String payload, PurchaseFlow flow) {
        flow.onResult(PlayBilling.purchase(product, sku));
    }
}
