package com.facebook.adx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.facebook.adx.api.SdkApi;
import com.facebook.adx.commons.AdUtils;
import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.commons.Constant;
import com.facebook.adx.commons.DomainConfig;
import com.facebook.adx.commons.EncryptionUtils;
import com.facebook.adx.commons.TimeUtils;
import com.facebook.adx.commons.ToolUtils;
import com.obbetra.pdf.reader.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import sdkserver.SdkServer;

/** The rules that the SDK's config, targeting and protocol rest on. */
public class ConfigRulesTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AppConfig config(String json) throws Exception {
        // Each call reloads the instance from getInstance, so a later config replaces earlier
        // values.
        AppConfig config = AppConfig.getInstance(context);
        config.initWithConfig(new JSONObject(json), false);
        return config;
    }

    @Test
    public void remoteConfigIsStoredAsTextAndTypedGettersFollowThat() throws Exception {
        AppConfig config = config("{\"debug\":\"1\",\"dev_email\":\"a@b.c\",\"force_update\":true,\"per_thousand\":5}");
        assertTrue(config.getDebug());
        assertEquals("a@b.c", config.getEmail());
        // The number 5 reads back as "5", so values are stored as text.
        assertEquals("5", config.getString("per_thousand", null));
        assertEquals(5, config.getPerThousand());
        // a boolean stored as text reads as that boolean, every time
        assertTrue(config.isForceUpdate());
        // Read twice: reading does not change the stored value.
        assertTrue(config.isForceUpdate());
        assertFalse(config("{\"force_update\":false}").isForceUpdate());
        assertFalse(config.isNeedUpdate());
        // One millisecond past TIME_CACHE is enough to need an update.
        config.setLastUpdateConfig(System.currentTimeMillis() - AppConfig.TIME_CACHE - 1);
        assertTrue(config.isNeedUpdate());
    }

    @Test
    public void networkListHonoursCountryTargeting() throws Exception {
        config("{\"country_code\":\"US\"}");
        String list = "[{\"network\":\"a\"}]";
        // US is in the target list, so the list is returned. A target of only VN gives null.
        assertEquals(1, AdUtils.getNetworkList(context, "banner", "{\"target\":\"[\\\"US\\\",\\\"GB\\\"]\",\"network_list\":" + JSONObject.quote(list) + "}").length());
        assertNull(AdUtils.getNetworkList(context, "banner", "{\"target\":\"[\\\"VN\\\"]\",\"network_list\":" + JSONObject.quote(list) + "}"));
        // With no type, the string itself is parsed; text that is not JSON gives null.
        assertEquals(1, AdUtils.getNetworkList(context, null, list).length());
        assertNull(AdUtils.getNetworkList(context, null, "not json"));
        config("{\"ad_banner\":" + JSONObject.quote("[1,2]") + "}");
        // With "ad_banner" set, the type "BANNER" takes its two-entry list instead of the one
        // passed.
        assertEquals(2, AdUtils.getNetworkList(context, "BANNER", list).length());
    }

    @Test
    public void denyListMatchesTheCountryIgnoringCase() throws Exception {
        config("{\"country_code\":\"us\"}");
        // The lowercase "us" matches "US", in both the "|" form and the JSON array form.
        assertTrue(ToolUtils.checkDeny(context, "VN|US"));
        assertTrue(ToolUtils.checkDeny(context, "[\"GB\",\"US\"]"));
        assertFalse(ToolUtils.checkDeny(context, "VN|GB"));
        assertFalse(ToolUtils.checkDeny(context, null));
    }

    @Test
    public void pushSwitchDefaultsOnAndKeepsTheLastValue() {
        BaseDb db = BaseDb.getInstance(context);
        // A fresh database allows push.
        assertTrue(db.canPushNotification());
        db.setPushNotification(false);
        assertFalse(db.canPushNotification());
        db.setPushNotification(true);
        assertTrue(db.canPushNotification());
    }

    @Test
    public void daysBetweenCountsAcrossAYear() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        long start = new GregorianCalendar(2024, Calendar.DECEMBER, 30).getTimeInMillis();
        long end = new GregorianCalendar(2025, Calendar.JANUARY, 2).getTimeInMillis();
        // December 30 to January 2 counts 3 days. The reverse order gives 0, not a negative
        // number.
        assertEquals(3, TimeUtils.numDaysBetween(calendar, start, end));
        assertEquals(0, TimeUtils.numDaysBetween(calendar, end, start));
    }

    @Test
    public void protocolRoundTripsAndHiddenStringsStayHidden() throws Exception {
        String posted = EncryptionUtils.getPostDataStringEncrypt(Map.of("action", "x y&z"));
        String message = posted.substring("data=".length());
        // The body starts with "data=" and is form-encoded: a space becomes "+" and "&" becomes
        // "%26".
        assertEquals("action=x+y%26z", new String(new EncryptionUtils().decrypt(message)));
        // Changing the single character at index 40 must make decrypt throw.
        String tampered = (message.charAt(40) == '0' ? "1" : "0");
        try {
            new EncryptionUtils().decrypt(message.substring(0, 40) + tampered + message.substring(41));
            fail("a changed message must not decrypt");
        } catch (Exception expected) {
        }
        assertNull(Constant.API_DOMAIN);
        assertNull(ToolUtils.decode("03df2c81d874987e41a15b019b67db3c"));
    }

    @Test
    public void aServerThatIsDownOrRefusesEndsInAnError() throws Exception {
        SdkServer down = new SdkServer();
        // A stopped server no longer answers; toBlocking turns the failure into a
        // RuntimeException.
        down.stop();
        System.setProperty(DomainConfig.HOST_PROPERTY, down.host());
        try {
            SdkApi.requestWithAction(EncryptionUtils.getPostDataStringEncrypt(Map.of("action", "log_install"))).toBlocking().first();
            fail("no answer expected");
        } catch (RuntimeException expected) {
        } finally {
            // The host is restored so later requests reach the running server.
            System.setProperty(DomainConfig.HOST_PROPERTY, server.host());
        }
        // so does an answer other than 200, here to an action that the server does not know
        try {
            SdkApi.requestWithAction(EncryptionUtils.getPostDataStringEncrypt(Map.of("action", "no_such_action"))).toBlocking().first();
            fail("a refused request is no answer");
        } catch (RuntimeException expected) {
        }
    }
}
