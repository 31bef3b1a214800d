/*
 * Stand-in for the OneSignal push service, which is not on these machines. It keeps what the SDK
 * gives it (app ids, handlers, tags) and hands out a user id and push token after init; a run or
 * test delivers an opened notification or an in-app click to the registered handlers.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface InAppMessageClickHandler {
        void inAppMessageClicked(OSInAppMessageAction action);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static class Builder {
        private NotificationOpenedHandler openedHandler;
        private InAppMessageClickHandler clickHandler;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            inFocusDisplay = option;
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean filter) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setInAppMessageClickHandler(InAppMessageClickHandler handler) {
            clickHandler = handler;
            return this;
        }

        /** Registers this builder's handlers with the service. */
        public void init() {
            // Unlike the SDK's, this init() only registers the handlers and starts nothing.
            notificationOpenedHandler = openedHandler;
            inAppMessageClickHandler = clickHandler;
        }
    }

    public static class UserDevice {
        public String getUserId() {
            return userId;
        }
    }

    public static class SubscriptionStatus {
        public String getPushToken() {
            return pushToken;
        }
    }

    public static class PermissionSubscriptionState {
        public SubscriptionStatus getSubscriptionStatus() {
            return new SubscriptionStatus();
        }
    }

    public static String senderId;
    public static String appId;
    public static OSInFocusDisplayOption inFocusDisplay;
    public static LOG_LEVEL logLevel = LOG_LEVEL.WARN;
    public static NotificationOpenedHandler notificationOpenedHandler;
    public static InAppMessageClickHandler inAppMessageClickHandler;
    private static final Map<String, String> tags = new LinkedHashMap<>();
    private static Builder builder;
    private static String userId;
    private static String pushToken;

    /** Starts the service for the app: from now on the device has a user id and a push token. */
    public static synchronized void init(Context context, String googleProjectNumber, String oneSignalAppId) {
        senderId = googleProjectNumber;
        appId = oneSignalAppId;
        // Here the ids exist once init returns; the SDK gets them after registration, so they can
        // be null at first.
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            pushToken = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static synchronized Builder getCurrentOrNewInitBuilder() {
        if (builder == null) {
            builder = new Builder();
        }
        return builder;
    }

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        // The visual level is ignored; the SDK shows alerts at it.
        logLevel = logCatLevel;
    }

    public static void sendTag(String key, String value) {
        synchronized (tags) {
            tags.put(key, value);
        }
    }

    public static void sendTags(JSONObject values) {
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sendTag(key, values.optString(key));
        }
    }

    /** Hands a copy of the device's tags to the handler. */
    public static void getTags(GetTagsHandler handler) {
        JSONObject copy;
        synchronized (tags) {
            copy = new JSONObject(tags);
        }
        // Called on the caller's thread before getTags returns; the SDK calls back later from a
        // background thread.
        handler.tagsAvailable(copy);
    }

    public static UserDevice getUserDevice() {
        return new UserDevice();
    }

    public static PermissionSubscriptionState getPermissionSubscriptionState() {
        return new PermissionSubscriptionState();
    }

    /** Delivers the opening of a push with this data to the registered handler (for runs and tests). */
    public static void openNotification(JSONObject additionalData) {
        notificationOpenedHandler.notificationOpened(new OSNotificationOpenResult(additionalData));
    }

    /** Delivers a click on an in-app message to the registered handler (for runs and tests). */
    public static void clickInAppMessage(String clickName, String clickUrl) {
        inAppMessageClickHandler.inAppMessageClicked(new OSInAppMessageAction(clickName, clickUrl));
    }

    /** Forgets everything (for tests). */
    public static synchronized void reset() {
        senderId = appId = userId = pushToken = null;
        builder = null;
        notificationOpenedHandler = null;
        inAppMessageClickHandler = null;
        synchronized (tags) {
            tags.clear();
        }
    }
}
