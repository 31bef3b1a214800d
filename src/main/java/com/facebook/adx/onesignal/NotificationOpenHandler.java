package com.facebook.adx.onesignal;

import android.content.Context;
import android.content.Intent;

import com.facebook.adx.commons.LogUtils;
import com.facebook.adx.commons.NotificationUtils;
import com.facebook.adx.notify.NotificationModel;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Opens what an opened push names in its data: its "link" or "className" (with "packageName",
 * "outSideApp" and "meta"), routed as {@link NotificationUtils} routes a notification, else the
 * app.
 */
public class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {
    private final Context context;

    public NotificationOpenHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        open(context, result.additionalData);
    }

    static void open(Context context, JSONObject data) {
        NotificationModel model = new NotificationModel();
        model.setPackageName(context.getPackageName());
        if (data != null) {
            model.setLink(data.optString("link", null));
            model.setClassName(data.optString("className", null));
            model.setPackageName(data.optString("packageName", context.getPackageName()));
            model.setOutSideApp(data.optBoolean("outSideApp"));
            model.setMeta(data.optString("meta", null));
        }
        try {
            Intent intent = new NotificationUtils(context).createIntent(model);
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }
}
