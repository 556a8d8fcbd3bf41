/*
 * Drives AudioService's media session through its inner SessionCallback. The track is a small file
 * written where a downloaded article's audio is looked for, and Robolectric's media shadows report
 * it as 60000 ms long. The tests check the playback states a MediaControllerCompat sees for play,
 * seek, pause, speed, looping and stop. They also check that AudioSeekBar takes its length from
 * the session metadata and keeps the position through pause, resume and fast forward, and that
 * prepareTrack refuses an article whose file is gone.
 */
package com.priraro.hummingbird.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.priraro.hummingbird.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import app.model.Article;
import com.priraro.hummingbird.media.audio.AudioSeekBar;
import app.playback.MediaTrackHelper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Article article;
    private File audio;

    @Before
    public void downloadedAudio() throws Exception {
        article = new Article("harbour-cranes", "business", "", "{\"en\":\"Harbour cranes\"}", "{}", "{}",
                Calendar.getInstance(), true, Calendar.getInstance(), false, "", "cover.png", false,
                "audio/harbour-cranes.wav", 2, false, "");
        // The file is built under AppUtils.filesDir from the article id and the article's audio
        // path, which is where prepareTrack must find it for these tests to pass.
        audio = new File(AppUtils.filesDir + "/te/harbour-cranes/economistgbr/audio/harbour-cranes.wav");
        // Creates the whole folder chain; without it the FileOutputStream below fails with
        // FileNotFoundException.
        audio.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(audio)) {
            // Three bytes are enough because the file only has to exist; its length comes from the
            // shadows registered below, not from decoding it.
            out.write(new byte[]{1, 2, 3});
        }
        // Registers the path with ShadowMediaPlayer as 60000 ms long with no preparation delay, so
        // a player given this path prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The length that the device's media framework reads from the file's header.
        ShadowMediaMetadataRetriever.addMetadata(audio.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
    }

    @Test
    public void playsPausesSeeksChangesSpeedLoopsAndStopsTheDownloadedTrack() {
        // The track is prepared before the service is built, the same order both playback tests
        // keep.
        assertTrue(MediaTrackHelper.prepareTrack(article));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        MediaControllerCompat controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(),
                service.getSessionToken());
        // The session's transport calls, as the system hands them on from the mini player's
        // controller (Robolectric has no system media session service to route them).
        AudioService.SessionCallback controls = service.new SessionCallback();

        controls.onPlay();
        // Runs the work queued on the main looper, such as state updates, before the controller's
        // state is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        controls.onSeekTo(20000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controls.onPause();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        // idle() does not advance the clock, so the paused position is exactly the 20000 ms seek
        // target.
        assertEquals(20000, controller.getPlaybackState().getPosition());

        Bundle speed = new Bundle();
        speed.putFloat("media_playrate", 1.5f);
        // Both custom actions use their own name as the Bundle key for their value.
        controls.onCustomAction("media_playrate", speed);
        controls.onPlay();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1.5f, MediaTrackHelper.playbackSpeed, 0f);
        assertEquals(1.5f, controller.getPlaybackState().getPlaybackSpeed(), 0f);

        Bundle loop = new Bundle();
        loop.putBoolean("media_looping", true);
        controls.onCustomAction("media_looping", loop);
        controls.onSeekTo(59000);
        // Seeking to 59000 ms leaves 1000 ms of the 60000 ms track, and idling for 5 s moves the
        // clock past the end. PLAYING afterwards therefore shows that the looping setting carried
        // playback on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        controls.onStop();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
    }

    /** The mini player's seek bar follows the session: resume and fast forward go on from where the track was. */
    @Test
    public void theSeekBarTakesTheTracksLengthSoResumeAndFastForwardGoOn() {
        // Display frames (the bar's progress animation) follow the clock, as on a device.
        ShadowChoreographer.setPaused(true);
        assertTrue(MediaTrackHelper.prepareTrack(article));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        MediaControllerCompat controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(),
                service.getSessionToken());
        // A null AttributeSet is enough for a bar built in code.
        AudioSeekBar bar = new AudioSeekBar(RuntimeEnvironment.getApplication(), null);
        // Because the handler runs on the main looper, the bar's updates from the controller
        // happen during the idle() calls below.
        bar.attachController(controller, new Handler(Looper.getMainLooper()));
        AudioService.SessionCallback controls = service.new SessionCallback();

        controls.onPlay();
        // The system's media session service hands the session's metadata on to controllers;
        // Robolectric has none.
        shadowOf((MediaController) controller.getMediaController())
                .executeOnMetadataChanged((MediaMetadata) MediaTrackHelper.getCurrentMetadata().getMediaMetadata());
        // Seek, pause and play run back to back before a single idle(), so the resumed position
        // can only come from the seek.
        controls.onSeekTo(20000);
        controls.onPause();
        controls.onPlay();
        shadowOf(Looper.getMainLooper()).idle();
        // A max of 60000 shows that the bar took its range from the metadata duration.
        assertEquals(60000, bar.getMax());
        // The 500 ms margin allows for clock time passing while the queued work runs.
        assertEquals(20000, controller.getPlaybackState().getPosition(), 500);

        controls.onFastForward();
        shadowOf(Looper.getMainLooper()).idle();
        // Fast forward moves 15000 ms on from about 20000 ms, so about 35000 ms is expected.
        assertEquals(35000, controller.getPlaybackState().getPosition(), 500);
    }

    @Test
    public void anArticleWithoutItsDownloadedFileIsNotPlayable() {
        // delete() must return true, which also proves that setUp wrote the file.
        assertTrue(audio.delete());
        assertFalse(MediaTrackHelper.prepareTrack(article));
    }
}
