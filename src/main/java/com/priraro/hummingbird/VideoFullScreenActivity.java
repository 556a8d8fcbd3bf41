package com.priraro.hummingbird;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.priraro.hummingbird.customui.CustomVideoView;

import videoplayer.ExoPlayerManager;

/**
 * Plays the video given in the "video_uri" extra on the whole screen. When the inline view handed
 * over its live player (TEBApplication.getExoPlayerManager), that player goes on here and is given
 * back on close; otherwise a player of its own is built and released on close.
 */
public class VideoFullScreenActivity extends AppCompatActivity {
    private CustomVideoView videoView;
    private boolean handedOver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new CustomVideoView(this, null);
        setContentView(videoView);
        videoView.setVideoUri(getIntent().getStringExtra("video_uri"));
        ExoPlayerManager manager = TEBApplication.getInstance().getExoPlayerManager();
        if (manager != null) {
            handedOver = true;
            videoView.setExoPlayerManager(manager);
        }
        videoView.setupPlayerView(true);
    }

    @Override
    protected void onDestroy() {
        if (handedOver) {
            videoView.releasePlayerView();
        } else {
            videoView.releasePlayer();
        }
        super.onDestroy();
    }
}
