// Stand-in for Baidu push's PushNotificationBuilder (Baidu push SDK, not served by any package registry): only the setters the app calls; it keeps their values.
package com.baidu.android.pushservice;

public abstract class PushNotificationBuilder {

    protected int mNotificationFlags;
    protected int mNotificationDefaults;
    protected int mStatusbarIcon;

    public void setNotificationFlags(int flags) {
        mNotificationFlags = flags;
    }

    public void setNotificationDefaults(int defaults) {
        mNotificationDefaults = defaults;
    }

    public void setStatusbarIcon(int icon) {
        mStatusbarIcon = icon;
    }
}
