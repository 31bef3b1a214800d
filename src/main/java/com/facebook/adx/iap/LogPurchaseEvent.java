/*
 * Reports purchase events and purchase errors. Each goes to an encrypted server request and, for
 * some events, to the baseLog event logger. Each public method builds a string map, usually
 * starting from the device info params, and passes it to logToBase or logToFirebase.
 */
package com.facebook.adx.iap;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.facebook.adx.api.SdkApi;
import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.commons.DeviceUtils;
import com.facebook.adx.commons.EncryptionUtils;
import com.facebook.adx.commons.LogUtils;
import com.facebook.adx.firebase.BaseLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LogPurchaseEvent {
    private final  String PURCHASED = "PURCHASED";
    private final String PURCHASE_ERROR = "PURCHASE_ERROR";
    private Context context;
    private BaseLog baseLog;

    public LogPurchaseEvent(Context context){
        this.context = context.getApplicationContext();
        baseLog = BaseLog.getInstance(context);
    }

    /**
     * Only the first purchase is logged. An empty list makes get(0) throw; only a null first
     * element returns early.
     */
    public void logPurchased(List<com.android.billingclient.api.Purchase> purchaseList){
        com.android.billingclient.api.Purchase purchase = purchaseList.get(0);
        if(purchase == null){
            return;
        }
        // The event logger gets the SKU as the event name, with order id and purchase time as
        // parameters.
        Map<String, String> log = new HashMap();
        log.put("orderId", purchase.getOrderId());
        log.put("purchaseTime", String.valueOf(purchase.getPurchaseTime()));
        logToFirebase(purchase.getSku(),log);

        Map<String, String> serverLog = DeviceUtils.getInstance(context).creatDeviceInfoParams();
        serverLog.put("action",PURCHASED);
        serverLog.put("productId",purchase.getSku());
        serverLog.put("orderId",purchase.getOrderId());
        logToBase(serverLog);
    }

    /**
     * Sends only to the server, adding app id, token, state and auto-renew flag, with the boolean
     * written as "true" or "false".
     */
    public void log(com.facebook.adx.checkout.Purchase purchase){

        Map<String, String> serverLog = DeviceUtils.getInstance(context).creatDeviceInfoParams();
        serverLog.put("action", PURCHASED);
        serverLog.put("app_id", AppConfig.getInstance(context).getAppId());
        serverLog.put("productId", purchase.sku);
        serverLog.put("purchaseTime", String.valueOf(purchase.time));
        serverLog.put("purchaseState", String.valueOf(purchase.state));
        serverLog.put("purchaseToken", purchase.token);
        serverLog.put("autoRenewing", purchase.autoRenewing ? "true" : "false");
        serverLog.put("orderId", purchase.orderId);
        logToBase(serverLog);

    }

    public void logError(int code){
        Map<String, String> purchaseError = new HashMap();
        purchaseError.put("errorCode", Integer.toString(code));
        logToFirebase(PURCHASE_ERROR,purchaseError);

        Map<String, String> serverLog = DeviceUtils.getInstance(context).creatDeviceInfoParams();
        serverLog.put("action",PURCHASE_ERROR);
        serverLog.put("errorCode", Integer.toString(code));
        logToBase(serverLog);
    }

    /**
     * The map is encrypted into one post string, which is written to the log and then sent on a
     * new thread. Both the response and any error are ignored, so failures are silent.
     */
    public void logToBase(Map<String, String>data) {
        String postData = EncryptionUtils.getPostDataStringEncrypt(data);
        LogUtils.log(postData);
        SdkApi.requestWithAction(postData).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }
    private void logToFirebase(final String key, final Map<String, String>data) {
        baseLog.logEvent(key,data);
    }
}
