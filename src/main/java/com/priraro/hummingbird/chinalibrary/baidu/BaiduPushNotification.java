/*
 * Starts and stops Baidu push for the app and sets how its notifications look. initBaidu begins
 * push work with an API key and installs a default notification builder; unbindBaidu stops the
 * work started by the same PushManager.
 */
package com.priraro.hummingbird.chinalibrary.baidu;

import android.app.Notification;
import android.content.Context;

import com.baidu.android.pushservice.BasicPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushNotificationBuilder;

public class BaiduPushNotification {
    private Context context;
    private PushManager pushManager;

    public BaiduPushNotification(Context context) {
        this.context=context;
        pushManager = new PushManager();
    }

    public void initBaidu(String apiKey) {
        // The application context is used so the push service keeps no reference to an activity
        // passed in as context.
        pushManager.startWork(context.getApplicationContext(),
                0,
                apiKey);
        PushNotificationBuilder builder = new BasicPushNotificationBuilder();
        // Auto-cancel removes a notification once it is tapped; sound and vibration use the system
        // defaults.
        builder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        builder.setNotificationDefaults(Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE);
        // getIdentifier returns 0 if the package has no drawable named notification_icon.
        builder.setStatusbarIcon(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()));
        pushManager.setDefaultNotificationBuilder(context.getApplicationContext(), builder);
    }

    public void unbindBaidu() {
        pushManager.stopWork(context.getApplicationContext());
    }

}
