package com.facebook.adx;

import android.app.Application;

/**
 * The SDK's starter: the app's Application, named in the manifest, starts the SDK when the
 * process starts.
 */
public class AdxApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Base.getInstance(this).init();
    }
}
