package app.callbacks;

/**
 * Told when the login screen goes away.
 */
public interface DismissListener {
    void onDismiss2();
}
