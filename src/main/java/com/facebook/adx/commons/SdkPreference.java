/*
 * Single shared store for the SDK's persistent values, kept in the private preferences file
 * "monster_sdk" of the application context. Every setter writes through one shared editor with
 * apply, which updates the in-memory values at once and writes to disk later. The first
 * getInstance records the package name; the device id is made lazily from the time, a random UUID
 * and that package name, then hashed and kept.
 */
package com.facebook.adx.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SdkPreference {

    private static final String KEY_MONSTER_DEVICE_ID = "monster_device_id";
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_DEVICE_LOGGED = "device_logged";
    private static final String ADVERTISER_ID = "advertiser_id";
    private static final String KEY_APP_INSTALL_REFERRER = "app_installed_referrer";
    /**
     * Prefix for per-target flags, so "com.example.app" is stored as
     * "create_shortcut_com.example.app".
     */
    private static final String KEY_CREATE_SHORTCUT = "create_shortcut_";

    private static SdkPreference sInstance;
    private SharedPreferences mSharedPreferences;
    /**
     * Single editor reused by every setter; each put is followed by apply.
     */
    private SharedPreferences.Editor mEditor;

    private SdkPreference(Context context) {
        mSharedPreferences = context.getApplicationContext().getSharedPreferences("monster_sdk", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    public synchronized static SdkPreference getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SdkPreference(context);
            // The package name is stored before anything else can run, so initBaseDeviceId always
            // has a value to mix in.
            sInstance.setPackageName(context.getPackageName());
        }
        return sInstance;
    }

    public String getBaseDeviceId() {
        String monsterDeviceId = mSharedPreferences.getString(KEY_MONSTER_DEVICE_ID, null);
        if (monsterDeviceId == null) {
            // apply has already updated the in-memory preferences, so reading back right away
            // returns the new id.
            initBaseDeviceId();
            monsterDeviceId = mSharedPreferences.getString(KEY_MONSTER_DEVICE_ID, null);
        }
        return monsterDeviceId;
    }

    /**
     * Calling this again replaces the stored id with a new random one. md5 keeps the stored id a
     * fixed-length hash whatever the input.
     */
    public void initBaseDeviceId() {
        String rawDeviceKey = System.currentTimeMillis() + UUID.randomUUID().toString();
        rawDeviceKey = rawDeviceKey + getPackageName();
        String hash = HashUtils.md5(rawDeviceKey);
        mEditor.putString(KEY_MONSTER_DEVICE_ID, hash);
        mEditor.apply();
    }

    public String getAppInstallReferer() {
        // "NA" is returned until a referrer is set; getAdvertiserId uses the same default.
        return mSharedPreferences.getString(KEY_APP_INSTALL_REFERRER, "NA");
    }

    public void setAppInstallReferer(String referrer) {
        mEditor.putString(KEY_APP_INSTALL_REFERRER, referrer);
        mEditor.apply();
    }


    private String getPackageName() {
        // Empty string until getInstance has stored the name.
        return mSharedPreferences.getString(KEY_PACKAGE_NAME, "");
    }

    private void setPackageName(String packageName) {
        mEditor.putString(KEY_PACKAGE_NAME, packageName);
        mEditor.apply();
    }

    public boolean isLoggedDevice() {
        return mSharedPreferences.getBoolean(KEY_DEVICE_LOGGED, false);
    }

    public void setLoggedDevice(boolean logged) {
        mEditor.putBoolean(KEY_DEVICE_LOGGED, logged);
        mEditor.apply();
    }

    public boolean isCreatedShortcutForApp(String packageName) {
        return mSharedPreferences.getBoolean(KEY_CREATE_SHORTCUT + packageName, false);
    }

    public void setCreatedShortcutForApp(String packageName) {
        mEditor.putBoolean(KEY_CREATE_SHORTCUT + packageName, true);
        mEditor.apply();
    }

    public String getAdvertiserId() {
        return mSharedPreferences.getString(ADVERTISER_ID, "NA");
    }

    public void setAdvertiserId(String advertiserId) {
        mEditor.putString(ADVERTISER_ID, advertiserId);
        mEditor.apply();
    }
}
