package com.priraro.hummingbird;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric runs this in place of TEBApplication (the "Test" + application class name rule).
 * A new application is made for every test, while Firebase keeps its apps in statics: clear them
 * so that TEBApplication.onCreate can initialise Firebase again, as it does once per real process.
 */
public class TestTEBApplication extends TEBApplication {

    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        super.onCreate();
    }
}
