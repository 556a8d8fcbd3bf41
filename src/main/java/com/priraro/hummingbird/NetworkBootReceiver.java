package com.priraro.hummingbird;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the device's connectivity. isNetworkAvailable asks the system now; isConnected gives the
 * state this receiver last saw (connected until a change says otherwise).
 */
public class NetworkBootReceiver extends BroadcastReceiver {

    private static boolean connected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        connected = isNetworkAvailable();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) TEBApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return connected;
    }
}
