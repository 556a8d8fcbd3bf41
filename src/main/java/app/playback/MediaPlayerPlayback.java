/*
 * Plays one track at a time through a single platform MediaPlayer for the audio service. setSource
 * either resumes the existing player, when the new metadata has the same media id, or releases it
 * and prepares a new one for the local file. Every change of state goes through report, which
 * records the state and sends a full PlaybackStateCompat to the callback. Speed is kept in the
 * shared MediaTrackHelper.playbackSpeed, and the looping flag is stored here so that a player
 * built later picks it up. Pause, restart, seek, fast forward and rewind do nothing while no
 * player exists.
 */
package app.playback;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Plays the current track's local file with the platform MediaPlayer and reports every state
 * change to the audio service.
 */
public class MediaPlayerPlayback extends BasePlayback {

    /** How far fast forward and rewind move, in milliseconds. */
    private static final int SKIP_MS = 15000;

    private final Context context;
    private final PlaybackCallback callback;
    private MediaPlayer player;
    private MediaMetadataCompat metadata;
    private boolean looping;
    private int state = PlaybackStateCompat.STATE_NONE;

    public MediaPlayerPlayback(Context context, PlaybackCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    public void setSource(MediaMetadataCompat newMetadata) {
        if (newMetadata == null) {
            return;
        }
        String mediaId = newMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // The same media id with a live player only resumes that player, so a paused track
        // continues from its position; a different id, or no player yet, replaces the player.
        boolean sameTrack = player != null && metadata != null
                && mediaId != null && mediaId.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        if (!sameTrack) {
            releasePlayer();
            metadata = newMetadata;
            player = new MediaPlayer();
            player.setOnCompletionListener(mp -> {
                callback.onPlaybackCompleted();
                report(PlaybackStateCompat.STATE_PAUSED);
            });
            // A seek ends after seekTo returns; the position is reported once it has.
            player.setOnSeekCompleteListener(mp -> report(state));
            try {
                player.setDataSource(newMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                // prepare blocks until the file is ready. A bad path or an unreadable file lands
                // in the catch, which frees the half-built player and reports STATE_ERROR, while
                // metadata already names the new track.
                player.prepare();
            } catch (Exception e) {
                releasePlayer();
                report(PlaybackStateCompat.STATE_ERROR);
                return;
            }
            // setShuffleMode may have run before this player existed, so the stored flag is
            // applied here.
            player.setLooping(looping);
        }
        // The speed is set before start so the track begins at the chosen rate.
        applySpeed();
        player.start();
        report(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    @Override
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            report(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void restart() {
        if (player != null) {
            player.seekTo(0);
            player.start();
            report(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void seekTo(long position) {
        if (player != null) {
            // Positions are in milliseconds. The new position reaches the callback only when the
            // seek-complete listener fires.
            player.seekTo((int) position);
        }
    }

    @Override
    public void fastForward() {
        if (player != null) {
            // Example: at 50,000 ms of a 60,000 ms track, this seeks to min(65,000, 60,000) =
            // 60,000.
            seekTo(Math.min(player.getCurrentPosition() + SKIP_MS, player.getDuration()));
        }
    }

    @Override
    public void rewind() {
        if (player != null) {
            // Example: at 10,000 ms, this seeks to max(-5,000, 0) = 0.
            seekTo(Math.max(player.getCurrentPosition() - SKIP_MS, 0));
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // The speed is stored even without a player, so the next applySpeed uses it.
        MediaTrackHelper.playbackSpeed = speed;
        if (player != null) {
            applySpeed();
            // This re-sends the unchanged state so that the session sees the new speed.
            report(state);
        }
    }

    @Override
    public void setShuffleMode(boolean looping) {
        this.looping = looping;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    @Override
    public void release() {
        releasePlayer();
        report(PlaybackStateCompat.STATE_STOPPED);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void applySpeed() {
        // PlaybackParams exists only from API 23. Below that the audio keeps its normal rate,
        // although report still sends the stored speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean playing = player.isPlaying();
            player.setPlaybackParams(new PlaybackParams().setSpeed(MediaTrackHelper.playbackSpeed));
            if (!playing) {
                // Setting a speed starts a paused MediaPlayer; keep it paused.
                player.pause();
            }
        }
    }

    private void report(int newState) {
        state = newState;
        // After releasePlayer the position is reported as 0.
        long position = player == null ? 0 : player.getCurrentPosition();
        // Any state other than playing reports speed 0; a track paused at 1.5 reports 0.
        float speed = newState == PlaybackStateCompat.STATE_PLAYING ? MediaTrackHelper.playbackSpeed : 0f;
        callback.onPlaybackStateChanged(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(newState, position, speed)
                .build());
    }
}
