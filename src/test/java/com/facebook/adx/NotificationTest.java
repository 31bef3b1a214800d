package com.facebook.adx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.adx.commons.BitmapUtils;
import com.facebook.adx.commons.NotificationUtils;
import com.facebook.adx.feedback.FeedbackActivity;
import com.facebook.adx.notify.NotificationModel;
import com.facebook.adx.webview.Playgame;
import com.facebook.adx.webview.Webview;
import com.obbetra.pdf.reader.AppHost;
import com.obbetra.pdf.reader.AppTest;
import com.obbetra.pdf.reader.activity.MainActivity;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Notifications and where their taps lead; the push handlers. */
public class NotificationTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static NotificationModel model(String link, String className) {
        NotificationModel model = new NotificationModel();
        model.setTitle("Hello");
        model.setLink(link);
        model.setClassName(className);
        model.setPackageName("com.obbetra.pdf.reader");
        return model;
    }

    /**
     * Posting can finish after the call returns, so this waits up to 5 seconds for exactly one
     * notification. It then reads the first one even if the wait timed out, and fails with an
     * index error when none was posted.
     */
    private Notification posted() {
        AppHost.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1, 5000);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Writes an 8x8 red PNG into the cache and returns it as a file: URI, so icon loading runs
     * without the network. The width checks expect this 8.
     */
    private String pngUrl() throws Exception {
        File file = new File(app.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            BitmapUtils.createBitmapFromColor(Color.RED, 8, 8).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }

    @Test
    public void aLinkNotificationIsPostedAndItsTapOpensTheWebScreen() {
        NotificationModel model = model("https://example.org/news", null);
        // The meta "tab@2" turns into a "tab" extra of "2" on the tap intent.
        model.setMeta("tab@2");
        new NotificationUtils(app).appNotification(model);
        Notification notification = posted();
        assertEquals("DEFAULT_CHANNEL", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Webview.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://example.org/news", tap.getStringExtra("url"));
        assertEquals("2", tap.getStringExtra("tab"));
    }

    @Test
    public void tapsRouteByClassAndOutsideFlag() {
        NotificationUtils utils = new NotificationUtils(app);
        assertEquals(Playgame.class.getName(), utils.createIntent(model("https://g.example/1", "game")).getComponent().getClassName());
        NotificationModel outside = model("https://example.org", null);
        outside.setOutSideApp(true);
        // An outside-app link leaves through ACTION_VIEW instead of opening the web screen.
        assertEquals(Intent.ACTION_VIEW, utils.createIntent(outside).getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.obbetra.pdf.reader",
                utils.createIntent(model(null, "rate")).getData().toString());
        assertEquals(FeedbackActivity.class.getName(), utils.createIntent(model(null, "feedback")).getComponent().getClassName());
        // With no class and no link, the tap falls back to the main screen.
        assertEquals(MainActivity.class.getName(), utils.createIntent(model(null, null)).getComponent().getClassName());
        NotificationModel meta = model(null, MainActivity.class.getName());
        meta.setMeta("plain");
        assertEquals("plain", utils.createIntent(meta).getStringExtra("meta"));
    }

    @Test
    public void iconComesFromItsUrlOrIsBlankWhenThatFails() throws Exception {
        NotificationModel model = model("https://example.org", null);
        model.setIconLink(pngUrl());
        new NotificationUtils(app).appNotification(model);
        assertEquals(8, posted().getLargeIcon().loadDrawable(app).getIntrinsicWidth());

        // Needed because posted() waits for exactly one notification; the earlier one would make
        // the count 2 and stall the wait.
        manager.cancelAll();
        model.setIconLink("file:/no/such/icon.png");
        new NotificationUtils(app).appNotification(model);
        // A failed icon load still posts the notification, with a large icon 1 pixel wide.
        assertEquals(1, posted().getLargeIcon().loadDrawable(app).getIntrinsicWidth());
    }

    @Test
    public void bigPictureComesFromItsOwnUrlOrIsLeftOutWhenThatFails() throws Exception {
        NotificationModel model = model("https://example.org", null);
        model.setBigPicture(pngUrl());
        // The icon link fails on purpose, so a picture present here can only have come from the
        // big picture's own URL.
        model.setIconLink("file:/no/such/icon.png");
        new NotificationUtils(app).appNotification(model);
        assertNotNull(posted().extras.get(Notification.EXTRA_PICTURE));

        // a picture that cannot be had still leaves the notification, without it
        manager.cancelAll();
        model.setBigPicture("file:/no/such/picture.png");
        new NotificationUtils(app).appNotification(model);
        assertNull(posted().extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void openedPushAndInAppClickOpenTheirLinkOrTheApp() throws Exception {
        // The open handler is set during the app's start, so this waits for it before firing an
        // open.
        assertTrue(AppHost.waitFor(() -> OneSignal.notificationOpenedHandler != null, 5000));
        OneSignal.openNotification(new JSONObject().put("link", "https://example.org/promo"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Webview.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.org/promo", opened.getStringExtra("url"));

        // An in-app click with no link opens the main screen.
        OneSignal.clickInAppMessage("later", null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
