package com.facebook.adx.checkout;

/** Hears how a billing request ended; each answer does nothing unless overridden. */
public class EmptyRequestListener<R> {
    public void onSuccess(R result) {
    }

    public void onError(int response, Exception e) {
    }
}
