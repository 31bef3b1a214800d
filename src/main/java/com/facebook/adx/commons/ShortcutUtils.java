/*
 * Asks the home screen for shortcuts through the legacy launcher broadcast, and converts bitmaps
 * to grayscale. Each shortcut kind records a flag in SdkPreference after sending, so later calls
 * with the same key do nothing.
 */
package com.facebook.adx.commons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;

public class ShortcutUtils {


    public static void createShortcutUrl(Context context, String name, String desc, String url) {
        // The key is the URL's hash code as text, so two URLs with the same hash share one flag.
        final String id = url.hashCode() + "";
        if (!SdkPreference.getInstance(context).isCreatedShortcutForApp(id)) {
            try {

                // The icon is fetched from the same URL the shortcut opens.
                Bitmap icon = BitmapUtils.getBitmapFromUrl(url);
                Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // Asks the launcher not to add a second copy of an existing shortcut.
                shortcutIntent.putExtra("duplicate", false);
                context.sendBroadcast(shortcutIntent);
                // The flag is set only if nothing above threw; after a failure a later call tries
                // again.
                SdkPreference.getInstance(context).setCreatedShortcutForApp(id);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static void createShortcutActivity(Context context, String name, String url, String packageName, String className) {
        // The key is the package alone, so only one shortcut per package is made, whatever the
        // class name. The URL is used only for the icon.
        if (!SdkPreference.getInstance(context).isCreatedShortcutForApp(packageName)) {

            Intent shortcutIntent = new Intent();
            shortcutIntent.setClassName(packageName, className);
            try {

                Bitmap icon = BitmapUtils.getBitmapFromUrl(url);
                Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                shortcut.putExtra("duplicate", false);
                context.sendBroadcast(shortcut);
                SdkPreference.getInstance(context).setCreatedShortcutForApp(packageName);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        // A new bitmap of the same size receives the result, and the original is left as it was.
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmpGrayscale.setHasAlpha(true);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps each color to its gray equivalent while keeping alpha.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

}
