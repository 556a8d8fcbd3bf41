/*
 * Shows one article in a fragment and handles reading, sharing, audio and video actions for it.
 * The Article comes from the "ARTICLE" argument. If its isAdsDisabled flag is set, the body is
 * first fetched and parsed into ContentStore; otherwise the stored paragraphs are read directly.
 * Those paragraphs become ParagraphView rows, with text grouped between images, and titles are
 * bound in either a dual-language or a single-language layout chosen by the subscription state.
 * Several fields are shared across the lifecycle: currentArticle, baseArticle, languageIndex,
 * dualLanguage, paragraphViews and likeCount. The order of setup is onAttach/onCreate, then
 * bindViews from onCreateView, then onViewCreated, then onResume; onPause and onDestroy undo the
 * registrations. onScrolled slides a subscription panel over the content and holds it in place
 * once it reaches the top.
 */
package app.article;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.apptentive.android.sdk.Apptentive;
import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.customui.CustomVideoView;
import com.priraro.hummingbird.customui.ExpandableLinearLayout;
import com.priraro.hummingbird.customui.HighlightRegisterScreen;
import com.priraro.hummingbird.customui.ObservableScrollView;
import com.priraro.hummingbird.customui.ParagraphView;
import com.priraro.hummingbird.customui.TocLanguageScreen;
import com.priraro.hummingbird.customui.ZoomImageView;
import com.priraro.hummingbird.database.ECProvider;
import com.priraro.hummingbird.model.json.articlecontent.ArticleData;
import com.priraro.hummingbird.model.json.articleshare.ArticleTokenJson;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.Highlight;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.wxapi.WXShareActivity;
import com.priraro.hummingbird.wxapi.WXShareFavourites;
import com.priraro.hummingbird.wxapi.WXShareMomentsActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import api.FavouritesManager;
import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;
import app.database.ContentStore;
import app.database.ProjectionMaps;
import app.dialogs.BaseSubscriptionDialog;
import app.dialogs.PaymentErrorDialog;
import app.dialogs.SubscribeFragment;
import app.model.Article;
import app.model.Article2;
import app.model.LocalizedStrings;
import app.model.UserActions;
import app.playback.AudioDownloadTask;
import app.playback.MediaTrackHelper;
import app.tasks.DownloadTask;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.google.gson.Gson;
import app.callback.ArticleCallback;
import listeners.ArticleDataListener;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import network.api.ArticleRepository;
import app.parser.ArticleParseResult;
import app.parser.ArticleParser;
import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is the listener for many sources: view clicks, the language screen, scroll events,
 * paragraph taps, the subscription dialog, article data, favourites results, the audio-status
 * cursor loader and image downloads. Most callbacks change only this fragment's views and fields.
 * The favourites and download callbacks are keyed by the article folder, so one instance handles
 * one article at a time.
 */
