/*
 * Builds and posts the media-style notification for a MediaSessionCompat. The constructor creates
 * the channel, buildNotification turns metadata and playback state into a notification with a
 * single play or pause action, refreshNotification reposts it from the session's current metadata,
 * and stopNotification removes it. Every post uses the same fixed id, so each refresh replaces the
 * previous notification rather than adding one.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.SplashActivity;

/**
 * The audio player's notification: the track's title with a play or pause button.
 */
public class MediaNotificationManager {

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * notify and cancel both use this id, which is how refresh replaces the shown notification and
     * stop removes it.
     */
    private static final int NOTIFICATION_ID = 2905;

    private final Context context;
    private final MediaSessionCompat session;
    private final NotificationManager notificationManager;

    public MediaNotificationManager(Context context, MediaSessionCompat session) {
        this.context = context;
        this.session = session;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later drop notifications without a channel; low importance keeps the
            // notification silent.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public Notification buildNotification(MediaMetadataCompat metadata, PlaybackStateCompat state,
                                          MediaSessionCompat.Token token) {
        // Every state other than STATE_PLAYING, including paused, buffering or stopped, shows the
        // play button.
        boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        // The button's pending intent sends a media button event for pause or play, so the press
        // is handled through the media session rather than by this class.
        NotificationCompat.Action action = playing
                ? new NotificationCompat.Action(R.drawable.ico_audio_pause, "Pause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE))
                : new NotificationCompat.Action(R.drawable.ico_audio_play, "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY));
        // A tap on the notification opens SplashActivity.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, SplashActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // With null metadata the app name is the title; setShowActionsInCompactView(0) shows the
        // only action, at index 0, in the collapsed view.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(metadata == null ? context.getString(R.string.app_name)
                        : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentIntent(open)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(action)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(token)
                        .setShowActionsInCompactView(0))
                .build();
    }

    /** Redraws the notification for the given state, e.g. after a language change. */
    public void refreshNotification(PlaybackStateCompat state) {
        // Metadata and token come from the session itself, so the title follows whatever the
        // session currently holds.
        notificationManager.notify(NOTIFICATION_ID,
                buildNotification(session.getController().getMetadata(), state, session.getSessionToken()));
    }

    public void stopNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
