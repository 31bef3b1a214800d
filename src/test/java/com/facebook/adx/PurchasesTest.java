package com.facebook.adx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.PlayBilling;
import com.facebook.adx.activity.DialogActivity;
import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.iap.IapHelper;
import com.facebook.adx.iap.LogPurchaseEvent;
import com.facebook.adx.webview.Webview;
import com.obbetra.pdf.reader.AppHost;
import com.obbetra.pdf.reader.AppTest;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** VIP state from the store, ended subscriptions, buying from the web screen, reports. */
public class PurchasesTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppConfig config;
    private final String monthly = "com.obbetra.pdf.reader.monthly";

    @Before
    public void settleStart() {
        config = AppConfig.getInstance(app);
        // the app's own start checks the (empty) store once; let it finish first
        AppHost.waitFor(() -> !server.received("log_install").isEmpty(), 10000);
        // Clearing started activities and recorded requests after the start means each test sees
        // only what it triggers itself.
        AppHost.settle(200);
        shadowOf(app).clearNextStartedActivities();
        server.received.clear();
    }

    /**
     * Returns null when the tag is absent, or when getTags has not called back by the time it
     * returns.
     */
    private String tag(String key) {
        String[] value = new String[1];
        OneSignal.getTags(tags -> value[0] = tags.optString(key, null));
        return value[0];
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aSubscriptionInTheStoreMakesTheUserVip() {
        // The purchase must be in PlayBilling before init, because init's store query is what sets
        // the VIP state.
        PlayBilling.addPurchase("subs", PlayBilling.purchaseData("subs", monthly));
        new IapHelper(app).init();
        assertTrue(config.isRemoveAds());
        assertEquals("VIP", tag("user_type"));
    }

    @Test
    public void anEndedSubscriptionIsReportedAndTold() {
        // A VIP flag and a stored order id, with an empty store, count as an ended subscription.
        // The server gets that order id with status -1.
        config.setRemoveAds(true);
        config.putString("order_id", "GPA.1");
        new IapHelper(app).init();
        assertFalse(config.isRemoveAds());
        assertEquals("old_vip", tag("user_type"));
        assertEquals(DialogActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(AppHost.waitFor(() -> server.received("update_order").size() == 1, 10000));
        Map<String, String> order = server.received("update_order").get(0);
        assertEquals("GPA.1", order.get("orderId"));
        assertEquals("-1", order.get("status"));
    }

    @Test
    public void anOldVipTagWithoutAnOrderIsReportedTooUnlessTheDialogIsOff() {
        // "false" keeps the ended-subscription dialog from opening; the null at the end checks
        // this.
        config.putString("dialog_unsub", "false");
        OneSignal.sendTag("user_type", "VIP");
        OneSignal.sendTag("order_id", "GPA.2");
        OneSignal.sendTag("purchase_time", "1000");
        new IapHelper(app).init();
        assertTrue(AppHost.waitFor(() -> server.received("update_order").size() == 1, 10000));
        assertEquals("GPA.2", server.received("update_order").get(0).get("orderId"));
        // Gives a late dialog start time to show up before asserting that none did.
        AppHost.settle(100);
        assertNull(nextStarted());
    }

    /**
     * Reads the private webView field by reflection, so renaming that field breaks these tests.
     */
    private WebView webview() throws Exception {
        Webview activity = Robolectric.buildActivity(Webview.class, new Intent(app, Webview.class).putExtra("url", "https://example.org/shop")).setup().get();
        java.lang.reflect.Field field = Webview.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(activity);
    }

    private void follow(WebView view, String url) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void aSubscriptionBoughtFromTheWebScreenIsSavedAndReported() throws Exception {
        PlayBilling.setPurchaseResponse(PlayBilling.OK);
        follow(webview(), "https://example.org/sub/" + monthly);
        assertEquals("Payment is successful, welcome to our membership program.", ShadowToast.getTextOfLatestToast());
        assertTrue(config.isRemoveAds());
        assertEquals(monthly, config.getString("sku", null));
        assertTrue(config.getString("order_id", "").startsWith("GPA."));
        assertTrue(AppHost.waitFor(() -> server.received("PURCHASED").size() == 1, 10000));
        assertEquals(monthly, server.received("PURCHASED").get(0).get("productId"));
    }

    @Test
    public void anOwnedItemCountsAsBoughtAndOtherErrorsAskToTryAgain() throws Exception {
        WebView view = webview();
        // With the default purchase response the buy fails. The toast asks to try again, ads stay
        // on, and the tag billing_error is "3".
        follow(view, "https://example.org/pub/remove_ads");
        assertEquals("Something went wrong during processing, please try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isRemoveAds());
        assertEquals("3", tag("billing_error"));
        // ITEM_ALREADY_OWNED is treated as a purchase: ads are removed and the toast says welcome
        // back.
        PlayBilling.setPurchaseResponse(PlayBilling.ITEM_ALREADY_OWNED);
        follow(view, "https://example.org/pub/remove_ads");
        assertEquals("Welcome back!", ShadowToast.getTextOfLatestToast());
        assertTrue(config.isRemoveAds());
    }

    @Test
    public void billingPurchasesAndErrorsAreReportedToTheServer() throws Exception {
        String data = new JSONObject().put("orderId", "GPA.9").put("productId", "remove_ads").put("purchaseTime", 5).toString();
        LogPurchaseEvent log = new LogPurchaseEvent(app);
        // The purchase is built from the JSON data with an empty signature.
        log.logPurchased(List.of(new com.android.billingclient.api.Purchase(data, "")));
        log.logError(4);
        assertTrue(AppHost.waitFor(() -> server.received("PURCHASED").size() == 1 && server.received("PURCHASE_ERROR").size() == 1, 10000));
        assertEquals("GPA.9", server.received("PURCHASED").get(0).get("orderId"));
        assertEquals("4", server.received("PURCHASE_ERROR").get(0).get("errorCode"));
    }
}
