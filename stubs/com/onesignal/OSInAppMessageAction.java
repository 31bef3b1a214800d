/* Stand-in for the push service's in-app message click (see OneSignal). */
package com.onesignal;

public class OSInAppMessageAction {
    public final String clickName;
    public final String clickUrl;

    public OSInAppMessageAction(String clickName, String clickUrl) {
        this.clickName = clickName;
        this.clickUrl = clickUrl;
    }
}
