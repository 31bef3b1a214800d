package com.facebook.adx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.onesignal.InappMessageOpenHandler;
import com.facebook.adx.onesignal.NotificationOpenHandler;
import com.obbetra.pdf.reader.AppHost;
import com.obbetra.pdf.reader.AppTest;
import com.onesignal.OneSignal;
import com.parse.ParseUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

/** The Application starts the SDK, which fetches its config and wires its services. */
public class SdkStartTest extends AppTest {

    @BeforeClass
    public static void configure() {
        // Set in @BeforeClass so the config is in place before the app's start fetches it.
        server.setConfig("{\"onesignal_id\":\"os-app\",\"firebase_sender_id\":\"1234\",\"app_id\":\"pdf\"}");
    }

    @Test
    public void appStartFetchesConfigThenALaterStartStartsPushSignInAndTokenSending() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.getInstance(app);
        assertTrue(AppHost.waitFor(() -> "os-app".equals(config.getOneSignalId()) && server.received("log_install").size() == 1, 10000));
        assertEquals(1, server.received("update_config").size());
        assertEquals("/log/install", server.received("log_install").get(0).get("path"));
        assertTrue(config.getInstallTime() > 0 && config.getLastOpenTime() > 0);
        assertTrue(OneSignal.notificationOpenedHandler instanceof NotificationOpenHandler);
        assertTrue(OneSignal.inAppMessageClickHandler instanceof InappMessageOpenHandler);
        // Either log line is accepted; which one appears depends on how the API connection fails.
        assertTrue(ShadowLog.getLogsForTag("AdxSdk").stream().anyMatch(log -> log.msg.startsWith("Connection couldn't")
                || log.msg.startsWith("API not available")));

        // the push service starts on a start that has the stored config
        Base.getInstance(app).init();
        // The push app id and the sender id must both come from the stored config ("os-app",
        // "1234").
        assertTrue(AppHost.waitFor(() -> "os-app".equals(OneSignal.appId), 10000));
        assertEquals("1234", OneSignal.senderId);
        AppHost.settle(500);
        // Advances the main looper by 6 seconds, so tasks posted with a delay can run; the
        // gcm_register report waits on them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(AppHost.waitFor(() -> !server.received("gcm_register").isEmpty(), 10000));
        Map<String, String> register = server.received("gcm_register").get(0);
        assertEquals(OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getPushToken(), register.get("client_id"));
        // A user with no purchase is reported as "free".
        assertEquals("free", register.get("user_type"));
        assertNotNull(ParseUser.getCurrentUser());
        assertEquals(config.getUserId(), ParseUser.getCurrentUser().getUsername());
        // the user id alone does not log in as the user
        ParseUser[] loggedIn = {ParseUser.getCurrentUser()};
        ParseUser.logInInBackground(config.getUserId(), config.getUserId(), (me, e) -> loggedIn[0] = me);
        assertNull(loggedIn[0]);
    }
}
