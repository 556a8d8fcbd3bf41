package app.callback;

/**
 * Told when an article's audio download ends, whether it succeeded or not, so the row or screen
 * that started it can redraw its audio controls.
 */
public interface ArticleCallback {
    void onDownloadFinished();
}
