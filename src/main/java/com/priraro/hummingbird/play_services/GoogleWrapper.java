/*
 * Abstracts the Google services the app uses: an advertising-id lookup that can throw, an
 * asynchronous Firebase token fetch with no return value, and Firebase initialization, which has
 * to run before the token fetch.
 */
package com.priraro.hummingbird.play_services;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public interface GoogleWrapper {
    String getAdvertisingId(Context mContext) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException;
    void getFirebaseToken(Context mContext);
    void intializeFireBase(Context mContext);
}
