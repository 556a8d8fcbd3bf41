/*
 * Implements GoogleWrapper directly against Play Services and Firebase. It reads the advertising
 * id, builds the default FirebaseApp from string resources, and fetches the instance-id token to
 * pass to the application's subscription manager for push registration. The Firebase calls depend
 * on order, because the token request uses the default app that intializeFireBase creates.
 */
package com.priraro.hummingbird.play_services;

import android.content.Context;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;

import timber.log.Timber;

public class GoogleUtilityReflectionImpl implements GoogleWrapper {

    private static GoogleUtilityReflectionImpl instance;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static GoogleUtilityReflectionImpl getInstance(){
        if(instance == null){
            instance = new GoogleUtilityReflectionImpl();
        }

        return instance;
    }

    @Override
    public String getAdvertisingId(Context mContext) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {

        // IOException and the Play Services exceptions are not caught here and reach the caller
        // through the throws clause.
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);

        // return adInfo.getId() as fetched advertising_id
        return adInfo.getId();

    }

    @Override
    public void getFirebaseToken(final Context mContext) {

        // Runs asynchronously: the method returns at once, and the token arrives later in
        // onComplete, so no value comes back to the caller.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {

                        // On failure nothing is registered; the listener only logs and exits.
                        if (!task.isSuccessful()) {
                            Timber.i("getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        TEBApplication.getInstance().getSubscriptionManager().registerPushNotifications(token);
                    }
                });

    }


    @Override
    public void intializeFireBase(Context mContext) {

        // Every option is read from a string resource through the application instance rather than
        // through mContext, so changing these values means changing the resources.
        FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                .setProjectId(TEBApplication.getInstance().getResources().getString(R.string.project_id_str))
                .setApplicationId(TEBApplication.getInstance().getResources().getString(R.string.google_app_id_str))
                .setApiKey(TEBApplication.getInstance().getResources().getString(R.string.google_api_key_str))
                .setDatabaseUrl(TEBApplication.getInstance().getResources().getString(R.string.firebase_database_url_str))
                .setStorageBucket(TEBApplication.getInstance().getResources().getString(R.string.google_storage_bucket_str))
                .build();

        // Registers these options as the default Firebase app, which
        // FirebaseInstanceId.getInstance() later relies on in getFirebaseToken.
        FirebaseApp.initializeApp(mContext, firebaseOptions);

    }
}
