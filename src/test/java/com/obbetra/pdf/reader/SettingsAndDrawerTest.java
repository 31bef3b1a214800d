package com.obbetra.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.obbetra.pdf.reader.activity.MainActivity;
import com.obbetra.pdf.reader.activity.PDFToolsActivity;
import com.obbetra.pdf.reader.activity.SettingActivity;
import com.obbetra.pdf.reader.ulti.ConstantSPKey;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, the drawer and leaving with back. */
public class SettingsAndDrawerTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences settings() {
        // The preferences the settings screen writes and the readers read.
        return context.getSharedPreferences(ConstantSPKey.ACTIVITY_SETTING_KEY, Context.MODE_PRIVATE);
    }

    @Test
    public void switchesPersistAndComeBackChecked() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each switch starts off, so one click turns it on.
        int[] switches = {R.id.switch_grid_mode, R.id.switch_swipe_mode, R.id.switch_scroll_mode, R.id.switch_zoom_mode};
        for (int id : switches) {
            activity.findViewById(id).performClick();
        }
        assertTrue(settings().getBoolean(ConstantSPKey.GRID_MODE, false));
        assertTrue(settings().getBoolean(ConstantSPKey.SWIPE_MODE, false));
        assertTrue(settings().getBoolean(ConstantSPKey.HORIZONTAL_SCROLL_MODE, false));
        assertTrue(settings().getBoolean(ConstantSPKey.HIDE_ZOOM_MODE, false));
        // A new screen must read the stored values back into the switches.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : switches) {
            assertTrue(((SwitchCompat) again.findViewById(id)).isChecked());
        }
    }

    @Test
    public void nightModeRecreatesWithTheDarkTheme() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        // The switch recreates the screen; controller.get() then returns the new instance.
        controller.get().findViewById(R.id.switch_night_mode).performClick();
        AppHost.settle(100);
        assertTrue(settings().getBoolean(ConstantSPKey.NIGHT_MODE, false));
        SettingActivity recreated = controller.get();
        assertTrue(recreated.getCurrentTheme());
        assertTrue(((SwitchCompat) recreated.findViewById(R.id.switch_night_mode)).isChecked());
    }

    @Test
    public void introTogglesVersionAndEmailAndEmailOpensAMailChooser() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View intro = activity.findViewById(R.id.intro);
        // The first tap shows the version and email; a second tap hides them again.
        intro.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.version).getVisibility());
        activity.findViewById(R.id.email).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto: URI the scheme-specific part is the address.
        assertEquals(context.getString(R.string.email), mail.getData().getSchemeSpecificPart());
        intro.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.email).getVisibility());
    }

    @Test
    public void drawerOpensSettingsToolsRateAndShare() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Runs the item's action as a tap on it would.
        nav.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.tool_pdf, 0);
        assertEquals(PDFToolsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.share, 0);
        // The share text goes inside a chooser.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=io.pdftool.pdf.reader"));

        // no store app: the market link fails and the browser link opens instead
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.browser", "org.browser.Main"));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.browser", "org.browser.Main"), web);
        // With this on, starting an intent that no activity handles throws, so the market link
        // fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.rate, 0);
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=io.pdftool.pdf.reader"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backTwiceWithinTwoSecondsGoesHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back only toasts and stays; the second comes before two seconds pass, since
        // the clock has not moved, and goes home.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }
}
