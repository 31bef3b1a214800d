package com.facebook.adx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.commons.DeviceUtils;
import com.facebook.adx.feedback.FeedbackActivity;
import com.facebook.adx.webview.Playgame;
import com.facebook.adx.webview.Webview;
import com.obbetra.pdf.reader.AppHost;
import com.obbetra.pdf.reader.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** The web and game screens and the feedback link. */
public class WebScreensTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search; returns the first view of the type, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private <A extends Activity> A open(Class<A> screen, String url) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("url", url)).setup().get();
    }

    /** The screen's web view, which is in the layout before a page loads or after it finished. */
    private static WebView webView(Activity activity) throws Exception {
        // getDeclaredField looks only at the exact runtime class, so Webview and Playgame must
        // each declare webView themselves.
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(activity);
    }

    private static boolean follow(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void webviewLoadsItsUrlAndMapsTheMenuToTheGameHost() throws Exception {
        assertEquals("https://example.org/page", shadowOf(webView(open(Webview.class, "https://example.org/page"))).getLastLoadedUrl());
        // "menu" is not a URL; the screen maps it to the game host's menu path.
        assertTrue(shadowOf(webView(open(Webview.class, "menu"))).getLastLoadedUrl().endsWith("/api/app2/game/items/menu"));
        // app_id must be in the config before the screen opens. Then {app_id}, {build_model} and
        // {screen_size} become "pdf", Build.MODEL and the display resolution.
        AppConfig.getInstance(app).initWithConfig(new JSONObject("{\"app_id\":\"pdf\"}"), false);
        assertEquals("https://example.org/play?app=pdf&model=" + Build.MODEL + "&size=" + DeviceUtils.getInstance(app).getDisplayResolution(),
                shadowOf(webView(open(Webview.class, "https://example.org/play?app={app_id}&model={build_model}&size={screen_size}"))).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsTheErrorViewWhoseRetryLoadsAgain() throws Exception {
        // A null active network means offline. The screen then loads nothing (null last URL) and
        // shows the error text.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Webview activity = open(Webview.class, "https://example.org/page");
        assertEquals(null, shadowOf(webView(activity)).getLastLoadedUrl());
        View root = activity.getWindow().getDecorView();
        assertTrue(AppHost.texts(root).contains("Unable to load data, please check the connection and try again."));
        // The first Button under the root is taken to be the retry button.
        find(root, Button.class).performClick();
        assertEquals("https://example.org/page", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void aPageThatFailsKeepsTheRetryScreenWhenItFinishes() throws Exception {
        for (Class<? extends Activity> screen : java.util.List.of(Webview.class, Playgame.class)) {
            Activity activity = open(screen, "https://example.org/page");
            WebView view = webView(activity);
            // Reports error -2 and then lets the page finish; finishing must not hide the retry
            // screen.
            shadowOf(view).getWebViewClient().onReceivedError(view, -2, "unreachable", "https://example.org/page");
            shadowOf(view).getWebViewClient().onPageFinished(view, "https://example.org/page");
            assertTrue(AppHost.texts(activity.getWindow().getDecorView()).contains("Retry"));
        }
    }

    @Test
    public void specialLinksCloseTheScreenOrStartAPurchase() throws Exception {
        Webview activity = open(Webview.class, "https://example.org/page");
        WebView view = webView(activity);
        // true means the screen handles the link itself instead of the web view loading it.
        assertTrue(follow(view, "http://plain.example/"));
        // /sub/<sku> starts a purchase, which fails here with the default billing response.
        assertTrue(follow(view, "https://example.org/sub/com.obbetra.pdf.reader.monthly"));
        assertEquals("Something went wrong during processing, please try again!", ShadowToast.getTextOfLatestToast());
        // An ordinary https link returns false and loads in the view.
        assertFalse(follow(view, "https://example.org/next"));
        assertTrue(follow(view, "https://example.org/close"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backNeedsASecondPressWithinTwoSeconds() {
        Webview activity = open(Webview.class, "https://example.org/page");
        // The first press only shows the toast. The second, made at once here, falls within the
        // two seconds and closes the screen.
        activity.onBackPressed();
        assertEquals("Double press to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameScreenExposesToastsAndExitsOnItsLink() throws Exception {
        Playgame activity = open(Playgame.class, "https://games.example/1");
        WebView view = webView(activity);
        // The test holds the interface only as an Object, so makeToast is called by reflection.
        Object app = shadowOf(view).getJavascriptInterface("app");
        Method makeToast = app.getClass().getMethod("makeToast", String.class, boolean.class);
        makeToast.invoke(app, "Level up", false);
        assertEquals("Level up", ShadowToast.getTextOfLatestToast());
        assertTrue(follow(view, "https://games.example/exit_game"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackOpensTheWebScreenOnTheFeedbackUrl() {
        FeedbackActivity.launch(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Webview.class.getName(), intent.getComponent().getClassName());
        // Feedback opens the web screen, not a screen of its own.
        assertTrue(intent.getStringExtra("url").contains("/rest/customers/feedback/?device="));
    }
}
