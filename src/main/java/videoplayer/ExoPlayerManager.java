package videoplayer;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import listeners.PlaybackListener;

/**
 * Holds one player for one video URI. The same manager is handed from the inline video view to the
 * fullscreen activity and back, so the video goes on where it was.
 */
public class ExoPlayerManager implements Player.Listener {
    /**
     * Set when the player was unbound from its view (fullscreen) and must be bound again when the
     * inline view resumes.
     */
    public boolean needsReattach;

    private final String videoUri;
    private SimpleExoPlayer player;
    private PlaybackListener listener;

    public ExoPlayerManager(String videoUri) {
        this.videoUri = videoUri;
    }

    /**
     * A null player builds and prepares a new one, which plays as soon as it is ready. An existing
     * player is prepared again after a stop or an error, and playOnLoad starts it.
     */
    public void initializePlayer(Context context, PlaybackListener listener, SimpleExoPlayer current, boolean playOnLoad) {
        this.listener = listener;
        if (current == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(this);
            player.setMediaItem(MediaItem.fromUri(videoUri));
            player.setPlayWhenReady(true);
        }
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
        if (playOnLoad) {
            player.setPlayWhenReady(true);
        }
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The inline view gives its player to the fullscreen activity and binds it again on return.
     */
    public void prepareForFullScreen() {
        needsReattach = true;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (listener != null) {
            listener.onPlaybackStateChanged(state);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (listener != null) {
            listener.onPlaybackError(error);
        }
    }
}
