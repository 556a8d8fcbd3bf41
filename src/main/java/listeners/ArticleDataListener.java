package listeners;

import android.view.View;

/**
 * The article screen behind a CustomVideoView: it may claim a tap on the video screenshot (for
 * example to show the paywall) and is told when playback starts and ends.
 */
public interface ArticleDataListener {
    void onVideoEnded();

    boolean isVideoClickHandled(View view);

    void onVideoStarted();
}
