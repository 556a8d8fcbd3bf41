/*
 * Fetches the paywall config for args[0] in the background when the network is available, then
 * calls the optional callback with onSubscriptionAdded(false, false). The callback fires after
 * every run, even when there was no network and nothing was fetched. A task built with the
 * no-argument constructor has no callback and reports nothing.
 */
package app.tasks;

import android.os.AsyncTask;

import com.priraro.hummingbird.NetworkBootReceiver;

import api.ApiClient;
import api.SubscriptionManager;

public class NetworkSyncTask extends AsyncTask<String, Void, Void> {

    private SubscriptionManager.AddSubscriptionListener callback;

    public NetworkSyncTask() {
        // default constructor
    }

    public NetworkSyncTask(SubscriptionManager.AddSubscriptionListener callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... args) {
        if (NetworkBootReceiver.isNetworkAvailable()) {
            ApiClient.fetchPaywallConfig(args[0]);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (null != callback) {
            callback.onSubscriptionAdded(false, false);
        }
    }
}
