package app.playback;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Receives the player's state changes and the end of a track.
 */
public abstract class PlaybackCallback {

    public abstract void onPlaybackStateChanged(PlaybackStateCompat state);

    public void onPlaybackCompleted() {
    }
}