public class ArticleFragment extends Fragment implements View.OnClickListener,
        TocLanguageScreen.LanguageChangeListener, ObservableScrollView.ScrollViewListener,
        ParagraphView.ParagraphListener, BaseSubscriptionDialog.NavigationListener,
        ArticleDataListener, FavouritesManager.ArticleCallback, ArticleCallback,
        LoaderManager.LoaderCallbacks<Cursor>, DownloadTask.DownloadListener {

    /**
     * Static, so every instance shares it. shareArticle sets it to true and onResume resets it to
     * false.
     */
    public static boolean shareInProgress;

    /**
     * Public. bindCurrentArticle calls its updateTexts whenever the single-language layout is
     * rebound.
     */
    public HighlightRegisterScreen filterScreen;
    /**
     * Read from the "filterKeyword" argument in onCreate. It is only passed on to the analytics
     * calls.
     */
    private String filterKeyword;
    /**
     * Read from the "filterFlow" argument. Like the search flags, it is only forwarded to
     * analytics and to ArticleViewRunnable.
     */
    private boolean filterFlowEnabled;
    /**
     * Language index used to decode titles, rubrics and images. It is copied from
     * BaseActivity2.getLanguageIndex in bindViews and in the bind methods. shareArticle maps that
     * same source as 0 to no prefix, 1 to zh-CN and 2 to zh-TW.
     */
    private int languageIndex;
    /**
     * Holds the value of BaseActivity2.isSubscribed from the last bind. refreshLanguage compares
     * it with the current value to decide whether the paragraph views must be rebuilt.
     */
    private boolean dualLanguage;
    private Context context;
    private boolean notificationFlow;
    private boolean searchFlow;
    private String searchKeyword;
    private boolean selectionEnabled;
    /**
     * Running position of the subscription panel in onScrolled. Each scroll moves it by 1.5 times
     * the scroll delta. It is reset to subscriptionViewStartY when the panel returns to rest.
     */
    private float scrollOffset;
    /**
     * Scroll position recorded the first time the panel reaches the top. Zero means nothing has
     * been recorded yet, which is why onScrolled tests for 0 before saving.
     */
    private int savedScrollY;
    /**
     * Y the panel should move to for the latest scroll step. onBackRequested also uses it to
     * restore the panel before navigating back.
     */
    private float subscriptionTargetY;
    /**
     * Resting Y of the panel, just below the screen. The build methods set it to the display
     * height.
     */
    private float subscriptionViewStartY;
    /**
     * Lowest scrollOffset at which the panel was pinned. It starts at a large value so that the
     * first real offset replaces it, and onScrolled restores that value when the content returns
     * to the top.
     */
    private float minScrollOffset = 2.1474836E09F;
    /**
     * Created when the fragment is constructed, so it posts to the looper of the constructing
     * thread. It carries only delayedRunnable.
     */
    private Handler handler = new Handler();

    /**
     * Analytics runnable posted 3000 ms after bindViews. onPause removes it, so leaving within
     * that time records no view.
     */
    ArticleViewRunnable delayedRunnable;

    private ZoomImageView zoomImage;
    private CustomVideoView videoView;
    private RelativeLayout zoomLayout;
    private RelativeLayout mainContainer;
    private RelativeLayout topButtonsLayout;
    private RelativeLayout bookmarkButton;
    private RelativeLayout likeButton;
    private RelativeLayout shareButton;
    private RelativeLayout likeCountLayout;
    private TextView likeCountView;
    private TextView titleView;
    private TextView titleSecondaryView;
    private TextView flyTitleView;
    private TextView rubricView;
    private TextView rubricSecondary;
    private TextView flyTitleSecondary;
    private TextView publicationDateView;
    private TextView bookmarkText;
    private TextView likeText;
    private TextView shareText;
    private CustomTextView downloadingText;
    private TocLanguageScreen languageScreen;
    private View subscriptionView;
    private View dialogBox;
    private LinearLayout bottomButtonsLayout;
    private View downloadButton;
    private View downloadingView;
    private View separatorLarge;
    private View separatorSmallFirst;
    private View separatorSmallSecond;
    private FrameLayout audioIconLayout;
    private ImageView zoomCloseButton;
    private ImageView backButton;
    private ImageView fontsButton;
    private ImageView languageButton;
    private ImageView nightModeButton;
    private ImageView bookmarkIcon;
    private ImageView likeIcon;
    private ImageView shareIcon;
    private ImageView heartIcon;
    private LinearLayout articleContentContainer;
    private LinearLayout paragraphContainer;
    private ObservableScrollView scrollContainer;
    /**
     * Kept in step with paragraphContainer's children by each builder. It is created in bindViews,
     * so the helpers that loop over it must not run before that.
     */
    List<ParagraphView> paragraphViews;
    /**
     * Null until the article content is available locally. loadArticleFromArguments or a
     * successful fetch then sets it to currentArticle. Share, like, bookmark and the language menu
     * all read it.
     */
    private Article baseArticle;
    /**
     * The child SubscribeFragment, if one was added. onSubscriptionResult sets it back to null
     * once the user is subscribed.
     */
    private SubscribeFragment subscriptionDialog;
    /**
     * The first paragraph with a thumbnail, found while building. Its thumbnail is sent as the
     * share image.
     */
    LocalizedStrings imageParagraph;

    /**
     * Like count from the favourites manager. It is -1 until onCountLoaded runs, and the bind
     * methods skip the label while it is -1.
     */
    private int likeCount;

    private ExpandableLinearLayout progressBarLayout;
    private ProgressBar progressBar;
    private ProgressBar audioDownloadProgress;

    private View topBar;

    /**
     * Raw paragraph rows for the article folder, read from ContentStore. The builders group them
     * into views.
     */
    private List<LocalizedStrings> paragraphs;

    /**
     * Created once by createDownloadReceiver and registered on the application context.
     * unregisterDownloadReceiver sets it back to null only when unregistering succeeds.
     */
    public BroadcastReceiver downloadReceiver;
    private IntentFilter receiverFilter;

    /**
     * The latest audio download started here. It is also stored in the application's running-task
     * map under the folder, which is where onAudioPlayClick looks for it.
     */
    private AsyncTask audioTask;

    /**
     * Target Y for autoScrollDown. It grows by 10 with each step the ScrollView accepts and keeps
     * its value between calls.
     */
    private int scrollStep = 20;

    private ImageView downloadStatusIcon;
    /**
     * Deserialized from the "ARTICLE" argument in onAttach and onCreate. loadArticleFromArguments
     * reads it again.
     */
    private Article currentArticle;

    /**
     * Set by onBottomReached. The next onScrolled clears it and shows the audio fragment again.
     */
    private boolean needsScrollReset = false;
    /**
     * While true, autoScrollDown keeps stepping. onScrolled clears it when the panel pins and sets
     * it again when the content is back at the top.
     */
    private boolean autoScrolling = true;

    /**
     * Closes open child dialogs when the host needs them gone. A SubscribeFragment is not closed;
     * it is refreshed with the stored login and subscription flags, and every other child
     * DialogFragment is dismissed. The isAdded guard is needed because the child fragment manager
     * requires the fragment to be attached.
     */
    public void dismissChildDialogs() {
        if (!isAdded()) {
            return;
        }

        List<Fragment> fragments = getChildFragmentManager().getFragments();

        if (fragments == null || fragments.isEmpty()) {
            return;
        }

        for (Fragment fragment : fragments) {
            if (fragment instanceof SubscribeFragment && fragment.isAdded()) {
                // The continue skips the dismiss branch, so a SubscribeFragment stays open even if
                // it is also a DialogFragment.
                onSubscriptionResult(AppPreferences.getPreferences().getBoolean("user_logged", false), AppPreferences.getPreferences().getBoolean("user_subscribed", false));
                continue;
            }

            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    /**
     * Popup anchored to the language button. Each choice first records the change in analytics
     * with the new locale label, then tells the hosting BaseActivity what to do.
     */
    private void showLanguageMenu() {
        PopupMenu popup = new PopupMenu(getActivity(), languageButton);
        // PopupMenu.setGravity is only available from API 23, so older devices keep the default
        // gravity.
        if (Build.VERSION.SDK_INT >= 23) {
            popup.setGravity(Gravity.END);
        }

        popup.getMenuInflater().inflate(R.menu.menu_language, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // The locale label depends on the region index: 1 gives "zh_CN" and anything
                    // else gives "zh_TW". The language is then set to that region index. Because
                    // of the baseArticle check, a tap before the content has loaded does nothing.
                    case R.id.action_cn:
                        if (baseArticle != null) {
                            AnalyticsTracker.getInstance().trackLanguageChange(
                                    TEBApplication.getInstance().getApplicationContext(),
                                    currentArticle,
                                    false,
                                    searchFlow,
                                    null,
                                    filterFlowEnabled,
                                    filterKeyword,
                                    BaseActivity2.getRegionIndex() == 1 ? "zh_CN" : "zh_TW");
                            ((BaseActivity) context).setUserLoggedIn(false);
                            ((BaseActivity) context).setLanguage(BaseActivity2.getRegionIndex());
                        }
                        break;
                    // Same as above, but sets language 0 and reports "en_GB". It also waits until
                    // baseArticle is loaded.
                    case R.id.action_en:
                        if (baseArticle != null) {
                            AnalyticsTracker.getInstance().trackLanguageChange(
                                    TEBApplication.getInstance().getApplicationContext(),
                                    currentArticle,
                                    false,
                                    searchFlow,
                                    null,
                                    filterFlowEnabled,
                                    filterKeyword,
                                    "en_GB");
                            ((BaseActivity) context).setUserLoggedIn(false);
                            ((BaseActivity) context).setLanguage(0);
                        }
                        break;
                    // This choice has no baseArticle guard and only calls setUserLoggedIn(true).
                    // It does not call setLanguage.
                    case R.id.action_en_cn:
                        AnalyticsTracker.getInstance().trackLanguageChange(
                                TEBApplication.getInstance().getApplicationContext(),
                                currentArticle,
                                false,
                                searchFlow,
                                null,
                                filterFlowEnabled,
                                filterKeyword,
                                "en/cn");
                        ((BaseActivity) context).setUserLoggedIn(true);
                        break;
                    default:
                        break;
                }
                // Returning true marks the menu click as consumed, whichever item was chosen.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Opens the language and font screen. When an article is loaded, it first records the open in
     * analytics with a key made of "article.|", the section id, "|" and the index-0 title. For
     * example, section "business" with title "Trade" gives "article.|business|Trade".
     */
    private void showTocLanguageScreen() {
        if (currentArticle != null) {
            AnalyticsTracker.getInstance().trackFontSizeOpen(
                    TEBApplication.getInstance().getApplicationContext(),
                    "article.|" + currentArticle.getSectionId()
                            + "|" + Article.decodeTitle(currentArticle.getTitles(), 0),
                    "article");
        }

        languageScreen.setVisibility(View.VISIBLE);

        Animation slide;

        // The slide-up animation is loaded from the application context, so it does not depend on
        // the fragment still having an activity.
        slide = AnimationUtils.loadAnimation(TEBApplication.getInstance().getApplicationContext(),
                R.anim.slide_up_toc_language_screen);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The top of the screen is darkened only after the slide ends, so the dark band
                // appears once the screen is in place.
                languageScreen.setTopBackgroundDark();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // setAnimation attaches the slide to the view rather than starting it directly. It plays
        // when the now-visible view next draws.
        languageScreen.setAnimation(slide);
    }

    /**
     * True only for a video article whose paragraph list has exactly one entry and that entry has
     * a thumbnail. The builders then skip text grouping and only load the image. A null list or a
     * non-video article gives false.
     */
    private boolean hasOnlyLockedParagraph() {
        return ((currentArticle != null && currentArticle.hasVideo() && paragraphs != null && paragraphs.size() == 1) && (paragraphs.get(0).hasThumbnail()));
    }

    private void unregisterDownloadReceiver() {
        // Unregister broadcast receivers
        if (downloadReceiver != null) {
            try {
                // Unregistering uses the application context because registerDownloadReceiver
                // registered there.
                TEBApplication.getInstance().unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            } catch (IllegalArgumentException e) {
                Timber.e("Unregister Receiver Related Article " + e.getMessage());
            }
        }
    }

    /**
     * Sets the audio icon from currentArticle's stored status, which onLoadFinished has just
     * written from the cursor. Status 0 shows the plain audio icon and hides progress; 1 shows the
     * cancel icon with progress; 2 shows the downloaded icon. Any other value leaves the views
     * unchanged. The isAdded guard skips the update after detach.
     */
    private void updateDownloadIcon(int audioDownloadStatus) {
        if (isAdded()) {
            Timber.i("Updating Views of Related Article Fragment");

            if (currentArticle.getAudioDownloadStatus() == 0) {
                audioDownloadProgress.setVisibility(View.GONE);
                downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_audio));
            } else if (currentArticle.getAudioDownloadStatus() == 1) {
                audioDownloadProgress.setVisibility(View.VISIBLE);
                downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_loading_cancel_icon));
            } else if (currentArticle.getAudioDownloadStatus() == 2) {
                audioDownloadProgress.setVisibility(View.GONE);
                downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_audio_downloaded));
            }
        }
    }

    private void refreshParagraphViews() {
        // Image views are skipped because only text rows have a size to refresh.
        for (ParagraphView paragraphView : paragraphViews) {
            if (paragraphView.getParagraph().hasThumbnail()) continue;
            paragraphView.updateTextSize();
        }
    }

    /**
     * Only text rows receive the colour; image rows are left as they are.
     */
    private void applyParagraphTextColor(int color) {
        for (ParagraphView paragraphView : paragraphViews)
            if (!paragraphView.getParagraph().hasThumbnail())
                paragraphView.setTextColor(color);
    }

    /**
     * Same filter as applyParagraphTextColor: only rows without a thumbnail get the dark-mode
     * flag.
     */
    private void setParagraphsDarkMode(boolean darkMode) {
        for (ParagraphView paragraphView : paragraphViews)
            if (!paragraphView.getParagraph().hasThumbnail())
                paragraphView.setDarkMode(darkMode);
    }

    /**
     * Close-button action for the share sheet. The view argument exists only to match the shape of
     * the other sheet handlers.
     */
    private static void dismissSheet(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Rebuilds the paragraph rows after the language mode flips. It removes every row and clears
     * paragraphViews first, then regroups exactly as buildParagraphViews does. Unlike that method,
     * it adds no spacer, sets no video URI and does not place the panel, since those already
     * exist. Night text colour is applied again at the end because new rows start in day colours.
     */
    private void rebuildParagraphs(boolean isEnglish) {
        if (paragraphs != null && paragraphs.size() > 0) {
            paragraphContainer.removeAllViews();

            paragraphViews.clear();

            if (!hasOnlyLockedParagraph()) {
                String englishText = "";
                String simplifiedText = "";
                String englishSimplifiedText = "";
                String traditionalText = "";
                String englishTraditionalText = "";
                boolean isImageLoaded = false;

                // Text rows between images are concatenated into five buffers: index 0, index 1,
                // index 0 plus 1, index 2, and index 0 plus 2. Reaching an image paragraph flushes
                // the buffers into one text row, then adds the image row and clears the buffers.
                // For [A, B, image I, C] the result is text(A+B), image I, then text(C).
                for (int i = 0; i < paragraphs.size(); i++) {

                    // Only the first image paragraph becomes imageParagraph and starts the image
                    // load. isImageLoaded stops later images from repeating this.
                    if (paragraphs.get(i).hasThumbnail() && !isImageLoaded) {
                        imageParagraph = paragraphs.get(i);
                        loadParagraphImage();
                        isImageLoaded = true;
                    }

                    // ParagraphView needs getFragmentManager, so nothing is built or collected
                    // while the fragment is detached.
                    if (isAdded()) {
                        if (paragraphs.get(i).hasThumbnail()) {
                            // The text before an image is flushed only if the index-0 buffer is
                            // non-empty. A leading image, or two images in a row, therefore adds
                            // no empty text row. The text row carries the next image's thumbnail
                            // name.
                            if (!englishText.equals("")) {
                                LocalizedStrings paragraph = new LocalizedStrings(currentArticle.getFolder(), englishText, simplifiedText, englishSimplifiedText, traditionalText, englishTraditionalText, null, null, null);
                                ParagraphView paragraphTextV = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollContainer, paragraph, languageIndex, dialogBox, currentArticle.getFolder(), paragraphs.get(i).getThumbnail(), false, this);
                                paragraphTextV.setListener(this);
                                paragraphContainer.addView(paragraphTextV);
                                paragraphViews.add(paragraphTextV);
                            }
                            ParagraphView paragraphImageV = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollContainer, paragraphs.get(i), languageIndex, dialogBox, currentArticle.getFolder(), null, false, this);
                            paragraphImageV.setListener(this);
                            paragraphContainer.addView(paragraphImageV);
                            paragraphViews.add(paragraphImageV);

                            // The buffers are cleared after every image, so each text row holds
                            // only the paragraphs since the previous image.
                            englishText = "";
                            simplifiedText = "";
                            englishSimplifiedText = "";
                            traditionalText = "";
                            englishTraditionalText = "";

                        } else if (paragraphs.get(i).isValid()) {
                            // A paragraph that passes isValid gets its rubric as a bold heading
                            // before the body. For rubric R and body T, the index-0 buffer grows
                            // by "<b>R</b> \n\nT\n\n". The combined buffers hold the index-0 block
                            // followed by the index-1 or index-2 block.
                            String englishHeading = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 0) + "</b> ";
                            String simplifiedHeading = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 1) + "</b> ";
                            String traditionalHeading = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 2) + "</b> ";
                            englishText += englishHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                            simplifiedText += simplifiedHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            englishSimplifiedText += englishHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + simplifiedHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            traditionalText += traditionalHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                            englishTraditionalText += englishHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + traditionalHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";

                        } else {
                            // A plain paragraph adds only its decoded body and a blank line to
                            // each buffer. In the combined buffers the two languages follow one
                            // another, each ending with "\n\n".
                            englishText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                            simplifiedText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            englishSimplifiedText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            traditionalText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                            englishTraditionalText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                        }
                    }
                }

                // Text after the last image becomes a final row marked "after". If the list ends
                // with an image, the buffers were just cleared and no trailing row is added.
                if (!paragraphs.get(paragraphs.size() - 1).hasThumbnail()) {
                    LocalizedStrings paragraph = new LocalizedStrings(currentArticle.getFolder(), englishText, simplifiedText, englishSimplifiedText, traditionalText, englishTraditionalText, null, null, null);
                    ParagraphView paragraphTexT = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollContainer, paragraph, languageIndex, dialogBox, currentArticle.getFolder(), "after", false, this);
                    paragraphTexT.setListener(this);
                    paragraphContainer.addView(paragraphTexT);
                    paragraphViews.add(paragraphTexT);
                }
                // New rows start with default colours, so in night mode their text colour is set
                // here. applyThemeColors is not called from this path.
                if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
                    applyParagraphTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
                }
            }
        }
    }

    /**
     * The sheet is closed before any outcome. If the share target package is installed,
     * WXShareActivity opens with the article, the tokenised URL and the share image name when
     * there is one. Otherwise a "not installed" toast is shown.
     */
    private void shareToWeChat(BottomSheetDialog dialog, String articleToken, View v) {
        dialog.dismiss();
        if (AppUtils.hasShareTarget("com.tencent.mm")) {

            Intent shareWx = new Intent(getActivity(), WXShareActivity.class);
            shareWx.putExtra("article", baseArticle);
            shareWx.putExtra("article_url", AppUtils.buildContentUrl(baseArticle, articleToken));
            if (imageParagraph != null) {
                shareWx.putExtra("imageFileName", imageParagraph.getThumbnail());
            }
            startActivity(shareWx);
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.app_not_installed_msg), true);
        }
    }

    /**
     * Same flow as shareToWeChat, but it opens WXShareMomentsActivity.
     */
    private void shareToWeChatMoments(BottomSheetDialog dialog, String articleToken, View v) {
        dialog.dismiss();

        if (AppUtils.hasShareTarget("com.tencent.mm")) {
            Intent shareWx = new Intent(getActivity(), WXShareMomentsActivity.class);
            shareWx.putExtra("article", baseArticle);
            shareWx.putExtra("article_url", AppUtils.buildContentUrl(baseArticle, articleToken));
            if (imageParagraph != null) {
                shareWx.putExtra("imageFileName", imageParagraph.getThumbnail());
            }
            startActivity(shareWx);
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.app_not_installed_msg), true);
        }
    }

    /**
     * createShareIntent returns null when it finds no matching app, and that case shows the
     * not-installed toast. The shared text is "fly title : title | subject" followed by the URL on
     * a new line, and it uses request code 10 like shareArticle.
     */
    private void shareToWeibo(BottomSheetDialog dialog, String articleToken, View v) {
        Intent weiboShare = AppUtils.createShareIntent("com.sina.weibo");
        dialog.dismiss();
        if (weiboShare != null) {
            weiboShare.putExtra(Intent.EXTRA_TEXT, flyTitleView.getText().toString() + " : " + titleView.getText().toString() + " | " + getResources().getString(R.string.share_subject) + "\n" + Uri.parse(AppUtils.buildContentUrl(baseArticle, articleToken)));
            startActivityForResult(weiboShare, 10);
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.app_not_installed_msg), true);
        }
    }

    /**
     * Hands over to the system chooser flow in shareArticle, with the fly title and title as its
     * two title strings and the deep-link flag set to false.
     */
    private void shareToMore(String articleToken, BottomSheetDialog dialog, View v) {
        shareArticle(baseArticle, imageParagraph, flyTitleView.getText().toString(), titleView.getText().toString(), false, searchFlow, searchKeyword, articleToken);
        dialog.dismiss();
    }

    /**
     * Moves the content down in steps until the ScrollView stops accepting the target. Each pass
     * scrolls to scrollStep; if getScrollY matches, the step grows by 10 and the loop repeats.
     * With a scroll range of 45 it tries 20, 30 and 40, then asks for 50, gets 45 and stops.
     * autoScrolling can only end the loop early if onScrolled clears it during one of these
     * scrollTo calls.
     */
    private void autoScrollDown() {
        while (autoScrolling) {
            scrollContainer.scrollTo(0, scrollStep);
            if (scrollContainer.getScrollY() != scrollStep) {
                break;
            }
            scrollStep += 10;
        }
    }

    private void onTocClick(View v) {
        // When the page state is 1, the audio fragment is hidden first so it does not sit over the
        // language screen.
        if (((BaseActivity) context).getPageState() == 1) {
            ((BaseActivity) context).hideAudioFragment();
        }

        showTocLanguageScreen();
    }

    /**
     * Handler for the night-mode button. It calls the activity's toggleLanguage, then
     * notifyFragmentsResumed so other fragments refresh.
     */
    private void onNightModeClick(View v) {
        ((BaseActivity) context).toggleLanguage();
        ((BaseActivity) context).notifyFragmentsResumed();
    }

    private void onLanguageClick(View v) {
        showLanguageMenu();
    }

    /**
     * Back navigation from the toolbar goes straight to the activity and skips onBackRequested's
     * panel handling.
     */
    private void onBackClick(View v) {
        ((BaseActivity) context).handleBackNavigation();
    }

    /**
     * Handles the audio icon. Access requires either a stored subscription or an article that is
     * public and not downloaded. The stored status then decides: 1 cancels or resets a download, 0
     * starts one, and 2 plays from local storage. Without access the content scrolls toward the
     * subscription panel.
     */
    private void onAudioPlayClick() {
        // && binds tighter than ||, so this reads (contains && subscribed) || (isPublic &&
        // !isDownloaded).
        if (AppPreferences.getPreferences().contains("user_subscribed")
                && AppPreferences.getPreferences().getBoolean("user_subscribed", false)
                || currentArticle.isPublic() && !currentArticle.isDownloaded()) {
            // Status 1 means a download is recorded as in progress, and a tap on the cancel icon
            // ends it.
            if (currentArticle.getAudioDownloadStatus() == 1) {
                audioDownloadProgress.setVisibility(View.GONE);
                AsyncTask pendingAudioTask = TEBApplication.getInstance().getRunningTask(currentArticle.getFolder());

                // A running task is cancelled, removed from the shared registry and reported to
                // analytics. If no running task exists, the status in the database is out of date,
                // so it is written back to 0 instead.
                if (pendingAudioTask != null && pendingAudioTask.getStatus() == AsyncTask.Status.RUNNING) {
                    pendingAudioTask.cancel(true);
                    TEBApplication.getInstance().removeRunningTask(currentArticle.getFolder());
                    AnalyticsTracker.getInstance().trackAudioDownloadCancel(
                            TEBApplication.getInstance().getApplicationContext(),
                            currentArticle,
                            currentArticle.getSectionId() != null
                                    ? currentArticle.getSectionId().toLowerCase() : "",
                            false,
                            searchFlow,
                            filterFlowEnabled);
                } else {
                    currentArticle.setAudioDownloadStatus(0);
                    ContentStore.getInstance().updateAudioDownloadStatus(currentArticle);
                    downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_audio));
                }
                // Both branches end with the plain audio icon, ready for a fresh download.
                downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_audio));
            } else if (currentArticle.getAudioDownloadStatus() == 0) {
                startAudioDownload();
            } else if (currentArticle.getAudioDownloadStatus() == 2) {
                // Checks the article's folder under filesDir/te, not the audio file itself. If the
                // folder is missing, showRedownloadDialog asks whether to download again.
                File directory = new File(AppUtils.filesDir + File.separator + "te" + File.separator + currentArticle.getFolder() + File.separator);
                if (directory.exists()) {
                    audioDownloadProgress.setVisibility(View.GONE);

                    ((BaseActivity) context).showAudioPlayerFor(currentArticle);
                    // showAudioPlayerFor has already run at this point, so the player is set up
                    // even when the path check below fails.
                    if (currentArticle.getAudioFilePath() != null) {
                        // If prepareTrack fails, the status is reset to 0, so the next tap
                        // downloads again rather than trying to play.
                        if (MediaTrackHelper.prepareTrack(currentArticle)) {
                            ((BaseActivity) context).showAudioPlayer();
                            ContentValues values = new ContentValues();
                            // Records the open time in epoch milliseconds on the article row.
                            values.put("audio_last_open_date", System.currentTimeMillis());
                            ContentStore.getInstance().updateArticleValues(currentArticle.getFolder(), values);
                        } else {
                            currentArticle.setAudioDownloadStatus(0);
                            ContentStore.getInstance().updateAudioDownloadStatus(currentArticle);
                            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure), true);
                        }
                    } else {
                        AppUtils.showToast("Article Doesn't have any associated Audio", false);
                    }
                } else {
                    showRedownloadDialog();
                }
            }
        } else {
            // Users without access get the content scrolled down to the subscription panel instead
            // of audio.
            scheduleAutoScroll();
        }
    }

    /**
     * Sets the parent's static sharePending flag, which this class never clears. A null token
     * yields share URLs without a token.
     */
    private void showShareDialog(final String articleToken) {
        ArticleParentFragment.sharePending = true;

        // The sheet's views are found on the dialog itself. Night colours are applied before show
        // so the sheet never appears in day colours.
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(R.layout.share_bottom_sheet_dialog_layout);
        LinearLayout wechat = dialog.findViewById(R.id.ll_wechat_share);
        LinearLayout wechatMoments = dialog.findViewById(R.id.ll_wechat_moment_share);
        LinearLayout weibo = dialog.findViewById(R.id.ll_weibo_share);
        LinearLayout more = dialog.findViewById(R.id.ll_more_share);
        ImageButton close = dialog.findViewById(R.id.iv_close_share_dialog);

        if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?")
                .equals(TEBApplication.NIGHT_MODE_VALUE)) {

            dialog.findViewById(R.id.ll_sharing_dialog_container).setBackgroundColor
                    (TEBApplication.getInstance().getResources().getColor(R.color.web_subs_text_color));

            ((CustomTextView) dialog.findViewById(R.id.tv_share_title)).setTextColor
                    (TEBApplication.getInstance().getResources().getColor(R.color.white));

            close.setImageDrawable
                    (TEBApplication.getInstance().getResources().getDrawable
                            (R.drawable.ic_close_dark));

            ((ImageView) dialog.findViewById(R.id.iv_more_share_dialog)).setImageDrawable
                    (TEBApplication.getInstance().getResources().getDrawable
                            (R.drawable.app_more_horiz_dark));

            dialog.findViewById(R.id.divider_sharing_dialog).setBackgroundColor
                    (TEBApplication.getInstance().getResources().getColor(R.color.eco_toc_title));

            ((CustomTextView) dialog.findViewById(R.id.tv_wechat)).setTextColor
                    (TEBApplication.getInstance().getResources().getColor(R.color.white));

            ((CustomTextView) dialog.findViewById(R.id.tv_moment)).setTextColor
                    (TEBApplication.getInstance().getResources().getColor(R.color.white));

            ((CustomTextView) dialog.findViewById(R.id.tv_weibo)).setTextColor
                    (TEBApplication.getInstance().getResources().getColor(R.color.white));

            ((CustomTextView) dialog.findViewById(R.id.tv_more)).setTextColor
                    (TEBApplication.getInstance().getResources().getColor(R.color.white));
        }

        // Every sheet action captures the same dialog and token, and each one dismisses the sheet.
        close.setOnClickListener(view -> dismissSheet(dialog, view));
        wechat.setOnClickListener(view -> shareToWeChat(dialog, articleToken, view));
        wechatMoments.setOnClickListener(view -> shareToWeChatMoments(dialog, articleToken, view));
        weibo.setOnClickListener(view -> shareToWeibo(dialog, articleToken, view));
        more.setOnClickListener(view -> shareToMore(articleToken, dialog, view));

        dialog.show();

        // Analytics records an open every time the sheet is shown, whether or not anything is
        // shared.
        trackShareOpen();
    }

    /**
     * Sends this article's highlights to the server, for logged-in users only. It collects the
     * stored highlights, wraps them in one Article2 together with the titles from the stored
     * article row, and serialises a one-element list with Gson. A spinner shows while the
     * repository call runs. onStop calls this when the highlight flag is set.
     */
    private void syncHighlights() {
        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            // sqlEscapeString quotes the folder. For example, folder f1 gives the clause
            // article_id='f1' followed by a space.
            ArrayList<Highlight> articleList = ContentStore.getInstance().getHighlightsWhere(TEBApplication.getInstance().getContentResolver(), "article_id=" + DatabaseUtils.sqlEscapeString(currentArticle.getFolder()) + " ");
            Article article = ContentStore.getInstance().getArticleByFolder(TEBApplication.getInstance().getContentResolver(), currentArticle.getFolder());
            Article2 articleData = new Article2();
            articleData.setArticleFlyTitle(article.getFTitles());
            articleData.setArticleId(article.getFolder());
            articleData.setTitle(article.getTitles());
            articleData.setHighlights(articleList);
            ArrayList<Article2> articlesList = new ArrayList<>();
            articlesList.add(articleData);
            // The server receives a JSON array even though there is only one article in it.
            String jsonCartList = new Gson().toJson(articlesList);

            // The text label is hidden while the spinner is shown, so only the spinner appears
            // during the sync.
            downloadingText.setVisibility(View.INVISIBLE);
            downloadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            ArticleRepository articleRepository = new ArticleRepository();
            articleRepository.syncArticleHighlights(currentArticle.getFolder(), AppPreferences.getService().getString("client_id"),
                    AppPreferences.getService().getString("auth_token"), "android", jsonCartList).enqueue(new Callback<Object>() {

                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    if (downloadingView.getVisibility() != View.GONE) {
                        downloadingView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                    // Retrofit calls onResponse for HTTP error statuses as well. Because only null
                    // is checked, any reply resets the stored position.
                    if (response != null) {
                        ContentStore contentStore = ContentStore.getInstance();
                        // The stored reading position goes back to 0, and the batch is then
                        // applied through the content resolver.
                        currentArticle.setPosition(0);
                        contentStore.updateArticle(currentArticle);
                        try {
                            contentStore.applyPendingOperations(TEBApplication.getInstance().getContentResolver());
                        } catch (Exception e) {
                            Timber.e("Error applying changes: " + e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    // A failure only hides the spinner. The highlights stay local.
                    if (downloadingView.getVisibility() != View.GONE) {
                        downloadingView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Offered when an audio status of 2 has no folder on disk. "No" writes status 0 through
     * markAudioDownloaded; "Yes" starts a new download.
     */
    private void showRedownloadDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle("News Reader")
                .setMessage("Audio doesn't exists in Internal storage, Do you want to redownload it?")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ContentStore.getInstance().markAudioDownloaded(baseArticle, 0, false);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startAudioDownload();
                    }
                }).create().show();
    }

    /**
     * Listens for the article-bundle download broadcasts. A completion with progress -1 is an
     * error and shows the download button again; any other completion reloads the article.
     * Progress broadcasts widen the progress row. Every UI change is posted 200 ms later.
     */
    private void createDownloadReceiver() {
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    if (intent.getAction().equals("articleBundleDownload")) {
                        // A missing extra also gives the default -1, so it is handled as an error.
                        if (intent.getIntExtra("progressDownloading", -1) == -1) {
                            Timber.d("Error downloading the article, show the button");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    downloadButton.setVisibility(View.VISIBLE);
                                    downloadingView.setVisibility(View.GONE);
                                    AppUtils.showToast(TEBApplication.getInstance().getString(R.string.de_articles_downloading), false);
                                }
                            }, 200);
                        } else {
                            new Handler().postDelayed(
                                    () -> handleDownloadComplete(intent),
                                    200
                            );
                        }
                    } else if (intent.getAction().equals("articleBundleProgress")) {
                        // The progress value is read once and captured for the delayed update,
                        // then passed to setWidthPercent for the downloading row.
                        final int progressDownload = intent.getIntExtra("progressDownloading", -1);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadingView.setVisibility(View.VISIBLE);
                                progressBarLayout.setVisibility(View.VISIBLE);
                                progressBarLayout.setWidthPercent(R.id.articleFragment_rl_downloading, progressDownload);
                            }
                        }, 200);
                    }
                }

                private void handleDownloadComplete(Intent intent) {
                    // The receiver lives on the application context and can fire after detach, so
                    // the reload runs only while the fragment is attached.
                    if (isAdded()) {
                        if (currentArticle != null) {
                            currentArticle.setSlug(intent.getExtras().getString("video_uri"));
                        }
                        loadArticleFromArguments();
                    }
                }
            };
            // Registration is inside the null check, so a second call neither recreates nor
            // re-registers the receiver.
            registerDownloadReceiver();
        }
    }

    private void scheduleAutoScroll() {
        // Posting to the ScrollView lets layout finish first, so autoScrollDown sees the real
        // scroll range.
        scrollContainer.post(this::autoScrollDown);
    }

    /**
     * Sends an Apptentive event named by two facts: whether the lowercased section id contains
     * "editor", and the stored subscription flag. For example, section "Editors-Note" with a
     * subscriber gives "LetterRead_Subscriber". The custom data carries the subscriber status and
     * the locale code.
     */
    private void sendApptentiveEvent(Article article) {
        Map<String, Object> customData = new HashMap<>();
        customData.put("subscriber", AppUtils.getSubscriptionStatus(true));
        customData.put("language", AppUtils.getLocaleCode(true));

        if ((article.getSectionId() != null) && article.getSectionId().toLowerCase().contains("editor")) {
            if (AppPreferences.getPreferences().contains("user_subscribed") && AppPreferences.getPreferences().getBoolean("user_subscribed", false))
                Apptentive.engage(TEBApplication.getInstance(), "LetterRead_Subscriber", customData);
            else
                Apptentive.engage(TEBApplication.getInstance(), "LetterRead_NonSubscriber", customData);
        } else {
            if (AppPreferences.getPreferences().contains("user_subscribed") && AppPreferences.getPreferences().getBoolean("user_subscribed", false))
                Apptentive.engage(TEBApplication.getInstance(), "ArticleRead_Subscriber", customData);
            else
                Apptentive.engage(TEBApplication.getInstance(), "ArticleRead_NonSubscriber", customData);
        }
    }

    /**
     * The language label is "en/cn" for subscribers and the current locale code otherwise. The
     * same rule appears in the like, bookmark and runnable analytics.
     */
    private void trackShareOpen() {
        AnalyticsTracker.getInstance().trackShareStart(
                TEBApplication.getInstance().getApplicationContext(),
                baseArticle,
                false,
                searchFlow,
                searchKeyword,
                filterFlowEnabled,
                filterKeyword,
                BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
    }

    // 3: playback started, 4: playback completed
    private void trackVideoEvent(int playbackState) {
        // Codes other than 3 and 4 are ignored. Case 4 also reads the player's current position
        // for the completion event.
        switch (playbackState) {
            case 3:
                if (baseArticle != null) {
                    Timber.i("sending Omniture Video play event");
                    AnalyticsTracker.getInstance().trackVideoPlay(TEBApplication.getInstance().getApplicationContext(), baseArticle, "");
                }
                break;
            case 4:
                if (baseArticle != null) {
                    Timber.i("sending Omniture Video completed event");
                    AnalyticsTracker.getInstance().trackVideoComplete(TEBApplication.getInstance().getApplicationContext(), baseArticle, videoView.getPlayer().getCurrentPosition());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Single-language sizes. English gets a 30 sp title, 19 sp fly title and 18 sp rubric; other
     * languages get 26, 18 and 17. Secondary views are not set because they are hidden in this
     * mode.
     */
    private void applyLargeTextSizes() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BaseActivity2.isEnglish() ? 30f : 26f);
        flyTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BaseActivity2.isEnglish() ? 19f : 18f);
        rubricView.setTextSize(TypedValue.COMPLEX_UNIT_SP, !BaseActivity2.isEnglish() ? 17f : 18f);
        refreshParagraphViews();
    }

    /**
     * Dual-mode sizes. The primary English lines are 30/19/18 sp and the secondary lines are
     * 26/18/17 sp, after which the paragraph rows refresh.
     */
    private void applyDefaultTextSizes() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
        titleSecondaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        flyTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
        flyTitleSecondary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        rubricView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        rubricSecondary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        refreshParagraphViews();
    }

    /**
     * Sets title, fly title and rubric fonts for single-language mode. Image rows get the
     * paragraph language; text rows get the English font and languageIndex. Both branches of the
     * check apply the same settings.
     */
    private void applyFontTypefaces() {
        if (BaseActivity2.getLanguageIndex() == 0) {
            titleView.setTypeface(TEBApplication.getInstance().getMiloBold());
            flyTitleView.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
            rubricView.setTypeface(TEBApplication.getInstance().getMiloBold());

            for (ParagraphView paragraphView : paragraphViews) {
                if (paragraphView.getParagraph().hasThumbnail()) {
                    paragraphView.setParagraphLanguage(languageIndex);
                } else {
                    paragraphView.setEnglishFont(TEBApplication.getInstance().getMilo());
                    paragraphView.setLanguage(languageIndex);
                }
            }
        } else {
            titleView.setTypeface(TEBApplication.getInstance().getMiloBold());
            flyTitleView.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
            rubricView.setTypeface(TEBApplication.getInstance().getMiloBold());

            for (ParagraphView paragraphView : paragraphViews) {
                if (paragraphView.getParagraph().hasThumbnail()) {
                    paragraphView.setParagraphLanguage(languageIndex);
                } else {
                    paragraphView.setEnglishFont(TEBApplication.getInstance().getMilo());
                    paragraphView.setLanguage(languageIndex);
                }
            }
        }

        publicationDateView.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
    }

    /**
     * Dual-mode fonts for the primary and secondary lines. A text row whose paragraph language is
     * not 0 switches to the region index, so its second language matches the secondary titles.
     */
    private void applyEnglishTypefaces() {
        titleView.setTypeface(TEBApplication.getInstance().getMiloBold());
        titleSecondaryView.setTypeface(TEBApplication.getInstance().getMiloBold());

        flyTitleView.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        flyTitleSecondary.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());

        rubricView.setTypeface(TEBApplication.getInstance().getMiloBold());
        rubricSecondary.setTypeface(TEBApplication.getInstance().getMiloBold());

        for (ParagraphView paragraphView : paragraphViews) {
            if (paragraphView.getParagraph().hasThumbnail()) continue;
            paragraphView.setEnglishFont(TEBApplication.getInstance().getMilo());

            if (paragraphView.getParagraphLanguage() != 0) {
                paragraphView.setLanguage(BaseActivity2.getRegionIndex());
            }
        }
    }

    /**
     * Runs during bindViews before baseArticle is set. updateActionIcons therefore shows unpressed
     * icons until applyThemeColors calls it again.
     */
    private void setupClickListeners() {
        Timber.i("Views Setting");
        downloadButton.setVisibility(View.GONE);

        fontsButton.setOnClickListener(v -> onTocClick(v));

        nightModeButton.setOnClickListener(v -> onNightModeClick(v));

        languageButton.setOnClickListener(v -> onLanguageClick(v));

        updateActionIcons();

        bookmarkButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        likeCountLayout.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(v -> onBackClick(v));
    }

    private void loadParagraphs() {
        // Paragraphs are read by folder, so they must be stored before this runs; fetchArticleData
        // and applyArticleData make sure of that on the network path.
        paragraphs = ContentStore.getInstance().getParagraphs(TEBApplication.getInstance().getContentResolver(), currentArticle.getFolder());
    }

    /**
     * Adds the subscription fragment into the layout container with a back-stack entry, so Back
     * removes it. The tag matches the one onSubscriptionResult looks up.
     */
    private void showSubscriptionDialog() {
        subscriptionDialog = SubscribeFragment.newInstance(false);
        subscriptionDialog.setParentFragment(this, this);
        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction()
                .add(R.id.articleFragment_ArticleSubscriptionFragment, subscriptionDialog, "AppSubscriptionDialog").addToBackStack(null)
                .setCustomAnimations(R.anim.slide_up, R.anim.no_change).commit();
    }

    /**
     * The panel stays only for users without a subscription reading a non-public article. In all
     * other cases subscriptionView is set to null, which turns off the scroll-linked movement.
     */
    private void checkSubscriptionPrompt() {
        if (!AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
            if (currentArticle.isPublic()) {
                subscriptionView = null;
            } else {
                showSubscriptionPrompt();
            }
        } else subscriptionView = null;
    }

    /**
     * Not shown for a video article with one paragraph or none, because there is no text for the
     * panel to cover.
     */
    private void showSubscriptionPrompt() {
        if ((currentArticle != null)) {
            if (!currentArticle.hasVideo() || (paragraphs != null && paragraphs.size() > 1)) {
                subscriptionDialog = SubscribeFragment.newInstance(false);
                subscriptionDialog.setParentFragment(this, this);
                FragmentManager fm = getChildFragmentManager();
                fm.beginTransaction()
                        .add(R.id.articleFragment_ArticleSubscriptionFragment, subscriptionDialog, "AppSubscriptionDialog").addToBackStack(null).commit();
            }
        }
    }

    /**
     * Dual mode shows English (index 0) as the primary line and the region script as the
     * secondary. Single-language mode shows only languageIndex. The top bar takes the section's colour
     * when a section id exists.
     */
    private void bindArticleTitles() {

        if (dualLanguage) {
            flyTitleSecondary.setVisibility(View.VISIBLE);
            titleSecondaryView.setVisibility(View.VISIBLE);
            titleView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getTitles(), 0)));
            titleSecondaryView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getTitles(), BaseActivity2.getRegionIndex())));
            flyTitleView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getFTitles(), 0)));
            flyTitleSecondary.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getFTitles(), BaseActivity2.getRegionIndex())));
        } else {
            flyTitleSecondary.setVisibility(View.GONE);
            titleSecondaryView.setVisibility(View.GONE);
            titleView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getTitles(), languageIndex)));
            flyTitleView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getFTitles(), languageIndex)));
        }

        // The date is formatted from the article's publication date whatever the language mode.
        publicationDateView.setText(AppUtils.formatCalendarAsDate(currentArticle.getPublicationDate()));

        // The top bar takes the colour for the section id; articles without one keep the layout
        // colour.
        if (currentArticle != null && currentArticle.getSectionId() != null) {
            topBar.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(AppUtils.getCategoryColor(currentArticle.getSectionId())));
        }
    }

    /**
     * Sets the video poster for video articles. It takes the first paragraph's thumbnail decoded
     * for languageIndex and looks for it in filesDir/te/<folder>. If the file is there, it becomes
     * the background. Otherwise a DownloadTask starts, and onDownloadComplete calls this method
     * again to apply the file.
     */
    private void loadParagraphImage() {
        if (currentArticle != null && currentArticle.hasVideo()) {
            if (paragraphs != null && paragraphs.size() > 0) {
                File thumbnailFile = new File(TEBApplication.getInstance().getFilesDir() + File.separator + "te" + File.separator + currentArticle.getFolder());

                // mkdirs returns false when the folder already exists, so this only logs.
                if (!thumbnailFile.mkdirs()) {
                    Timber.i("Error creating article's dir or directory already exists");
                }

                LocalizedStrings paragraph = paragraphs.get(0);
                String image = LocalizedStrings.decodeImageUrl(paragraphs.get(0).getThumbnail(), languageIndex);
                // Only the file name part is kept. For example, a decoded "img/a.jpg" is stored as
                // filesDir/te/<folder>/a.jpg.
                String fileName = thumbnailFile.getPath() + File.separator + new File(image).getName();
                File imageFile = new File(fileName);
                if (!imageFile.exists()) {
                    // The remote path joins the asset base URL, "/article_images", the folder and
                    // the full decoded image path.
                    String thumbnail = AppPreferences.getPreferences().getString(AppPreferences.assetBaseUrlKey, null) + "/article_images" + File.separator + currentArticle.getFolder() + File.separator + image;
                    // Pending tasks are keyed by URL in the application, so repeated calls during
                    // a download do not start a second task.
                    if (TEBApplication.getInstance().getPendingTask(thumbnail) == null) {
                        AsyncTask<Object, Void, Boolean> task = new DownloadTask(this).executeOnExecutor(TEBApplication.getInstance().getThreadPool(), 0, thumbnail, imageFile);
                        TEBApplication.getInstance().putPendingTask(thumbnail, task);
                    }
                } else {
                    videoView.setImageBackground(fileName);
                }
            }
        }
    }

    private void setupVideoView() {
        // The listener is set before the visibility check, so video callbacks reach this fragment
        // even when currentArticle is null.
        videoView.setListener(this);
        if (currentArticle != null) {
            if (currentArticle.hasVideo()) {
                videoView.setVisibility(View.VISIBLE);
            } else {
                videoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows content that is already stored. The download receiver is no longer needed once content
     * is present, so it is unregistered first. Dual mode builds the rows and binds with
     * bindSavedArticle; single mode builds with the current index and binds with
     * bindCurrentArticle. Non-video articles are marked read at once; video articles are marked in
     * onVideoStarted.
     */
    private void loadArticleContent() {
        unregisterDownloadReceiver();
        loadParagraphs();

        if (dualLanguage) {
            buildParagraphViews();
            bindSavedArticle();
        } else {
            buildParagraphViewsWithFont(BaseActivity2.getLanguageIndex());
            bindCurrentArticle();
        }

        applyThemeColors();
        if (currentArticle != null) {
            if (!currentArticle.hasVideo()) {
                markArticleRead();
            }
        }
    }

    private void startAudioDownload() {
        // Without a network connection only a toast is shown and the status is left unchanged.
        if (NetworkBootReceiver.isNetworkAvailable()) {
            audioDownloadProgress.setVisibility(View.VISIBLE);
            downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_loading_cancel_icon));
            // Runs on the shared thread-pool executor with the audio path as the only parameter.
            // This fragment is the task's listener.
            audioTask = new AudioDownloadTask(TEBApplication.getInstance(), currentArticle, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentArticle.getAudioFilePath()});

            // Registering under the folder lets a later tap find the task and cancel it.
            TEBApplication.getInstance().putRunningTask(currentArticle.getFolder(), audioTask);

            AnalyticsTracker.getInstance().trackAudioDownloadStart(
                    TEBApplication.getInstance().getApplicationContext(),
                    currentArticle,
                    currentArticle.getSectionId() != null ? currentArticle.getSectionId().toLowerCase() : "",
                    false,
                    searchFlow,
                    filterFlowEnabled);
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.network_required), true);
        }
    }

    /**
     * Builds the rows for a newly inflated view. The container is not cleared, so calling it twice
     * on the same view would append the rows a second time. Grouping follows the rules in
     * rebuildParagraphs.
     */
    private void buildParagraphViews() {
        if (paragraphs != null && paragraphs.size() > 0) {

            if (!hasOnlyLockedParagraph()) {
                String englishText = "";
                String simplifiedText = "";
                String englishSimplifiedText = "";
                String traditionalText = "";
                String englishTraditionalText = "";
                boolean isImageLoaded = false;

                for (int i = 0; i < paragraphs.size(); i++) {

                    if (paragraphs.get(i).hasThumbnail() && !isImageLoaded) {
                        imageParagraph = paragraphs.get(i);
                        loadParagraphImage();
                        isImageLoaded = true;
                    }

                    if (isAdded()) {

                        if (paragraphs.get(i).hasThumbnail()) {
                            if (!englishText.equals("")) {
                                LocalizedStrings paragraph = new LocalizedStrings(currentArticle.getFolder(), englishText, simplifiedText, englishSimplifiedText, traditionalText, englishTraditionalText, null, null, null);
                                ParagraphView paragraphTextV = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollContainer, paragraph, languageIndex, dialogBox, currentArticle.getFolder(), paragraphs.get(i).getThumbnail(), false, this);
                                paragraphTextV.setListener(this);
                                paragraphContainer.addView(paragraphTextV);
                                paragraphViews.add(paragraphTextV);
                            }
                            ParagraphView paragraphImageV = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollContainer, paragraphs.get(i), languageIndex, dialogBox, currentArticle.getFolder(), null, false, this);
                            paragraphImageV.setListener(this);
                            paragraphContainer.addView(paragraphImageV);
                            paragraphViews.add(paragraphImageV);

                            englishText = "";
                            simplifiedText = "";
                            englishSimplifiedText = "";
                            traditionalText = "";
                            englishTraditionalText = "";
                        } else if (paragraphs.get(i).isValid()) {
                            String englishHeading = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 0) + "</b> ";
                            String simplifiedHeading = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 1) + "</b> ";
                            String traditionalHeading = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 2) + "</b> ";
                            englishText += englishHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                            simplifiedText += simplifiedHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            englishSimplifiedText += englishHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + simplifiedHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            traditionalText += traditionalHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                            englishTraditionalText += englishHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + traditionalHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";

                        } else {
                            englishText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                            simplifiedText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            englishSimplifiedText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            traditionalText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                            englishTraditionalText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                        }
                    }
                }

                if (!paragraphs.get(paragraphs.size() - 1).hasThumbnail()) {
                    LocalizedStrings paragraph = new LocalizedStrings(currentArticle.getFolder(), englishText, simplifiedText, englishSimplifiedText, traditionalText, englishTraditionalText, null, null, null);
                    ParagraphView paragraphTexT = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollContainer, paragraph, languageIndex, dialogBox, currentArticle.getFolder(), "after", false, this);
                    paragraphTexT.setListener(this);
                    paragraphContainer.addView(paragraphTexT);
                    paragraphViews.add(paragraphTexT);
                }
            } else {
                // In the image-only case no text rows are built, but the poster image still loads.
                loadParagraphImage();
            }
        } else {
            loadParagraphImage();
        }

        // A 100 dp spacer goes below the paragraphs, and only when at least one row exists.
        if (paragraphContainer.getChildCount() > 0) {
            View barView = new View(context);
            barView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(100, getResources().getDisplayMetrics())));
            articleContentContainer.addView(barView);
        }

        if (videoView != null && currentArticle != null && currentArticle.hasVideo() && !TextUtils.isEmpty(currentArticle.getVideoPath())) {
            Uri videoUri = Uri.parse(currentArticle.getVideoPath());
            // Only the path of the stored video URI is kept and appended to the asset base URL.
            // For example, a stored path of "/v/1.mp4" becomes that base URL followed by
            // "/v/1.mp4".
            String url = AppPreferences.getPreferences().getString(AppPreferences.assetBaseUrlKey, null) + videoUri.getPath();
            videoView.setVideoUri(url);
        }

        if (subscriptionView != null) {
            if (!currentArticle.hasVideo() || (paragraphs != null && paragraphs.size() > 1)) {
                if (subscriptionView != null) {
                    Display display = ((BaseActivity) context).getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // The panel starts at the display height, just off screen. On a 1920 px tall
                    // display, both subscriptionViewStartY and scrollOffset become 1920.
                    subscriptionViewStartY = size.y;
                    scrollOffset = size.y;
                    subscriptionView.setY(subscriptionViewStartY);
                }
            }
        }
    }

    /**
     * Asks the server for a share token before opening the sheet. On a failed call, an error body,
     * or success=false, the sheet opens with a null token, so sharing still works without one.
     */
    private void requestShareToken() {
        downloadingText.setVisibility(View.INVISIBLE);
        downloadingView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        ArticleRepository articleRepository = new ArticleRepository();
        articleRepository.generateShareToken(currentArticle.getFolder(), AppPreferences.getService().getString("client_id"),
                AppPreferences.getService().getString("auth_token")).enqueue(new Callback<ArticleTokenJson>() {

            @Override
            public void onResponse(Call<ArticleTokenJson> call, Response<ArticleTokenJson> response) {
                if (downloadingView.getVisibility() != View.GONE) {
                    downloadingView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
                if (response != null && response.body() != null && response.body().getSuccess()) {
                    showShareDialog(response.body().getToken());
                } else {
                    showShareDialog(null);
                }
            }

            @Override
            public void onFailure(Call<ArticleTokenJson> call, Throwable t) {
                if (downloadingView.getVisibility() != View.GONE) {
                    downloadingView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
                showShareDialog(null);
            }
        });
    }

    /**
     * Fetches the article body when content is not stored locally. On success it stores the parsed
     * data, hides the spinner, sets baseArticle and shows the content. A null body, an error flag
     * or a failed call instead shows the download button for a retry.
     */
    public void fetchArticleData() {
        downloadingView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        final ArticleRepository articleRepository = new ArticleRepository();
        articleRepository.fetchArticle(currentArticle.getFolder()).enqueue(new Callback<ArticleData>() {

            @Override
            public void onResponse(Call<ArticleData> call, Response<ArticleData> response) {
                // The body's error flag is checked as well as a missing body, so a server-reported
                // error takes the retry path.
                if (response == null || response.body() == null || response.body().getError()) {
                    hideDownloadProgress();
                } else {
                    applyArticleData(response.body());
                    if (downloadingView.getVisibility() != View.GONE) {
                        downloadingView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                    baseArticle = currentArticle;
                    loadArticleContent();
                }
            }

            @Override
            public void onFailure(Call<ArticleData> call, Throwable t) {
                hideDownloadProgress();
            }
        });
    }

    /**
     * A change in subscription flips dual mode, which needs the paragraphs rebuilt. Otherwise only
     * the titles are rebound, and in single-language mode only when the language index differs
     * from languageIndex.
     */
    public void refreshLanguage() {
        languageScreen.reloadChineseOption();
        if (dualLanguage != BaseActivity2.isSubscribed()) {
            if (BaseActivity2.isSubscribed()) {
                // Rows are rebuilt before the titles are bound, so the bind's font and size loops
                // reach the new rows.
                rebuildParagraphs(false);
                bindSavedArticle();
            } else {
                rebuildParagraphs(true);
                bindCurrentArticle();
            }
        } else if (dualLanguage) {
            bindSavedArticle();
        } else if (BaseActivity2.getLanguageIndex() != languageIndex) {
            bindCurrentArticle();
        }
    }

    /**
     * languageIndex is set before building so every new view and the image lookup use the requested
     * language. Grouping rules match rebuildParagraphs.
     */
    private void buildParagraphViewsWithFont(int lang) {

        // Assigned before building, so the rows, the image lookup and imageParagraph all use the
        // requested index.
        if (languageIndex != lang) {
            languageIndex = lang;
        }

        if (paragraphs != null && paragraphs.size() > 0) {

            if (!hasOnlyLockedParagraph()) {
                String englishText = "";
                String simplifiedText = "";
                String englishSimplifiedText = "";
                String traditionalText = "";
                String englishTraditionalText = "";
                boolean isImageLoaded = false;

                for (int i = 0; i < paragraphs.size(); i++) {

                    if (paragraphs.get(i).hasThumbnail() && !isImageLoaded) {
                        imageParagraph = paragraphs.get(i);
                        loadParagraphImage();
                        isImageLoaded = true;
                    }

                    if (isAdded()) {

                        if (paragraphs.get(i).hasThumbnail()) {
                            if (!englishText.equals("")) {
                                LocalizedStrings paragraph = new LocalizedStrings(currentArticle.getFolder(), englishText, simplifiedText, englishSimplifiedText, traditionalText, englishTraditionalText, null, null, null);
                                ParagraphView paragraphTextV = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollContainer, paragraph, languageIndex, dialogBox, currentArticle.getFolder(), paragraphs.get(i).getThumbnail(), false, this);
                                paragraphTextV.setListener(this);
                                paragraphContainer.addView(paragraphTextV);
                                paragraphViews.add(paragraphTextV);
                            }
                            ParagraphView paragraphImageV = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollContainer, paragraphs.get(i), languageIndex, dialogBox, currentArticle.getFolder(), null, false, this);
                            paragraphImageV.setListener(this);
                            paragraphContainer.addView(paragraphImageV);
                            paragraphViews.add(paragraphImageV);

                            englishText = "";
                            simplifiedText = "";
                            englishSimplifiedText = "";
                            traditionalText = "";
                            englishTraditionalText = "";
                        } else if (paragraphs.get(i).isValid()) {
                            String englishHeading = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 0) + "</b> ";
                            String simplifiedHeading = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 1) + "</b> ";
                            String traditionalHeading = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 2) + "</b> ";

                            englishText += englishHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                            simplifiedText += simplifiedHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            englishSimplifiedText += englishHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + simplifiedHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            traditionalText += traditionalHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                            englishTraditionalText += englishHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + traditionalHeading + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";

                        } else {
                            englishText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                            simplifiedText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            englishSimplifiedText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            traditionalText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                            englishTraditionalText += LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                        }
                    }
                }

                if (!paragraphs.get(paragraphs.size() - 1).hasThumbnail()) {
                    LocalizedStrings paragraph = new LocalizedStrings(currentArticle.getFolder(), englishText, simplifiedText, englishSimplifiedText, traditionalText, englishTraditionalText, null, null, null);
                    ParagraphView paragraphTexT = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollContainer, paragraph, languageIndex, dialogBox, currentArticle.getFolder(), "after", false, this);
                    paragraphTexT.setListener(this);
                    paragraphContainer.addView(paragraphTexT);
                    paragraphViews.add(paragraphTexT);
                }
            } else {
                loadParagraphImage();
            }
        } else {
            loadParagraphImage();
        }

        if (paragraphContainer.getChildCount() > 0) {
            View barView = new View(context);
            barView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(100, getResources().getDisplayMetrics())));
            articleContentContainer.addView(barView);
        }

        if (videoView != null && currentArticle != null && currentArticle.hasVideo() && !TextUtils.isEmpty(currentArticle.getVideoPath())) {
            Uri videoUri = Uri.parse(currentArticle.getVideoPath());
            String url = AppPreferences.getPreferences().getString(AppPreferences.assetBaseUrlKey, null) + videoUri.getPath();
            videoView.setVideoUri(url);
        }

        if (subscriptionView != null) {
            if (!currentArticle.hasVideo() || (paragraphs != null && paragraphs.size() > 1)) {
                if (subscriptionView != null) {
                    Display display = ((BaseActivity) context).getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    subscriptionViewStartY = size.y;
                    scrollOffset = size.y;
                    subscriptionView.setY(subscriptionViewStartY);
                }
            }
        }
    }

    /**
     * The download button is shown again only if the spinner was visible, so a repeated call
     * changes nothing.
     */
    private void hideDownloadProgress() {
        if (downloadingView.getVisibility() != View.GONE) {
            downloadingView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            downloadButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        this.context = mContext;
        // The argument is read at attach time because bindViews, which runs before onViewCreated,
        // dereferences currentArticle.
        currentArticle = (Article) getArguments().getSerializable("ARTICLE");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate reads the article again and also reads the notification, search and filter
        // flags that later analytics calls use.
        if (getArguments() != null) {
            currentArticle = (Article) getArguments().getSerializable("ARTICLE");
            notificationFlow = getArguments().getBoolean("notification_flow", false);
            searchFlow = getArguments().getBoolean("searchFlow", false);
            searchKeyword = getArguments().getString("searchKeyword");
            filterFlowEnabled = getArguments().getBoolean("filterFlow", false);
            filterKeyword = getArguments().getString("filterKeyword");
        }
        ((BaseActivity) getActivity()).checkForcedLogout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All setup happens in bindViews during inflation, before onViewCreated applies the theme
        // colours.
        View v = inflater.inflate(R.layout.activity_article, container, false);
        bindViews(v);
        return v;
    }

    /**
     * The order here matters. The receiver exists before any download can report. languageIndex,
     * dualLanguage and paragraphViews are set before checkSubscriptionPrompt and the load read
     * them. likeCount is reset to -1 before the count is requested. Titles are bound after the
     * article has been re-read from the arguments.
     */
    private void bindViews(View v) {
        createDownloadReceiver();

        videoView = v.findViewById(R.id.video_layout);
        mainContainer = v.findViewById(R.id.articleActivity_mainContainer);
        topButtonsLayout = v.findViewById(R.id.articleFragment_rl_top_buttons);
        bottomButtonsLayout = v.findViewById(R.id.articleFragment_ll_bottom_buttons);
        nightModeButton = v.findViewById(R.id.articleFragment_iv_nightmode);
        titleView = v.findViewById(R.id.tv_title);
        titleSecondaryView = v.findViewById(R.id.tv_title_dual_lang);
        flyTitleView = v.findViewById(R.id.tv_fly_title);
        flyTitleSecondary = v.findViewById(R.id.tv_fly_title_dual_lang);
        articleContentContainer = v.findViewById(R.id.ll_article_content_container);
        paragraphContainer = v.findViewById(R.id.ll_article_paragraph_container);
        rubricView = v.findViewById(R.id.tv_rubric);
        rubricSecondary = v.findViewById(R.id.tv_rubric_dual_lang);
        publicationDateView = v.findViewById(R.id.tv_publication_date);
        scrollContainer = v.findViewById(R.id.sv_container);
        dialogBox = v.findViewById(R.id.dialog_box);
        topBar = v.findViewById(R.id.articleFragment_top_bar);
        progressBarLayout = v.findViewById(R.id.articleFragment_progressBar);
        downloadButton = v.findViewById(R.id.articleFragment_rl_download_button);
        downloadingView = v.findViewById(R.id.articleFragment_rl_downloading);

        backButton = v.findViewById(R.id.articleFragment_iv_back);
        fontsButton = v.findViewById(R.id.articleFragment_iv_fonts);

        languageButton = v.findViewById(R.id.articleFragment_iv_language);

        bookmarkButton = v.findViewById(R.id.articleFragment_rl_bookmark);
        bookmarkIcon = v.findViewById(R.id.articleFragment_iv_bookmark);
        bookmarkText = v.findViewById(R.id.articleFragment_tv_bookmark);
        likeButton = v.findViewById(R.id.articleFragment_rl_like);
        likeIcon = v.findViewById(R.id.articleFragment_iv_like);
        likeText = v.findViewById(R.id.articleFragment_tv_like);
        shareButton = v.findViewById(R.id.articleFragment_rl_share);
        shareIcon = v.findViewById(R.id.articleFragment_iv_share);
        shareText = v.findViewById(R.id.articleFragment_tv_share);
        likeCountLayout = v.findViewById(R.id.articleFragment_rl_articlesLikeCount);
        likeCountView = (CustomTextView) v.findViewById(R.id.articleFragment_tv_articlesLikeCount);
        zoomLayout = v.findViewById(R.id.articleFragment_rl_zoom);
        zoomCloseButton = v.findViewById(R.id.articleFragment_iv_zoom_close);
        zoomCloseButton.setOnClickListener(this);
        v.findViewById(R.id.articleFragment_button_connection).setOnClickListener(this);
        zoomImage = v.findViewById(R.id.articleFragment_iv_zoom_image);
        separatorLarge = v.findViewById(R.id.articleFragment_v_separator_large);
        separatorSmallFirst = v.findViewById(R.id.articleFragment_v_separator_small_01);
        separatorSmallSecond = v.findViewById(R.id.articleFragment_v_separator_small_02);
        downloadStatusIcon = v.findViewById(R.id.download_status_imageview);
        audioDownloadProgress = v.findViewById(R.id.progres_bar_audio_download);
        audioIconLayout = v.findViewById(R.id.audio_icon_download_play_audio_article_layout);
        heartIcon = v.findViewById(R.id.articleFragment_iv_heart_likes);
        subscriptionView = v.findViewById(R.id.articleFragment_ArticleSubscriptionFragment);
        progressBar = v.findViewById(R.id.pBar);
        downloadingText = v.findViewById(R.id.articleFragment_tv_downloading);
        filterScreen = v.findViewById(R.id.articleFragment_tls_filtersceen);
        audioIconLayout.setOnClickListener(this);

        languageScreen = v.findViewById(R.id.articleFragment_tls_languagescreen);
        languageScreen.setTocLanguageScreenListener(this);

        setupVideoView();
        // The audio icon is hidden when the article has no audio path, so onAudioPlayClick cannot
        // be reached without one.
        if (currentArticle.getAudioFilePath() == null)
            audioIconLayout.setVisibility(View.GONE);

        languageIndex = BaseActivity2.getLanguageIndex();
        dualLanguage = BaseActivity2.isSubscribed();
        paragraphViews = new ArrayList<>();

        checkSubscriptionPrompt();

        setupClickListeners();
        // Reset to -1 before loadArticleFromArguments asks for the favourite count, so a bind that
        // runs first does not show a stale number.
        likeCount = -1;

        loadArticleFromArguments();

        bindArticleTitles();

        if (currentArticle != null) {
            // Search and filter flags are captured now; deepLink is always false from this
            // fragment.
            delayedRunnable = new ArticleViewRunnable(false, searchFlow, searchKeyword, filterFlowEnabled, filterKeyword);
            // The view is recorded only after the article has been open for 3 seconds.
            handler.postDelayed(delayedRunnable, 3000);
        }
    }

    public int getLanguageScreenVisibility() {
        return languageScreen.getVisibility();
    }

    // Moves the subscription panel along with the scroll and pins it once it reaches the top
    @Override
    public void onScrolled(View v, int l, int t, int oldl, int oldt) {
        // After onBottomReached hid the audio fragment, the next scroll shows it again if the page
        // state is still 1.
        if (needsScrollReset && ((BaseActivity) context).getPageState() == 1) {
            needsScrollReset = false;
            ((BaseActivity) context).showAudioFragment();
        }
        // A positive delta means scrolling down. Content scrolled down by 40 px moves the panel up
        // 60 px, because the panel moves 1.5 times as fast as the content.
        int delta = t - oldt;
        if (subscriptionView != null) {
            subscriptionTargetY = subscriptionView.getY() - delta * 1.5f;
            scrollOffset -= delta * 1.5f;

            // Between the top of the screen and the rest position, the panel follows the scroll.
            if (subscriptionView.getY() > 0 && subscriptionView.getY() <= subscriptionViewStartY) {
                subscriptionView.setY(subscriptionTargetY);

            } else if (subscriptionView.getY() > 0 && subscriptionView.getY() > subscriptionViewStartY) {
                // Scrolling up past the rest position clamps the panel there and resets the
                // offset.
                subscriptionView.setY(subscriptionViewStartY);
                scrollOffset = subscriptionViewStartY;

            } else if (subscriptionView.getY() <= 0) {
                // The first time the panel reaches the top, the current scroll position and offset
                // are saved. savedScrollY == 0 means this happens only once per trip down.
                if (scrollOffset < minScrollOffset && subscriptionView.getY() <= 0 && savedScrollY == 0) {
                    savedScrollY = scrollContainer.getScrollY();
                    minScrollOffset = scrollOffset;
                }
                // At or below the saved offset the panel is pinned at 0, auto-scrolling stops, and
                // the content is pushed back to savedScrollY. The reader cannot scroll past the
                // panel.
                if (scrollOffset <= minScrollOffset) {
                    autoScrolling = false;
                    subscriptionView.setY(0);
                    scrollContainer.scrollTo(scrollContainer.getScrollX(), savedScrollY);
                    scrollOffset = minScrollOffset;

                    // Taken together, the first two clauses reduce to "not (public and not
                    // downloaded)". So the audio fragment is hidden while pinned on page state 1
                    // unless the article is freely readable.
                    if (((BaseActivity) context).getPageState() == 1 && (currentArticle.isPublic() && currentArticle.isDownloaded() || !currentArticle.isPublic() || (!currentArticle.isPublic() && AppPreferences.getPreferences().getBoolean("user_subscribed", false)))) {
                        ((BaseActivity) context).hideAudioFragment();
                    }
                } else {
                    // Scrolling back up above the pin offset lets the panel follow again and shows
                    // the audio fragment again under the same condition.
                    subscriptionView.setY(subscriptionTargetY);

                    if (((BaseActivity) context).getPageState() == 1 && (currentArticle.isPublic() && currentArticle.isDownloaded() || !currentArticle.isPublic() || (!currentArticle.isPublic() && AppPreferences.getPreferences().getBoolean("user_subscribed", false)))) {
                        ((BaseActivity) context).showAudioFragment();
                    }
                }
            }

            // Back at the top, every scroll-linked value returns to its starting state, so the
            // next trip down pins again.
            if (t == 0) {
                autoScrolling = true;
                subscriptionView.setY(subscriptionViewStartY);
                scrollOffset = subscriptionViewStartY;
                savedScrollY = 0;
                minScrollOffset = 2.1474836E09F;

                if (((BaseActivity) context).getPageState() == 1 && (currentArticle.isPublic() && currentArticle.isDownloaded() || !currentArticle.isPublic() || (!currentArticle.isPublic() && AppPreferences.getPreferences().getBoolean("user_subscribed", false)))) {
                    ((BaseActivity) context).showAudioFragment();
                }
            }
        }
    }

    @Override
    public void onHighlightTapped(String imageUri) {
        // The tapped image is decoded from its file path into the zoom view. The zoom-close click
        // clears it.
        zoomImage.setImageBitmap(BitmapFactory.decodeFile(imageUri));
        zoomLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackRequested() {
        // On phones, a non-video article or a video article with at least two paragraphs just
        // scrolls to the top and refreshes the subscription dialog. Back then stops there. Tablets
        // and short video articles go on to real back navigation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (currentArticle != null && currentArticle.hasVideo()) {
                if (paragraphs != null && paragraphs.size() < 2) {
                } else {
                    scrollToTopAndHideSubscription();
                    return;
                }
            } else {
                scrollToTopAndHideSubscription();
                return;
            }
        }
        // Before leaving, a non-video article's panel is moved to its last target Y.
        if (!currentArticle.hasVideo()) {
            subscriptionView.setY(subscriptionTargetY);
        }
        ((BaseActivity) context).handleBackNavigation();
    }

    @Override
    public void onLanguageChanged(boolean changed) {
        // The screen is hidden whether or not the language actually changed.
        languageScreen.setVisibility(View.GONE);
    }

    /**
     * Removes a bookmark from the local sets. The folder comes out of the bookmark set, which is
     * saved, and the icon goes back to unpressed in the current theme. A user-initiated removal,
     * not the first sync, also adds the folder to the unbookmark set once.
     */
    @Override
    public void onBookmarkRemoved(boolean isInitial) {
        AnalyticsTracker.getInstance().trackBookmarkRemove(
                TEBApplication.getInstance().getApplicationContext(),
                baseArticle,
                false,
                searchFlow,
                searchKeyword,
                filterFlowEnabled,
                filterKeyword,
                BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
        TEBApplication.getInstance().getOfflineManager().getBookmarks().remove(baseArticle.getFolder());
        AppUtils.saveBookmarks(TEBApplication.getInstance().getOfflineManager().getBookmarks());

        if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
            bookmarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_nightmode));
        } else {
            bookmarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.bookmark));
        }
        // The contains check keeps the unbookmark set free of duplicates, and it is saved only
        // when something changes.
        if (!isInitial && !TEBApplication.getInstance().getOfflineManager().getUnbookmarks().contains(baseArticle.getFolder())) {
            TEBApplication.getInstance().getOfflineManager().getUnbookmarks().add(baseArticle.getFolder());
            AppUtils.saveUnbookmarks(TEBApplication.getInstance().getOfflineManager().getUnbookmarks());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The folder is escaped and quoted for the where clause. For example, folder f1 gives
        // article_folder='f1'.
        String where = "article_folder=" + DatabaseUtils.sqlEscapeString(currentArticle.getFolder());
        // An article found in the main article table is queried there; otherwise the
        // related-article table is used.
        if (ContentStore.getInstance().hasArticle(TEBApplication.getInstance().getContentResolver(), currentArticle.getFolder())) {
            return new CursorLoader(TEBApplication.getInstance(), ECProvider.ARTICLE_TABLE_URI, ProjectionMaps.articleColumns(), where, null, null);
        } else {
            return new CursorLoader(TEBApplication.getInstance(), ECProvider.RELATED_ARTICLE_TABLE_URI, ProjectionMaps.articleColumns(), where, null, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every row writes the status and updates the icon, so with several rows the last one
        // decides.
        if (null != data && data.getCount() > 0) {
            while (data.moveToNext()) {
                // The titles column is read and its value discarded; a missing column still throws
                // here.
                data.getString(data.getColumnIndexOrThrow("article_titles"));
                final int audioDownloadStatus = data.getInt(data.getColumnIndexOrThrow("audio_download_status"));
                currentArticle.setAudioDownloadStatus(audioDownloadStatus);
                updateDownloadIcon(audioDownloadStatus);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Dual-language bind. The primary lines use index 0 and the secondary lines the region index.
     * Rubric lines are only shown when the index-0 rubric is neither empty nor a lone newline.
     * Then the English fonts and dual sizes are applied, the subscription dialog is refreshed, the
     * view scrolls to the top, the panel resets and the action labels are set again.
     */
    public void bindSavedArticle() {
        if (context != null) {
            languageIndex = BaseActivity2.getLanguageIndex();
            dualLanguage = BaseActivity2.isSubscribed();

            if (baseArticle != null) {
                if (baseArticle.getTitles() != null) {
                    titleSecondaryView.setVisibility(View.VISIBLE);
                    // The main title is decoded from currentArticle, while the null check and the
                    // fly titles use baseArticle. After a load both fields point at the same
                    // article.
                    titleView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getTitles(), 0)));
                    titleSecondaryView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getTitles(), BaseActivity2.getRegionIndex())));
                } else {
                    titleView.setText("");
                }
                if (baseArticle.getFTitles() != null) {
                    flyTitleSecondary.setVisibility(View.VISIBLE);
                    flyTitleView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(baseArticle.getFTitles(), 0)));
                    flyTitleSecondary.setText(AppUtils.htmlToSpanned(Article.decodeTitle(baseArticle.getFTitles(), BaseActivity2.getRegionIndex())));
                } else {
                    flyTitleView.setText("");
                }

                if (baseArticle.getRubrics() != null) {
                    String rubric = Article.decodeRubric(baseArticle.getRubrics(), 0);
                    if (rubric != null) {
                        // A rubric that is empty or only a newline hides the rubric view instead
                        // of showing a blank line.
                        if (!rubric.contentEquals("\n") && !rubric.equals("")) {
                            rubricView.setText(AppUtils.htmlToSpanned(rubric));
                            // 1.3 dp of extra line spacing with a multiplier of 1.0.
                            rubricView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, getResources().getDisplayMetrics()), 1.0f);
                            String rubricSecondaryText = Article.decodeRubric(baseArticle.getRubrics(), BaseActivity2.getRegionIndex());
                            if (rubricSecondaryText != null && !rubric.contentEquals("\n") && !rubric.equals("")) {
                                rubricSecondary.setVisibility(View.VISIBLE);
                                rubricSecondary.setText(AppUtils.htmlToSpanned(rubricSecondaryText));
                                rubricSecondary.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, getResources().getDisplayMetrics()), 1.0f);
                            }
                        } else {
                            rubricView.setVisibility(View.GONE);
                        }
                    } else {
                        rubricView.setVisibility(View.GONE);
                    }
                }

                applyEnglishTypefaces();
                applyDefaultTextSizes();
                if (subscriptionDialog != null && subscriptionDialog.isAdded()) {
                    subscriptionDialog.refreshSubscriptionInfo();
                    subscriptionDialog.applyTypeface();
                }
                scrollContainer.fullScroll(ScrollView.FOCUS_UP);
                if (subscriptionView != null) {
                    subscriptionView.setY(subscriptionViewStartY);
                }
                bookmarkText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_bookmark));
                likeText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_like));
                shareText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_share));

                // -1 means the count has not arrived yet, so the label is left alone. 3 shows "3 "
                // plus the plural string; 0 and 1 use the singular.
                if (likeCount != -1) {
                    if (likeCount > 1) {
                        likeCountView.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_likes));
                    } else {
                        likeCountView.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_like));
                    }
                }
            }
        }
    }

    /**
     * Marks the article read once. It applies when the article is public and not downloaded, or
     * when it is not public, the user is subscribed, and rows or a video are shown. The flag is
     * written to whichever table holds the article and the batch is applied. Failures are only
     * logged.
     */
    public void markArticleRead() {
        if (baseArticle != null) {
            if (!baseArticle.isRead() && (
                    (baseArticle.isPublic() && !baseArticle.isDownloaded()) ||
                            (!baseArticle.isPublic() && AppPreferences.getPreferences().getBoolean("user_subscribed", false) &&
                                    (paragraphContainer.getChildCount() > 0 || baseArticle.hasVideo()) && !baseArticle.isRead()))) {
                try {
                    baseArticle.setRead(true);
                    // The main article table is checked first and then the downloaded table. An
                    // article in neither table is marked read in memory only.
                    if (ContentStore.getInstance().hasArticle(context.getContentResolver(), baseArticle.getFolder())) {
                        ContentStore.getInstance().updateArticle(baseArticle);
                    } else if (ContentStore.getInstance().hasDownloadedArticle(context.getContentResolver(), baseArticle.getFolder())) {
                        ContentStore.getInstance().updateDownloadedArticle(baseArticle);
                    }
                    ContentStore.getInstance().applyPendingOperations(TEBApplication.getInstance().getContentResolver());
                } catch (Exception e) {
                    Timber.d("Error saving an Article as a read: " + e.toString());
                }
            }
        }
    }

    /**
     * Reloads the font-size option and re-sizes the text rows. It does not change the screen's
     * visibility.
     */
    public void hideLanguageScreen() {
        languageScreen.reloadFontSizeOption();
        refreshParagraphViews();
    }

    /**
     * Single-language bind using languageIndex. Secondary title, fly and rubric views are hidden.
     * Rubric spacing uses a multiplier of 1.0 for index 0 and 1.2 for the other scripts. Then
     * fonts and sizes are applied, the dialog refreshed, the view scrolled to the top, the panel
     * reset and the labels set.
     */
    public void bindCurrentArticle() {
        if (context != null) {
            languageIndex = BaseActivity2.getLanguageIndex();
            dualLanguage = BaseActivity2.isSubscribed();

            if (languageScreen != null)
                languageScreen.updateLabels();

            filterScreen.updateTexts();

            flyTitleSecondary.setVisibility(View.GONE);
            titleSecondaryView.setVisibility(View.GONE);
            rubricSecondary.setVisibility(View.GONE);

            if (baseArticle != null) {
                if (baseArticle.getTitles() != null) {
                    titleView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(baseArticle.getTitles(), languageIndex)));
                } else {
                    titleView.setText("");
                }
                if (baseArticle.getFTitles() != null) {
                    flyTitleView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(baseArticle.getFTitles(), languageIndex)));
                } else {
                    flyTitleView.setText("");
                }

                if (baseArticle.getRubrics() != null) {
                    String rubric = Article.decodeRubric(baseArticle.getRubrics(), languageIndex);

                    // An empty or newline-only rubric hides the view.
                    if (TextUtils.isEmpty(rubric) || rubric.contentEquals("\n")) {
                        rubricView.setVisibility(View.GONE);
                    } else {
                        rubricView.setText(AppUtils.htmlToSpanned(rubric));
                        if (languageIndex == 0) {
                            rubricView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, TEBApplication.getInstance().getResources().getDisplayMetrics()), 1.0f);
                        } else {
                            rubricView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, TEBApplication.getInstance().getResources().getDisplayMetrics()), 1.2f);
                        }
                    }
                }
                applyFontTypefaces();
                applyLargeTextSizes();

                if (subscriptionDialog != null && subscriptionDialog.isAdded()) {
                    subscriptionDialog.refreshSubscriptionInfo();
                    subscriptionDialog.applyTypeface();
                }
                scrollContainer.fullScroll(ScrollView.FOCUS_UP);
                if (subscriptionView != null) {
                    subscriptionView.setY(subscriptionViewStartY);
                }

                bookmarkText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_bookmark));
                likeText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_like));
                shareText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_share));

                if (likeCount != -1) {
                    if (likeCount > 1) {
                        likeCountView.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_likes));
                    } else {
                        likeCountView.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_like));
                    }
                }
            }
        }
    }

    public boolean isNotificationFlow() {
        return notificationFlow;
    }

    public void onPaymentResult(int requestCode, int resultCode, Intent data) {
        Timber.i("OnActivity Result Related Article Payment");
        // The result goes to the subscription dialog when one is open; otherwise it is dropped.
        BaseSubscriptionDialog dialog = subscriptionDialog;
        if (dialog != null) {
            dialog.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSubscriptionResult(boolean loggedIn, boolean subscribed) {
        // Logged in but not subscribed: refresh the dialog in place. Logged in and subscribed:
        // report to the parent when it exists, release the WX API, then remove the dialog and
        // panel. A user who is not logged in leaves everything as it is.
        if (loggedIn && !subscribed) {
            ((BaseActivity) context).notifyFragmentsRefreshed();
            subscriptionDialog.updateButtonVisibility();
            subscriptionDialog.refreshSubscriptionInfo();
        } else if (loggedIn && subscribed) {
            // Only if the activity holds an "ArticleParentFragment" is the target fragment told
            // RESULT_OK.
            if (((BaseActivity) context).getSupportFragmentManager().findFragmentByTag("ArticleParentFragment") != null) {
                Intent intent = new Intent(context, ArticleParentFragment.class);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
            ((BaseActivity2) context).unregisterWxApi();
            subscriptionDialog.setParentFragment(null, this);
            FragmentManager childFragmentManager = getChildFragmentManager();
            Fragment fragment = childFragmentManager.findFragmentByTag("AppSubscriptionDialog");
            if (fragment != null) {
                // The fields are cleared only when the tagged fragment is found and removed.
                // Setting subscriptionView to null turns off the scroll-linked panel.
                childFragmentManager.beginTransaction().remove(fragment).commit();
                subscriptionDialog = null;
                subscriptionView = null;
                scrollContainer.fullScroll(ScrollView.FOCUS_UP);
            }
        }
    }

    public void openArticle(Intent intent) {
        ((BaseActivity) context).handleWechatPaymentCallback(intent, this);
    }

    @Override
    public void onScrollSettled(int scrollState) {

    }

    @Override
    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    @Override
    public void onItemHighlight(View view) {
    }

    @Override
    public void onItemSelected(View view) {
    }

    @Override
    public void onBottomReached() {
        // needsScrollReset lets the next scroll bring the audio fragment back.
        needsScrollReset = true;
        if (((BaseActivity) context).getPageState() == 1) {
            ((BaseActivity) context).hideAudioFragment();
        }
    }

    @Override
    public void onCountLoaded(int count) {
        // The stored count is the base for later like and unlike changes. 0 and 1 use the singular
        // string and anything above 1 the plural.
        likeCount = count;
        if (count > 1) {
            likeCountView.setText(likeCount + " " + getResources().getString(R.string.article_likes));
        } else {
            likeCountView.setText(likeCount + " " + getResources().getString(R.string.article_like));
        }
    }

    @Override
    public void onError(String message) {
        AppUtils.showToast(message, true);
        // On error the label reads "Unknown" plus the plural string, and likeCount keeps its
        // previous value.
        likeCountView.setText("Unknown " + getResources().getString(R.string.article_likes));
    }

    /**
     * Chooses how to get the content. When isAdsDisabled is set, the body comes from the network:
     * fetch it when online, otherwise show the download button and a no-internet dialog. If it is
     * not set, stored content is shown straight away. Both paths then start the WX API, register a
     * login receiver when logged out, and register for and request the favourite count by folder.
     */
    public void loadArticleFromArguments() {
        currentArticle = (Article) getArguments().getSerializable("ARTICLE");
        if (currentArticle.isAdsDisabled()) {
            if (NetworkBootReceiver.isNetworkAvailable()) {
                fetchArticleData();
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                PaymentErrorDialog.newInstance(TEBApplication.getInstance().getResources().getString(R.string.de_articles), TEBApplication.getInstance().getResources().getString(R.string.dialog_no_internet_msg), false).show(getFragmentManager(), "ArticleFragment");
            }
        } else {
            baseArticle = currentArticle;
            loadArticleContent();
        }
        ((BaseActivity2) context).initWxApi();
        if (!AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            ((BaseActivity2) context).registerLoginReceiver();
        }

        // Registering before the fetch lets onCountLoaded receive the reply for this folder.
        TEBApplication.getInstance().getFavouritesManager().registerCallback(currentArticle.getFolder(), getFavouritesCallback());
        TEBApplication.getInstance().getFavouritesManager().fetchFavouriteCount(currentArticle.getFolder());
    }

    public void initWxApiIfNeeded() {
        ((BaseActivity2) context).initWxApi();
    }

    @Override
    public void onDownloadFinished() {
        // initLoader reuses loader 0 if it already exists. Otherwise it creates one, and the
        // cursor then sends the new audio status to onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    public void registerDownloadReceiver() {
        // The filter is built once and covers both broadcast actions the receiver handles.
        if (receiverFilter == null) {
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("articleBundleDownload");
            receiverFilter.addAction("articleBundleProgress");
        }

        try {
            // Failures are logged and swallowed, so a failed registration only means download
            // broadcasts are missed.
            TEBApplication.getInstance().registerReceiver(downloadReceiver, receiverFilter);
        } catch (Exception e) {
            Timber.i("Exception While register in Related Fragment" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Back handling on phones. It scrolls to the top, which resets the panel through onScrolled's
     * t == 0 branch, and refreshes the subscription dialog.
     */
    public void scrollToTopAndHideSubscription() {
        scrollContainer.fullScroll(ScrollView.FOCUS_UP);
        subscriptionDialog.updateButtonVisibility();
        subscriptionDialog.refreshSubscriptionInfo();
    }

    /**
     * Stores a fetched article body. The parsed article takes the slug from the metadata when
     * there is one, and its isAdsDisabled flag is cleared so later loads use stored content. Its
     * paragraphs replace the stored ones and its idioms are saved. The row is updated in whichever
     * table holds it, and the batch is then applied. A null parse result writes nothing.
     */
    public void applyArticleData(ArticleData articleData) {
        ArticleParseResult parseResult = new ArticleParser().parse(currentArticle, articleData.getBody().getContent());

        if (parseResult != null) {
            ContentStore contentStore = ContentStore.getInstance();

            if (parseResult.getMeta() != null && parseResult.getMeta().getSlugSource() != null)
                parseResult.getArticle().setSlug(parseResult.getMeta().getSlugSource());

            parseResult.getArticle().setAdsDisabled(false);

            if (parseResult.getParagraphs() != null && parseResult.getParagraphs().size() > 0)
                contentStore.replaceParagraphs(parseResult.getParagraphs());

            if (parseResult.getIdioms() != null && parseResult.getIdioms().size() > 0)
                contentStore.saveIdioms(context.getContentResolver(), parseResult.getIdioms());

            if (contentStore.hasArticle(context.getContentResolver(), parseResult.getArticle().getFolder()))
                contentStore.updateArticle(parseResult.getArticle());
            else if (contentStore.hasDownloadedArticle(context.getContentResolver(), parseResult.getArticle().getFolder()))
                contentStore.updateDownloadedArticle(parseResult.getArticle());

            try {
                contentStore.applyPendingOperations(context.getContentResolver());
            } catch (Exception e) {
                Timber.e("Error applying changes: " + e.toString());
            }
        }
    }

    /**
     * Builds the article URL and opens the system chooser. Example: language 1, section "china",
     * folder "f1" and token "t" give the base URL, then "/zh-CN/china/f1?token=t". Any other
     * language index leaves just the base URL and "/". Sharing apps are listed, the WX package is
     * replaced by three WX activities at the front, and the chooser starts with request code 10.
     */
    public void shareArticle(Article article, LocalizedStrings p, String title, String titleSecondary, boolean deepLink, boolean searchFlow, String searchKeyword, String articleToken) {
        shareInProgress = true;

        int languageIndex = BaseActivity2.getLanguageIndex();
        String articleUrl = AppPreferences.getPreferences().getString(AppPreferences.shareArticleBaseUrlKey, "") + "/";

        switch (languageIndex) {
            case 0:
                articleUrl += article.getSectionId() + "/" + article.getFolder();
                break;
            case 1:
                articleUrl += "zh-CN/" + article.getSectionId() + "/" + article.getFolder();
                break;
            case 2:
                articleUrl += "zh-TW/" + article.getSectionId() + "/" + article.getFolder();
                break;
            default:
                break;
        }

        if (articleToken != null) {
            articleUrl += "?token=" + articleToken;
        }

        String subject = getResources().getString(R.string.share_subject);
        List<Intent> targets = new ArrayList<>();

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        // Matching activities are found with the plain-text intent before its text is added. The
        // extra does not change which apps match.
        List<ResolveInfo> resInfo = ((BaseActivity) context).getPackageManager().queryIntentActivities(share, 0);

        share.putExtra(Intent.EXTRA_TEXT, title + " : " + titleSecondary + " | " + subject + "\n" + Uri.parse(articleUrl));

        boolean hasWxApp = false;
        for (ResolveInfo info : resInfo) {
            ActivityInfo activity = info.activityInfo;
            String packageName = activity.packageName;
            String className = activity.name;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setPackage(packageName);
            shareIntent.setClassName(packageName, className);

            // Every app except the WX package gets its own intent with the same text. Finding the
            // WX package only sets hasWxApp.
            if (!packageName.equalsIgnoreCase("com.tencent.mm")) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, title + " : " + titleSecondary + " | " + subject + "\n" + Uri.parse(articleUrl));
                targets.add(shareIntent);
            } else {
                hasWxApp = true;
            }
        }
        if (hasWxApp) {
            Intent sendIntent = new Intent(context, WXShareActivity.class);
            sendIntent.putExtra("article", article);
            sendIntent.putExtra("article_url", articleUrl);
            if (p != null) {
                sendIntent.putExtra("imageFileName", p.getThumbnail());
            }
            // The three WX intents go in at positions 0, 1 and 2, ahead of the other apps.
            targets.add(0, sendIntent);

            Intent sendIntent1 = new Intent(context, WXShareMomentsActivity.class);
            sendIntent1.putExtra("article", article);
            sendIntent1.putExtra("article_url", articleUrl);
            if (p != null) {
                sendIntent1.putExtra("imageFileName", p.getThumbnail());
            }
            targets.add(1, sendIntent1);

            Intent sendIntent2 = new Intent(context, WXShareFavourites.class);
            sendIntent2.putExtra("article", article);
            sendIntent2.putExtra("article_url", articleUrl);
            if (p != null) {
                sendIntent2.putExtra("imageFileName", p.getThumbnail());
            }
            targets.add(2, sendIntent2);
        }

        if (targets.size() > 0) {
            Intent chooser;
            // On Android Q and later, the generic share intent is the chooser base and every
            // target is an initial intent. On older versions, the last target becomes the base
            // instead. For example, 5 targets leaves 4 as initial intents.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                chooser = share;
            } else {
                chooser = targets.remove(targets.size() - 1);
            }

            Intent shareChooser = Intent.createChooser(chooser, getResources().getString(R.string.share_article_appslist_title));

            shareChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));

            // Request code 10 matches the Weibo share, so results from both come back the same
            // way.
            startActivityForResult(shareChooser, 10);
        } else
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure), true);
    }

    /**
     * Adds a like to the local state. The folder is added to the likes set, which is saved, the
     * heart icon is shown as pressed, and the count goes up by one with the label updated. A
     * user-initiated like also removes the folder from the unlike set when it is there.
     */
    @Override
    public void onLikeAdded(boolean initial) {
        AnalyticsTracker.getInstance().trackLikeAdd(
                TEBApplication.getInstance().getApplicationContext(),
                baseArticle, false,
                searchFlow,
                searchKeyword,
                filterFlowEnabled,
                filterKeyword,
                BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
        TEBApplication.getInstance().getOfflineManager().getLikes().add(baseArticle.getFolder());
        AppUtils.saveLikes(TEBApplication.getInstance().getOfflineManager().getLikes());
        likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.heart));
        likeCount++;
        if (likeCount > 1) {
            likeCountView.setText(likeCount + " " + getResources().getString(R.string.article_likes));
        } else {
            likeCountView.setText(likeCount + " " + getResources().getString(R.string.article_like));
        }
        if (!initial && TEBApplication.getInstance().getOfflineManager().getUnlikes().contains(baseArticle.getFolder())) {
            TEBApplication.getInstance().getOfflineManager().getUnlikes().remove(baseArticle.getFolder());
            AppUtils.saveUnlikes(TEBApplication.getInstance().getOfflineManager().getUnlikes());
        }
    }

    /**
     * Undoes a like. The folder is removed from the likes set, the icon reverts in the current
     * theme, the count goes down and the label is updated. A user-initiated removal also adds the
     * folder to the unlike set once.
     */
    @Override
    public void onLikeRemoved(boolean initial) {
        AnalyticsTracker.getInstance().trackLikeRemove(
                TEBApplication.getInstance().getApplicationContext(),
                baseArticle, false,
                searchFlow,
                searchKeyword,
                filterFlowEnabled,
                filterKeyword,
                BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
        TEBApplication.getInstance().getOfflineManager().getLikes().remove(baseArticle.getFolder());
        AppUtils.saveLikes(TEBApplication.getInstance().getOfflineManager().getLikes());
        if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
            likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.heart_unpressed_nightmode));
        } else {
            likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.heart_unpressed));
        }
        likeCount--;
        if (likeCount > 1) {
            likeCountView.setText(likeCount + " " + getResources().getString(R.string.article_likes));
        } else {
            likeCountView.setText(likeCount + " " + getResources().getString(R.string.article_like));
        }
        if (!initial && !TEBApplication.getInstance().getOfflineManager().getUnlikes().contains(baseArticle.getFolder())) {
            TEBApplication.getInstance().getOfflineManager().getUnlikes().add(baseArticle.getFolder());
            AppUtils.saveUnlikes(TEBApplication.getInstance().getOfflineManager().getUnlikes());
        }
    }

    @Override
    public void onVideoEnded() {
        // Code 4 sends the completion event with the player position.
        trackVideoEvent(4);
    }

    @Override
    public void onVideoStarted() {
        // The play event goes out only while the player really is playing. markArticleRead runs
        // either way, so opening a video article can mark it read.
        if (baseArticle != null && baseArticle.hasVideo()) {
            if ((videoView.getPlayer() != null) && videoView.getPlayer().isPlaying()) {
                trackVideoEvent(3);
            }
        }
        markArticleRead();
    }

    /**
     * Runs when a video view is clicked. A tap on the screenshot is allowed (returns false) for
     * subscribers and for public articles that are not downloaded. For anyone else it opens the
     * subscription dialog and returns true to consume the tap. Other views are never consumed.
     */
    @Override
    public boolean isVideoClickHandled(View view) {
        if (view.getId() == R.id.imageview_video_screenshot) {
            if ((AppPreferences.getPreferences().contains("user_subscribed")) && (AppPreferences.getPreferences().getBoolean("user_subscribed", false))) {
                return false;
            } else if (currentArticle.isPublic() && !currentArticle.isDownloaded()) {
                return false;
            } else {
                showSubscriptionDialog();
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onResume() {
        super.onResume();

        if (currentArticle != null && currentArticle.hasVideo() && getUserVisibleHint()) {
            videoView.resumePlayer();
            videoView.stopPlayer();
        }
        // Restarting loader 0 brings the audio icon up to date with the stored status.
        getLoaderManager().initLoader(0, null, this);

        // The scroll listener is set on resume, so the panel tracks scrolling only while the
        // fragment is resumed.
        scrollContainer.setScrollViewListener(this);

        initWxApiIfNeeded();

        if (shareInProgress) {
            shareInProgress = false;
        }
        // Puts back the favourites callback that onPause removed, once the article has loaded.
        if (baseArticle != null) {
            TEBApplication.getInstance().getFavouritesManager().registerCallback(baseArticle.getFolder(), getFavouritesCallback());
        }
    }

    private FavouritesManager.ArticleCallback getFavouritesCallback() {
        return this;
    }

    /**
     * Records a bookmark locally. The folder is added to the bookmark set, which is saved, and the
     * icon shows pressed. A user-initiated bookmark also removes the folder from the unbookmark
     * set when it is there.
     */
    @Override
    public void onBookmarkAdded(boolean initial) {
        AnalyticsTracker.getInstance().trackBookmarkAdd(
                TEBApplication.getInstance().getApplicationContext(),
                baseArticle,
                false,
                searchFlow,
                searchKeyword,
                filterFlowEnabled,
                filterKeyword,
                BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
        TEBApplication.getInstance().getOfflineManager().getBookmarks().add(baseArticle.getFolder());
        AppUtils.saveBookmarks(TEBApplication.getInstance().getOfflineManager().getBookmarks());
        bookmarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_pressed));
        if (!initial && TEBApplication.getInstance().getOfflineManager().getUnbookmarks().contains(baseArticle.getFolder())) {
            TEBApplication.getInstance().getOfflineManager().getUnbookmarks().remove(baseArticle.getFolder());
            AppUtils.saveUnbookmarks(TEBApplication.getInstance().getOfflineManager().getUnbookmarks());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences pref = AppPreferences.getPreferences();
        // Highlights are synced only after a highlight session started. The flag is then cleared
        // with a synchronous commit, so the next stop sees it as false.
        if (pref.getBoolean(AppPreferences.highlightStartedKey, false)) {
            syncHighlights();
        }
        pref.edit().putBoolean(AppPreferences.highlightStartedKey, false).commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Theme colours are applied after bindViews has built everything.
        applyThemeColors();
    }

    @Override
    public void onDownloadComplete(int position, boolean result) {
        // On success the image is now on disk, so calling loadParagraphImage again sets the
        // poster. A failed download leaves it unset.
        if (result) {
            loadParagraphImage();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.articleFragment_iv_zoom_close:
                // Dropping the drawable releases the decoded bitmap when the zoom closes.
                zoomLayout.setVisibility(View.GONE);
                zoomImage.setImageDrawable(null);
                break;
            case R.id.articleFragment_button_connection:
                // Retry with a connection: hide the download button and reload from the arguments.
                // Without one, show the same no-internet dialog again.
                if (NetworkBootReceiver.isNetworkAvailable()) {
                    if (downloadButton.getVisibility() == View.VISIBLE) {
                        downloadButton.setVisibility(View.GONE);
                    }
                    loadArticleFromArguments();
                } else {
                    PaymentErrorDialog.newInstance(TEBApplication.getInstance().getResources().getString(R.string.de_articles),
                            TEBApplication.getInstance().getResources().getString(R.string.dialog_no_internet_msg), false).show(getFragmentManager(), "ArticleFragment");
                }
                break;
            case R.id.audio_icon_download_play_audio_article_layout:
                // Audio goes ahead only when requestStoragePermission returns true.
                if (((BaseActivity) context).requestStoragePermission(TEBApplication.getInstance().getResources().getString(R.string.storage_permission_message))) {
                    if (currentArticle != null) {
                        onAudioPlayClick();
                    } else {
                        AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure), true);
                    }
                }
                break;
            case R.id.articleFragment_rl_like:
                // If the folder is already liked, the favourites manager's updateBookmark is
                // called; otherwise updateLike is. The last argument carries the stored
                // subscription flag.
                if (TEBApplication.getInstance().getOfflineManager().getLikes().contains(baseArticle.getFolder())) {
                    if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                        TEBApplication.getInstance().getFavouritesManager().updateBookmark(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), baseArticle.getFolder(), true);
                    } else {
                        TEBApplication.getInstance().getFavouritesManager().updateBookmark(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), baseArticle.getFolder(), false);
                    }
                } else {
                    if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                        TEBApplication.getInstance().getFavouritesManager().updateLike(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), baseArticle.getFolder(), true);
                    } else {
                        TEBApplication.getInstance().getFavouritesManager().updateLike(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), baseArticle.getFolder(), false);
                    }
                }
                break;
            case R.id.articleFragment_rl_bookmark:
                // Subscribers go through the favourites manager: bookmarkArticle when the folder
                // is already bookmarked, likeArticle when it is not. Others update locally through
                // onBookmarkRemoved or onBookmarkAdded with initial set to false.
                if (TEBApplication.getInstance().getOfflineManager().getBookmarks().contains(baseArticle.getFolder())) {
                    if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                        TEBApplication.getInstance().getFavouritesManager().bookmarkArticle(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), baseArticle.getFolder());
                    } else {
                        onBookmarkRemoved(false);
                    }
                } else {
                    if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                        TEBApplication.getInstance().getFavouritesManager().likeArticle(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), baseArticle.getFolder());
                    } else {
                        onBookmarkAdded(false);
                    }
                }
                break;
            case R.id.articleFragment_rl_share:
                // A token is requested only for stored subscribers with a network connection.
                // Everyone else gets the sheet at once with a null token.
                if (AppPreferences.getPreferences().contains("user_subscribed") && (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) && (NetworkBootReceiver.isNetworkAvailable())) {
                    requestShareToken();
                } else {
                    showShareDialog(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The player is released only for video articles, and only if the view was bound.
        if (currentArticle != null && currentArticle.hasVideo() && videoView != null) {
            videoView.releasePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentArticle != null && currentArticle.hasVideo() && getUserVisibleHint()) {
            videoView.pausePlayer();
        }
        scrollContainer.setOnClickListener(null);
        // Removing the runnable cancels a view event that has not fired yet.
        if (delayedRunnable != null) {
            handler.removeCallbacks(delayedRunnable);
        }
        if (baseArticle != null) {
            // Unregistering by folder stops favourites results from reaching a paused fragment.
            TEBApplication.getInstance().getFavouritesManager().unregisterCallback(baseArticle.getFolder());
        }
    }

    @Override
    public void onDestroy() {
        ((BaseActivity2) context).unregisterWxApi();
        // The receiver is on the application context, so it must be removed here to stop
        // broadcasts reaching a destroyed fragment.
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    /**
     * Applies night or day colours to the containers, separators, titles, rubrics, date, action
     * labels, share icon and paragraph rows. The like icon is first reset to unpressed, and
     * updateActionIcons then shows the liked state if it applies.
     */
    public void applyThemeColors() {
        if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
            mainContainer.setBackgroundColor(getResources().getColor(R.color.black));
            downloadButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.black));
            downloadingView.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.black));
            topButtonsLayout.setBackgroundColor(getResources().getColor(R.color.black));
            bottomButtonsLayout.setBackgroundColor(getResources().getColor(R.color.black));
            separatorLarge.setBackgroundColor(getResources().getColor(R.color.eco_texts_nightmode));
            separatorSmallFirst.setBackgroundColor(getResources().getColor(R.color.eco_texts_nightmode));
            separatorSmallSecond.setBackgroundColor(getResources().getColor(R.color.eco_texts_nightmode));
            likeCountView.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            titleView.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            titleSecondaryView.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            rubricView.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            rubricSecondary.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            publicationDateView.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            bookmarkText.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            likeText.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            shareText.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            shareIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_nightmode));
            applyParagraphTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            setParagraphsDarkMode(true);
        } else {
            mainContainer.setBackgroundColor(getResources().getColor(R.color.white));
            downloadButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
            downloadingView.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
            topButtonsLayout.setBackgroundColor(getResources().getColor(R.color.white));
            bottomButtonsLayout.setBackgroundColor(getResources().getColor(R.color.white));
            separatorLarge.setBackgroundColor(getResources().getColor(R.color.grey_super_light));
            separatorSmallFirst.setBackgroundColor(getResources().getColor(R.color.grey_super_light));
            separatorSmallSecond.setBackgroundColor(getResources().getColor(R.color.grey_super_light));
            likeCountView.setTextColor(getResources().getColor(R.color.eco_toc_rubric));

            titleView.setTextColor(getResources().getColor(R.color.articles_text_black));
            titleSecondaryView.setTextColor(getResources().getColor(R.color.articles_text_black));
            rubricView.setTextColor(getResources().getColor(R.color.eco_toc_moscow));
            rubricSecondary.setTextColor(getResources().getColor(R.color.eco_toc_moscow));
            publicationDateView.setTextColor(getResources().getColor(R.color.eco_toc_moscow));

            bookmarkText.setTextColor(getResources().getColor(R.color.eco_black_action_buttons));
            likeText.setTextColor(getResources().getColor(R.color.eco_black_action_buttons));
            shareText.setTextColor(getResources().getColor(R.color.eco_black_action_buttons));
            shareIcon.setImageDrawable(getResources().getDrawable(R.drawable.share));
            applyParagraphTextColor(getResources().getColor(R.color.articles_text_black));
            setParagraphsDarkMode(false);
        }

        // This unpressed reset must come before updateActionIcons, otherwise a liked article would
        // lose its pressed heart.
        if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
            likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart_unpressed_nightmode));
        } else {
            likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart_unpressed));
        }

        updateActionIcons();
    }

    /**
     * Posted 3 seconds after the view is bound. It records the load in analytics with the flags
     * captured when it was created, then sends the Apptentive read event for articles that have a
     * section id.
     */
    public class ArticleViewRunnable implements Runnable {
        private boolean deepLink;
        private boolean searchFlow;
        private String searchKeyword;
        private boolean filterFlow;
        private String filterKeyword;

        public ArticleViewRunnable(boolean isDeepLink, boolean isSearchFlow, String searchKeyword, boolean isFilterFlow, String filterKeyword) {
            this.deepLink = isDeepLink;
            this.searchFlow = isSearchFlow;
            this.searchKeyword = searchKeyword;
            this.filterFlow = isFilterFlow;
            this.filterKeyword = filterKeyword;
        }

        @Override
        public void run() {
            Timber.i("isDeepLinkFlow :: " + deepLink + "====SearchFlow====" + searchFlow + "===SEARCH_KEYWORD==" + searchKeyword);

            if (currentArticle != null) {
                AnalyticsTracker.getInstance().trackShareLoad(
                        TEBApplication.getInstance().getApplicationContext(),
                        currentArticle,
                        deepLink,
                        searchFlow,
                        searchKeyword,
                        filterFlow,
                        filterKeyword,
                        BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));

                // Without a section id the read event is skipped, since sendApptentiveEvent picks
                // the event name from it.
                if (currentArticle.getSectionId() != null) {
                    sendApptentiveEvent(currentArticle);
                }
            }
        }
    }

    /**
     * Sets the bookmark and like icons from the offline sets. If the application has no offline
     * manager yet, one is created: from the stored client id and token for subscribers, empty for
     * others. A folder in a set shows the pressed icon; otherwise the unpressed icon for the
     * current theme is used.
     */
    public void updateActionIcons() {
        if (TEBApplication.getInstance().getOfflineManager() == null) {
            if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                TEBApplication.getInstance().setOfflineManager(UserActions.fromPrefs(AppPreferences.getService().getString("client_id"), AppPreferences.getService().getString("auth_token")));
            } else {
                TEBApplication.getInstance().setOfflineManager(UserActions.empty());
            }
        }

        if (baseArticle != null && TEBApplication.getInstance().getOfflineManager() != null && TEBApplication.getInstance().getOfflineManager().getBookmarks() != null && TEBApplication.getInstance().getOfflineManager().getBookmarks().contains(baseArticle.getFolder())) {
            bookmarkIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.bookmark_pressed));
        } else {
            if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
                bookmarkIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.bookmark_nightmode));
            } else {
                bookmarkIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.bookmark));
            }
        }

        if (baseArticle != null && TEBApplication.getInstance().getOfflineManager() != null && TEBApplication.getInstance().getOfflineManager().getLikes() != null && TEBApplication.getInstance().getOfflineManager().getLikes().contains(baseArticle.getFolder())) {
            likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart));
        } else {
            if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
                likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart_unpressed_nightmode));
            } else {
                likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart_unpressed));
            }
        }
    }
}
