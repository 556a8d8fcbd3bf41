/*
 * Drives a media-session audio player for one article through a collapsed bar and an expanded
 * panel, and reports listening events to analytics. MediaBrowserManager is created in onCreate,
 * connected in onStart and hands back a MediaControllerCompat through PlayerCallback, which
 * attaches both seek bars to it and receives each playback-state change. Every state change runs
 * syncPlaybackState, then updatePlayPauseIcons, then updateSpeedLabel. The first classifies the
 * transition against the previous state, the second stores the new state and swaps the icons, and
 * the third mirrors the shared playback speed. Button taps and presses become transport-control
 * calls or custom actions sent to the session, and they are tracked in analytics.
 */
package app.article;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;
import app.model.Article;
import app.playback.MediaBrowserManager;
import app.playback.MediaTrackHelper;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.media.audio.AudioSeekBar;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import timber.log.Timber;

public class AudioFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Created once by initController and kept for the life of the fragment; click and touch
     * handlers call its transport controls without a null check, so they rely on onCreate having
     * run first.
     */
    private MediaBrowserManager playerController;

    /**
     * Last state recorded by updatePlayPauseIcons, stored as a PlaybackStateCompat constant (0
     * also stands for stopped); syncPlaybackState compares it with the incoming state to decide
     * which transition happened.
     */
    private int audioState = 0;

    /**
     * Most recent state from the session callback; stays null until the first change arrives, and
     * every reader checks for that.
     */
    private PlaybackStateCompat playbackState;

    /**
     * Last speed recognised by updateSpeedLabel; resumePlayback writes it back into the shared
     * MediaTrackHelper.playbackSpeed before it starts playback.
     */
    private float playRate = 1.0f;

    private Article article;

    /**
     * Bound to the main looper so the seek bars can post timing updates from any thread, and the
     * text views are only touched on the UI thread. Each message carries a bundle with an int
     * position and a long total, and both values go to the collapsed and the expanded labels.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            int progress = message.getData().getInt("KEY_PROGRESS");
            long totalDuration = message.getData().getLong("KEY_TOTAL_DURATION");

            currentDurationText.setText("" + AppUtils.formatDuration(progress));
            currentDurationExpandedText.setText("" + AppUtils.formatDuration(progress));

            // The "remaining" labels show the total duration exactly as the seek bar sends it; no
            // subtraction is done here.
            remainingDurationText.setText("" + AppUtils.formatDuration(totalDuration));
            remainingDurationExpandedText.setText("" + AppUtils.formatDuration(totalDuration));
        }
    };

    private CustomTextView titleExpanded;
    private CustomTextView subtitleExpanded;
    private View expandedLayout;
    private View collapsedLayout;
    private LinearLayout expandButtonLayout;
    private ImageView expandButton;
    private ImageView cancelButton;
    private ImageView playPauseButton;
    private ImageView cancelExpandedButton;
    private LinearLayout collapseButtonLayout;
    private ImageView playPauseExpandedButton;
    private LinearLayout playSpeedLayout;
    LinearLayout minimizeLayout;
    LinearLayout fastForwardLayout;
    LinearLayout backwardLayout;
    private Button speedButton;
    private Context context;
    LinearLayout playRateLayout;
    private CustomTextView currentDurationText;
    private CustomTextView currentDurationExpandedText;
    private CustomTextView remainingDurationExpandedText;
    private CustomTextView remainingDurationText;
    private AudioSeekBar seekBar;
    private AudioSeekBar expandedSeekBar;
    private ImageView loopButton;


    private int getSeekProgress() {
        return seekBar.getProgress();
    }

    /**
     * Share of the collapsed seek bar that has been filled, from 0 to 100. The start, complete and
     * pause analytics compare it against exactly 100.
     */
    private float getPercentagePlayed() {
        float percentagePlayed = ((float) seekBar.getProgress() / (float) seekBar.getMax()) * 100;

        // Handle complete case
        if (percentagePlayed > 99.9 && percentagePlayed < 100.0) {
            percentagePlayed = 100;
        }

        Timber.i("Percentage Audio Played::" + percentagePlayed);
        return percentagePlayed;
    }

    private CustomTextView articleName;


    /**
     * Looks up every view in the inflated layout and wires the listeners; it must run before
     * bindArticle, the handler or the callbacks touch any of these fields.
     */
    private void bindViews(View parent) {
        minimizeLayout = (LinearLayout) parent.findViewById(R.id.parent_audio_minimize_layout);
        articleName = (CustomTextView) parent.findViewById(R.id.audio_article_name);

        titleExpanded = (CustomTextView) parent.findViewById(R.id.audio_title_name_expanded_layout);
        subtitleExpanded = (CustomTextView) parent.findViewById(R.id.audio_sub_title_name_expanded_layout);
        expandButtonLayout = (LinearLayout) parent.findViewById(R.id.expand_audio_parent_linearlayout);
        playRateLayout = (LinearLayout) parent.findViewById(R.id.play_rate_layout);
        currentDurationText = (CustomTextView) parent.findViewById(R.id.current_duration_audio_textview);
        remainingDurationText = (CustomTextView) parent.findViewById(R.id.remaining_duration_audio_textview);
        currentDurationExpandedText = (CustomTextView) parent.findViewById(R.id.current_duration_audio_textview_expanded);
        remainingDurationExpandedText = (CustomTextView) parent.findViewById(R.id.remaining_duration_audio_textview_expanded);

        expandButton = (ImageView) parent.findViewById(R.id.expand_audiolayout_imageView_button);
        cancelButton = (ImageView) parent.findViewById(R.id.cancel_audio_button);
        playPauseButton = (ImageView) parent.findViewById(R.id.play_pause_audio_button);
        cancelExpandedButton = (ImageView) parent.findViewById(R.id.cancel_expanded_layout_button);

        expandedLayout = parent.findViewById(R.id.parent_audio_expanded_layout);
        collapsedLayout = parent.findViewById(R.id.collpase_audio_parent_layout);

        collapseButtonLayout = (LinearLayout) parent.findViewById(R.id.collapse_audio_expanded_layout_button);
        playPauseExpandedButton = (ImageView) parent.findViewById(R.id.play_pause_audio_button_expanded);

        loopButton = (ImageView) parent.findViewById(R.id.refresh_audio_button);

        // The loop icon starts out from the stored IsAudioLooping preference, the same key the
        // loop button toggles, so the icon matches the saved setting before any tap.
        if (AppPreferences.getPreferences().getBoolean("IsAudioLooping", false)) {
            loopButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.playmode_repeat_one_black_24dp));
        } else {
            loopButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.playmode_default));
        }

        backwardLayout = (LinearLayout) parent.findViewById(R.id.backward_button_layout);
        // Seeking uses touch rather than click listeners, so onTouch can act the moment a finger
        // goes down.
        backwardLayout.setOnTouchListener(this);
        fastForwardLayout = (LinearLayout) parent.findViewById(R.id.fast_forward_button_layout);
        fastForwardLayout.setOnTouchListener(this);

        loopButton.setOnClickListener(this);
        collapseButtonLayout.setOnClickListener(this);
        playPauseExpandedButton.setOnClickListener(this);
        expandButtonLayout.setOnClickListener(this);
        cancelExpandedButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        playRateLayout.setOnClickListener(this);

        seekBar = (AudioSeekBar) parent.findViewById(R.id.seekbar_audio);
        expandedSeekBar = (AudioSeekBar) parent.findViewById(R.id.seekbar_audio_expanded_layout);

        speedButton = (Button) parent.findViewById(R.id.refresh_audio_button_speed);
        // Placeholder text; updateSpeedLabel replaces it with a form such as "1.0x" after the
        // first playback-state change.
        speedButton.setText("1x");

        playSpeedLayout = (LinearLayout) parent.findViewById(R.id.parent_layout_play_speed);
        // Below Android M the speed control is hidden but still takes up its space, because
        // INVISIBLE is used rather than GONE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            playSpeedLayout.setVisibility(View.INVISIBLE);
        }
        speedButton.setOnClickListener(this);
    }

    /**
     * Works out the speed after the current shared speed in the cycle 1.0 → 1.25 → 1.5 → 2.0 → 0.5
     * → 0.75 → 1.0. The last step and any unrecognised value fall through to the default 1.0f, so
     * for example 0.75 and 0.9 both return 1.0.
     */
    private float nextPlayRate() {
        float nextRate = 1.0f;
        if (MediaTrackHelper.playbackSpeed == 1.0f) {
            nextRate = 1.25f;
        } else if (MediaTrackHelper.playbackSpeed == 1.25f) {
            nextRate = 1.5f;
        } else if (MediaTrackHelper.playbackSpeed == 1.5f) {
            nextRate = 2.0f;
        } else if (MediaTrackHelper.playbackSpeed == 2.0f) {
            nextRate = 0.5f;
        } else if (MediaTrackHelper.playbackSpeed == 0.5f) {
            nextRate = 0.75f;
        }
        return nextRate;
    }

    /**
     * Sends analytics for the transition from the previous audioState to the new playbackState, so
     * audioState must not be updated until this has run. With mediaCompleted true (from the speed
     * button) it only records a resume, and only while playing.
     */
    private void syncPlaybackState(boolean mediaCompleted) {

        Log.e("audioLocalState", "" + audioState);
        Log.e("GetState", "" + playbackState.getState());

        if (!mediaCompleted) {
            // From stopped or no state, only a switch into playing counts as a start.
            if (audioState == 0) {
                if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    AnalyticsTracker.getInstance().trackAudioPlay(TEBApplication.getInstance().getApplicationContext(), article);
                }
            } else if (audioState == 2) { //STATE_PAUSED
                // Paused → playing is a resume. Paused → stopped is a completion when the bar
                // reads 100% and a pause otherwise.
                if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    AnalyticsTracker.getInstance().trackAudioResume(TEBApplication.getInstance().getApplicationContext(), article, getSeekProgress());
                } else if (playbackState.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    if (getPercentagePlayed() == 100) {
                        AnalyticsTracker.getInstance().trackAudioComplete(TEBApplication.getInstance().getApplicationContext(), article);
                    } else {
                        AnalyticsTracker.getInstance().trackAudioPause(TEBApplication.getInstance().getApplicationContext(), article, getSeekProgress());
                    }
                }
            } else if (audioState == 3) { //STATE_PLAYING
                // Playing → paused is a completion at 100% and a pause otherwise. Playing →
                // stopped is always tracked as a pause.
                if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    if (getPercentagePlayed() == 100) {
                        AnalyticsTracker.getInstance().trackAudioComplete(TEBApplication.getInstance().getApplicationContext(), article);
                    } else {
                        AnalyticsTracker.getInstance().trackAudioPause(TEBApplication.getInstance().getApplicationContext(), article, getSeekProgress());
                    }
                } else if (playbackState.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    AnalyticsTracker.getInstance().trackAudioPause(TEBApplication.getInstance().getApplicationContext(), article, getSeekProgress());
                } else if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                    // Playing → buffering with a full bar means the track is starting over, for
                    // example on a loop. Both bars and time labels are reset to zero and the
                    // session is told to skip to the previous item.
                    if (getPercentagePlayed() == 100) {
                        //reset the progress to the start
                        seekBar.setProgress(0);
                        expandedSeekBar.setProgress(0);
                        currentDurationText.setText("" + AppUtils.formatDuration(0));
                        currentDurationExpandedText.setText("" + AppUtils.formatDuration(0));
                        playerController.getTransportControls().skipToPrevious();
                        // Marks the state as playing again, so the next transition is judged as
                        // one from playing.
                        audioState = PlaybackStateCompat.STATE_PLAYING;
                    }
                }
            }
        } else {
            // The speed change is reported as a resume at the current position, but only when the
            // last known state is playing.
            if (audioState == PlaybackStateCompat.STATE_PLAYING) {
                AnalyticsTracker.getInstance().trackAudioResume(TEBApplication.getInstance().getApplicationContext(), article, getSeekProgress());
            }
        }
    }

    /**
     * Idempotent: a second call keeps the existing manager and its single PlayerCallback, so
     * listeners are never registered twice.
     */
    private void initController() {
        if (playerController == null) {
            playerController = new MediaBrowserManager(context);
            PlayerCallback playerCallback = new PlayerCallback();
            playerController.addListener(playerCallback);
        }
    }

    /**
     * Mirrors MediaTrackHelper.playbackSpeed into playRate and the button text. A speed that
     * matches none of the six values leaves both unchanged.
     */
    private void updateSpeedLabel() {
        if (MediaTrackHelper.playbackSpeed == 1.0f) {
            playRate = 1.0f;
            speedButton.setText("1.0x");
        } else if (MediaTrackHelper.playbackSpeed == 1.25f) {
            playRate = 1.25f;
            speedButton.setText("1.25x");
        } else if (MediaTrackHelper.playbackSpeed == 1.5f) {
            playRate = 1.5f;
            speedButton.setText("1.5x");
        } else if (MediaTrackHelper.playbackSpeed == 2.0f) {
            playRate = 2.0f;
            speedButton.setText("2.0x");
        } else if (MediaTrackHelper.playbackSpeed == 0.5f) {
            playRate = 0.5f;
            speedButton.setText("0.5x");
        } else if (MediaTrackHelper.playbackSpeed == 0.75f) {
            playRate = 0.75f;
            speedButton.setText("0.75x");
        }
    }

    /**
     * Shows the expanded panel in place of the collapsed bar, then redraws the icons from the
     * stored state without the analytics variant.
     */
    private void expand() {

        expandedLayout.setVisibility(View.VISIBLE);
        collapsedLayout.setVisibility(View.GONE);
        updatePlayPauseIcons(false);
    }

    /**
     * Picks the play or pause drawables for both panels from playbackState and, for stopped,
     * paused and playing, stores that state in audioState. For STATE_NONE the flag decides: true
     * (the session-callback path) shows pause, false shows play. Other states such as buffering
     * change nothing.
     */
    public void updatePlayPauseIcons(boolean updateAnalytics) {

        if (playbackState != null) {
            switch (playbackState.getState()) {
                case PlaybackStateCompat.STATE_NONE:
                    if (updateAnalytics) {
                        playPauseExpandedButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ico_audio_pause));
                        playPauseButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ico_audio_pause_white));
                    } else {
                        //show play button
                        playPauseExpandedButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ico_audio_play));
                        playPauseButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ico_audio_play_white));
                    }
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    // Stores 0 rather than STATE_STOPPED, so syncPlaybackState treats a stopped
                    // track the same as one that never started.
                    audioState = 0;
                    //show play button
                    playPauseExpandedButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ico_audio_play));
                    playPauseButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ico_audio_play_white));
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    audioState = PlaybackStateCompat.STATE_PAUSED;
                    //show play button
                    playPauseExpandedButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ico_audio_play));
                    playPauseButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ico_audio_play_white));
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    audioState = PlaybackStateCompat.STATE_PLAYING;
                    //Show Pause Button
                    playPauseExpandedButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ico_audio_pause));
                    playPauseButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ico_audio_pause_white));
                    break;
            }
        }
    }

    /**
     * Starts playback only when an article is bound and its audio download status equals 2. It
     * creates the controller first if needed, so it can be called before onCreate has set one up.
     */
    public void resumePlayback() {
        if (article != null && article.getAudioDownloadStatus() == 2) {
            // Restores the speed last shown on the button into the shared helper before play, so
            // playback resumes at that rate.
            MediaTrackHelper.playbackSpeed = playRate;
            if (playerController == null) {
                initController();
            }
            playerController.getTransportControls().play();
            updatePlayPauseIcons(false);
        }
    }

    /**
     * Stores the article for analytics and playback checks, then fills the three title views from
     * its encoded titles using the current language index. Passing null clears the reference but
     * leaves the old text in place.
     */
    public void bindArticle(Article article) {
        this.article = article;
        if (article != null) {
            articleName.setText(Article.decodeTitle(article.getTitles(), BaseActivity2.getLanguageIndex()));
            titleExpanded.setText(Article.decodeTitle(article.getTitles(), BaseActivity2.getLanguageIndex()));
            subtitleExpanded.setText(Article.decodeTitle(article.getFTitles(), BaseActivity2.getLanguageIndex()));
        }
    }

    /**
     * Only reveals the expanded panel; unlike expand it does not hide the collapsed bar or refresh
     * the icons.
     */
    public void showExpandedLayout() {
        expandedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Safe to call before the controller or its transport controls exist; it does nothing in that
     * case.
     */
    public void stopPlayback() {
        if (playerController != null && playerController.getTransportControls() != null) {
            playerController.getTransportControls().stop();
        }
    }

    public void disconnect() {
        if (playerController != null) {
            playerController.disconnect();
        }
    }

    /**
     * Keeps the host context for initController; Fragment lifecycle runs onAttach before onCreate,
     * so the context is set by then.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Both cancel buttons hide the fragment through the host activity, reset its page
            // state to 0 and stop playback; only this one also hides the collapsed bar directly.
            case R.id.cancel_audio_button:
                ((BaseActivity) getActivity()).hideAudioFragment();
                ((BaseActivity) getActivity()).setPageState(0);
                collapsedLayout.setVisibility(View.GONE);
                stopPlayback();
                break;

            case R.id.cancel_expanded_layout_button:
                ((BaseActivity) getActivity()).setPageState(0);
                ((BaseActivity) getActivity()).hideAudioFragment();
                stopPlayback();
                break;

            case R.id.expand_audio_parent_linearlayout:
                expand();
                break;

            case R.id.collapse_audio_expanded_layout_button:

                expandedLayout.setVisibility(View.GONE);
                collapsedLayout.setVisibility(View.VISIBLE);
                updatePlayPauseIcons(false);
                break;

            case R.id.play_pause_audio_button:

                // Toggles on the last reported state: pause only when the session says it is
                // playing, and play otherwise, including before any state has arrived.
                if (playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    playerController.getTransportControls().pause();
                } else {
                    playerController.getTransportControls().play();
                }
                break;

            case R.id.play_pause_audio_button_expanded:
                if (playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    playerController.getTransportControls().pause();
                } else {
                    playerController.getTransportControls().play();
                }
                break;

            // Asks the session to switch to the next speed in the cycle. The button text follows
            // only when a later state change runs updateSpeedLabel.
            case R.id.refresh_audio_button_speed:
                Bundle extras = new Bundle();
                extras.putFloat("media_playrate", nextPlayRate());
                playerController.getTransportControls().sendCustomAction("media_playrate", extras);
                if (article != null) {
                    AnalyticsTracker.getInstance().trackAudioSpeedChange(TEBApplication.getInstance().getApplicationContext(), article, getSeekProgress());
                    // Passes true so the speed change is logged as a resume while playing rather
                    // than run through the transition rules.
                    syncPlaybackState(true);
                }
                break;

            case R.id.refresh_audio_button:

                // Flips the stored looping flag, commits it synchronously, tells the session the
                // new value through a custom action, logs the change and swaps the icon to match.
                if (AppPreferences.getPreferences().getBoolean("IsAudioLooping", false)) {
                    AppPreferences.getPreferences().edit().putBoolean("IsAudioLooping", false).commit();

                    Bundle extraLoop = new Bundle();
                    extraLoop.putBoolean("media_looping", false);
                    playerController.getTransportControls().sendCustomAction("media_looping", extraLoop);

                    if (article != null) {
                        AnalyticsTracker.getInstance().trackAudioSingleLoop(TEBApplication.getInstance().getApplicationContext(), article, getSeekProgress(), "disabled");
                    }

                    loopButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.playmode_default));

                } else {
                    AppPreferences.getPreferences().edit().putBoolean("IsAudioLooping", true).commit();

                    Bundle extraLoop = new Bundle();
                    extraLoop.putBoolean("media_looping", true);
                    playerController.getTransportControls().sendCustomAction("media_looping", extraLoop);

                    if (article != null) {
                        AnalyticsTracker.getInstance().trackAudioSingleLoop(TEBApplication.getInstance().getApplicationContext(), article, getSeekProgress(), "enabled");
                    }
                    loopButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.playmode_repeat_one_black_24dp));
                }

                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creating the controller here, before any view exists, means onStart only has to connect
        // it.
        initController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_fragment_layout, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // After onCreate the controller already exists, so this normally connects it. The else
        // branch only constructs a new manager and does not connect it.
        if (playerController != null) {
            playerController.connect();
        } else {
            initController();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on ACTION_DOWN, so each press sends one rewind or fast-forward and one
        // analytics event, however long it is held.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            switch (v.getId()) {
                case R.id.backward_button_layout:
                    playerController.getTransportControls().rewind();

                    if (article != null) {
                        AnalyticsTracker.getInstance().trackAudioFastBackward(TEBApplication.getInstance().getApplicationContext(), article, getSeekProgress());
                    }
                    break;
                case R.id.fast_forward_button_layout:
                    playerController.getTransportControls().fastForward();

                    if (article != null) {
                        AnalyticsTracker.getInstance().trackAudioFastForward(TEBApplication.getInstance().getApplicationContext(), article, getSeekProgress());
                    }
                    break;
            }
        }
        // Returns true for every event, including move and up, so these layouts never also receive
        // click handling.
        return true;
    }

    /**
     * Re-decodes the titles with the current language index and sends the session a
     * "media_lang_update" action with no extras, so it can refresh its own text.
     */
    public void refreshLanguage() {
        if (article != null) {
            articleName.setText(Article.decodeTitle(article.getTitles(), BaseActivity2.getLanguageIndex()));
            titleExpanded.setText(Article.decodeTitle(article.getTitles(), BaseActivity2.getLanguageIndex()));
            subtitleExpanded.setText(Article.decodeTitle(article.getFTitles(), BaseActivity2.getLanguageIndex()));
        }
        if (playerController != null) {
            playerController.getTransportControls().sendCustomAction("media_lang_update", null);
        }
    }

    /**
     * Links the session back to the fragment: seek-bar wiring on connect, and the state update
     * order on every change.
     */
    private class PlayerCallback extends MediaBrowserManager.PlaybackListener {

        @Override
        public void onControllerReady(MediaControllerCompat compat) {
            // Both bars share the one main-thread handler, so whichever posts last sets the time
            // labels.
            seekBar.attachController(compat, progressHandler);
            expandedSeekBar.attachController(compat, progressHandler);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {

        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat compat) {
            // The state is stored before the null check, so a null update clears playbackState,
            // and later taps then fall back to play.
            playbackState = compat;
            if (compat != null) {
                // Must run before updatePlayPauseIcons, which overwrites audioState. Run in the
                // other order, every transition would look like one from the new state to itself.
                syncPlaybackState(false);
                updatePlayPauseIcons(true);
                updateSpeedLabel();
            }
        }
    }
}
