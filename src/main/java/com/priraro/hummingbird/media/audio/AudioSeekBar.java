/*
 * Keeps a seek bar in step with a MediaControllerCompat and reports each position to a
 * caller-supplied Handler. Metadata changes reset progress to zero and set the maximum to the
 * track duration in milliseconds. A playback-state change sets the reported position, and while
 * playing, a linear ValueAnimator moves progress to the end in real time divided by playback
 * speed. Each change is sent as a Message with KEY_PROGRESS and KEY_TOTAL_DURATION, so
 * attachController must supply the handler before any callback fires. A user drag stops the
 * animation and, on release, seeks the controller to the chosen position.
 */
package com.priraro.hummingbird.media.audio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class AudioSeekBar extends AppCompatSeekBar {

    private MediaControllerCompat mediaController;
    private MediaCallback mediaCallback;
    private Handler handler;
    private ValueAnimator progressAnimator;
    /**
     * True between touch start and release. While it is true, onAnimationUpdate cancels the
     * animator, so after a drag the bar stays put until the controller reports a new playback
     * state.
     */
    private boolean userSeeking = false;

    private OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress,
                                      final boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            userSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            if (mediaController != null && mediaController.getTransportControls() != null) {
                // Progress is in the same milliseconds as the duration used for max, so it is
                // passed straight through as the seek position.
                mediaController.getTransportControls().seekTo(getProgress());
            }
            userSeeking = false;
        }
    };

    public AudioSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(seekListener);
    }

    /**
     * Left empty so outside code cannot replace seekListener; the constructor registers it through
     * super to get past this override.
     */
    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        // external listeners are ignored; the seek bar uses its own
    }

    private class MediaCallback extends MediaControllerCompat.Callback implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            int duration = 0;

            if (metadata != null) {
                // The duration is a long in milliseconds cast to int; null metadata leaves it 0,
                // which makes the bar empty.
                duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            }

            // always set progress to 0 when metadata is changed
            setProgress(0);
            // reset progress on timer
            sendProgressMessage(0, duration);

            setMax(duration);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            // Cancelling first keeps an old animation from moving the bar after a new state
            // arrives.
            if (progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator = null;
            }

            int progress = 0;

            if (state != null) {
                progress = (int) state.getPosition();
            }

            setProgress(progress);

            sendProgressMessage(progress, getMax());

            if (state != null) {
                // In any other state, such as paused, the bar stays at the reported position with
                // no animation.
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    // Example: max 60000, progress 15000 and getPlaybackSpeed() returning 1.0 give a
                    // 45000 ms animation.
                    int timeToEnd = (int) ((getMax() - progress) / state.getPlaybackSpeed());

                    // This is negative when the position is past max, for example a stale max from
                    // an earlier track. The controller is then sent back to 0 and no animation
                    // starts.
                    if (timeToEnd < 0) {
                        if (mediaController != null && mediaController.getTransportControls() != null) {
                            mediaController.getTransportControls().seekTo(0L);
                        }
                        return;
                    }
                    progressAnimator = ValueAnimator.ofInt(progress, getMax()).setDuration(timeToEnd);
                    progressAnimator.setInterpolator(new LinearInterpolator());
                    progressAnimator.addUpdateListener(this);
                    progressAnimator.start();
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (userSeeking) {
                animation.cancel();
                return;
            }

            int p = (Integer) animation.getAnimatedValue();
            setProgress(p);
            sendProgressMessage(p, getMax());
        }
    }

    /**
     * Relies on handler being set by attachController. Callers ignore the returned result of
     * sendMessage.
     */
    private boolean sendProgressMessage(int progress, long totalDuration) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("KEY_PROGRESS", progress);
        data.putLong("KEY_TOTAL_DURATION", totalDuration);
        msg.setData(data);
        return handler.sendMessage(msg);
    }

    /**
     * The handler is replaced on every call. A non-null controller gets a new MediaCallback after
     * any callback on the previous controller is unregistered. Passing null detaches the current
     * controller and cancels its animation.
     */
    public void attachController(MediaControllerCompat mediaController, Handler handler) {
        this.handler = handler;

        if (mediaController != null) {
            if (this.mediaController != null && mediaCallback != null) {
                this.mediaController.unregisterCallback(mediaCallback);
            }
            mediaController.registerCallback(mediaCallback = new MediaCallback());
        } else if (mediaController == null && this.mediaController != null) {
            this.mediaController.unregisterCallback(mediaCallback);
            mediaCallback = null;
            if (progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator = null;
            }
        }
        this.mediaController = mediaController;
    }
}
