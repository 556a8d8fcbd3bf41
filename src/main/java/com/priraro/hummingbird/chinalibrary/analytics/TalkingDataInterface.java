/*
 * Declares the analytics calls the app makes when it launches, when a user logs in or registers,
 * and when a subscription starts, changes, completes or is cancelled, plus one setup call.
 * TalkingDataEventTrack implements each of them by queueing a background task.
 */
package com.priraro.hummingbird.chinalibrary.analytics;

import android.content.Context;

public interface TalkingDataInterface {


    void onSubscriptionIntiatetoPay(Context context, boolean hasSubscription, String productIdId, String credInfo, String title, String Duration);

    void sendTrackFirstLaunch(Context context, String date);
    void sendTrackFreeToPaid(Context context, boolean hasSubscription);
    void sendTrackFreeToVoucherSubscription(Context context);
    void sendTrackLogin(Context context, boolean isIssues, String source, boolean isForced, String loginStatus);
    void sendTrackSubscriptionCancelled(Context context, boolean iLoggedIn, String credId);
    void sendTrackUserRegistered(Context context, String tagValue, boolean iLoggedIn, String credId);
    void sendTrackVoucherToPaid(Context context);

    void subscriptionCompleted(Context context, boolean existingSubscription);

    /**
     * Takes the TalkingData analytics id and store id needed to set up tracking.
     */
    void talkingDataAnalyticsInit(Context context, String talkingDataAnalyticsId, String talkingDataStoreId);



}
