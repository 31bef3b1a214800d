/*
 * Wraps three HTTPS requests in cold RxJava Observables, so nothing is sent until a subscriber
 * subscribes, and the work runs on whatever scheduler that subscription uses. requestUrlWithAction
 * POSTs a body and emits the response text, decrypted with EncryptionUtils unless crypt is false;
 * loadAppsForSuggest and loadApps issue GETs and emit the decrypted body. Each stream emits at
 * most one item and then completes, or passes the exception to onError.
 */
package com.facebook.adx.commons;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import rx.Observable;
import rx.Subscriber;

public class ApiCaller {

    /**
     * Defaults crypt to true, so the response is expected to be encrypted.
     */
    public static Observable<String> requestUrlWithAction(final String endpoint, final String dataPost) {
        return requestUrlWithAction(endpoint, dataPost, true);
    }

    public static Observable<String> requestUrlWithAction(final String endpoint, final String dataPost, final boolean crypt) {
        // A null body returns no Observable at all, so callers must check for null before
        // subscribing.
        if (dataPost == null) return null;
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    URL url = new URL(endpoint);
                    String response = "";
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    // Both timeouts are 15 seconds and must be set before the connection is used.
                    httpsURLConnection.setReadTimeout(15 * 1000);
                    httpsURLConnection.setConnectTimeout(15 * 1000);
                    httpsURLConnection.setRequestMethod("POST");
                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setDoOutput(true);

                    //setup send
                    OutputStream ostream = httpsURLConnection.getOutputStream();
                    BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(ostream, "UTF-8"));
                    bWriter.write(dataPost);

                    bWriter.flush();
                    bWriter.close();
                    ostream.close();

                    //Read
                    if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        BufferedReader bReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

                        String line;
                        // readLine drops line breaks, so a multi-line body is joined into one
                        // string before decryption.
                        while ((line = bReader.readLine()) != null) {
                            response += line;
                        }
                        if (crypt) {
                            // With crypt on, an empty body becomes null, and onNext is then called
                            // with null instead of skipping the emission.
                            response = response.isEmpty() ? null : new String(new EncryptionUtils().decrypt(response));
                        }
                        bReader.close();
                    } else {
                        throw new IOException("HTTP " + httpsURLConnection.getResponseCode());
                    }
                    httpsURLConnection.disconnect();

                    subscriber.onNext(response);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    LogUtils.logError(e);
                    subscriber.onError(e);
                }
            }
        });
    }

    public static Observable<String> loadAppsForSuggest(final String param) {
        return Observable.create(new Observable.OnSubscribe<String>() {

            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // param is appended after "?" unchanged, so the caller must pass an already
                    // encoded query string.
                    String url = "https://" + DomainConfig.getInstance().getDomainApflyer() + "/v2/?" + param;
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();
                    // Lets the response come from the HTTP response cache when one is installed.
                    httpsURLConnection.setUseCaches(true);
                    httpsURLConnection.setDefaultUseCaches(true);

                    BufferedReader bReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bReader.close();
                    String result = stringBuilder.toString();

                    // An empty result emits nothing and only completes
                    if (!TextUtils.isEmpty(result)) {
                        subscriber.onNext(new String(new EncryptionUtils().decrypt(result)));
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    public static Observable<String> loadApps() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // The host name is decrypted on each call; the query carries the OS version
                    // and device brand, with paging fixed at start 0 and 1000 items per page.
                    String url = "https://"+new String(new EncryptionUtils().decrypt("bad22fff8529c3fe4205b24d8f9d6dc7")) + "/v2/apps.php?api_key=YOUR_API_KEY&start=0&per_page=1000&os=" + DeviceUtils.getOsVersion() + "&brand=" + Build.BRAND;
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();
                    // There is no status check here: an error status makes getInputStream throw,
                    // and that exception reaches onError.
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bReader.close();

                    String result = stringBuilder.toString();
                    // As in loadAppsForSuggest, an empty body only completes
                    if (!TextUtils.isEmpty(result)) {
                        subscriber.onNext(new String(new EncryptionUtils().decrypt(result)));
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }
}
