/*
 * Produces Bitmaps from a URL, Base64 text, a solid color or an app asset. loadBitmapFromUrl wraps
 * the blocking getBitmapFromUrl in a cold Observable that emits one Bitmap and completes, or
 * passes the exception to onError.
 */
package com.facebook.adx.commons;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import rx.Observable;
import rx.Subscriber;

public class BitmapUtils {

    /**
     * Blocks the calling thread on the network; try-with-resources closes the stream even when
     * decoding throws.
     */
    public static Bitmap getBitmapFromUrl(String url) throws Exception {
        URL newurl = new URL(url);
        // A null return means the bytes could not be decoded.
        try (InputStream stream = newurl.openStream()) {
            return BitmapFactory.decodeStream(stream);
        }
    }

    public static Observable<Bitmap> loadBitmapFromUrl(final String url) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    // A failed decode is emitted as a null item instead of an error.
                    subscriber.onNext(getBitmapFromUrl(url));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    public static Bitmap getDefaultBlankIcon() {
        // Decodes the embedded image again on each call, so every caller gets a new Bitmap.
        return bitmapFromBase64("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR4nGNiYAAAAAkAAxkR2eQAAAAASUVORK5CYII=");
    }

    public static Bitmap bitmapFromBase64(String base64) {
        // Base64.DEFAULT accepts line breaks; malformed text throws IllegalArgumentException.
        byte[] decodeBytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length);
    }

    public static Bitmap createBitmapFromColor(int color, int w, int h) {
        // w and h must be positive, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        return bitmap;
    }

    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assManager = context.getAssets();
        InputStream is = null;
        Bitmap bmp = null;
        try {
            is = assManager.open(filePath);
            bmp = BitmapFactory.decodeStream(is);
            // close runs only when open and decode succeed; an IOException is swallowed and bmp,
            // possibly null, is returned.
            is.close();
        } catch (IOException e) {
        }
        return bmp;
    }
}
