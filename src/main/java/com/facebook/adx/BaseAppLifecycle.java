package com.facebook.adx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.commons.LogUtils;
import com.facebook.adx.update.UpdateAppActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered once per init. Building an instance counts a launch and loads the per-activity ad
 * settings.
 */
public class BaseAppLifecycle implements Application.ActivityLifecycleCallbacks {
    private Context context;
    private final String KEY_NUMBER_LAUNCH_APP = "number_launch_app";
    private final String TAG = getClass().getSimpleName();

    private Map<String, ActivityAdsConfig> activities = new HashMap<>();

    public BaseAppLifecycle(Context context) {
        this.context = context;

        AppConfig appConfig = AppConfig.getInstance(context);


        // A missing counter is taken as 0 here, so the first launch stores 1.
        appConfig.putInteger(KEY_NUMBER_LAUNCH_APP, appConfig.getInteger(KEY_NUMBER_LAUNCH_APP)+1);

        // Any bad entry, such as invalid JSON or a missing "name", "min_time" or
        // "activity_action", stops the loop. Entries read before it are kept and later ones are
        // dropped. A repeated name replaces the earlier entry.
        try {
            String configJson = AppConfig.getInstance(context).getConfigActivityAd();

            LogUtils.log(configJson);

            JSONArray listActivityAds = new JSONArray(configJson);

            String name;
            long minTime;
            String activityAction;
            int showAdsAfterNumberLaunch;

            for(int i = 0, max = listActivityAds.length(); i<max; i++){
                JSONObject activityAdConfig = listActivityAds.getJSONObject(i);

                name = activityAdConfig.getString("name");
                minTime = activityAdConfig.getLong("min_time");
                activityAction = activityAdConfig.getString("activity_action");
                // Defaults to 0 when the key is absent.
                showAdsAfterNumberLaunch = activityAdConfig.has("show_ads_after_number_launch") ? activityAdConfig.getInt("show_ads_after_number_launch") : 0;

                activities.put(name, new ActivityAdsConfig(name, minTime, activityAction, showAdsAfterNumberLaunch));
            }
        } catch (Exception me) {

        }


    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only activity creation triggers any action. The other callbacks do nothing.
        UpdateAppActivity.launchIfMatchCondition(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private class ActivityAdsConfig{
        public String name;
        public long minTime;
        public String activityAction;

        public long lastTimeShowAds;

        private final String KEY_LAST_TIME_SHOW_AD = "last_time_show_ad";

        int showAdsAfterNumberLaunch;

        public ActivityAdsConfig(String name, long minTime, String activityAction, int showAdsAfterNumberLaunch) {
            this.name = name;
            this.minTime = minTime;
            this.activityAction = activityAction;
            // The last show time is stored per activity name under the prefix plus the name, and
            // is 0 if never shown.
            this.lastTimeShowAds = AppConfig.getInstance(context).getLong(KEY_LAST_TIME_SHOW_AD+name, 0);
            this.showAdsAfterNumberLaunch = showAdsAfterNumberLaunch;
        }

        public void saveLastTimeShowAd(){
            lastTimeShowAds = System.currentTimeMillis();

            AppConfig.getInstance(context).putLong(KEY_LAST_TIME_SHOW_AD+name, lastTimeShowAds);
        }

    }
}
