package com.facebook.adx.firebase;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** The SDK's analytics: each event and its params go to the log under the tag "BaseLog". */
public class BaseLog {
    private static BaseLog sInstance;

    public static synchronized BaseLog getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BaseLog();
        }
        return sInstance;
    }

    public void logEvent(String event, Map<String, ?> params) {
        Log.i("BaseLog", event + (params == null ? "" : " " + params));
    }
}
