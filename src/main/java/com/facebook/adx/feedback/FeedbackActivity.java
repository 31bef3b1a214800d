/*
 * Opens a feedback web page for the current device and app by building a query URL and starting
 * the Webview activity with it.
 */
package com.facebook.adx.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.commons.Constant;
import com.facebook.adx.webview.Webview;

public class FeedbackActivity extends Webview{
    public static void launch(Context context) {
        // The query carries device codename, manufacturer, OS release, app id, user id and the
        // remove-ads flag; String.format renders the boolean as "true" or "false".
        String url = String.format("https://api." + Constant.API_DOMAIN + "/rest/customers/feedback/?device=%s&brand=%s&os=%s&app_id=%s&user_id=%s&vip=%s",
                Build.DEVICE, Build.MANUFACTURER, Build.VERSION.RELEASE, AppConfig.getInstance(context).getAppId(),
                AppConfig.getInstance(context).getUserId(), AppConfig.getInstance(context).isRemoveAds());
        // The intent names Webview rather than this subclass and passes the page through the "url"
        // extra; NEW_TASK lets a non-Activity context start it.
        Intent intent = new Intent(context, Webview.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
