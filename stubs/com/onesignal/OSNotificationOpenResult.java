/* Stand-in for the push service's opened-notification result (see OneSignal). */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {
    /**
     * In the SDK this data sits under notification.payload, not on the result.
     */
    public final JSONObject additionalData;

    public OSNotificationOpenResult(JSONObject additionalData) {
        this.additionalData = additionalData;
    }
}
