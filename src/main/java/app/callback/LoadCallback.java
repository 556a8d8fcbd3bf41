/*
 * Receives a load's lifecycle events: start, stop, cancel, error and completion.
 */
package app.callback;

public interface LoadCallback {
    void onStart();

    void onStop();

    void onCancel();

    void onError(Exception e);
    void onComplete();


}
