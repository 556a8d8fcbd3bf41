/*
 * Wraps one download request as a Runnable so it can be run later, for example on an executor, and
 * passes it to the queue's process method.
 */
package app.download;

class QueueTask implements Runnable {
    final DownloadQueue queue;
    final DownloadRequest request;

    QueueTask(DownloadQueue queue, DownloadRequest request) {
        this.queue = queue;
        this.request = request;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.queue.process(this.request);
    }
}
