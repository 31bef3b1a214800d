package com.facebook.adx.checkout;

import com.android.vending.billing.PlayBilling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Loads what the user owns from the store. */
public class Inventory {

    Inventory() {
    }

    public interface Callback {
        void onLoaded(Products products);
    }

    public static class Request {
        private final Map<String, List<String>> skus = new LinkedHashMap<>();
        private boolean allPurchases;

        public static Request create() {
            return new Request();
        }

        public Request loadAllPurchases() {
            allPurchases = true;
            return this;
        }

        public Request loadSkus(String product, List<String> skus) {
            this.skus.put(product, skus);
            return this;
        }
    }

    public static class Product {
        private final List<Purchase> purchases;

        Product(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchases() {
            return purchases;
        }
    }

    public static class Products {
        private final Map<String, Product> products = new HashMap<>();

        /** The product type's purchases; none for a type that was not loaded. */
        public Product get(String product) {
            Product found = products.get(product);
            return found != null ? found : new Product(Collections.<Purchase>emptyList());
        }
    }

    /**
     * Reads the purchases of each product type the request names (both types with
     * loadAllPurchases); with loadAllPurchases every purchase of a type counts, else only those
     * of the listed skus.
     */
    public void load(Request request, Callback callback) {
        List<String> types = new ArrayList<>(request.skus.keySet());
        if (request.allPurchases) {
            for (String type : new String[]{"inapp", "subs"}) {
                if (!types.contains(type)) {
                    types.add(type);
                }
            }
        }
        Products products = new Products();
        for (String type : types) {
            List<Purchase> purchases = new ArrayList<>();
            for (String data : PlayBilling.getPurchases(type)) {
                try {
                    Purchase purchase = new Purchase(data);
                    if (request.allPurchases || request.skus.get(type).contains(purchase.sku)) {
                        purchases.add(purchase);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            products.products.put(type, new Product(purchases));
        }
        callback.onLoaded(products);
    }
}
