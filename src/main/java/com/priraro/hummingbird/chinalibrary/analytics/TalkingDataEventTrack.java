/*
 * Sends analytics events for app launch, login, registration and subscription changes to
 * TalkingData without blocking the caller. Each public method builds a separate task object from
 * this tracker and its arguments and hands it to the shared AsyncTask thread pool, then returns at
 * once. Because that pool runs tasks in parallel, events, including initialization, are not
 * guaranteed to complete in the order they were submitted. Callers reach the tracker through one
 * lazily created instance and may refer to the public event id constants.
 */
package com.priraro.hummingbird.chinalibrary.analytics;

import android.content.Context;
import android.os.AsyncTask;

public class TalkingDataEventTrack implements TalkingDataInterface {

    /**
     * The public constants are event ids that callers can use; the private ones are event names
     * kept inside this class.
     */
    public static final String EVENT_LOGIN_TALKING_DATA = "EVENT_ID_LOGIN";
    private static final String EVENT_NAME_LOGIN_TALKING_DATA = "EVENT_NAME_LOGIN_USER";
    public static final String EVENT_FIRST_LAUNCH_TALKING_DATA = "EVENT_ID_FIRST_LAUNCH";
    private static final String EVENT_NAME_FIRST_LAUNCH_TALKING_DATA = "EVENT_NAME_FIRST_LAUNCH";
    public static final String EVENT_SUBCRIPTION_INTIATED_TALKING_DATA = "EVENT_ID_SUBCRIPTION_INITIATED";
    private static final String EVENT_NAME_SUBSCRIPTION_INTIATE_COMPLETED_TALKING_DATA = "EVENT_NAME_SUBSCRIPTION_INTIATED";
    public static final String EVENT_SUBCRIPTION_FREE_TO_VOUCHER_TALKING_DATA = "EVENT_ID_SUBCRIPTION_FREE_TO_VOUCHER";
    private static final String EVENT_NAME_SUBSCRIPTION_FREE_TO_VOUCHER_TALKING_DATA = "EVENT_NAME_SUBSCRIPTION_FREE_TO_VOUCHER";
    public static final String EVENT_SUBCRIPTION_CANCELLED_TALKING_DATA = "EVENT_ID_SUBCRIPTION_CANCELLED";
    private static final String EVENT_NAME_SUBSCRIPTION_CANCELLED_TALKING_DATA = "EVENT_NAME_SUBSCRIPTION_CANCELLED";
    public static final String EVENT_SUBCRIPTION_COMPLETED_TALKING_DATA = "EVENT_ID_SUBCRIPTION_COMPLETED";
    private static final String EVENT_NAME_SUBSCRIPTION_COMPLETED_TALKING_DATA = "EVENT_NAME_SUBSCRIPTION_COMPLETED";
    private static final String EVENT_NAME_SUBSCRIPTION_FREE_TO_PAID_TALKING_DATA = "EVENT_NAME_SUBSCRIPTION_FREE_TO_PAID_USER";
    private static final String EVENT_NAME_SUBSCRIPTION_VOUCHER_TO_PAID_TALKING_DATA = "EVENT_NAME_SUBSCRIPTION_VOUCHER_TO_PAID";
    public static final String EVENT_SUBCRIPTION_NONSUB_TO_SUB_TALKING_DATA = "EVENT_ID_FREE_TO_PAID_USER";
    public static final String EVENT_SUBCRIPTION_VOUCHER_TO_PAID_TALKING_DATA = "EVENT_ID_SUBCRIPTION_VOUCHER_TO_PAID";

    /**
     * Shared by every caller of getInstance.
     */
    private static TalkingDataEventTrack sInstance;

    /**
     * Creates the tracker on the first call and returns that same object on every later call.
     */
    public static TalkingDataEventTrack getInstance() {
        if (sInstance == null) {
            sInstance = new TalkingDataEventTrack();
        }
        return sInstance;
    }

    // Each tracking call runs as a task on the shared thread pool
    @Override
    public void onSubscriptionIntiatetoPay(Context context,boolean hasSubscription, String productIdId, String credInfo, String title, String Duration) {
        new g(this, productIdId, title, Duration, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void sendTrackFirstLaunch(Context context, String date) {
        // The date string is passed through unchanged; its format is whatever the caller supplies.
        new c_2(this, date, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void sendTrackFreeToPaid(Context context,boolean hasSubscription) {
        new h(this, hasSubscription, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void sendTrackFreeToVoucherSubscription(Context context) {
        new j(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void sendTrackLogin(Context context, boolean isIssues, String source, boolean isForced, String loginStatus) {
        new e_2(this, isIssues, loginStatus, isForced, source, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void sendTrackSubscriptionCancelled(Context context, boolean iLoggedIn, String credId) {
        new i(this, iLoggedIn, credId, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void sendTrackUserRegistered(Context context, String tagValue, boolean iLoggedIn, String credId) {
        // This task is built without the context, unlike most of the others.
        new d_2(this, iLoggedIn, tagValue, credId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void sendTrackVoucherToPaid(Context context) {
        new a_2(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void subscriptionCompleted(Context context,boolean existingSubscription) {
        new f(this, existingSubscription, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void talkingDataAnalyticsInit(Context context,String talkingDataAnalyticsId, String talkingDataStoreId) {
        // Initialization goes through the same parallel pool as the events, so it is not
        // guaranteed to finish before a tracking task submitted right after it.
        new b_2(this, context, talkingDataAnalyticsId, talkingDataStoreId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
