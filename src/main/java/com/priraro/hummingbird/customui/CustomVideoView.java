/*
 * RelativeLayout that inflates a video layout and drives playback through an ExoPlayerManager,
 * which it creates lazily from the video URI. Tapping the screenshot hides the preview and binds
 * the manager's player to the PlayerView. As a PlaybackListener, the view then toggles the
 * progress bar and, on error, replaces the controller with a retry button. The fullscreen control
 * either hands the manager to the application instance and starts VideoFullScreenActivity with the
 * URI, or, inside that activity, detaches the player and finishes it.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.VideoFullScreenActivity;
import com.priraro.hummingbird.utils.AppUtils;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.Picasso;

import java.io.File;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;

import listeners.ArticleDataListener;
import listeners.PlaybackListener;

import videoplayer.ExoPlayerManager;

/**
 * Inflate video views: full-screen and mobile
 */

public class CustomVideoView extends RelativeLayout implements View.OnClickListener, PlaybackListener {

	private Context context;

	private ImageView screenshotView;
	private PlayerView playerView;
	private ProgressBar progressBar;
	private ImageView playButtonLayout;
	private ImageView retryButton;
	private ImageView fullscreenIcon;

	private ExoPlayerManager exoPlayerManager;
	private String videoUri;

	/**
	 * Set by onPlaybackError and cleared only by a retry tap. While it is true, the buffering and
	 * idle states leave the progress bar hidden.
	 */
	private boolean hasError = false;

	private ArticleDataListener playerListener;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	private void initViews() {

		inflate(getContext(), R.layout.custom_video_view, this);

		screenshotView = findViewById(R.id.imageview_video_screenshot);
		playerView = findViewById(R.id.video_view);
		progressBar = findViewById(R.id.progress_bar_fragment);
		playButtonLayout = findViewById(R.id.video_play_button_parent_layout);
		// The fullscreen icon and its clickable parent live inside the PlayerView's controller
		// layout, so they are looked up there.
		View controller = playerView.findViewById(R.id.exo_controller);
		fullscreenIcon = controller.findViewById(R.id.exo_fullscreen_icon);
		retryButton = findViewById(R.id.retry_button_video);

		LinearLayout fullscreenParent = controller.findViewById(R.id.exo_fullscreen_icon_parent);
		fullscreenParent.setOnClickListener(this);
		retryButton.setOnClickListener(this);

		// Full screen
		if (context instanceof VideoFullScreenActivity) {
			// Inside the fullscreen activity, the preview and play button start hidden and the
			// icon shows the exit state. Both branches still make the screenshot clickable.
			setVisibility(false);
			this.fullscreenIcon.setImageResource(R.drawable.exo_controls_fullscreen_exit);
			screenshotView.setOnClickListener(this);
		} else {
			screenshotView.setOnClickListener(this);
		}
	}

	/**
	 * The screenshot is hidden in either case; the retry button shows only while hasError is set.
	 */
	private void setRetryButtonVisibility() {
		retryButton.setVisibility(hasError ? VISIBLE : GONE);
		screenshotView.setVisibility(GONE);
	}

	/**
	 * This overload is separate from View.setVisibility(int) and toggles the screenshot and play
	 * button together.
	 */
	private void setVisibility(boolean showScreenSot) {
		screenshotView.setVisibility(showScreenSot ? VISIBLE : GONE);
		playButtonLayout.setVisibility(showScreenSot ? VISIBLE : GONE);
	}

