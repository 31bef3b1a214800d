package com.obbetra.pdf.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.obbetra.pdf.reader.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;

import sdkserver.SdkServer;

/**
 * Starts the app under Robolectric, as the README says:
 * mvn -q test -Dtest=StartApp -Dpdfs=FOLDER [-Dconfig='{"version":"99"}']
 * The PDFs of FOLDER go into the emulated external storage; the SDK server's stand-in answers the
 * SDK. Prints the activity shown, the texts on screen and what the server received, and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Its own server, apart from AppTest's, and stopped when the class ends.
     */
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // -Dconfig sets the server's config, or "{}" when not given.
        server = AppHost.startServer(System.getProperty("config", "{}"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("pdfs");
        // Without -Dpdfs the storage stays empty.
        if (folder != null) {
            AppHost.copyToStorage(new File(folder));
        }
        AppHost.settle(2000); // the SDK's start fetches its config before the user opens the app
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(3000);
        // the SDK signs in and sends its push token 5 s after start
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        AppHost.settle(2000);
        // Peek leaves the intent in place; it is null when nothing was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        System.out.println("Activity: " + activity.getClass().getSimpleName()
                + (next != null && next.getComponent() != null ? " (then started " + next.getComponent().getShortClassName() + ")" : ""));
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        AppHost.screenshot(activity, png);
        System.out.println("Screen: " + png.getAbsolutePath());
        // One line for each request the server got.
        for (Map<String, String> request : server.received) {
            System.out.println("Server received: " + request.get("path") + " " + request.get("action"));
        }
    }
}
