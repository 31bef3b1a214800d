package com.facebook.adx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.facebook.adx.commons.ApiCaller;
import com.facebook.adx.commons.BitmapUtils;
import com.facebook.adx.commons.Convert;
import com.facebook.adx.commons.ResourceUtils;
import com.facebook.adx.commons.ShortcutUtils;
import com.facebook.adx.commons.ToolUtils;
import com.facebook.adx.ui.ImageViewAnimation;
import com.obbetra.pdf.reader.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The SDK's helpers for other code. */
public class HelpersTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> shortcutBroadcasts() {
        // Keeps only install-shortcut broadcasts.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction()))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void shortcutsAreRequestedOncePerIdWithTheirIcon() throws Exception {
        // A 4 x 4 PNG is read through a file URI, so no network is needed.
        File icon = new File(app.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            BitmapUtils.createBitmapFromColor(Color.BLUE, 4, 4).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = icon.toURI().toString();
        ShortcutUtils.createShortcutUrl(app, "Docs", "desc", url);
        // The same name a second time sends nothing, so only two broadcasts are expected.
        ShortcutUtils.createShortcutUrl(app, "Docs", "desc", url);
        ShortcutUtils.createShortcutActivity(app, "Reader", url, "com.obbetra.pdf.reader", "com.obbetra.pdf.reader.activity.MainActivity");
        List<Intent> sent = shortcutBroadcasts();
        assertEquals(2, sent.size());
        assertEquals("Docs", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The icon keeps its 4-pixel width.
        assertEquals(4, ((Bitmap) sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
        Intent target = sent.get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.obbetra.pdf.reader.activity.MainActivity", target.getComponent().getClassName());
    }

    /** Whether the shown frame changes within the window that starts after the wait. */
    private static boolean changesWithin(ImageViewAnimation animation, long waitMillis, long windowMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        Bitmap shown = ((BitmapDrawable) animation.getDrawable()).getBitmap();
        // Polls every 50 ms; a 300 ms window means six polls.
        for (long waited = 0; waited < windowMillis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Frames are distinct Bitmap objects, so a reference check is enough to see a switch.
            if (shown != ((BitmapDrawable) animation.getDrawable()).getBitmap()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void animationCyclesItsFramesAndStopsAfterTheRepeats() {
        ImageViewAnimation animation = new ImageViewAnimation(app);
        Bitmap[] frames = {BitmapUtils.createBitmapFromColor(Color.RED, 1, 1), BitmapUtils.createBitmapFromColor(Color.GREEN, 1, 1)};
        animation.addImages(frames);
        animation.setInterval(100);
        animation.setRepeat(1);
        animation.launchAnimation();
        // Two frames at 100 ms with one repeat are finished well within a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(animation.stopRunnable);

        // a delay pauses the loop at each wrap and then resumes it, but not past the repeats
        ImageViewAnimation paused = new ImageViewAnimation(app);
        paused.addImages(frames);
        paused.setInterval(100);
        paused.setDelay(50);
        paused.launchAnimation();
        // With a delay and no repeat set, frames are still changing after a second.
        assertTrue(changesWithin(paused, 1000, 300));
        paused.setRepeat(1);
        // Setting one repeat after the loop has passed it stops further changes.
        assertFalse(changesWithin(paused, 1000, 300));

        ImageViewAnimation single = new ImageViewAnimation(app);
        single.addImage(frames[0]);
        single.launchAnimation();
        assertEquals(View.VISIBLE, single.getVisibility());
        ImageViewAnimation none = new ImageViewAnimation(app);
        none.launchAnimation();
        // A single frame stays visible; no frames hides the view.
        assertEquals(View.GONE, none.getVisibility());
    }

    @Test
    public void appSuggestionsComeDecryptedFromTheServerAndTheHiddenHostFails() {
        server.setSuggestions("[{\"package\":\"org.example\"}]");
        assertEquals("[{\"package\":\"org.example\"}]", ApiCaller.loadAppsForSuggest("country=US").toBlocking().first());
        // The last recorded request shows the path and the country that were sent.
        Map<String, String> asked = server.received.get(server.received.size() - 1);
        assertEquals("/v2/", asked.get("path"));
        assertEquals("US", asked.get("country"));
        try {
            // This request must fail under test.
            ApiCaller.loadApps().toBlocking().first();
            fail("the hidden host cannot be reached");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void smallHelpersDoWhatTheirNamesSay() {
        assertEquals(1, BitmapUtils.getDefaultBlankIcon().getWidth());
        assertEquals(Color.RED, BitmapUtils.createBitmapFromColor(Color.RED, 2, 2).getPixel(1, 1));
        float density = app.getResources().getDisplayMetrics().density;
        // Rounds half up: 10 dp at density 1.75 is 17.5, which gives 18.
        assertEquals((int) (10 * density + 0.5f), Convert.dpToPx(app, 10));
        assertEquals("PDF Reader", ResourceUtils.getStringResourceByName(app, "app_name"));
        // A missing string gives "", but a missing asset gives null.
        assertEquals("", ResourceUtils.getStringResourceByName(app, "no_such_string"));
        assertNull(ToolUtils.loadJSONFromAsset(app, "no_such.json"));
        // A resource packaged inside the PDFBox library is found as an asset.
        assertTrue(ToolUtils.isAssetExists(app, "com/tom_roush/pdfbox/resources/glyphlist/glyphlist.txt"));
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ToolUtils.goToPlayStore(activity, "https://play.google.com/store/apps/details?id=org.example");
        // A details link becomes a market link with the same id.
        assertEquals("market://details?id=org.example", shadowOf(activity).getNextStartedActivity().getData().toString());
        // a store link without an id goes to this app's page
        ToolUtils.goToPlayStore(activity, "https://play.google.com/store/apps");
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getData().toString());
        // with no store app, the link given opens in the browser as it is
        String link = "https://play.google.com/store/apps/details?id=org.example";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        // With activity checks on, starting an intent that nothing resolves fails, so only the
        // registered browser intent can start.
        shadowOf(app).checkActivities(true);
        ToolUtils.goToPlayStore(activity, link);
        shadowOf(app).checkActivities(false);
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}
