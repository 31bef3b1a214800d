package com.facebook.adx.commons;

import android.content.Context;

import com.facebook.adx.api.SdkApi;

import java.util.Map;

/** Reports data to the SDK's server in the background. */
public class Server {
    public static void postData(Context context, Map<String, String> data) {
        SdkApi.request(SdkApi.actionUrl(), EncryptionUtils.getPostDataStringEncrypt(data));
    }
}
