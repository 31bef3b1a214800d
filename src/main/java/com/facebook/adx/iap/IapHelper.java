/*
 * Wraps the checkout library to load subscription inventory, run purchases and report purchase
 * state. The constructor picks an Activity-bound or Application-bound checkout. Callers set
 * listeners and SKUs first, then call init, which starts checkout and loads inventory. Purchase
 * results pass through PurchaseListener, which tags the user in OneSignal, logs the purchase and
 * stores it in AppConfig. InventoryListener then uses those stored values to tell current
 * subscribers from lapsed ones.
 */
package com.facebook.adx.iap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.adx.activity.DialogActivity;
import com.facebook.adx.checkout.ActivityCheckout;
import com.facebook.adx.checkout.BillingRequests;
import com.facebook.adx.checkout.Checkout;
import com.facebook.adx.checkout.EmptyRequestListener;
import com.facebook.adx.checkout.Inventory;
import com.facebook.adx.checkout.Purchase;
import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.commons.DeviceUtils;
import com.facebook.adx.commons.Server;
import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IapHelper {
    private ActivityCheckout mCheckout;
    private Checkout checkout;
    private EmptyRequestListener<Purchase> purchaseListener;
    private List<String> skus;
    private Inventory.Callback inventoryCallback;
    private Inventory mInventory;
    private Checkout.Listener history;
    private Context mContext;
    private AppConfig appConfig;

    /**
     * An Application context yields `checkout` and leaves `mCheckout` null. Any other context is
     * cast to Activity and throws ClassCastException if it is not one. onPurchase, onSubscribe,
     * isSubscribe, onActivityResult, onDestroy and getCheckout all use `mCheckout`, so they need
     * the Activity form.
     */
    public IapHelper(Context context) {
        mContext = context.getApplicationContext();
        if (context instanceof Application) {
            checkout = Checkout.forApplication((Application) context);
        } else {
            mCheckout = Checkout.forActivity((Activity) context);
        }
        this.appConfig = AppConfig.getInstance(context);
    }

    public void addListener(EmptyRequestListener<Purchase> purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public void setSkus(List<String> skus) {
        this.skus = skus;
    }


    public void addProductsInfoCallback(Inventory.Callback inventoryCallback) {
        this.inventoryCallback = inventoryCallback;
    }

    public void addHistoryCallback(Checkout.Listener history) {
        this.history = history;
    }

    /**
     * Setters must run before this, since the listener, callbacks and SKUs are read here or by the
     * listeners it registers.
     */
    public void init() {
        if (skus == null) {
            // An empty or single-entry list falls back to the defaults. "" splits to one element,
            // and "a" also has length 1, so only two or more comma-separated ids replace the
            // monthly and yearly packs.
            String[] iapList = AppConfig.getInstance(mContext).getString("iap_list", "").split(",");
            if (iapList.length > 1) {
                skus = Arrays.asList(iapList);
            } else {
                skus = Arrays.asList(VipPack.MONTHLY.getSkuId(mContext), VipPack.YEARLY.getSkuId(mContext));
            }
        }
        if (mCheckout != null) {
            // Checkout is started before the purchase flow and inventory are created from it. Only
            // the Activity form gets a purchase flow and the history listener.
            mCheckout.start();
            mCheckout.createPurchaseFlow(new PurchaseListener());
            if (history != null) {
                mCheckout.whenReady(history);
            }
            mInventory = mCheckout.makeInventory();
        } else {
            checkout.start();
            mInventory = checkout.makeInventory();
        }


        // Loads all purchases plus the "subs" details for `skus`; the result reaches
        // InventoryListener.
        mInventory.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus("subs", skus), new InventoryListener());


    }

    public void onPurchase(final String SKU) {

        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                // One-time products use the "inapp" type; the SKU is trimmed, and a null SKU
                // throws inside onReady.
                requests.purchase("inapp", SKU.trim(), null, mCheckout.getPurchaseFlow());
            }
        });
    }


    public ActivityCheckout getCheckout() {
        return mCheckout;
    }

    /**
     * The sku argument is not used; the listener just gets the billing requests once checkout is
     * ready.
     */
    public void isSubscribe(String sku, Checkout.EmptyListener listener
    ) {
        mCheckout.whenReady(listener);
    }

    public void onSubscribe(final String SKU) {

        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                // Same as onPurchase but with the "subs" type, so both share the one purchase flow
                // and PurchaseListener.
                requests.purchase("subs", SKU.trim(), null, mCheckout.getPurchaseFlow());
            }
        });

    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        mCheckout.stop();
    }

    /**
     * Sends the device info map plus the order id, a numeric status and the current time in
     * milliseconds; InventoryListener passes -1 when a stored order no longer has a purchase.
     */
    private void updateStatus(String orderId, int status){
        Map<String, String> postData = DeviceUtils.getInstance(mContext).creatDeviceInfoParams();
        postData.put("action", "update_order");
        postData.put("orderId", orderId);
        postData.put("status", String.valueOf(status));
        postData.put("current_time", String.valueOf(System.currentTimeMillis()));
        Server.postData(mContext,postData);
    }

    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        @Override
        public void onSuccess(Purchase purchase) {
            try {
                JSONObject data = new JSONObject();
                data.put("user_type", "VIP");
                data.put("order_id", purchase.orderId);
                data.put("sku", purchase.sku);
                data.put("purchase_time", System.currentTimeMillis());
                // A JSON failure here is only printed, and the local logging and storage below
                // still run.
                OneSignal.sendTags(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new LogPurchaseEvent(mContext).log(purchase);
            // Stores order id, sku and time so a later inventory load can spot a lapsed
            // subscriber.
            appConfig.putString("order_id", purchase.orderId);
            appConfig.putString("sku", purchase.sku);
            appConfig.putLong("purchase_time", System.currentTimeMillis());

            if (purchaseListener != null) {
                purchaseListener.onSuccess(purchase);
            }

        }

        @Override
        public void onError(int response, Exception e) {
            if (purchaseListener != null) {
                purchaseListener.onError(response, e);
            }
            // Error code 7 is forwarded to the listener but not sent as a billing_error tag.
            if (response != 7) {
                OneSignal.sendTag("billing_error", String.valueOf(response));
            }
        }
    }

    private class InventoryListener implements Inventory.Callback {
        @Override
        public void onLoaded(Inventory.Products products) {
           final Inventory.Product product = products.get("subs");
           // Both flags are on unless the stored value is exactly "false", so a missing key counts
           // as enabled.
           final boolean autoSetVip = !appConfig.getString("auto_set_vip", "").equals("false");
            final boolean finalDialogUnsub = !appConfig.getString("dialog_unsub","").equals("false");
            if (inventoryCallback != null) {
                inventoryCallback.onLoaded(products);
            }
            // Any purchase in the "subs" product marks the user VIP and, if auto-set is on,
            // removes ads.
            if (product.getPurchases().size() > 0) {
                OneSignal.sendTag("user_type", "VIP");
                if (autoSetVip) {
                    AppConfig.getInstance(mContext).setRemoveAds(true);
                }
            } else {
                // The locally stored order id shows a past purchase; live_sub is then sent in
                // milliseconds since purchase.
                if (!appConfig.getString("order_id", "").isEmpty()) {
                    OneSignal.sendTag("user_type", "old_vip");
                    updateStatus(appConfig.getString("order_id", ""), -1);
                    Long purchaseTime = appConfig.getLong("purchase_time",0);
                    if(purchaseTime > 0){
                        OneSignal.sendTag("live_sub",String.valueOf(System.currentTimeMillis() - purchaseTime));
                    }
                    if (finalDialogUnsub) {
                        DialogActivity.launch(mContext);
                    }

                } else {
                    // With no stored order id, the user's OneSignal tags are read instead. A
                    // missing order_id or purchase_time throws JSONException, which is caught and
                    // skips the rest of the block.
                    OneSignal.getTags(new OneSignal.GetTagsHandler() {
                        @Override
                        public void tagsAvailable(JSONObject tags) {
                            try {
                                if (tags.has("user_type") && tags.getString("user_type").equals("VIP")) {
                                    OneSignal.sendTag("user_type", "old_vip");
                                    if (!tags.getString("order_id").isEmpty()) {
                                       updateStatus(tags.getString("order_id"), -1);
                                    }
                                    Long purchaseTime = tags.getLong("purchase_time");
                                    if(purchaseTime > 0){
                                        // Here live_sub is in minutes. For example, 7,200,000 ms
                                        // elapsed gives 7,200,000 / 1000 / 60 = 120.
                                        OneSignal.sendTag("live_sub",String.valueOf((System.currentTimeMillis() - purchaseTime) / 1000 / 60 ));

                                    }
                                    // The dialog launch is posted to the main looper so it runs on
                                    // the main thread whatever thread delivers the tags.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (finalDialogUnsub) {
                                                DialogActivity.launch(mContext);
                                            }
                                        }
                                    });

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
                // This runs right after getTags is requested, without waiting for its result.
                if (autoSetVip) {
                    AppConfig.getInstance(mContext).setRemoveAds(false);
                }
            }

        }
    }
}
