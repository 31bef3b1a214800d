/*
 * Keeps SDK settings in one SharedPreferences file behind a lazily created singleton, so all
 * callers share one editor and one preference cache. Remote or bundled JSON config goes through
 * initWithConfig, while named getters read single keys with fixed defaults, and the generic
 * getters recover when a key holds another type. initWithLocalConfig seeds the store from an
 * encrypted raw resource only when one is packaged and no app id is stored yet. isNeedUpdate tells
 * callers when the last remote fetch is older than TIME_CACHE, and writes use apply, so they reach
 * disk asynchronously.
 */
package com.facebook.adx.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide settings stored in the "app_config" SharedPreferences file. initWithConfig saves
 * remote values as strings, so the typed getters read that text or rely on their catch blocks
 * when a key holds a different type.
 */
public class AppConfig {
    public static final String sdk_version_code = "6";
    private static AppConfig sAppConfig;
    /**
     * Thirty minutes in milliseconds: 1000 * 60 * 30 = 1,800,000.
     */
    public static final long TIME_CACHE = 1000 * 60 * 30;

    private final String TAG = AppConfig.class.getSimpleName();

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    /**
     * One editor is shared by the setters; each apply commits everything that editor has collected
     * so far.
     */
    private SharedPreferences.Editor mEditor;

    private final String KEY_APP_ID = "app_id";
    private final String KEY_FIREBASE_APP_ID = "firebase_app_id";
    private final String KEY_FIREBASE_PROJECT_ID = "firebase_project_id";
    private final String KEY_FIREBASE_SENDER_ID = "firebase_sender_id";
    private final String KEY_ONESIGNAL = "onesignal_id";

    private final String KEY_LAST_UPDATE_CONFIG = "last_update_config";
    private final String KEY_DISABLE_GCM = "disable_gcm";
    private final String REMOVE_ADS = "remove_ads";
    private final String KEY_DEBUG = "debug";
    private final String KEY_EMAIL = "dev_email";

    private final String KEY_PER_THOUSAND = "per_thousand";
    private final String KEY_MIN_TIME_WAIT = "min_time_wait";
    private final String KEY_MAX_TIME_WAIT = "max_time_wait";
    private final String KEY_TEST_MODE = "test_mode";

    private final String KEY_FACEBOOK_NATIVE_ID = "facebook_native_id";
    private final String KEY_FACEBOOK_APP_ID = "facebook_app_id";

    private final String KEY_CONFIG_BANNER = "ad_banner";
    private final String KEY_CONFIG_NATIVE = "ad_native";

    private final String KEY_CONFIG_INTERSTITIAL = "ad_fullscreen";
    private final String KEY_CONFIG_GCM = "ad_gcm";

    private final String KEY_PERMISSION_GCM_ADS = "gcm_ads";
    private final String KEY_ACTIVITY_ADS = "activity_ads";

    private final String KEY_COUNTRY = "country_code";
    private final String KEY_ACTIONS_SHOW_ADS = "actions_show_ads";
    private final String KEY_GROUP_COUNTRY = "group";
    private final String KEY_SUB = null;
    private final String KEY_INIT_FABRIC = "init_fabric";

    private final String KEY_PLAY_IAP_BASE64 = "iap_base64";
    private final String INSTALL_TIME = "install_time";
    private final String LAST_OPEN = "last_open";
    private final String IDEL_ACTION = "idel_action";
    private final String LIVE = "app_live";
    private final String HIDE_SHORTCUT = "hide_shortcut";
    private final String USER_ID = "user_id";
    private final String KEY_PACK = "app_pack";

