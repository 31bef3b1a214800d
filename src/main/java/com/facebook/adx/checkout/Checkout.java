package com.facebook.adx.checkout;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/** The connection to the store: listeners given before start() hear it once it starts. */
public class Checkout {
    public interface Listener {
        void onReady(BillingRequests requests);
    }

    public static class EmptyListener implements Listener {
        @Override
        public void onReady(BillingRequests requests) {
        }
    }

    private final List<Listener> waiting = new ArrayList<>();
    private boolean started;

    Checkout() {
    }

    public static Checkout forApplication(Application application) {
        return new Checkout();
    }

    public static ActivityCheckout forActivity(Activity activity) {
        return new ActivityCheckout();
    }

    public void start() {
        started = true;
        for (Listener listener : new ArrayList<>(waiting)) {
            listener.onReady(new BillingRequests());
        }
        waiting.clear();
    }

    public void stop() {
        started = false;
        waiting.clear();
    }

    public void whenReady(Listener listener) {
        if (started) {
            listener.onReady(new BillingRequests());
        } else {
            waiting.add(listener);
        }
    }

    public Inventory makeInventory() {
        return new Inventory();
    }
}
