package com.facebook.adx.commons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** What the SDK tells its server about this device and app. */
public class DeviceUtils {
    private static DeviceUtils sInstance;
    private final Context mContext;

    private DeviceUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DeviceUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceUtils(context);
        }
        return sInstance;
    }

    /** A new, mutable map of the device's params, to which a caller adds its own. */
    public Map<String, String> creatDeviceInfoParams() {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", AppConfig.getInstance(mContext).getAppId());
        params.put("package_name", mContext.getPackageName());
        params.put("device_id", getDeviceId());
        params.put("advertising_id", getAdvertisingId());
        params.put("version_code", String.valueOf(getVersionCode()));
        params.put("sdk_version", AppConfig.sdk_version_code);
        params.put("os_version", getOsVersion());
        params.put("manufacturer", getManufacturer());
        params.put("model", getModel());
        params.put("sim_country", getSimCountry());
        params.put("screen_size", getDisplayResolution());
        return params;
    }

    public int getVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The SIM's country in upper case, or "" without a SIM. */
    public String getSimCountry() {
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager == null ? null : manager.getSimCountryIso();
        return country == null ? "" : country.toUpperCase();
    }

    public String getDeviceId() {
        return SdkPreference.getInstance(mContext).getBaseDeviceId();
    }

    public String getAdvertisingId() {
        return SdkPreference.getInstance(mContext).getAdvertiserId();
    }

    /** Width x height in pixels, e.g. "1080x1920". */
    public String getDisplayResolution() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** Whether an su binary stands in one of the usual places. */
    public static boolean isDeviceRooted() {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
