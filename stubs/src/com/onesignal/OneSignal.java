/*
 * Stand-in for the OneSignal Android SDK 4.x (com.onesignal:OneSignal), holding only the calls
 * MyOneSignal makes, under the SDK's own names. The real SDK registers the device for push
 * through Firebase Cloud Messaging, i.e. Google's servers, which this host cannot reach, and two
 * of its dependencies (firebase-messaging 19.0.0, androidx.work work-runtime 2.1.0) are not served
 * by the registry here. This class keeps the context and app id it is given, as the SDK does, and
 * registers nothing.
 */
package com.onesignal;

import android.content.Context;

public class OneSignal {
    static Context appContext;
    static String appId;

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }
}