    private AppConfig(Context context) {
        // The application context keeps the singleton from holding on to an Activity or Service
        // passed in.
        mContext = context.getApplicationContext();
        mSharedPreferences = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * The first caller's context fixes the instance and later contexts are ignored; synchronized
     * stops two threads from each creating one.
     */
    public synchronized static AppConfig getInstance(Context context) {
        if (sAppConfig == null) {
            sAppConfig = new AppConfig(context);
        }
        return sAppConfig;
    }

    public void initWithLocalConfig() {
        // Seeding runs only while no "app_id" is stored, so once a config that contains it has
        // been saved, later calls skip the local file.
        if (existLocalConfig() && isNeedInit()) {
            loadAppConfig(this.mContext);
        }
    }

    private boolean isNeedInit() {
        return getAppId() == null;
    }

    public String getAppId() {
        return mSharedPreferences.getString(KEY_APP_ID, null);
    }

    public String getFirebaseSenderId() {
        return mSharedPreferences.getString(KEY_FIREBASE_SENDER_ID, Constant.DEFAULT_FIREBASE_SENDER_ID);
    }

    public String getOneSignalId() {
        return mSharedPreferences.getString(KEY_ONESIGNAL, null);
    }

    public String getUserId() {
        return mSharedPreferences.getString(USER_ID, null);
    }

    public String getFirebaseAppId() {
        return mSharedPreferences.getString(KEY_FIREBASE_APP_ID, Constant.DEFAULT_FIREBASE_APP_ID);
    }

    public String getFirebaseProjectId() {
        return mSharedPreferences.getString(KEY_FIREBASE_PROJECT_ID, null);
    }

    public Boolean isShortcut() {
        // Only the exact text "false" hides the shortcut; a missing key reads "" and counts as
        // shown.
        return !mSharedPreferences.getString(HIDE_SHORTCUT, "").equals("false");
    }

    public Boolean isLive() {
        return mSharedPreferences.getBoolean(LIVE, false) ? true : false;
    }

    public void setLastUpdateConfig(long time) {
        mEditor.putLong(KEY_LAST_UPDATE_CONFIG, time);
        mEditor.apply();
    }

    public long getLastUpdateConfig() {
        return mSharedPreferences.getLong(KEY_LAST_UPDATE_CONFIG, 0);
    }

    public void setInstallTime() {
        // Written once: a stored non-zero time is kept, so only the first call is recorded.
        if (mSharedPreferences.getLong(INSTALL_TIME, 0) == 0) {
            mSharedPreferences.edit().putLong(INSTALL_TIME, System.currentTimeMillis()).apply();
        }
    }

    public long getInstallTime() {
        return mSharedPreferences.getLong(INSTALL_TIME, 0);
    }

    public void setLastOpen() {
        mSharedPreferences.edit().putLong(LAST_OPEN, System.currentTimeMillis()).apply();
    }

    public long getLastOpenTime() {
        return mSharedPreferences.getLong(LAST_OPEN, 0);
    }

    public boolean isDisableGcm() {
        try {
            // disable_gcm is kept as "1" or "0" text; the catch covers a key stored as a boolean.
            String data = mSharedPreferences.getString(KEY_DISABLE_GCM, "0");
            return data.equals("1");
        }catch (Exception e){
            return mSharedPreferences.getBoolean(KEY_DISABLE_GCM,false);
        }

    }

    public void setDisableGcm(boolean disable) {
        // Stored as "1"/"0" text, the same form isDisableGcm compares against.
        mEditor.putString(KEY_DISABLE_GCM, disable ? "1" : "0").apply();
    }

    public boolean isRemoveAds() {
        return mSharedPreferences.getBoolean(REMOVE_ADS, false);
    }

    public boolean isFabric() {
        return mSharedPreferences.getBoolean(KEY_INIT_FABRIC, false);
    }

    public void setRemoveAds(boolean isRemoveAds) {
        mEditor.putBoolean(REMOVE_ADS, isRemoveAds).apply();
    }

    public void setFabric(boolean fabric) {
        mEditor.putBoolean(KEY_INIT_FABRIC, fabric).apply();
    }

    // initWithConfig stores these remote values as text
    public int getPerThousand() {
        // Returns -1 when the key is absent; text that is not a number throws
        // NumberFormatException to the caller.
        return Integer.parseInt(getString(KEY_PER_THOUSAND, "-1"));
    }

    public long getMinTimeWait() {
        // Min and max both default to 2000 when absent, so they are equal until config supplies
        // them.
        return Long.parseLong(getString(KEY_MIN_TIME_WAIT, "2000"));
    }

    public long getMaxTimeWait() {
        return Long.parseLong(getString(KEY_MAX_TIME_WAIT, "2000"));
    }

    public boolean isTestMode() {
        // Boolean.parseBoolean is true only for "true" in any letter case; any other text,
        // including "1", gives false.
        return Boolean.parseBoolean(getString(KEY_TEST_MODE, "false"));
    }

    public String getFacebookNativeId() {
        return mSharedPreferences.getString(KEY_FACEBOOK_NATIVE_ID, null);
    }

    public String getFacebookAppId() {
        return mSharedPreferences.getString(KEY_FACEBOOK_APP_ID, "");
    }

    public String getConfigBannerAd() {
        return mSharedPreferences.getString(KEY_CONFIG_BANNER, null);
    }

    public String getConfigNativeAd() {
        return mSharedPreferences.getString(KEY_CONFIG_NATIVE, null);
    }

    public String getConfigActivityAd() {
        return mSharedPreferences.getString(KEY_ACTIVITY_ADS, null);
    }

    public String getConfigInterstitial() {
        return mSharedPreferences.getString(KEY_CONFIG_INTERSTITIAL, null);
    }

    public String getIapBase64() {
        return mSharedPreferences.getString(KEY_PLAY_IAP_BASE64, null);
    }

    public void setIapBase64(String value) {
        putString(KEY_PLAY_IAP_BASE64, value);
    }

    public String getConfigGcm() {
        return mSharedPreferences.getString(KEY_CONFIG_GCM, null);
    }

    public String getEmail() {
        return mSharedPreferences.getString(KEY_EMAIL, Constant.DEFAULT_EMAIL);
    }

    public String getAction() {
        return mSharedPreferences.getString(IDEL_ACTION, "open_app");
    }

    public void setAction(String action) {
        putString(this.IDEL_ACTION, action);
    }

    public String getGroupCountry() {
        return mSharedPreferences.getString(KEY_GROUP_COUNTRY, Constant.DEFAULT_GROUP);
    }

    public String getCountry() {
        // With no stored country, the device locale's country code is used, for example "US";
        // AdUtils compares this value against a target list.
        return mSharedPreferences.getString(KEY_COUNTRY, mContext.getResources().getConfiguration().locale.getCountry());
    }

    public String getSub() {
        return mSharedPreferences.getString(KEY_SUB, null);
    }

    public boolean canPushGcmAds() {
        return mSharedPreferences.getBoolean(KEY_PERMISSION_GCM_ADS, false);
    }

    public String getAppPack() {
        return mSharedPreferences.getString(KEY_PACK, null);
    }

    public void setAppPack(String value) {
        putString(KEY_PACK, value);
    }

    public boolean getDebug() {
        // Debug uses the "1"/"0" text form; any other text counts as off.
        String data = mSharedPreferences.getString(KEY_DEBUG, "0");
        return data.equals("1");
    }

    public boolean isForceUpdate() {
        // Goes through getBoolean, whose catch accepts the text form saved by initWithConfig.
        return getBoolean("force_update");
    }

    public String getActionsShowAds() {
        return mSharedPreferences.getString(KEY_ACTIONS_SHOW_ADS, "");
    }

    /**
     * A value that is not text makes getString throw ClassCastException; the key is then deleted
     * and the default returned, so the next read succeeds.
     */
    public String getString(String key, String default_value) {
        try {
            return mSharedPreferences.getString(key, default_value);
        } catch (Exception e) {
            mSharedPreferences.edit().remove(key).apply();
            return default_value;
        }
    }

    /**
     * Same recovery as getString: a key of another type, such as the text saved by initWithConfig,
     * is removed and 0 is returned.
     */
    public long getLong(String key) {
        try {
            return mSharedPreferences.getLong(key, 0);
        } catch (Exception e) {
            mSharedPreferences.edit().remove(key).apply();
            return 0;
        }
    }

    public long getLong(String key, long default_value) {
        try {
            return mSharedPreferences.getLong(key, default_value);
        } catch (Exception e) {
            mSharedPreferences.edit().remove(key).apply();
            return default_value;
        }
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean default_value) {
        try {
            return mSharedPreferences.getBoolean(key, default_value);
        } catch (Exception e) {
            // initWithConfig stores remote values as text, such as "true" or "false"; any other
            // type gives default_value
            String text = getString(key, null);
            return text == null ? default_value : Boolean.parseBoolean(text);
        }
    }

    /**
     * Like getLong, removes a key of another type and returns 0.
     */
    public int getInteger(String key) {
        try {
            return mSharedPreferences.getInt(key, 0);
        } catch (Exception e) {
            mSharedPreferences.edit().remove(key).apply();
            return 0;
        }
    }

    /**
     * The put helpers write through the shared editor and apply at once.
     */
    public void putBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value).apply();
    }

    public void putString(String key, String data) {
        mEditor.putString(key, data).apply();
    }

    public void putLong(String key, long data) {
        mEditor.putLong(key, data).apply();
    }

    public void putInteger(String key, int data) {
        mEditor.putInt(key, data).apply();
    }

    /**
     * The raw resource holds encrypted text that must decrypt to a JSON object; any failure is
     * only printed, and the store is left unchanged.
     */
    private void loadAppConfig(Context context) {
        try {
            if (existLocalConfig()) {
                String raw = ResourceUtils.readTextFileFromRaw(context, "app_config");
                byte[] bt = new EncryptionUtils().decrypt(raw);
                String data = new String(bt);
                initWithConfig(new JSONObject(data), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Every value is stored with getString, so numbers and booleans become strings. The getLong
     * and getInteger readers of those keys then go through their catch path; getBoolean and the
     * typed getters of remote values read the text. A local load does not stamp the update time,
     * so isNeedUpdate still asks for a remote fetch.
     */
    public void initWithConfig(JSONObject jsonObject, boolean isLocal) {
        LogUtils.log(jsonObject.toString());
        if (!isLocal) {
            setLastUpdateConfig(System.currentTimeMillis());
        }
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Example: {"per_thousand": 5} is saved as the text "5", which getPerThousand
                // parses back to 5.
                mEditor.putString(key, jsonObject.getString(key));
            }
            // A JSONException ends the loop before apply, but the puts already made stay in the
            // shared editor and are written by its next apply.
            mEditor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isNeedUpdate() {
        // Example: a fetch 31 minutes ago gives a difference of 1,860,000, which exceeds 1,800,000
        // and returns true; a stored 0 means config was never fetched.
        return getLastUpdateConfig() == 0 || (System.currentTimeMillis() - getLastUpdateConfig() > AppConfig.TIME_CACHE);
    }

    private boolean existLocalConfig() {
        // getIdentifier returns 0 when no raw resource named app_config is packaged.
        return mContext.getResources().getIdentifier("app_config", "raw", mContext.getPackageName()) != 0;
    }
}
