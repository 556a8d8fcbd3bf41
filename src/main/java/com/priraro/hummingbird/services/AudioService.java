/*
 * Runs audio playback as a media browser service. A media session receives transport commands from
 * controllers and forwards them through SessionCallback to a BasePlayback. The playback reports
 * state changes back through PlaybackStateListener, which publishes each state on the session,
 * caches it in playbackState, and moves the service into or out of the foreground with a media
 * notification. Browsing is minimal: every client gets the same root and an empty child list.
 * onCreate must run before any callback, since it builds the session, notification manager and
 * playback that the inner classes share.
 */
package com.priraro.hummingbird.services;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

import notification.MediaNotificationManager;
import app.playback.BasePlayback;
import app.playback.MediaPlayerPlayback;
import app.playback.MediaTrackHelper;
import app.playback.PlaybackCallback;

public class AudioService extends MediaBrowserServiceCompat {

    private static final String TAG = AudioService.class.getSimpleName();
    private MediaSessionCompat mediaSession;
    private SessionCallback sessionCallback;
    private MediaNotificationManager notificationManager;
    private BasePlayback playerAdapter;

    /**
     * Set the first time playback reaches STATE_PLAYING and cleared on STATE_STOPPED, so the
     * service is started explicitly once per playing run rather than on every play.
     */
    private boolean foregroundStarted;

    /**
     * Last state reported by the playback; it stays null until the first report, which is why the
     * language-update action checks it.
     */
    private PlaybackStateCompat playbackState;

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root with no extras, whatever its package or uid.
        return new BrowserRoot(MediaTrackHelper.getMediaRoot(), null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // No browsable items are offered; the list is always empty.
        result.sendResult(new ArrayList<>());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, AudioService.class.getSimpleName());
        sessionCallback = new SessionCallback();
        mediaSession.setCallback(sessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Publishing the token lets connected browsers build controllers for this session.
        setSessionToken(mediaSession.getSessionToken());

        notificationManager = new MediaNotificationManager(this, mediaSession);
        // The listener is an inner class, so playback state reports reach the session and
        // notification manager created just above.
        playerAdapter = new MediaPlayerPlayback(this, new PlaybackStateListener());
        Log.d(TAG, "onCreate: MusicService creating MediaSession, and MediaNotificationManager");
    }

    @Override
    public void onDestroy() {
        // The notification is removed first, then the player, and finally the session the
        // notification was built from.
        notificationManager.stopNotification();
        playerAdapter.release();
        mediaSession.release();
        Log.d(TAG, "onDestroy: MediaPlayerAdapter stopped, and MediaSession released");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app's task away ends the service, which then runs onDestroy.
        stopSelf();
    }

    public class SessionCallback extends MediaSessionCompat.Callback {

        /**
         * Filled by onPrepare from the current track and then handed to the player by onPlay.
         */
        private MediaMetadataCompat metadata;

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
        }

        @Override
        public void onPlay() {
            // onPrepare runs on every play, so the session metadata and the player source always
            // come from the track that is current at that moment, not from an earlier prepare.
            onPrepare();
            playerAdapter.setSource(metadata);
        }

        @Override
        public void onSkipToPrevious() {
            // Restarts the current track; no previous item is looked up.
            playerAdapter.restart();
        }

        @Override
        public void onPause() {
            playerAdapter.pause();
        }

        @Override
        public void onStop() {
            playerAdapter.release();
            // The session is deactivated after the player is released; the next onPlay reactivates
            // it through onPrepare.
            mediaSession.setActive(false);
        }

        @Override
        public void onSeekTo(long position) {
            playerAdapter.seekTo(position);
        }

        @Override
        public void onFastForward() {
            playerAdapter.fastForward();
        }

        @Override
        public void onRewind() {
            playerAdapter.rewind();
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // The action string doubles as the extras key for its value; for example,
            // "media_playrate" with 1.5f sets the speed to 1.5.
            if (action.equals("media_playrate")) {
                playerAdapter.setPlaybackSpeed(extras.getFloat("media_playrate"));
            } else if (action.equals("media_lang_update")) {
                // Re-renders the notification from the cached state; before any state has been
                // reported there is nothing to render.
                if (playbackState != null)
                    notificationManager.refreshNotification(playbackState);
            } else if (action.equals("media_looping")) {
                // The boolean under "media_looping" is passed straight to setShuffleMode.
                playerAdapter.setShuffleMode(extras.getBoolean("media_looping"));
            }
        }

        @Override
        public void onPrepare() {
            metadata = MediaTrackHelper.getCurrentMetadata();
            mediaSession.setMetadata(metadata);
            // Activation happens once; later prepares only replace the metadata.
            if (!mediaSession.isActive()) {
                mediaSession.setActive(true);
            }
        }

    }

    public class PlaybackStateListener extends PlaybackCallback {

        private final ForegroundNotificationHandler notificationHandler;

        PlaybackStateListener() {
            notificationHandler = new ForegroundNotificationHandler();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Every state, including ones not handled below, is published on the session first;
            // only playing, paused and stopped change the notification.
            mediaSession.setPlaybackState(state);
            // Cached for the language-update custom action.
            playbackState = state;
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    notificationHandler.handlePlaying(state);
                    break;

                case PlaybackStateCompat.STATE_PAUSED:
                    notificationHandler.handlePaused(state);
                    break;

                case PlaybackStateCompat.STATE_STOPPED:
                    notificationHandler.handleStopped(state);
                    break;
            }
        }

        @Override
        public void onPlaybackCompleted() {
        }

        class ForegroundNotificationHandler {
            private void handlePlaying(PlaybackStateCompat state) {
                Notification notification =
                        notificationManager.buildNotification(playerAdapter.getMetadata(), state, getSessionToken());

                // The explicit start is done once per playing run so the service keeps running
                // when clients unbind. On API 26 and later a start must go through
                // startForegroundService, which the startForeground call below then satisfies.
                if (!foregroundStarted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            startForegroundService(new Intent(AudioService.this, AudioService.class));
                        } catch (Exception ignored) {
                            // a failed start is ignored
                        }
                    } else {
                        startService(new Intent(AudioService.this, AudioService.class));
                    }

                    foregroundStarted = true;
                }

                try {
                    // Called on every playing report to refresh the notification; the id matches
                    // the one used when paused, so the same notification is replaced.
                    startForeground(2905, notification);
                } catch (Exception ignored) {
                    // a failed foreground start is ignored
                }
            }

            private void handlePaused(PlaybackStateCompat state) {
                // Leaves the foreground but keeps the notification, which is then reposted with
                // the paused state under the same id.
                stopForeground(false);
                Notification notification =
                        notificationManager.buildNotification(playerAdapter.getMetadata(), state, getSessionToken());
                notificationManager.getNotificationManager().notify(2905, notification);
            }

            private void handleStopped(PlaybackStateCompat state) {
                // Removes the notification, stops the service and clears the flag so the next play
                // starts the service again.
                stopForeground(true);
                stopSelf();
                foregroundStarted = false;
            }
        }
    }

}
