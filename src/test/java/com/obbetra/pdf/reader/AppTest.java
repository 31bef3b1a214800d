package com.obbetra.pdf.reader;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import sdkserver.SdkServer;

/**
 * Base of the app's tests: the real Application starts the SDK against the server's stand-in, and
 * the process-wide singletons are dropped after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Static, so one server serves every test class run in this JVM; it is started only once.
     */
    protected static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = AppHost.startServer("{}");
        }
        // Each class starts again from an empty config, whatever an earlier class set.
        server.setConfig("{}");
    }

    @After
    public void dropSingletons() throws Exception {
        // the SDK's start thread registers its push handlers last: let it finish first
        AppHost.waitFor(() -> com.onesignal.OneSignal.notificationOpenedHandler != null, 10000);
        AppHost.settle(50);
        // These statics hold the instances; once nulled, the next Application start builds them
        // anew.
        clear("com.facebook.adx.Base", "sBase");
        clear("com.facebook.adx.BaseDb", "sBaseDb");
        clear("com.facebook.adx.commons.AppConfig", "sAppConfig");
        clear("com.facebook.adx.commons.SdkPreference", "sInstance");
        clear("com.facebook.adx.commons.DeviceUtils", "sInstance");
        clear("com.obbetra.pdf.reader.DAO.UserRoomDatabase", "INSTANCE");
        com.onesignal.OneSignal.reset();
        com.parse.ParseUser.reset();
        com.android.vending.billing.PlayBilling.reset();
        // Each test then sees only the requests it caused.
        server.received.clear();
    }

    /**
     * Fails the test if the class or the field is not found.
     */
    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }
}
