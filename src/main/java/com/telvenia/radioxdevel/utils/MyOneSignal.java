package com.telvenia.radioxdevel.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.onesignal.OneSignal;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

/**
 * Starts OneSignal push with the channel's OneSignal app id, and tells the settings screen
 * whether push was started and whether the app may show notifications.
 */
public class MyOneSignal {
    /**
     * Static, so it stays true for the process once any instance has started push. Nothing resets
     * it.
     */
    private static boolean appInitialized = false;

    private final Context context;

    public MyOneSignal(Context context) {
        this.context = context;
    }

    /**
     * A channel without a OneSignal app id leaves push off.
     */
    public void init() {
        String appId = RadioTelveniaApplication.getRadioResult().getOneSignalAppId();
        if (appId != null) {
            OneSignal.initWithContext(context);
            OneSignal.setAppId(appId);
            appInitialized = true;
        }
    }

    public static boolean isPermissionGranted() {
        // This reads the system notification switch for the app, whether or not push was started.
        return NotificationManagerCompat.from(RadioTelveniaApplication.getInstance()).areNotificationsEnabled();
    }

    public static boolean isAppInitialized() {
        return appInitialized;
    }
}
