package com.facebook.adx.checkout;

import android.content.Intent;

/** A checkout bound to an activity, which can run one purchase flow. */
public class ActivityCheckout extends Checkout {
    public static final int PURCHASE_REQUEST = 0xCA11;
    private PurchaseFlow purchaseFlow;

    ActivityCheckout() {
    }

    public PurchaseFlow createPurchaseFlow(EmptyRequestListener<Purchase> listener) {
        purchaseFlow = new PurchaseFlow(listener);
        return purchaseFlow;
    }

    public PurchaseFlow getPurchaseFlow() {
        return purchaseFlow;
    }

    /** Hands the store's answer to a purchase request to the flow; false for other results. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST || purchaseFlow == null || data == null) {
            return false;
        }
        purchaseFlow.onResult(data);
        return true;
    }

    @Override
    public void stop() {
        super.stop();
        purchaseFlow = null;
    }
}
