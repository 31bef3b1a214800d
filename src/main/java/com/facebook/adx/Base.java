package com.facebook.adx;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.adx.api.SdkApi;
import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.commons.Constant;
import com.facebook.adx.commons.DeviceUtils;
import com.facebook.adx.commons.EncryptionUtils;
import com.facebook.adx.commons.LogUtils;
import com.facebook.adx.commons.SdkPreference;
import com.facebook.adx.commons.ToolUtils;
import com.facebook.adx.firebase.BaseLog;
import com.facebook.adx.iap.IapHelper;
import com.facebook.adx.onesignal.InappMessageOpenHandler;
import com.facebook.adx.onesignal.NotificationOpenHandler;
import com.onesignal.OneSignal;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Process-wide singleton holding the application context. init() loads local config on the
 * caller's thread and runs everything else on a background thread.
 */
class Base {
    private static Base sBase;
    private final String TAG = Base.class.getSimpleName();
    private final int sdkVersionCode = 4;
    private Context mContext;
    private String senderId;
    private String userId;
    InstallReferrerClient referrerClient;

    /**
     * Keeping only the application context means the singleton never holds an Activity alive.
     */
    private Base(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so two first calls cannot create two instances. Once an instance exists, the
     * context argument is ignored.
     */
    public static synchronized Base getInstance(Context context) {
        if (sBase == null) {
            sBase = new Base(context);
        }
        return sBase;
    }

    public void init() {

        // Local config is loaded synchronously, before the worker thread starts, so the thread and
        // later readers see those values.
        AppConfig.getInstance(mContext).initWithLocalConfig();

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppConfig config = AppConfig.getInstance(mContext);

                config.setInstallTime();
                config.setLastOpen();
                // Only API 20 and above register lifecycle callbacks, query the referrer and fetch
                // remote config. On lower levels none of these run, including the install log sent
                // by loadRemoteConfig.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                    registerActivityLifecycle();

                    initReferrer();

                    loadRemoteConfig();
                } else {
                    LogUtils.log("#Android API Lower than 20");
                }

                ToolUtils.checkAppLive(mContext);

                // The test path needs both the debug flag and the asset file. Otherwise stored
                // config ids are used.
                if (config.getDebug() && ToolUtils.isAssetExists(mContext, "test.txt")) {
                    senderId = ToolUtils.decode("03df2c81d874987e41a15b019b67db3c");

                    String oneSignalId = ToolUtils.decode("f252692a43054b28547fff041eaec0fe58c699794f401431ae2e7a3c865e02d4e5c917b19a05950534fbe591498697f2");

                    config.putString("firebase_sender_id", senderId);
                    OneSignal.init(mContext, senderId, oneSignalId);
                    LogUtils.log("#Sender ID Test Mod : " + senderId + " - OneSignal ID: " + oneSignalId);
                } else if (config.getOneSignalId() == null) {
                    LogUtils.log("#Empty OneSignal ID!!!!!!!");
                } else {
                    OneSignal.init(mContext, config.getFirebaseSenderId(), config.getOneSignalId());
                    senderId = config.getFirebaseSenderId();
                    LogUtils.log("#oneSignal Init OK with key: " + config.getOneSignalId() + " firebase id: " + config.getFirebaseSenderId());
                }
                // These builder options take effect only through builder.init(), so they must stay
                // ahead of it.
                OneSignal.Builder builder = OneSignal.getCurrentOrNewInitBuilder();

                builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
                builder.filterOtherGCMReceivers(true);

                builder.setNotificationOpenedHandler(new NotificationOpenHandler(mContext));
                builder.setInAppMessageClickHandler(new InappMessageOpenHandler(mContext));

                builder.init();

                initIap();

                OneSignal.sendTag("package_name", mContext.getPackageName());

                if (AppConfig.getInstance(mContext).getDebug()) {
                    OneSignal.setLogLevel(OneSignal.LOG_LEVEL.DEBUG, OneSignal.LOG_LEVEL.NONE);
                }

                // delay for OneSignal
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initParse();
                        sendToken();
                    }
                }, 5 * 1000);
            }
        }).start();


    }

    /**
     * The referrer is only requested while the stored value is "NA". Once a non-null referrer is
     * saved, it is never requested again. A null referrer or a failed connection leaves "NA", so
     * the next init tries again.
     */
    public void initReferrer() {

        if (SdkPreference.getInstance(mContext).getAppInstallReferer().equals("NA")) {
            referrerClient = InstallReferrerClient.newBuilder(mContext).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();

                                String referer = response.getInstallReferrer();

                                if (referer != null) {
                                    SdkPreference.getInstance(mContext).setAppInstallReferer(referer);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            break;
                        case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            //API not available on the current Play Store app

                            LogUtils.log("API not available on the current Play Store app");
                            break;
                        case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            //Connection couldn't be established

                            LogUtils.log("Connection couldn't be established");
                            break;
                    }
                    // The connection is ended after every response code, including ones not
                    // handled above.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    LogUtils.log("Try to restart the connection on the next request to Google Play by calling the startConnection() method");
                }
            });
        } else {
            LogUtils.log("Referrer: " + SdkPreference.getInstance(mContext).getAppInstallReferer());
        }

    }

    /**
     * Counts initParse attempts for the life of the process. It is never reset.
     */
    private int retry = 0;

    private void initParse() {
        if (!ToolUtils.classExists("com.parse.Parse")) {
            return;
        }

        retry++;

        // Without a player id this re-posts itself every 5 s. The 6th attempt sees retry > 5 and
        // stops, so at most 6 checks are made.
        if (OneSignal.getUserDevice().getUserId() == null) {
            LogUtils.log("Player ID NULL, Retry: " + retry);
            if (retry > 5) {
                return;
            }

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    initParse();
                }

            }, 5 * 1000);

            return;
        }

        AppConfig config = AppConfig.getInstance(mContext);
        final String deviceToken = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getPushToken();
        // The id is an MD5 of ANDROID_ID plus package name, so it stays the same for this app on
        // this device.
        userId = getId();

        config.putString("user_id", userId);
        // The password is random and kept on this device, so the user id alone gives no log-in
        if (config.getString("user_password", null) == null) {
            config.putString("user_password", UUID.randomUUID().toString());
        }
        // The password is generated once and reused on later launches, so a later login uses the
        // same credentials as the sign-up.
        final String password = config.getString("user_password", null);

        Parse.initialize(new Parse.Configuration.Builder(mContext)
                .applicationId("sdk")
                .enableLocalDataStore()
                .clientKey(Constant.CLIEN_KEY)
                .server("https://moon." + Constant.API_DOMAIN + "/parse/")
                .build()
        );

        // If a user is already cached, nothing below runs and the user's fields are not refreshed.
        ParseUser user = ParseUser.getCurrentUser();

        if (user == null) {
            ParseUser.logInInBackground(getId(), password, new LogInCallback() {
                public void done(ParseUser me, ParseException e) {
                    // A failed login (no user returned) leads to sign-up with the same name and
                    // password. Otherwise the existing user's fields are updated. "VIP" is only
                    // ever set, never cleared.
                    if (me == null) {
                        ParseUser user = new ParseUser();

                        user.setUsername(userId);
                        user.setPassword(password);

                        user.put("device", Build.MODEL);
                        user.put("android", Build.VERSION.RELEASE);
                        user.put("GCMSenderId", senderId);
                        user.put("deviceToken", deviceToken);
                        user.put("oneSignalId", OneSignal.getUserDevice().getUserId());
                        if (config.isRemoveAds()) {
                            user.put("userType", "VIP");
                        }

                        user.signUpInBackground(new SignUpCallback() {
                            public void done(ParseException e) {
                                if (e != null) {
                                    e.printStackTrace();
                                } else {
                                    System.out.println("##Sigup done!!!");
                                }
                            }
                        });
                    } else {
                        me.put("device", Build.MODEL);
                        me.put("android", Build.VERSION.RELEASE);
                        me.put("GCMSenderId", senderId);
                        me.put("deviceToken", deviceToken);
                        me.put("oneSignalId", OneSignal.getUserDevice().getUserId());
                        if (config.isRemoveAds()) {
                            me.put("userType", "VIP");
                        }

                        me.saveInBackground();
                    }

                }

            });


        }


    }

    private void registerActivityLifecycle() {
        if (mContext instanceof Application) {
            Application application = (Application) mContext;
            application.registerActivityLifecycleCallbacks(new BaseAppLifecycle(mContext));
        }
    }

    private boolean isNeedUpdateAppConfig() {
        return AppConfig.getInstance(mContext).isNeedUpdate();
    }

    private void initIap() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IapHelper helper = new IapHelper(mContext);
                helper.init();
            }
        });

    }

    private int tokenRetry = 0;

    /**
     * Throttled: returns early when the last successful send was between 1 and 4319 whole minutes
     * ago. With "save_token" never set, elapsed time is the whole epoch, so it sends. Under a
     * minute the count is 0, so it also sends. For example, 2 days is 2880 minutes, which skips; 4
     * days is 5760, which sends.
     */
    private void sendToken() {
        tokenRetry++;

        final AppConfig config = AppConfig.getInstance(mContext);

        if (senderId == null) {
            senderId = config.getFirebaseSenderId();
        }

        long lastSendToken = System.currentTimeMillis() - config.getLong("save_token", 0);

        long minuteNeedSendToken = lastSendToken / 1000 / 60;
        if (minuteNeedSendToken > 0 && minuteNeedSendToken < 4320) {
            return;
        }

        String token = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getPushToken();
        LogUtils.log("Token: " + token);

        // A missing push token ends this call with no retry.
        if (token == null) {
            return;
        }

        String userType = config.isRemoveAds() ? "VIP" : "free";

        if (OneSignal.getUserDevice().getUserId() == null) {
            LogUtils.log("Player ID NULL, Retry: " + retry);
            // Same schedule as initParse, with its own counter: at most 6 checks, 5 s apart.
            if (tokenRetry > 5) {
                return;
            }

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    sendToken();
                }

            }, 5 * 1000);

            return;
        }

        Map<String, String> params = DeviceUtils.getInstance(mContext).creatDeviceInfoParams();
        params.put("action", "gcm_register");
        params.put("client_id", token);
        params.put("project_id", senderId);
        params.put("player_id", OneSignal.getUserDevice().getUserId());
        params.put("timezone", getCurrentTimezoneOffset());
        params.put("country", config.getCountry());

        params.put("user_type", userType);

        String data = EncryptionUtils.getPostDataStringEncrypt(params);

        LogUtils.log(data);

        SdkApi.requestWithAction(data)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // The timestamp is stored only when status is 1. Any other reply, bad
                            // JSON or network error leaves it unchanged, so the next call sends
                            // again.
                            if (jsonObject.getInt("status") == 1) {
                                config.putLong("save_token", System.currentTimeMillis());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });


    }

    /**
     * Uses the offset at the current instant, so daylight saving is included. For example,
     * +19800000 ms gives "GMT+05:30". For -12600000 ms, hours are -3 and minutes are -210 % 60 =
     * -30; abs() on both gives "GMT-03:30".
     */
    private String getCurrentTimezoneOffset() {

        TimeZone tz = TimeZone.getDefault();
        Calendar c = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(c.getTimeInMillis());
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;
        return offset;
    }


    /**
     * Every path calls logInstall exactly once: success, empty body, parse or apply failure,
     * request error, and no update needed.
     */
    private void loadRemoteConfig() {
        if (isNeedUpdateAppConfig()) {
            final BaseLog monsterLog = BaseLog.getInstance(mContext);

            Map<String, String> params = DeviceUtils.getInstance(mContext).creatDeviceInfoParams();
            params.put("action", "update_config");
            String data = EncryptionUtils.getPostDataStringEncrypt(params);

            SdkApi.requestWithAction(data)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String result) {
                            try {
                                if (!TextUtils.isEmpty(result)) {
                                    LogUtils.log(result);
                                    JSONObject jsonObject = new JSONObject(result);
                                    initWithConfig(jsonObject);
                                    logInstall();

                                    monsterLog.logEvent("load_config_success", null);
                                } else {
                                    logInstall();
                                    monsterLog.logEvent("load_config_fail_empty_body", null);
                                }
                            } catch (Exception e) {
                                logInstall();
                                LogUtils.log("Can't get server config");

                                monsterLog.logEvent("load_config_fail_empty_body", null);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            logInstall();
                            monsterLog.logEvent("load_config_fail", null);

                        }
                    });
        } else {
            logInstall();
        }
    }


    private void initWithConfig(JSONObject config) {

        AppConfig.getInstance(mContext).initWithConfig(config, false);

    }


    /**
     * Uppercases the first letter at the start and the first after each whitespace. Non-letters do
     * not use up the capital, so "1abc def" becomes "1Abc Def". Null or empty input is returned as
     * is.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * A null ANDROID_ID still hashes, as the text "null" followed by the package name.
     */
    private String getId() {
        String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return MD5(android_id + mContext.getPackageName());
    }

    /**
     * Returns 32 lowercase hex digits, or null if MD5 or UTF-8 is unavailable.
     */
    public String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 forces three hex digits, and substring keeps the last two. So byte
                // 0x0a becomes "10a", then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return null;
    }

    private void logInstall() {
        Map<String, String> params = DeviceUtils.getInstance(mContext).creatDeviceInfoParams();
        params.put("action", "log_install");
        String data = EncryptionUtils.getPostDataStringEncrypt(params);

        SdkApi.request("https://track." + Constant.API_DOMAIN + "/log/install", data);
    }
}
