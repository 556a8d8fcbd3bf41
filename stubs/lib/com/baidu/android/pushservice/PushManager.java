// Stand-in for Baidu push's PushManager (Baidu push SDK, not served by any package registry): only the members the app calls; they do nothing, so no bind ever happens.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
    }

    public static void stopWork(Context context) {
    }

    public static void setDefaultNotificationBuilder(Context context, PushNotificationBuilder builder) {
    }
}