	@Override
	public void onPlaybackStateChanged(int state) {
		switch (state) {
			case Player.STATE_BUFFERING:
				if (!hasError) {
					progressBar.setVisibility(View.VISIBLE);
				}
				break;
			// Ended is the only state that reaches the listener, and only when a listener is set.
			case Player.STATE_ENDED:
				progressBar.setVisibility(View.GONE);
				if(playerListener!=null){
					playerListener.onVideoEnded();
				}
				break;
			case Player.STATE_IDLE:
				if (!hasError) {
					progressBar.setVisibility(View.VISIBLE);
				}
				break;
			case Player.STATE_READY:
				progressBar.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onPlaybackError(ExoPlaybackException error) {
		AppUtils.showToast(getResources().getString(R.string.server_error_message), false);
		hasError = true;
		progressBar.setVisibility(GONE);
		// Turning the controller off leaves the retry button as the only way to restart.
		playerView.setUseController(false);
		setRetryButtonVisibility();
	}

	public void pausePlayer() {
		if (exoPlayerManager != null) {
			exoPlayerManager.pause();
		}
	}

	/**
	 * Acts only after releasePlayerView has set needsReattach. It rebinds with playOnLoad false,
	 * then clears the flag.
	 */
	public void resumePlayer() {
		if (exoPlayerManager != null && exoPlayerManager.needsReattach) {
			if (playerView != null) {
				setupPlayerView(false);
			}
			exoPlayerManager.needsReattach = false;
		}
	}

	/**
	 * Detaches the player from the view but keeps the manager, marks it for reattachment by
	 * resumePlayer, and clears the manager held by the application instance.
	 */
	public void releasePlayerView() {
		exoPlayerManager.needsReattach = true;

		playerView.setPlayer(null);
		TEBApplication.getInstance().setExoPlayerManager(null);
	}

	public void releasePlayer() {
		if (exoPlayerManager != null) {
			exoPlayerManager.release();
			playerView.setPlayer(null);
			playerView.invalidate();
			if (!(context instanceof VideoFullScreenActivity)) {
				// This calls the private boolean overload to show the screenshot and play button
				// again.
				setVisibility(true);
			}
		}
	}

	public ExoPlayerManager getExoPlayerManager() {
		return exoPlayerManager;
	}

	public SimpleExoPlayer getPlayer() {
		return exoPlayerManager != null ? exoPlayerManager.getPlayer() : null;
	}

	public void stopPlayer(){
		if (exoPlayerManager != null) {
			exoPlayerManager.stop();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// Retry needs network access and an earlier error. It clears the error state, restores
			// the controller, rebuilds the player with playOnLoad true, and sets play-when-ready.
			case R.id.retry_button_video:
				if (NetworkBootReceiver.isNetworkAvailable()) {
					if (hasError) {
						hasError = false;
						setRetryButtonVisibility();
						playerView.setUseController(true);
						setupPlayerView(true);
						getPlayer().setPlayWhenReady(true);
					}
				} else {
					AppUtils.showToast(getResources().getString(R.string.network_required), true);
				}
				break;
			case R.id.imageview_video_screenshot:
				if (NetworkBootReceiver.isNetworkAvailable()) {
					// The tap proceeds only when a listener is set and isVideoClickHandled returns
					// false, so without a listener nothing happens. An empty URI gives an error
					// toast instead of playback.
					if (playerListener != null && !playerListener.isVideoClickHandled(v)) {
						if (!TextUtils.isEmpty(videoUri)) {
							if (playButtonLayout.getVisibility() != GONE) {
								setVisibility(false);
							}
							setupPlayerView(false);
							playerListener.onVideoStarted();
						} else {
							AppUtils.showToast(context.getString(R.string.error_videoUrl), true);
						}
					}
				} else {
					AppUtils.showToast(getResources().getString(R.string.network_required), true);
				}
				break;
			case R.id.exo_fullscreen_icon_parent:
				if (context instanceof VideoFullScreenActivity) {
					releasePlayerView();
					((VideoFullScreenActivity) context).finish();
				} else {
					// The manager goes to the application instance only when a player already
					// exists; the activity is started with the URI either way.
					if (getPlayer() != null && exoPlayerManager != null) {
						exoPlayerManager.prepareForFullScreen();
						TEBApplication.getInstance().setExoPlayerManager(exoPlayerManager);
					}
					Intent intent = new Intent(context, VideoFullScreenActivity.class);
					intent.putExtra("video_uri", videoUri);
					context.startActivity(intent);
				}
				break;
		}
	}

	public void setExoPlayerManager(ExoPlayerManager exoPlayerManager) {
		this.exoPlayerManager = exoPlayerManager;
	}

	/**
	 * A non-empty path is loaded as a local file into the play-button image; a null or empty path
	 * falls back to a placeholder drawable scaled with fit().
	 */
	public void setImageBackground(String pvfPath) {
		if (!TextUtils.isEmpty(pvfPath)) {
			File pvfThumbNail = new File(pvfPath);
			Picasso.get().load(pvfThumbNail).into(playButtonLayout);
		} else {
			Picasso.get().load(R.drawable.video_place_holder_land).fit()
					.into(playButtonLayout);
		}
	}


	public void setListener(ArticleDataListener listener){
		this.playerListener = listener;
	}

	/**
	 * Must be set before the first setupPlayerView, because a new manager is built from this
	 * value.
	 */
	public void setVideoUri(String videoUri) {
		this.videoUri = videoUri;
	}

	/**
	 * Reuses an existing or injected manager, or else creates one. The current player, which is
	 * null on first use, is passed in, and getPlayer() is dereferenced afterwards, so
	 * initializePlayer must leave a player in place.
	 */
	public void setupPlayerView(boolean playOnLoad) {
		if (getExoPlayerManager() == null) {
			exoPlayerManager = new ExoPlayerManager(videoUri);
		}
		exoPlayerManager.initializePlayer(context, this, getPlayer(), playOnLoad);
		getPlayer().setVideoSurfaceView((SurfaceView) playerView.getVideoSurfaceView());
		playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
		playerView.setPlayer(getPlayer());
		if (context != null && !(context instanceof VideoFullScreenActivity)) {
			fullscreenIcon.setImageResource(R.drawable.exo_controls_fullscreen_enter);
		}
	}
}
