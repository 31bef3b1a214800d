package com.facebook.adx.onesignal;

import android.content.Context;

import com.onesignal.OSInAppMessageAction;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

/** Opens the url of a clicked in-app message in the SDK's web screen, or the app without one. */
public class InappMessageOpenHandler implements OneSignal.InAppMessageClickHandler {
    private final Context context;

    public InappMessageOpenHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void inAppMessageClicked(OSInAppMessageAction action) {
        JSONObject data = new JSONObject();
        try {
            data.put("link", action.clickUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NotificationOpenHandler.open(context, data);
    }
}
