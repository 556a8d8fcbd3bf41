// Stand-in for Baidu push's BasicPushNotificationBuilder (Baidu push SDK, not served by any package registry): the SDK's default notification style.
package com.baidu.android.pushservice;

public class BasicPushNotificationBuilder extends PushNotificationBuilder {
}
