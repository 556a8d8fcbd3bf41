/*
 * Relays a task's outcome for one batch of items to the owning queue. Success and failure are each
 * logged first, then handed on with the same items and keepAlive flag this object was built with.
 */
package app.download;

import java.util.List;

class TaskCallbacks implements TaskListener {
    final DownloadQueue owner;
    final List items;
    final boolean keepAlive;

    TaskCallbacks(DownloadQueue owner, List items, boolean keepAlive) {
        this.owner = owner;
        this.items = items;
        this.keepAlive = keepAlive;
    }

    @Override // app.download.TaskListener
    public void onSuccess() {
        TaskLog.logSuccess();
        this.owner.handleSuccess(this.items, this.keepAlive, true);
    }

    @Override // app.download.TaskListener
    public void onFailure() {
        TaskLog.logFailure();
        this.owner.handleFailure(this.items, 1, this.keepAlive, true);
    }
}
