package listeners;

import com.google.android.exoplayer2.ExoPlaybackException;

/**
 * Told by ExoPlayerManager about its player's state changes and errors.
 */
public interface PlaybackListener {
    void onPlaybackStateChanged(int state);

    void onPlaybackError(ExoPlaybackException error);
}
