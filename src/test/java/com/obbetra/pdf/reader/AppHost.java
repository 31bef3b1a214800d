package com.obbetra.pdf.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.adx.commons.DomainConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import sdkserver.SdkServer;

/** The host's part for the start and the tests: server, storage, settling, screen reading. */
public final class AppHost {
    private AppHost() {
    }

    /** Starts the SDK server's stand-in, trusts it and points the SDK's hosts at it. */
    public static SdkServer startServer(String config) throws Exception {
        SdkServer server = new SdkServer();
        server.setConfig(config);
        // Replaces the JVM-wide default, so every HttpsURLConnection accepts the server's
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        // The SDK reads its host from this system property, so all its requests go to this server.
        System.setProperty(DomainConfig.HOST_PROPERTY, server.host());
        return server;
    }

    /** Copies the files of the folder into the emulated external storage. */
    public static void copyToStorage(File folder) throws IOException {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing or not a directory; nothing is copied
        // then.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subfolders are skipped, and a file with the same name in storage is overwritten.
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(), file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs the main looper and lets background work go on until the condition holds (or time is up). */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Each round runs the due main-looper tasks; background threads move on during the 20
            // ms sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked before the deadline, so it runs at least once even with a
            // zero timeout.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and reports the wait as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static void settle(long millis) {
        // The condition never holds, so this runs the looper for the full time.
        waitFor(() -> false, millis);
    }

    /** The texts of the shown text views under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws when the decor has zero width or height, as happens before layout.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getParentFile is null for a bare file name, which would throw here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
