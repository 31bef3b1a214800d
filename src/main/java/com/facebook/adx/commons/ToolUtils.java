/*
 * Static helpers used across the SDK: string decryption, reflection and asset checks, store
 * redirects, country deny lists and JSON assets. checkAppLive decides whether the app counts as
 * live and stores the answer as "app_live" in AppConfig. A test asset makes it live at once, a
 * Play Store install is checked over the network in the background, and any other installer makes
 * it not live and logs the source.
 */
package com.facebook.adx.commons;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.onesignal.OneSignal;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class ToolUtils {

    public static String decode(final String encode) {
        EncryptionUtils encryptionUtils = new EncryptionUtils();
        String result = null;
        try {
            // Any failure gives null after the stack trace is printed. The bytes are decoded with
            // the platform default charset.
            result = new String(encryptionUtils.decrypt(encode));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isAssetExists(Context context, String fileName) {
        InputStream in = null;
        AssetManager assetManager = context.getResources().getAssets();
        boolean exist = false;
        try {
            in = assetManager.open(fileName);
            exist = (in != null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return exist;

    }

    public static void checkAppLive(final Context context) {

        String devTextFile = "test.txt";
        if (isAssetExists(context, devTextFile)) {
            LogUtils.log("#IS DEBUG MODE =====>");
            // The toast is posted to the main looper, so this works when checkAppLive is called
            // from a background thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "App in Test Mode!!", Toast.LENGTH_LONG).show();
                }
            });
            AppConfig.getInstance(context).putBoolean("app_live", true);
            return;
        }
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // Only the Play Store installer leads to the network check; a null or empty installer
        // falls through to the branch for other sources.
        if (!TextUtils.isEmpty(installer) && installer.equals("com.android.vending")) {
            new AsyncTask<Void, Boolean, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    // The HTTP request runs in the background, and the flag is written afterwards
                    // on the main thread, so a read of "app_live" right after checkAppLive returns
                    // may still see the old value.
                    return isAppLiveOnPlayStore(context.getPackageName());
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    if (aBoolean) {
                        AppConfig.getInstance(context).putBoolean("app_live", true);
                    } else {
                        //REMOVED APP
                        AppConfig.getInstance(context).putBoolean("app_live", false);
                        LogUtils.log("#App Removed");
                    }
                }
            }.execute();

        } else {
            // NON PlayStore Install
            AppConfig.getInstance(context).putBoolean("app_live", false);
            LogUtils.log("#NON GOOGLE PLAY INSTALL =====");
            Bundle params = new Bundle();
            // installer may be null here and is then logged as a null source.
            params.putString("source", installer);
            LogUtils.logEvent(context, "NON_GOOGLE_PLAY", params);
            OneSignal.sendTag("install_source", "apk_install");
        }


    }

    public static boolean isAppLiveOnPlayStore(String packageName) {
        try {
            URL url = new URL("https://play.google.com/store/apps/details?id=" + packageName);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            int resCode = urlConnection.getResponseCode();
            urlConnection.disconnect();
            // Only HTTP 200 counts as live; any other code or any exception gives false. It makes
            // a network call and must run off the main thread, as checkAppLive does.
            return resCode == HttpsURLConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void goToPlayStore(Context context, String link) {

        String marketUri = "https://play.google.com/store/apps/details?id=";
        String packageName;
        // The link is either a full store URL or a bare package name. "com.example.game" gives the
        // web URL with "id=com.example.game", and a store URL without "id=" falls back to this
        // app's package.
        if (link.contains("play.google.com")) {
            marketUri = link;
            String[] parts = link.split("id=");
            packageName = parts.length > 1 ? parts[1] : null;
        } else {
            packageName = link;
            marketUri += link;
        }

        if (packageName == null) {
            packageName = context.getPackageName();
        }

        try {
            // The Play Store's own URL handler is tried first; without that app a generic market:
            // view is used. If no activity can take it, the web URL is opened instead.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
            if (intent != null) {
                intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                intent.setData(Uri.parse("market://details?id=" + packageName));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        }
    }

    public static boolean checkMethodExists(Class aClass, String methodName) {
        // Only methods declared on this class are checked, not inherited ones; any overload with
        // the name counts.
        Method[] methods = aClass.getDeclaredMethods();
        boolean exists = false;
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    public static boolean checkDeny(Context context, String countryList) {
        if (countryList == null) return false;
        AppConfig appConfig = AppConfig.getInstance(context);
        // The configured country wins, and the SIM country is used only when none is configured.
        String country = appConfig.getCountry();
        if (country == null) {
            country = DeviceUtils.getInstance(context).getSimCountry();
        }
        // Accepts "us|VN", split on "|", or a JSON array such as ["us","vn"]; matching ignores
        // case. A list in any other form matches nothing.
        if (countryList.contains("|")) {
            String[] countries = countryList.split("\\|");
            for (String c : countries) {
                if (c.toLowerCase().equals(country.toLowerCase())) {
                    return true;
                }
            }
        } else {
            try {
                final JSONArray countries = new JSONArray(countryList);
                for (int i = 0; i < countries.length(); i++) {
                    final String s = countries.getString(i);
                    if (s.toLowerCase().equals(country.toLowerCase())) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static String loadJSONFromAsset(Context context, String jsonFileName) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(jsonFileName);
            // The whole asset is read in one call, sized by available(), and decoded as UTF-8; an
            // IOException gives null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
}
