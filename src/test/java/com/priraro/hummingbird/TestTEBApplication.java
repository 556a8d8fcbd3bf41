package com.priraro.hummingbird;

import android.provider.Settings;

import com.apptentive.android.sdk.ApptentiveInternal;
import com.google.firebase.FirebaseApp;

/**
 * Robolectric runs this in place of TEBApplication (the "Test" + application class name rule).
 * A new application is made for every test, while Firebase and Apptentive keep their instances in
 * statics: clear them so that TEBApplication.onCreate can initialise them again, as it does once
 * per real process. It also gives the device the Android id that every device has (Robolectric's
 * has none, and Apptentive does not start without one).
 */
public class TestTEBApplication extends TEBApplication {

    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        ApptentiveInternal.setInstance(null);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}
