/*
 * Builds and posts a system notification from a NotificationModel, and cancels one by id.
 * appNotification fills in defaults on the model, asks createIntent for the tap target, creates
 * the channel on API 26 and later, and then picks at most one rich style. A big picture or an icon
 * is loaded off the main thread and posted from the callback on the main thread, after the method
 * has returned; otherwise the notification is posted at once. createIntent changes the model it is
 * given, so the model's link, package and class may differ after a call.
 */
package com.facebook.adx.commons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.facebook.adx.feedback.FeedbackActivity;
import com.facebook.adx.notify.NotificationModel;
import com.facebook.adx.webview.Playgame;
import com.facebook.adx.webview.Webview;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NotificationUtils {

    /**
     * Posting and channel creation both go through this manager; it is fetched again in
     * appNotification if it is null.
     */
    private Context context;
    private NotificationManager nm;

    public NotificationUtils(Context context) {
        this.context = context;
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void appNotification(final NotificationModel notify) {
        // Channel ID is the name with spaces turned into underscores, so the default name "DEFAULT
        // CHANNEL" gives the ID "DEFAULT_CHANNEL".
        String channelName = notify.getChannel() != null ? notify.getChannel() : "DEFAULT CHANNEL";
        String channelID = channelName.replace(" ", "_");
        // The id is the notification's identity for notify and cancel, so every model without an
        // id shares 1001, and each new one replaces the last one shown.
        if (notify.getId() == null) {
            notify.setId(1001);
        }

        // Setting a non-null value here lets the Boolean be unboxed safely further down.
        if (notify.getVibirate() == null) {
            notify.setVibirate(false);
        }

        // A new request code on each call keeps each notification's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one. The long is
        // narrowed to int and may be negative, which is allowed.
        int requestID = (int) System.currentTimeMillis();
        // This value only becomes the channel importance on API 26 and later; the older branch
        // always uses PRIORITY_HIGH.
        int priority = NotificationManager.IMPORTANCE_HIGH;
        if (notify.getPriority() != null) {
            priority = notify.getPriority();
        }
        if (nm == null)
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = createIntent(notify);
        final NotificationCompat.Builder notificationBuilder;

        // A channel is created only the first time its ID is seen, so the first model for an ID
        // fixes its description, importance and vibration, and later models with the same channel
        // name cannot change them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (nm.getNotificationChannel(channelID) == null) {
                NotificationChannel channel = new NotificationChannel(channelID, channelName, priority);
                channel.setDescription(notify.getDescription());
                // Configure the notification channel.
                channel.enableVibration(notify.getVibirate());
                channel.setLightColor(Color.GREEN);
                if (notify.getVibirate()) {
                    // Vibration pattern values alternate between off and on durations in
                    // milliseconds, starting with a wait.
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                }

                nm.createNotificationChannel(channel);
            }

            notificationBuilder = new NotificationCompat.Builder(context, channelID);
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentTitle(notify.getTitle()).setSmallIcon(android.R.drawable.ic_menu_info_details)
                    .setContentText(notify.getDescription())
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(notify.getTitle());
        } else {
            // Before API 26 there are no channels, so the builder takes no channel ID, and the
            // priority on the builder decides how prominently the notification is shown.
            notificationBuilder = new NotificationCompat.Builder(context);
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentTitle(notify.getTitle()).setSmallIcon(android.R.drawable.ic_menu_info_details)
                    .setContentText(notify.getDescription())
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(notify.getTitle())
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Set by the two image branches, whose callbacks post the notification themselves; this
        // keeps it from being shown before the image arrives.
        Boolean notifiedAsync = false;

        // Only one branch runs: a big picture wins over a long description, which wins over an
        // icon link.
        if (notify.getBigPicture() != null) {
            notifiedAsync = true;
            // The image is loaded on a new thread and the result is delivered on the main thread.
            // The builder and manager are captured and used after appNotification has returned.
            BitmapUtils.loadBitmapFromUrl(notify.getBigPicture())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Bitmap>() {
                        @Override
                        public void call(Bitmap bitmap) {
                            // Both the success and the error callback post with the same id, so
                            // the notification appears whether or not the image loads.
                            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                            nm.notify(notify.getId(), notificationBuilder.build());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Without its picture the notification is still shown
                            nm.notify(notify.getId(), notificationBuilder.build());
                        }
                    });
        } else if (notify.getLongDescription() != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notify.getLongDescription()));
        } else if (notify.getIconLink() != null) {
            notifiedAsync = true;
            BitmapUtils.loadBitmapFromUrl(notify.getIconLink())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Action1<Bitmap>() {
                                @Override
                                public void call(Bitmap bitmap) {
                                    notificationBuilder.setLargeIcon(bitmap);
                                    nm.notify(notify.getId(), notificationBuilder.build());
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // A failed icon load still sets a large icon, the blank
                                    // default, so the layout is the same as with a loaded icon.
                                    notificationBuilder.setLargeIcon(BitmapUtils.getDefaultBlankIcon());
                                    nm.notify(notify.getId(), notificationBuilder.build());
                                }
                            }
                    );
        }


        if (!notifiedAsync)
            nm.notify(notify.getId(), notificationBuilder.build());
    }

    /** The intent that a tap on the notification of this model starts. */
    public Intent createIntent(NotificationModel notify) {
        Intent notificationIntent;
        // "rate" turns into a store page link for the model's package and is marked as outside the
        // app, so the link branch below opens it with ACTION_VIEW.
        if (notify.getClassName() != null && notify.getClassName().equals("rate")) {
            notify.setLink("https://play.google.com/store/apps/details?id=" + notify.getPackageName());
            notify.setOutSideApp(true);
        }
        // A link takes precedence over a class name. "game" opens Playgame and a link outside the
        // app opens a generic view intent. Any other link opens Webview, and both in-app screens
        // get the link as the "url" extra.
        if (notify.getLink() != null) {
            if ("game".equals(notify.getClassName())) {
                notificationIntent = new Intent(context, Playgame.class);
                notificationIntent.putExtra("url", notify.getLink());
            } else if (notify.getOutSideApp()) {
                notificationIntent = new Intent(Intent.ACTION_VIEW);
                notificationIntent.setData(Uri.parse(notify.getLink()));
            } else {
                notificationIntent = new Intent(context, Webview.class);
                notificationIntent.putExtra("url", notify.getLink());
            }
        } else {
            // With no link, a class name gives an explicit component in the given package, or in
            // this app's package if none is set; the alias "feedback" maps to FeedbackActivity.
            // With no class name either, the package's launcher intent is used.
            notificationIntent = new Intent();
            if (notify.getClassName() != null) {

                if (notify.getPackageName() == null) {
                    notify.setPackageName(context.getPackageName());
                }
                if (notify.getClassName().equals("feedback")) {
                    notify.setClassName(FeedbackActivity.class.getName());
                }

                notificationIntent.setComponent(new ComponentName(notify.getPackageName(), notify.getClassName()));

            } else {
                notificationIntent = context.getPackageManager().getLaunchIntentForPackage(notify.getPackageName());
            }
        }

        // Meta of the form "key@value" becomes one extra: "tab@news" puts "news" under "tab", and
        // only the first two parts of the split are read. Meta without "@" is put under "meta".
        if (notify.getMeta() != null) {
            if (notify.getMeta().contains("@")) {
                String[] metaArr = notify.getMeta().split("@");
                notificationIntent.putExtra(metaArr[0], metaArr[1]);
            } else {
                notificationIntent.putExtra("meta", notify.getMeta());
            }
        }

        if (notify.getLink() != null) {
            notificationIntent.putExtra("url", notify.getLink());
        }
        // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already in the task instead
        // of stacking a new one, and NEW_TASK lets it start from outside an activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return notificationIntent;
    }

    private void createNotificationChannelDefault() {
        this.createNotificationChannel("notification_channel_default", "Default");
    }

    private void createNotificationChannel(String id, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with badge and lights; on versions before API 26 the method does
            // nothing.
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(true);
            channel.enableLights(true);
            nm.createNotificationChannel(channel);
        }
    }

    public static void removeNotification(Context context, int id) {
        // Cancels whatever notification was posted with this id, such as 1001 for models that had
        // none.
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }
}
