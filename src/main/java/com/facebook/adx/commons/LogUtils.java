package com.facebook.adx.commons;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.adx.firebase.BaseLog;

import java.util.HashMap;
import java.util.Map;

public class LogUtils {
    private static final String TAG = "AdxSdk";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void logError(Exception e) {
        Log.e(TAG, "error", e);
    }

    public static void logEvent(Context context, String event, Bundle params) {
        Map<String, Object> values = new HashMap<>();
        for (String key : params.keySet()) {
            values.put(key, params.get(key));
        }
        BaseLog.getInstance(context).logEvent(event, values);
    }
}
