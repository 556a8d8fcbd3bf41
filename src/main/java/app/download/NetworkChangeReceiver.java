/*
 * Wraps each broadcast it receives in a NetworkEvent that carries this receiver and hands it to
 * the monitor's dispatcher. Broadcasts that arrive while the dispatcher is null are dropped.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NetworkChangeReceiver extends BroadcastReceiver {
    final NetworkMonitor monitor;

    NetworkChangeReceiver(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (this.monitor.dispatcher != null) {
            this.monitor.dispatcher.dispatch(new NetworkEvent(this));
        }
    }
}
