/*
 * Resolves the ad network list for one placement from a stored "ad_<key>" value or a supplied
 * default, and can refuse it by country. getNetworkList reads AppConfig, then parses either a
 * plain JSON array or a wrapper object whose "network_list" holds the array and whose optional
 * "target" array lists the allowed country codes; checkArray does the country match. A refusal is
 * logged and sent as an analytics event, and every failure path ends in null.
 */
package com.facebook.adx.commons;

import android.content.Context;

import com.facebook.adx.firebase.BaseLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdUtils {
    /**
     * Returns null when the country is not allowed, when a wrapper has no "network_list", or when
     * nothing parses; a null key skips the stored lookup and uses data_default as given.
     */
    public static JSONArray getNetworkList(Context context, String key, String data_default) {
        AppConfig appConfig = AppConfig.getInstance(context);
        if (key != null) {
            // Example: key "Banner" reads "ad_banner"; the stored value replaces the default only
            // when it is non-null.
            String value = appConfig.getString("ad_" + key.toLowerCase(), data_default);
            if (value != null) {
                data_default = value;
            }
        }
        String data = data_default;
        try {
            // Any text that mentions "network_list" anywhere is treated as a wrapper object;
            // anything else must itself be a JSON array.
            if (data.contains("network_list")) {
                JSONObject jsonObject = new JSONObject(data);
                // A "target" holding the text "null" means there is no country limit.
                if (jsonObject.has("target") && !jsonObject.getString("target").equals("null") && jsonObject.getString("target") != null) {
                    String target = jsonObject.getString("target");
                    JSONArray array = new JSONArray(target);
                    Boolean isAllow = checkArray(AppConfig.getInstance(context).getCountry(), array);
                    if (!isAllow) {
                        LogUtils.log(key + " only allow " + target + ", Your device is " + AppConfig.getInstance(context).getCountry());
                        Map<String, Object> param = new HashMap<>();
                        param.put("country", AppConfig.getInstance(context).getCountry());
                        param.put("target", target);
                        BaseLog.getInstance(context).logEvent("Ad_disable_country_" + key, param);
                        return null;
                    }
                }
                if (jsonObject.has("network_list")) {
                    String return_data = jsonObject.getString("network_list");
                    return new JSONArray(return_data);
                }
            } else {
                return new JSONArray(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the wrapper parse fails, the whole text is tried once more as a plain array.
            try {
                return new JSONArray(data);
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Compares the country with each element through equals, so only string elements can match; a
     * null param throws inside the try and yields false.
     */
    private static Boolean checkArray(String param, JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (param.equals(jsonArray.get(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
