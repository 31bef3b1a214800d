package com.facebook.adx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.update.UpdateAppActivity;
import com.obbetra.pdf.reader.AppHost;
import com.obbetra.pdf.reader.AppTest;
import com.obbetra.pdf.reader.activity.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A config version above the app's opens the update prompt over the launcher. */
public class UpdatePromptTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppConfig config;

    @BeforeClass
    public static void configure() {
        // "99" is above the app's own version, so the launcher opens the prompt.
        // sameVersionOpensNothing overrides it with "1".
        server.setConfig("{\"version\":\"99\"}");
    }

    @Before
    public void awaitConfig() {
        config = AppConfig.getInstance(app);
        // Each test needs the fetched config stored before it opens any screen.
        assertTrue(AppHost.waitFor(() -> "99".equals(config.getString("version", null)), 10000));
    }

    private Intent launcherOpens() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 3 seconds; returns null when no activity was started.
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 3000);
        return shadowOf(app).getNextStartedActivity();
    }

    private Button button(UpdateAppActivity activity, String text) {
        // Tied to the layout: the content's first child, then that view's first child, whose third
        // child is the row of buttons. Reordering the layout breaks this lookup.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ViewGroup row = (ViewGroup) buttons.getChildAt(2);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((Button) row.getChildAt(i)).getText().toString().equals(text)) {
                return (Button) row.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void newerVersionOpensThePromptWhoseButtonsCloseOrUpdate() {
        Intent prompt = launcherOpens();
        assertEquals(UpdateAppActivity.class.getName(), prompt.getComponent().getClassName());
        UpdateAppActivity activity = Robolectric.buildActivity(UpdateAppActivity.class, prompt).setup().get();
        button(activity, "UPDATE").performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.obbetra.pdf.reader",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        button(activity, "NO, THANKS").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() {
        // With force_update set, UPDATE opens update_link instead of the store page.
        config.putBoolean("force_update", true);
        config.putString("update_link", "https://example.org/app");
        UpdateAppActivity activity = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Neither the outside tap nor back closes a forced prompt.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        button(activity, "UPDATE").performClick();
        assertEquals("https://example.org/app", shadowOf(activity).getNextStartedActivity().getData().toString());
        // Only asserts that a FINISH button exists; button() throws AssertionError otherwise.
        button(activity, "FINISH");
    }

    @Test
    public void tapOutsideClosesAnUnforcedPrompt() {
        UpdateAppActivity activity = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionOpensNothing() {
        // A config version equal to the app's opens nothing.
        config.putString("version", "1");
        assertNull(launcherOpens());
    }
}
