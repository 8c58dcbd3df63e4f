/*
 * Posts a ready-built Notification taken from the intent's "notification" extra under the id in
 * "notification-id", or 0 when that extra is absent; the sender of the broadcast builds the
 * notification. A NullPointerException raised here is logged instead of escaping the receiver.
 */
package com.telvenia.radioxdevel;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

public class PlanningNotificationPublisher extends BroadcastReceiver {
    private static final String TAG = PlanningNotificationPublisher.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            Notification notification = intent.getParcelableExtra("notification");
            notificationManager.notify(intent.getIntExtra("notification-id", 0), notification);
        }
        catch (NullPointerException exception) {
            Log.e(TAG, exception.toString());
        }
    }
}
