package com.facebook.adx.checkout;

import android.content.Intent;

import com.android.vending.billing.PlayBilling;

/** Turns the store's answer to a purchase into a call of the flow's listener. */
public class PurchaseFlow {
    private final EmptyRequestListener<Purchase> listener;

    PurchaseFlow(EmptyRequestListener<Purchase> listener) {
        this.listener = listener;
    }

    void onResult(Intent data) {
        int response = data.getIntExtra(PlayBilling.RESPONSE_CODE, PlayBilling.ERROR);
        if (response != PlayBilling.OK) {
            listener.onError(response, new BillingException(response));
            return;
        }
        try {
            listener.onSuccess(new Purchase(data.getStringExtra(PlayBilling.PURCHASE_DATA)));
        } catch (Exception e) {
            listener.onError(PlayBilling.ERROR, e);
        }
    }

    static class BillingException extends Exception {
        BillingException(int response) {
            super("Billing response " + response);
        }
    }
}
