package app.playback;

import android.support.v4.media.MediaMetadataCompat;

/**
 * The player the audio service drives through its media session.
 */
public abstract class BasePlayback {

    /** Starts playing the track the metadata names (its media URI is the local file). */
    public abstract void setSource(MediaMetadataCompat metadata);

    public abstract MediaMetadataCompat getMetadata();

    public abstract void pause();

    /** Plays the current track again from its start. */
    public abstract void restart();

    public abstract void seekTo(long position);

    public abstract void fastForward();

    public abstract void rewind();

    public abstract void setPlaybackSpeed(float speed);

    /** Repeats the track when it ends (the "media_looping" action). */
    public abstract void setShuffleMode(boolean looping);

    /** Stops playing and frees the player. */
    public abstract void release();
}
