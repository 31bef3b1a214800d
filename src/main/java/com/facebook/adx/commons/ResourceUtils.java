/*
 * Looks up app resources by name at run time, reads streams as text and converts dp to pixels.
 * Lookups that fail return null or an empty string instead of throwing.
 */
package com.facebook.adx.commons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceUtils {
    public static Drawable getDrawable(Context context, String drawableName){
        try {
            Resources res = context.getResources();
            // getIdentifier gives 0 for an unknown name, and getDrawable(0) then throws
            // NotFoundException, which becomes null.
            int iconId = res.getIdentifier(drawableName, "drawable", context.getPackageName());
            return res.getDrawable(iconId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static String readTextFileFromRaw(Context context, String name) {
        try {
            Resources res = context.getResources();
            int id = res.getIdentifier(name, "raw", context.getPackageName());
            // Any failure, including an unknown raw name, returns null.
            return ResourceUtils.readTextFile(res.openRawResource(id));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads in 1 KB chunks and decodes with the platform default charset. After an IOException the
     * bytes read so far are still returned.
     */
    public static String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {

        }
        return outputStream.toString();
    }

    public  static int dpToPx(Context context,int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.625 is
        // 7.875, plus 0.5 is 8.375, which gives 8.
        return (int) (dp * density + 0.5f);
    }

    public static String getStringResourceByName(Context context, String stringKey) {
        String packageName = context.getPackageName();
        String ret = "";
        try{
            int resId = context.getResources().getIdentifier(stringKey, "string", packageName);
            // If the name is not found, the error is logged and the result stays an empty string.
            ret = context.getString(resId);
        }catch (Exception e){
            LogUtils.log("Resource Not Found: " + stringKey);
            LogUtils.log(e);
        }
        return ret;
    }
}
