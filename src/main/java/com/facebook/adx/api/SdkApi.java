package com.facebook.adx.api;

import com.facebook.adx.commons.ApiCaller;
import com.facebook.adx.commons.DomainConfig;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/** Posts encrypted data to the SDK's server. */
public class SdkApi {
    public static final String ACTION_PATH = "/api/action";

    /** The url of the server's action endpoint. */
    public static String actionUrl() {
        return "https://" + DomainConfig.getInstance().getDomainApi() + ACTION_PATH;
    }

    /** Posts to the server's action endpoint; emits the decrypted answer. */
    public static Observable<String> requestWithAction(String data) {
        return ApiCaller.requestUrlWithAction(actionUrl(), data);
    }

    /** Posts to the url in the background and ignores the answer. */
    public static void request(String url, String data) {
        ApiCaller.requestUrlWithAction(DomainConfig.getInstance().resolve(url), data)
                .subscribeOn(Schedulers.io())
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
}
