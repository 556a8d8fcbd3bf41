/*
 * Shows one stored article as a scrolling page. It reads the Article from its arguments and loads
 * its paragraphs from the content store; when the article's ads-disabled flag is set, it first
 * fetches the body over the network and stores it. The paragraphs become ParagraphView rows,
 * joined by titles, a video header, related articles and a like, bookmark and share bar. Two
 * render paths serve the dual-language layout (applyArticleState) and the single-language one
 * (onLanguageChangedInternal), and applyLanguageChange rebuilds the rows when the mode flips. For
 * non-subscribers on non-public articles, a subscription child fragment waits below the screen and
 * onScrolled slides it up with the content until it locks at the top. Visibility hints, lifecycle
 * callbacks and the pendingVisible and pendingLoadState flags decide when loading and analytics
 * run, while favourites, audio status and share tokens arrive through callbacks, a cursor loader
 * and Retrofit calls.
 */
package app.article;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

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
import com.priraro.hummingbird.wxapi.WXShareMomentsActivity;

import app.analytics.Analytics;
import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;
import listeners.ArticleDataListener;
import app.database.ContentStore;
import app.database.ProjectionMaps;
import app.dialogs.ChinaPaymentDialog;
import app.dialogs.LoginFragment;
import app.dialogs.PaymentErrorDialog;
import app.dialogs.RegistrationDialog;
import app.model.Article;
import app.model.Article2;
import app.model.LocalizedStrings;
import app.model.UserActions;
import app.parser.ArticleParseResult;
import app.parser.ArticleParser;
import app.playback.AudioDownloadTask;
import app.playback.MediaTrackHelper;
import app.tasks.ContentLoadTask;
import app.tasks.DownloadTask;
import app.ui.RelatedArticleItemView;
import app.ui.RelatedArticlesHeaderView;
import api.FavouritesManager;
import network.api.ArticleRepository;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Article Details
 */
public class ArticleFragment2
        extends
        Fragment
        implements
        ObservableScrollView.ScrollViewListener,
        View.OnClickListener,
        ArticleSubscriptionFragment.ArticleSubscriptionController,
        FavouritesManager.ArticleCallback,
        TocLanguageScreen.LanguageChangeListener,
        ParagraphView.ParagraphListener,
        ContentLoadTask.ListListener,
        RelatedArticleItemView.ArticleClickListener,
        app.callback.ArticleCallback,
        LoaderManager.LoaderCallbacks<Cursor>,
        ArticleDataListener,
        DownloadTask.DownloadListener
{
    /**
     * Child fragment tags are these prefixes plus the article folder, so each article page's
     * subscription, login, registration and payment fragments get distinct tags; dismiss,
     * onLoginDone and onLoginRequired look them up by the same concatenation.
     */
    public static String SUBSCRIPTION_TAG = "Subscription";
    public static String LOGIN_TAG = "Login";
    public static String REGISTER_TAG = "Register";
    public static String CHINA_PAYMENT_TAG = "ChinaPayment";

    private CustomTextView flyTitleDualLang;
    /**
     * Rows created by the build methods, in the order they were added to paragraphContainer;
     * colour, font and size updates walk this list rather than the container's children.
     */
    private List<ParagraphView> paragraphViews;
    private CustomTextView downloadingText;
    /**
     * Created once per inflated view. The build methods execute it only while its status is
     * neither RUNNING nor FINISHED, which matters because an AsyncTask instance can be executed
     * only once.
     */
    private ContentLoadTask relatedArticlesTask;
    private FrameLayout audioDownloadLayout;
    /**
     * Handle from startAudioDownload; the same task is also registered with the application under
     * the article folder, which is where onAudioButtonClick looks it up to cancel it.
     */
    private AsyncTask audioDownloadTask;
    private LinearLayout contentContainer;
    private LinearLayout paragraphContainer;
    private View dialogBox;
    private CustomTextView rubricText;
    /**
     * Paragraph rows for the article as read by loadParagraphs; null or empty means no body is
     * stored yet.
     */
    private List<LocalizedStrings> paragraphs;
    /**
     * Language index the rows and titles were last rendered with; applyLanguageChange compares it
     * with BaseActivity2.getLanguageIndex() to detect a change.
     */
    private int languageIndex;
    private CustomTextView rubricDualLang;
    /**
     * True when the last render used the dual-language layout, copied from
     * BaseActivity2.isSubscribed(); applyLanguageChange compares it with the current value to
     * decide whether rows must be rebuilt.
     */
    private boolean chineseMode;
    private CustomTextView publicationDate;
    /**
     * Limits the paywall-opened analytics event to one send per inflated view.
     */
    private boolean paywallOpened;
    private ObservableScrollView scrollView;
    private TocLanguageScreen tocLanguageScreen;
    private View topBar;
    private RelativeLayout likeCountLayout;
    private RelativeLayout zoomLayout;
    private TextView likeCountText;
    private ImageView zoomCloseButton;
    private int likeCount;
    private ImageView downloadStatusIcon;
    private ImageView backButton;
    private ZoomImageView zoomImage;
    private ImageView fontsButton;
    private RelatedArticlesHeaderView relatedHeader;
    private ImageView nightModeButton;
    private List<RelatedArticleItemView> relatedItems;
    private ImageView languageButton;
    /**
     * Receives related-article taps and close requests; it may be null, so both call sites check
     * it first.
     */
    private ArticleActionListener actionListener;
    private RelativeLayout bookmarkLayout;
    private ImageView bookmarkIcon;
    private CustomVideoView videoView;
    private TextView bookmarkText;
    private boolean filterFlow;
    private RelativeLayout likeLayout;
    private String filterKeyword;
    private ImageView likeIcon;
    private TextView likeText;
    private RelativeLayout shareLayout;
    private ImageView shareIcon;
    private TextView shareText;
    private View downloadingView;
    private View downloadButtonView;
    /**
     * View hosting the subscription child fragment. updatePaywall sets it to null for subscribers
     * and public articles, which turns off both the sliding in onScrolled and the initial
     * positioning in the build methods, since both check it for null.
     */
    private View subscriptionContainer;
    private ExpandableLinearLayout progressLayout;
    private ProgressBar audioProgressBar;
    private ProgressBar progressBar;
    private BroadcastReceiver articleReceiver;
    /**
     * Value returned by isSelectionEnabled: set by setTouchEnabled, to true by trackButtonPress,
     * and to false by onItemHighlight and onItemSelected.
     */
    private boolean paywallFlag;
    private boolean searchFlow;
    public HighlightRegisterScreen registerScreen;
    /**
     * Written as a side effect of every PageViewRunnable constructor, not when the runnable runs,
     * and read by the language-change, share, bookmark and like analytics calls.
     */
    private boolean deepLinkFlow;
    /**
     * Host stored in onAttach; the code casts it to BaseActivity throughout, so the hosting
     * activity must be one.
     */
    private Context context;
    private RelativeLayout rootLayout;
    private String searchKeyword;
    private RelativeLayout topButtonsLayout;
    /**
     * Resting Y of the paywall: the display height in pixels, set when the rows are built.
     * onScrolled clamps the paywall to it and restores it when the content is back at y == 0.
     */
    private float originalY;
    private LinearLayout bottomButtonsLayout;
    /**
     * Position the paywall would have without clamping. Each scroll event subtracts 1.5 times the
     * scroll delta, so it keeps going negative after the paywall is pinned at 0, and onScrolled
     * compares it with maxY.
     */
    private float currentY;
    private View separatorLarge;
    private View separatorSmallFirst;
    /**
     * Target Y for the paywall computed on each scroll event from its current Y and the scaled
     * delta; close() also moves the paywall here.
     */
    private float yLimit;
    private View separatorSmallSecond;
    /**
     * Set to articleArg only once content is ready, in prepareArticle or after a network load, so
     * code that checks currentArticle for null waits for that point.
     */
    private Article currentArticle;
    private Article articleArg;
    /**
     * Scroll Y captured when the paywall first reaches the top; while the paywall is locked,
     * onScrolled keeps snapping the content back to it, and y == 0 resets it to 0.
     */
    private int savedScrollY;
    /**
     * Inflated layout kept across onCreateView calls, so the same view tree with its rows and
     * listeners is reused when the fragment's view is recreated.
     */
    private View rootView;
    private ArticleSubscriptionFragment subscriptionFragment;
    private CustomTextView titleText;
    private LoginFragment loginFragment;
    private CustomTextView titleDualLang;
    private RegistrationDialog registerFragment;
    private CustomTextView flyTitle;
    private ChinaPaymentDialog chinaPaymentFragment;
    /**
     * Visibility bookkeeping written by handleUserVisibility. wasVisibleHint means the page became
     * visible while resumed, and pendingVisible means it became visible before resuming;
     * onViewCreated takes the full load path when the second holds without the first.
     */
    private boolean wasVisibleHint = false;
    private boolean pendingVisible = false;
    private boolean visibilityChanged = false;
    /**
     * While true, autoScrollToPaywall keeps looping; onScrolled clears it when the paywall locks
     * at the top and sets it again when the content returns to y == 0.
     */
    private boolean autoScrollActive = true;
    /**
     * Sentinel above any real paywall position, meaning no lock point has been recorded yet;
     * onScrolled replaces it with currentY when the paywall first reaches 0 and restores it at y
     * == 0.
     */
    private float maxY = 2.1474836E09F;
    /**
     * Next scroll Y for autoScrollToPaywall, starting at 20 and stepped by 10 per pass; nothing in
     * this class resets it.
     */
    private int scrollTarget = 20;
    /**
     * Set to 1 by onViewCreated when no paragraphs are stored yet, so that the next
     * visible-and-resumed hint runs prepareArticle; reset to -1 after a successful network load.
     */
    private int pendingLoadState = -1;
    /**
     * Bound to the thread that creates the fragment; page-view runnables are posted here with 1 or
     * 3 second delays.
     */
    private Handler handler = new Handler();
    /**
     * First paragraph with a thumbnail found by a build pass; its thumbnail is attached to shares
     * and passed to the parent for the generic share.
     */
    private LocalizedStrings firstImageParagraph = null;

    /**
     * Reapplies colours to every related article row after a theme change; it does nothing before
     * the list exists.
     */
    private void refreshRelatedColors() {
        List<RelatedArticleItemView> items = relatedItems;
        if (items != null) {
            for (RelatedArticleItemView item : items) {
                item.applyColors();
            }
        }
    }

    /**
     * Renders the stored paragraphs in the layout for the last-rendered mode. The receiver is
     * dropped, paragraphs are reloaded from the store, rows are built, and night mode is applied
     * last so the new rows get the theme colours. Video articles are not marked read here;
     * onVideoStarted does that when playback starts.
     */
    private void reloadArticleContent() {
        unregisterArticleReceiver();
        loadParagraphs();
        // chineseMode still holds the value from the last render or from onCreateView, so the
        // layout follows that value rather than a global change that applyLanguageChange has not
        // yet handled.
        if (chineseMode) {
            buildParagraphViews();
            applyArticleState();
        } else {
            rebuildParagraphs(BaseActivity2.getLanguageIndex());
            onLanguageChangedInternal();
        }
        applyNightMode(false);
        if (articleArg != null && !articleArg.hasVideo()) {
            saveReadState();
        }
    }

    /**
     * Turns the paragraph list into ParagraphView rows appended to paragraphContainer, which must
     * already be empty because nothing is removed here. Runs of text paragraphs are merged into
     * one synthetic LocalizedStrings, flushed when an image paragraph arrives and once more after
     * the loop. For [text A, text B, image I, text C], the rows are merged(A,B) carrying I's
     * thumbnail, then I, then merged(C) carrying "after".
     */
    private void buildParagraphViews() {
        // Video articles whose single paragraph is an image produce no rows, and the video view
        // stands in for the body.
        if (paragraphs != null && paragraphs.size() > 0 && !hasOnlyPreviewParagraph()) {
            String rubrics1 = "";
            String rubrics2 = "";
            String titles1 = "";
            String titles2 = "";
            String sectionNames = "";
            // Only the first image paragraph is recorded and passed to downloadFirstImage; later
            // images just become rows.
            boolean firstImage = false;

            for (int i = 0; i < paragraphs.size(); i++) {
                if (paragraphs.get(i).hasThumbnail() && !firstImage) {
                    firstImageParagraph = paragraphs.get(i);
                    downloadFirstImage();
                    firstImage = true;
                }

                // Once the fragment is detached, no more rows are created, but the first-image
                // lookup above still runs for each paragraph.
                if (isAdded()) {
                    if (paragraphs.get(i).hasThumbnail()) {
                        // The flush is keyed on rubrics1 alone. Both text branches append at least
                        // a blank line to all five buffers together, so rubrics1 is empty only
                        // when nothing has been buffered since the last image.
                        if (!rubrics1.equals("")) {
                            LocalizedStrings paragraph = new LocalizedStrings(articleArg.getFolder(), rubrics1, rubrics2, titles1, titles2, sectionNames, null, null, null);
                            ParagraphView view = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollView, paragraph,
                                    languageIndex, dialogBox, articleArg.getFolder(), paragraphs.get(i).getThumbnail(), false, ArticleFragment2.this);
                            view.setListener(ArticleFragment2.this);
                            paragraphContainer.addView(view);
                            paragraphViews.add(view);
                        }
                        // The image paragraph gets its own row with no extra thumbnail, and all
                        // five buffers are cleared for the next run of text.
                        ParagraphView view = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollView, paragraphs.get(i),
                                languageIndex, dialogBox, articleArg.getFolder(), null, false, ArticleFragment2.this);
                        view.setListener(ArticleFragment2.this);
                        paragraphContainer.addView(view);
                        paragraphViews.add(view);

                        rubrics1 = "";
                        rubrics2 = "";
                        titles1 = "";
                        titles2 = "";
                        sectionNames = "";

                    } else if (paragraphs.get(i).isValid()) {
                        // Paragraphs with a valid rubric: its three decoded forms, at indexes 0, 1
                        // and 2, are wrapped in <b> and placed before the matching decoded title,
                        // with a blank line between the parts.
                        String section01 = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 0) + "</b>" + " ";
                        String section02 = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 1) + "</b>" + " ";
                        String section03 = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 2) + "</b>" + " ";
                        // Buffer layout for each paragraph: rubrics1 takes index 0, rubrics2 index
                        // 1, titles1 indexes 0 then 1, titles2 index 2, and sectionNames indexes 0
                        // then 2. The five strings fill the LocalizedStrings constructor in that
                        // order.
                        rubrics1 = rubrics1 + section01 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                        rubrics2 = rubrics2 + section02 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                        titles1 = titles1 + section01 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + section02 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                        titles2 = titles2 + section03 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                        sectionNames = sectionNames + section01 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + section03 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";

                    } else {
                        // Paragraphs without a valid rubric contribute only their decoded titles,
                        // in the same index layout as the branch above.
                        rubrics1 = rubrics1 + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                        rubrics2 = rubrics2 + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                        titles1 = titles1 + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                        titles2 = titles2 + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                        sectionNames = sectionNames + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                    }
                }
            }
            // Flushes the text that followed the last image. When the list ends on an image, the
            // buffers were just cleared, so no row is needed.
            if (!paragraphs.get(paragraphs.size() - 1).hasThumbnail()) {
                LocalizedStrings paragraph = new LocalizedStrings(articleArg.getFolder(), rubrics1, rubrics2, titles1, titles2, sectionNames, null, null, null);
                ParagraphView view = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollView, paragraph, languageIndex, dialogBox,
                        articleArg.getFolder(), "after", false, ArticleFragment2.this);
                view.setListener(ArticleFragment2.this);
                paragraphContainer.addView(view);
                paragraphViews.add(view);
            }
        }

        // Content counts as ready when at least one row exists or the article is a video. Only
        // then are the icons refreshed, the download button hidden and the like count shown.
        if (paragraphContainer.getChildCount() > 0 || (articleArg != null && articleArg.hasVideo())) {
            updateBookmarkAndLikeIcons();
            downloadButtonView.setVisibility(View.GONE);
            likeCountLayout.setVisibility(View.VISIBLE);
            if (videoView != null && articleArg != null && articleArg.hasVideo() && !TextUtils.isEmpty(articleArg.getVideoPath())) {
                // Only the path part of the stored video URL is kept and appended to the asset
                // base URL from preferences, so any host in the stored value is replaced.
                Uri url = Uri.parse(articleArg.getVideoPath());
                videoView.setVideoUri(AppPreferences.getPreferences().getString(AppPreferences.assetBaseUrlKey, null) + url.getPath());
            }
            // Related articles are requested once; results arrive in onListLoaded through the
            // listener set here.
            if (articleArg != null && relatedArticlesTask != null && relatedArticlesTask.getStatus() != AsyncTask.Status.RUNNING && relatedArticlesTask.getStatus() != AsyncTask.Status.FINISHED) {
                relatedArticlesTask.setListener(ArticleFragment2.this);
                relatedArticlesTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new String[]{currentArticle.getFolder()});
            }
        }

        // the paywall starts just below the visible screen
        if (subscriptionContainer != null && (!articleArg.hasVideo() || (paragraphs != null && paragraphs.size() > 1))) {
            Display display = ((BaseActivity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The display size from Display.getSize supplies the height, which becomes both
            // originalY and currentY. On a 1080x1920 display that is 1920, so the paywall starts
            // just off-screen and onScrolled moves it from there.
            int top = size.y;
            subscriptionContainer.setY(originalY = currentY = top);
        }
    }

    /**
     * Builds the same rows as buildParagraphViews, but first stores the new language index so
     * every row is created with it. Like that method, it appends without clearing
     * paragraphContainer.
     */
    private void rebuildParagraphs(int newLang) {
        if (languageIndex != newLang) {
            languageIndex = newLang;
        }
        // Same merge-by-image pass and ready-state setup as buildParagraphViews; see the comments
        // there for the buffer layout.
        if (paragraphs != null && paragraphs.size() > 0 && !hasOnlyPreviewParagraph()) {
            String rubrics1 = "";
            String rubrics2 = "";
            String titles1 = "";
            String titles2 = "";
            String sectionNames = "";
            boolean firstImage = false;

            for (int i = 0; i < paragraphs.size(); i++) {
                if (paragraphs.get(i).hasThumbnail() && !firstImage) {
                    firstImageParagraph = paragraphs.get(i);
                    downloadFirstImage();
                    firstImage = true;
                }

                if (isAdded()) {
                    if (paragraphs.get(i).hasThumbnail()) {
                        if (!rubrics1.equals("")) {
                            LocalizedStrings paragraph = new LocalizedStrings(articleArg.getFolder(), rubrics1, rubrics2, titles1, titles2, sectionNames, null, null, null);
                            ParagraphView view = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollView, paragraph,
                                    languageIndex, dialogBox, articleArg.getFolder(), paragraphs.get(i).getThumbnail(), false, ArticleFragment2.this);
                            view.setListener(ArticleFragment2.this);
                            paragraphContainer.addView(view);
                            paragraphViews.add(view);
                        }
                        ParagraphView view = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollView, paragraphs.get(i),
                                languageIndex, dialogBox, articleArg.getFolder(), null, false, ArticleFragment2.this);
                        view.setListener(ArticleFragment2.this);
                        paragraphContainer.addView(view);
                        paragraphViews.add(view);

                        rubrics1 = "";
                        rubrics2 = "";
                        titles1 = "";
                        titles2 = "";
                        sectionNames = "";

                    } else if (paragraphs.get(i).isValid()) {
                        String section01 = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 0) + "</b>" + " ";
                        String section02 = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 1) + "</b>" + " ";
                        String section03 = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 2) + "</b>" + " ";
                        rubrics1 = rubrics1 + section01 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                        rubrics2 = rubrics2 + section02 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                        titles1 = titles1 + section01 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + section02 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                        titles2 = titles2 + section03 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                        sectionNames = sectionNames + section01 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + section03 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";

                    } else {
                        rubrics1 = rubrics1 + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                        rubrics2 = rubrics2 + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                        titles1 = titles1 + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                        titles2 = titles2 + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                        sectionNames = sectionNames + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                    }
                }
            }
            if (!paragraphs.get(paragraphs.size() - 1).hasThumbnail()) {
                LocalizedStrings paragraph = new LocalizedStrings(articleArg.getFolder(), rubrics1, rubrics2, titles1, titles2, sectionNames, null, null, null);
                ParagraphView view = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollView, paragraph, languageIndex, dialogBox,
                        articleArg.getFolder(), "after", false, ArticleFragment2.this);
                view.setListener(ArticleFragment2.this);
                paragraphContainer.addView(view);
                paragraphViews.add(view);
            }
        }

        if (paragraphContainer.getChildCount() > 0 || (articleArg != null && articleArg.hasVideo())) {
            updateBookmarkAndLikeIcons();
            downloadButtonView.setVisibility(View.GONE);
            likeCountLayout.setVisibility(View.VISIBLE);
            if (videoView != null && articleArg != null && articleArg.hasVideo() && !TextUtils.isEmpty(articleArg.getVideoPath())) {
                Uri url = Uri.parse(articleArg.getVideoPath());
                videoView.setVideoUri(AppPreferences.getPreferences().getString(AppPreferences.assetBaseUrlKey, null) + url.getPath());
            }
            if (articleArg != null && relatedArticlesTask != null && relatedArticlesTask.getStatus() != AsyncTask.Status.RUNNING && relatedArticlesTask.getStatus() != AsyncTask.Status.FINISHED) {
                relatedArticlesTask.setListener(ArticleFragment2.this);
                relatedArticlesTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new String[]{currentArticle.getFolder()});
            }
        }

        // the paywall starts just below the visible screen
        if (subscriptionContainer != null && (!articleArg.hasVideo() || (paragraphs != null && paragraphs.size() > 1))) {
            Display display = ((BaseActivity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int top = size.y;
            subscriptionContainer.setY(originalY = currentY = top);
        }
    }

    /**
     * Starts an AudioDownloadTask on the shared AsyncTask pool for the article's audio path, shows
     * the spinner and cancel icon, registers the task under the folder and logs the start. Without
     * a network it only shows a toast.
     */
    private void startAudioDownload() {
        if (NetworkBootReceiver.isNetworkAvailable()) {
            audioProgressBar.setVisibility(View.VISIBLE);
            downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_loading_cancel_icon));
            audioDownloadTask = new AudioDownloadTask(TEBApplication.getInstance(), articleArg, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{articleArg.getAudioFilePath()});
            TEBApplication.getInstance().putRunningTask(articleArg.getFolder(), audioDownloadTask);
            // Section ids are lower-cased for analytics, and a missing id is sent as an empty
            // string.
            AnalyticsTracker.getInstance().trackAudioDownloadStart(TEBApplication.getInstance().getApplicationContext(), articleArg, articleArg.getSectionId() != null ? articleArg.getSectionId().toLowerCase() : "", false, searchFlow, filterFlow);
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.network_required), true);
        }
    }

    /**
     * Restores the download button when the progress overlay is showing; it does nothing when the
     * overlay is already gone.
     */
    private void hideDownloadingState() {
        if (downloadingView.getVisibility() != View.GONE) {
            downloadingView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            downloadButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pops up the language menu anchored on the language button. Each choice logs the new language
     * and then tells the activity. The two single-language choices do so only when currentArticle
     * is set; the dual choice always does.
     */
    private void showLanguageMenu() {
        PopupMenu popup = new PopupMenu(getActivity(), languageButton);
        // PopupMenu.setGravity exists from API 23, so older devices keep the default placement.
        if (Build.VERSION.SDK_INT >= 23) {
            popup.setGravity(Gravity.END);
        }
        popup.getMenuInflater().inflate(R.menu.menu_language, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_cn:
                        if (currentArticle != null) {
                            // The label sent is zh_CN when the region index is 1 and zh_TW
                            // otherwise; the activity is then notified with that same region
                            // index.
                            AnalyticsTracker.getInstance().trackLanguageChange(TEBApplication.getInstance().getApplicationContext(), articleArg, deepLinkFlow, searchFlow, null, filterFlow, filterKeyword, BaseActivity2.getRegionIndex() == 1 ? "zh_CN" : "zh_TW");
                            ((BaseActivity) context).setUserLoggedIn(false);
                            ((BaseActivity) context).notifyFragmentsVisibleAt(BaseActivity2.getRegionIndex());
                        }
                        break;
                    case R.id.action_en:
                        if (currentArticle != null) {
                            // English is reported as en_GB, and the activity is notified with
                            // index 0.
                            AnalyticsTracker.getInstance().trackLanguageChange(TEBApplication.getInstance().getApplicationContext(), articleArg, deepLinkFlow, searchFlow, null, filterFlow, filterKeyword, "en_GB");
                            ((BaseActivity) context).setUserLoggedIn(false);
                            ((BaseActivity) context).notifyFragmentsVisibleAt(0);
                        }
                        break;
                    case R.id.action_en_cn:
                        // The dual choice is reported as "en/cn" and passes true to
                        // setUserLoggedIn, where the single-language choices pass false.
                        AnalyticsTracker.getInstance().trackLanguageChange(TEBApplication.getInstance().getApplicationContext(), articleArg, deepLinkFlow, searchFlow, null, filterFlow, filterKeyword, "en/cn");
                        ((BaseActivity) context).setUserLoggedIn(true);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Shows the font and language panel with a slide-up animation. The font size option is
     * reloaded only when the animation ends, so it reflects the current setting once the panel is
     * in place.
     */
    private void showTocLanguageScreen() {
        if (articleArg != null) {
            AnalyticsTracker.getInstance().trackFontSizeOpen(TEBApplication.getInstance().getApplicationContext(), "article.|" + articleArg.getSectionId() + "|" + Article.decodeTitle(articleArg.getTitles(), 0), "article");
        }
        tocLanguageScreen.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(TEBApplication.getInstance().getApplicationContext(), R.anim.slide_up_toc_language_screen);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                tocLanguageScreen.reloadFontSizeOption();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        tocLanguageScreen.setAnimation(animation);
    }

    /**
     * Requests a share token for the article with the stored client id and auth token, showing the
     * spinner with its caption hidden meanwhile. Every outcome opens the share sheet: a successful
     * body passes its token, and an unsuccessful body, an empty response or a network failure
     * passes null.
     */
    private void fetchShareToken() {
        downloadingText.setVisibility(View.INVISIBLE);
        downloadingView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        new ArticleRepository().generateShareToken(articleArg.getFolder(), AppPreferences.getService().getString("client_id"), AppPreferences.getService().getString("auth_token"))
                .enqueue(new retrofit2.Callback<ArticleTokenJson>() {
                    @Override
                    public void onResponse(retrofit2.Call<ArticleTokenJson> call, retrofit2.Response<ArticleTokenJson> response) {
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
                    public void onFailure(retrofit2.Call<ArticleTokenJson> call, Throwable e) {
                        if (downloadingView.getVisibility() != View.GONE) {
                            downloadingView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                        showShareDialog(null);
                    }
                });
    }

    /**
     * Adds the subscription fragment one second later through a Handler on the calling thread's
     * Looper. showSubscriptionFragment rechecks isAdded because the fragment may have been
     * detached in between.
     */
    private void scheduleSubscriptionFragment() {
        new Handler().postDelayed(() -> showSubscriptionFragment(), 1000L);
    }

    /**
     * True for a video article whose only paragraph is an image, the case where no text rows are
     * built.
     */
    private boolean hasOnlyPreviewParagraph() {
        return articleArg != null && articleArg.hasVideo() && paragraphs != null && paragraphs.size() == 1 && paragraphs.get(0).hasThumbnail();
    }

    /**
     * Unregisters the receiver if one is held. The field is cleared only on success:
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, and that case is logged and the field kept.
     */
    private void unregisterArticleReceiver() {
        if (articleReceiver != null) {
            try {
                context.unregisterReceiver(articleReceiver);
                Timber.i("unregister Article Reciever Unregistered Successfully");
                articleReceiver = null;
            } catch (IllegalArgumentException ex) {
                Timber.e("Article Screen : " + ex.getMessage());
            } catch (Exception exception) {
                Timber.i("Error while unregister Article Download receiver");
            }
        }
    }

    /**
     * Maps the audio status to the download icon: 0 shows the plain audio icon, 1 the spinner with
     * the cancel icon, and 2 the downloaded icon; other values change nothing. Articles without an
     * audio path hide the whole audio control instead.
     */
    private void updateAudioDownloadStatus(int status) {
        if (isAdded()) {
            if (articleArg.getAudioFilePath() != null) {
                if (status == 0) {
                    audioProgressBar.setVisibility(View.GONE);
                    downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_audio));
                } else if (status == 1) {
                    audioProgressBar.setVisibility(View.VISIBLE);
                    downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_loading_cancel_icon));
                } else if (status == 2) {
                    audioProgressBar.setVisibility(View.GONE);
                    downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_audio_downloaded));
                }
            } else {
                audioDownloadLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Text rows take the colour as their text colour; image rows take it as caption colour, and
     * only when they carry a section name.
     */
    private void applyTextColorToParagraphs(int color) {
        for (ParagraphView view : paragraphViews) {
            if (!view.getParagraph().hasThumbnail()) {
                view.setTextColor(color);
                continue;
            }
            if (view.getParagraph().getSectionName() != null) {
                view.setCaptionColor(color);
            }
        }
    }

    private static void dismissSheet(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
    }

    /**
     * Re-reads the text size for text rows only; image rows keep their size.
     */
    private void refreshParagraphFonts() {
        for (ParagraphView paragraphView : paragraphViews) {
            if (!paragraphView.getParagraph().hasThumbnail()) {
                paragraphView.updateTextSize();
            }
        }
    }

    /**
     * Opens WXShareActivity when hasShareTarget finds the package; otherwise it shows the
     * not-installed toast. The intent carries the article, a content URL built from the token
     * (null when no token was fetched) and, if a first image was found, its thumbnail file name.
     */
    private void shareToWeChat(BottomSheetDialog sheet, String token, View view) {
        sheet.dismiss();
        if (AppUtils.hasShareTarget("com.tencent.mm")) {
            Intent wechatIntent = new Intent(getActivity(), WXShareActivity.class);
            wechatIntent.putExtra("article", currentArticle);
            wechatIntent.putExtra("article_url", AppUtils.buildContentUrl(currentArticle, token));
            LocalizedStrings imageParagraph = firstImageParagraph;
            if (imageParagraph != null) {
                wechatIntent.putExtra("imageFileName", imageParagraph.getThumbnail());
            }
            startActivity(wechatIntent);
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.app_not_installed_msg), true);
        }
    }

    /**
     * Only text rows switch dark mode; image rows are left as they are.
     */
    private void applyDarkModeToParagraphs(boolean isNightMode) {
        for (ParagraphView view : paragraphViews) {
            if (!view.getParagraph().hasThumbnail()) {
                view.setDarkMode(isNightMode);
            }
        }
    }

    /**
     * Same flow as shareToWeChat but launches WXShareMomentsActivity.
     */
    private void shareToWeChatMoments(BottomSheetDialog sheet, String shareUrl, View view) {
        sheet.dismiss();
        if (AppUtils.hasShareTarget("com.tencent.mm")) {
            Intent wechatMomentsIntent = new Intent(getActivity(), WXShareMomentsActivity.class);
            wechatMomentsIntent.putExtra("article", currentArticle);
            wechatMomentsIntent.putExtra("article_url", AppUtils.buildContentUrl(currentArticle, shareUrl));
            LocalizedStrings imageParagraph = firstImageParagraph;
            if (imageParagraph != null) {
                wechatMomentsIntent.putExtra("imageFileName", imageParagraph.getThumbnail());
            }
            startActivity(wechatMomentsIntent);
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.app_not_installed_msg), true);
        }
    }

    /**
     * Called when an existing root view is reused; refreshes each related row without rebuilding
     * it.
     */
    private void resumeRelatedItems() {
        for (RelatedArticleItemView item : relatedItems) {
            item.refresh();
        }
    }

    /**
     * The intent is built before the sheet closes, and a null intent shows the not-installed
     * toast. The text is fly title, title, share subject and URL, for example "Fly : Title |
     * Subject", a newline, then the content URL; request code 10 is used for the result.
     */
    private void shareToWeibo(BottomSheetDialog sheet, String shareUrl, View view) {
        Intent weiboIntent = AppUtils.createShareIntent("com.sina.weibo");
        sheet.dismiss();
        if (weiboIntent != null) {
            weiboIntent.putExtra(Intent.EXTRA_TEXT, flyTitle.getText().toString() + " : " + titleText.getText().toString() + " | " + TEBApplication.getInstance().getResources().getString(R.string.share_subject) + "\n" + Uri.parse(AppUtils.buildContentUrl(currentArticle, shareUrl)));
            startActivityForResult(weiboIntent, 10);
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.app_not_installed_msg), true);
        }
    }

    /**
     * The parent must be an ArticleParentFragment. The share itself is delegated to it along with the
     * first image paragraph.
     */
    private void shareMore(String shareUrl, BottomSheetDialog sheet, View view) {
        ((ArticleParentFragment) getParentFragment()).runShareAction(currentArticle, firstImageParagraph, flyTitle.getText().toString(), titleText.getText().toString(), deepLinkFlow, searchFlow, searchKeyword, shareUrl);
        // The sheet closes only after the parent's share action returns.
        sheet.dismiss();
    }

    /**
     * Rebuilds all rows: the container and paragraphViews are cleared, then the same
     * merge-by-image pass as buildParagraphViews runs. The icon, video, related-article and
     * paywall setup is skipped. Rows are created with the current languageIndex;
     * applyLanguageChange updates it only in the follow-up call, which pushes the new index into
     * the rows through applyFontsPlain or applyFonts.
     */
    private void rebuildParagraphsWithFlag(boolean firstTime) {
        if (paragraphs != null && paragraphs.size() > 0) {
            // The container and the view list are cleared together, so later colour and font loops
            // never touch removed rows.
            paragraphContainer.removeAllViews();
            paragraphViews.clear();
            if (!hasOnlyPreviewParagraph()) {
                String rubrics = "", s_rubrics = "", titles = "", s_titles = "", sections = "";
                boolean firstImage = false;

                for (int i = 0; i < paragraphs.size(); i++) {
                    if (paragraphs.get(i).hasThumbnail() && !firstImage) {
                        firstImageParagraph = paragraphs.get(i);
                        downloadFirstImage();
                        firstImage = true;
                    }
                    if (isAdded()) {
                        if (paragraphs.get(i).hasThumbnail()) {
                            if (!rubrics.equals("")) {
                                LocalizedStrings paragraph = new LocalizedStrings(articleArg.getFolder(), rubrics, s_rubrics, titles, s_titles, sections, null, null, null);
                                ParagraphView view = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollView, paragraph, languageIndex,
                                        dialogBox, articleArg.getFolder(), paragraphs.get(i).getThumbnail(), false, this);
                                view.setListener(this);
                                paragraphContainer.addView(view);
                                paragraphViews.add(view);
                            }
                            ParagraphView view = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollView, paragraphs.get(i),
                                    languageIndex, dialogBox, articleArg.getFolder(), null, false, this);
                            view.setListener(this);
                            paragraphContainer.addView(view);
                            paragraphViews.add(view);

                            rubrics = "";
                            s_rubrics = "";
                            titles = "";
                            s_titles = "";
                            sections = "";

                        } else if (paragraphs.get(i).isValid()) {
                            String section01 = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 0) + "</b>" + " ";
                            String section02 = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 1) + "</b>" + " ";
                            String section03 = "<b>" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getRubric(), 2) + "</b>" + " ";
                            rubrics = rubrics + section01 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                            s_rubrics = s_rubrics + section02 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            titles = titles + section01 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + section02 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            s_titles = s_titles + section03 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                            sections = sections + section01 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + section03 + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";

                        } else {
                            rubrics = rubrics + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n";
                            s_rubrics = s_rubrics + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            titles = titles + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 1) + "\n\n";
                            s_titles = s_titles + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                            sections = sections + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 0) + "\n\n" + LocalizedStrings.decodeSectionName(paragraphs.get(i).getTitle(), 2) + "\n\n";
                        }
                    }
                }
                if (!paragraphs.get(paragraphs.size() - 1).hasThumbnail()) {
                    LocalizedStrings paragraph = new LocalizedStrings(articleArg.getFolder(), rubrics, s_rubrics, titles, s_titles, sections, null, null, null);
                    ParagraphView view = new ParagraphView(TEBApplication.getInstance(), TEBApplication.getInstance().getContentResolver(), getFragmentManager(), scrollView, paragraph, languageIndex,
                            dialogBox, articleArg.getFolder(), "after", false, this);
                    view.setListener(this);
                    paragraphContainer.addView(view);
                    paragraphViews.add(view);
                }

                if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
                    // new paragraph views start with the day colors
                    applyTextColorToParagraphs(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
                    refreshRelatedColors();
                }
            }
        }
    }

    // Keeps scrolling down until the scroll listener reaches the paywall and clears the flag
    private void autoScrollToPaywall() {
        while (autoScrollActive) {
            ScrollView view = scrollView;
            if (view != null) {
                view.scrollTo(0, scrollTarget);
            }
            // Targets run 20, 30, 40 and so on, and because scrollTarget persists, a later run
            // continues from the last value.
            scrollTarget += 10;
        }
    }

    private void onLanguageButtonClick(View view) {
        showLanguageMenu();
    }

    /**
     * The back arrow hands navigation to the host activity.
     */
    private void onBackClicked(View view) {
        ((BaseActivity) context).handleBackNavigation();
    }

    /**
     * Adds the subscription fragment to the activity's main container with a slide-up animation
     * and a back-stack entry, tagged with the article folder; this is the delayed tablet path.
     */
    private void showSubscriptionFragment() {
        if (isAdded()) {
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.no_change)
                    .add(R.id.articleActivity_mainContainer, subscriptionFragment, SUBSCRIPTION_TAG + articleArg.getFolder())
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Audio is available to subscribers and to public articles not flagged as downloaded; anyone
     * else is scrolled toward the paywall instead. Available audio is handled by its stored
     * status: 1 cancels, 0 starts a download, and 2 plays if the article's folder exists.
     */
    private void onAudioButtonClick() {
        // && binds tighter than ||, so this reads as (key present and subscribed) or (public and
        // not downloaded).
        if (AppPreferences.getPreferences().contains("user_subscribed")
                && AppPreferences.getPreferences().getBoolean("user_subscribed", false)
                || articleArg.isPublic() && !articleArg.isDownloaded()) {
            // Status 1 is an active download. A running task registered under the folder is
            // cancelled and removed; if none is running, the stored status is reset to 0 instead,
            // which clears a status left without a live task.
            if (articleArg.getAudioDownloadStatus() == 1) {
                audioProgressBar.setVisibility(View.GONE);
                AsyncTask task = TEBApplication.getInstance().getRunningTask(articleArg.getFolder());
                if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                    TEBApplication.getInstance().removeRunningTask(articleArg.getFolder());
                    AnalyticsTracker.getInstance().trackAudioDownloadCancel(TEBApplication.getInstance().getApplicationContext(), articleArg, articleArg.getSectionId() != null ? articleArg.getSectionId().toLowerCase() : "", false, searchFlow, filterFlow);
                } else {
                    articleArg.setAudioDownloadStatus(0);
                    ContentStore.getInstance().updateAudioDownloadStatus(articleArg);
                }
                downloadStatusIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.icon_audio));
            } else if (articleArg.getAudioDownloadStatus() == 0) {
                startAudioDownload();
            } else if (articleArg.getAudioDownloadStatus() == 2) {
                String separator;
                // Checks for the directory filesDir/te/<folder>/, not for the audio file itself; a
                // missing directory leads to the redownload prompt.
                if (new File(AppUtils.filesDir + (separator = File.separator) + "te" + separator + articleArg.getFolder() + separator).exists()) {
                    audioProgressBar.setVisibility(View.GONE);
                    ((BaseActivity) context).showAudioPlayerFor(articleArg);
                    if (articleArg.getAudioFilePath() != null) {
                        // When prepareTrack returns false, the status is reset to 0 in the store
                        // and the failure toast is shown, so the next tap starts a fresh download.
                        if (MediaTrackHelper.prepareTrack(articleArg)) {
                            ((BaseActivity) context).showAudioPlayer();
                            ContentValues values = new ContentValues();
                            // Records when the audio was last opened, in epoch milliseconds.
                            values.put("audio_last_open_date", Long.valueOf(System.currentTimeMillis()));
                            ContentStore.getInstance().updateArticleValues(articleArg.getFolder(), values);
                        } else {
                            articleArg.setAudioDownloadStatus(0);
                            ContentStore.getInstance().updateAudioDownloadStatus(articleArg);
                            if (isAdded()) {
                                AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure), true);
                            }
                        }
                    } else if (!((BaseActivity) context).isFinishing()) {
                        AppUtils.showToast("Article Doesn't have any associated Audio", false);
                    }
                } else {
                    confirmAudioRedownload();
                }
            }
        } else {
            startAutoScroll();
        }
    }

    /**
     * The bundle must hold the Article under "ARTICLE", since onCreateView and prepareArticle read
     * it; the search and filter flags and keywords are optional.
     */
    public static ArticleFragment2 newInstance(Bundle bundle) {
        ArticleFragment2 fragment = new ArticleFragment2();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sets ArticleParentFragment.sharePending before the sheet is built. Each option closes the sheet
     * before acting.
     */
    private void showShareDialog(String shareUrl) {
        if (getActivity() != null) {
            ArticleParentFragment.sharePending = true;
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
            bottomSheetDialog.setContentView(R.layout.share_bottom_sheet_dialog_layout);
            LinearLayout wechatLayout = (LinearLayout) bottomSheetDialog.findViewById(R.id.ll_wechat_share);
            LinearLayout wechatMomentsLayout = (LinearLayout) bottomSheetDialog.findViewById(R.id.ll_wechat_moment_share);
            LinearLayout weiboLayout = (LinearLayout) bottomSheetDialog.findViewById(R.id.ll_weibo_share);
            LinearLayout moreLayout = (LinearLayout) bottomSheetDialog.findViewById(R.id.ll_more_share);
            ImageButton dismissButton = (ImageButton) bottomSheetDialog.findViewById(R.id.iv_close_share_dialog);

            // In night mode, the sheet background, title, close and more icons, divider and the
            // four labels are recoloured by hand after the layout is set.
            if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
                bottomSheetDialog.findViewById(R.id.ll_sharing_dialog_container).setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.web_subs_text_color));
                ((CustomTextView) bottomSheetDialog.findViewById(R.id.tv_share_title)).setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
                dismissButton.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.ic_close_dark));
                ((ImageView) bottomSheetDialog.findViewById(R.id.iv_more_share_dialog)).setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.app_more_horiz_dark));
                bottomSheetDialog.findViewById(R.id.divider_sharing_dialog).setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_toc_title));
                ((CustomTextView) bottomSheetDialog.findViewById(R.id.tv_wechat)).setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
                ((CustomTextView) bottomSheetDialog.findViewById(R.id.tv_moment)).setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
                ((CustomTextView) bottomSheetDialog.findViewById(R.id.tv_weibo)).setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
                ((CustomTextView) bottomSheetDialog.findViewById(R.id.tv_more)).setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
            }
            // Every option receives the same token, possibly null, captured in these lambdas.
            dismissButton.setOnClickListener(view -> dismissSheet(bottomSheetDialog, view));
            wechatLayout.setOnClickListener(view -> shareToWeChat(bottomSheetDialog, shareUrl, view));
            wechatMomentsLayout.setOnClickListener(view -> shareToWeChatMoments(bottomSheetDialog, shareUrl, view));
            weiboLayout.setOnClickListener(view -> shareToWeibo(bottomSheetDialog, shareUrl, view));
            moreLayout.setOnClickListener(view -> shareMore(shareUrl, bottomSheetDialog, view));
            bottomSheetDialog.show();
            // The share-start event is logged once the sheet is shown, whichever option is picked
            // afterwards.
            sendAnalyticsEvent();
        }
    }

    /**
     * For logged-in users, uploads this article's local highlights. They are read with a where
     * clause whose folder value is quoted by DatabaseUtils.sqlEscapeString. They are then wrapped,
     * with the stored fly title, id and title, in one Article2 and serialised by Gson as a
     * one-element JSON array.
     */
    private void syncReadingState() {
        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            ArrayList<Highlight> highlights =
                    ContentStore.getInstance()
                            .getHighlightsWhere(
                                    TEBApplication.getInstance().getContentResolver(),
                                    "article_id=" + DatabaseUtils.sqlEscapeString(articleArg.getFolder()) + " ");
            // The article must exist in the store, since its fields are copied into the upload
            // record.
            Article localArticle =
                    ContentStore.getInstance().getArticleByFolder(
                            TEBApplication.getInstance().getContentResolver(), articleArg.getFolder());
            Article2 finalarticle = new Article2();
            finalarticle.setArticleFlyTitle(localArticle.getFTitles());
            finalarticle.setArticleId(localArticle.getFolder());
            finalarticle.setTitle(localArticle.getTitles());
            finalarticle.setHighlights(highlights);
            ArrayList articles = new ArrayList<>();
            articles.add(finalarticle);
            String jsonArticles = new com.google.gson.Gson().toJson(articles);
            downloadingText.setVisibility(View.INVISIBLE);
            downloadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            new ArticleRepository().syncArticleHighlights(articleArg.getFolder(), AppPreferences.getService().getString("client_id"), AppPreferences.getService().getString("auth_token"), "android", jsonArticles)
                    .enqueue(new retrofit2.Callback<Object>() {
                        @Override
                        public void onResponse(retrofit2.Call<Object> call, retrofit2.Response<Object> response) {
                            if (downloadingView.getVisibility() != View.GONE) {
                                downloadingView.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                            }
                            // Retrofit calls onResponse for any HTTP response, including error
                            // codes. So the stored reading position is reset to 0 whenever the
                            // server answered; only a network failure leaves it.
                            if (response != null) {
                                ContentStore contentStore = ContentStore.getInstance();
                                articleArg.setPosition(0);
                                contentStore.updateArticle(articleArg);

                                try {
                                    contentStore.applyPendingOperations(TEBApplication.getInstance().getContentResolver());
                                } catch (Exception e) {
                                    Timber.e("Error applying changes: " + e.toString());
                                }
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<Object> call, Throwable e) {
                            if (downloadingView.getVisibility() != View.GONE) {
                                downloadingView.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * "No" records the article through markAudioDownloaded(currentArticle, 0, false); "Yes" starts
     * a new download.
     */
    private void confirmAudioRedownload() {
        new AlertDialog.Builder(context)
                .setTitle("Economist GBR")
                .setMessage("Audio doesn't exists in Internal storage, Do you want to redownload it?")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentStore.getInstance().markAudioDownloaded(currentArticle, 0, false);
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
     * Posted to the scroll view so the loop starts after any pending layout pass.
     */
    private void startAutoScroll() {
        scrollView.post(() -> autoScrollToPaywall());
    }

    /**
     * Sends an Apptentive event with subscription status and locale code. Sections whose id
     * contains "editor", compared case-insensitively, use the LetterRead names and all others
     * ArticleRead, each split into subscriber and non-subscriber. Without a section id nothing is
     * sent.
     */
    private void engageArticleRead(Article article) {
        if (context != null) {
            Map<String, Object> letterReadParams = new HashMap<>();
            letterReadParams.put("subscriber", AppUtils.getSubscriptionStatus(true));
            letterReadParams.put("language", AppUtils.getLocaleCode(true));
            if (article != null && article.getSectionId() != null) {
                if (article.getSectionId().toLowerCase().contains("editor")) {
                    if (AppPreferences.getPreferences().contains("user_subscribed") && AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                        Apptentive.engage(TEBApplication.getInstance(), "LetterRead_Subscriber", letterReadParams);
                    } else {
                        Apptentive.engage(TEBApplication.getInstance(), "LetterRead_NonSubscriber", letterReadParams);
                    }
                } else if (AppPreferences.getPreferences().contains("user_subscribed") && AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                    Apptentive.engage(TEBApplication.getInstance(), "ArticleRead_Subscriber", letterReadParams);
                } else {
                    Apptentive.engage(TEBApplication.getInstance(), "ArticleRead_NonSubscriber", letterReadParams);
                }
            }
        }
    }

    /**
     * Logs a page view off the main thread on the network executor. The label is the title in the
     * current language, lower-cased, plus Free or Paid: "Budget day" on a public, not-downloaded
     * article gives "budget day | Free". An empty title sends nothing.
     */
    private void trackArticleRead(final Article article) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (article != null && !TextUtils.isEmpty(article.getTitles())) {
                    String title = Article.decodeTitle(article.getTitles(), BaseActivity2.getLanguageIndex());
                    if (!TextUtils.isEmpty(title)) {
                        Analytics.getInstance().trackPageView(TEBApplication.getInstance().getDeviceId(TEBApplication.getInstance().getApplicationContext(), true),
                                title.toLowerCase() + " | " + (article.isPublic() && !article.isDownloaded() ? "Free" : "Paid"));
                    }
                }
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), (Void[]) null);
    }

    /**
     * Runs only while visible with an article. The first PageViewRunnable flag is true exactly
     * when getConnectionState() returns 0, and constructing the runnable writes that flag into
     * deepLinkFlow at once, before the one-second delay. The activity's deep-link state is cleared
     * right after.
     */
    private void trackPageView() {
        if (getUserVisibleHint() && articleArg != null) {
            if (TEBApplication.getInstance().getConnectionState() == 0) {
                handler.postDelayed(new PageViewRunnable(true, searchFlow, filterFlow), 1000L);
            } else {
                handler.postDelayed(new PageViewRunnable(false, searchFlow, filterFlow), 1000L);
            }
            trackArticleRead(articleArg);
            ((BaseActivity) context).clearDeeplinkState();
        }
    }

    /**
     * The language label is "en/cn" in dual-language mode and the locale code otherwise; the
     * bookmark, like and page-load events use the same rule.
     */
    private void sendAnalyticsEvent() {
        AnalyticsTracker.getInstance().trackShareStart(TEBApplication.getInstance().getApplicationContext(), currentArticle, deepLinkFlow, searchFlow, searchKeyword, filterFlow, filterKeyword, BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
    }

    // 3: playback started, 4: playback ended
    private void sendVideoEvent(int state) {
        // States other than 3 and 4 are ignored; the completion event reports the player's current
        // position.
        if (state != 3) {
            if (state == 4 && currentArticle != null) {
                Timber.i("sending Omniture Video completed event");
                AnalyticsTracker.getInstance().trackVideoComplete(TEBApplication.getInstance().getApplicationContext(), currentArticle, videoView.getPlayer().getCurrentPosition());
            }
        } else if (currentArticle != null) {
            Timber.i("sending Omniture Video play event");
            AnalyticsTracker.getInstance().trackVideoPlay(TEBApplication.getInstance().getApplicationContext(), currentArticle, "");
        }
    }

    /**
     * Single-language sizes in sp: English uses 30 for the title, 19 for the fly title and 18 for
     * the rubric, other languages 26, 18 and 17. Text rows then re-read their size.
     */
    private void applyTextSizes() {
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BaseActivity2.isEnglish() ? 30.0f : 26.0f);
        flyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, BaseActivity2.isEnglish() ? 19.0f : 18.0f);
        rubricText.setTextSize(TypedValue.COMPLEX_UNIT_SP, !BaseActivity2.isEnglish() ? 17.0f : 18.0f);
        refreshParagraphFonts();
    }

    /**
     * Dual-language sizes: the primary line gets the larger size and the second line the smaller
     * one (30/26, 19/18, 18/17 sp).
     */
    private void applyTextSizesPortrait() {
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f);
        titleDualLang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
        flyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f);
        flyTitleDualLang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        rubricText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        rubricDualLang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
        refreshParagraphFonts();
    }

    /**
     * Sets the title, fly title and rubric typefaces, then gives text rows the body typeface and
     * the current language index, and image rows only the language index.
     */
    private void applyFonts() {
        if (BaseActivity2.getLanguageIndex() == 0) {
            titleText.setTypeface(TEBApplication.getInstance().getMiloBold());
            flyTitle.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
            rubricText.setTypeface(TEBApplication.getInstance().getMiloBold());
            for (ParagraphView paragraphView : paragraphViews) {
                if (!paragraphView.getParagraph().hasThumbnail()) {
                    paragraphView.setEnglishFont(TEBApplication.getInstance().getMilo());
                    paragraphView.setLanguage(languageIndex);
                    continue;
                }
                paragraphView.setParagraphLanguage(languageIndex);
            }
        } else {
            titleText.setTypeface(TEBApplication.getInstance().getMiloBold());
            flyTitle.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
            rubricText.setTypeface(TEBApplication.getInstance().getMiloBold());
            for (ParagraphView paragraphView : paragraphViews) {
                if (!paragraphView.getParagraph().hasThumbnail()) {
                    paragraphView.setEnglishFont(TEBApplication.getInstance().getMilo());
                    paragraphView.setLanguage(languageIndex);
                    continue;
                }
                paragraphView.setParagraphLanguage(languageIndex);
            }
        }
        publicationDate.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
    }

    /**
     * Dual-layout variant that also styles the second-language views; image rows are not touched.
     */
    private void applyFontsPlain() {
        titleText.setTypeface(TEBApplication.getInstance().getMiloBold());
        titleDualLang.setTypeface(TEBApplication.getInstance().getMiloBold());
        flyTitle.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        flyTitleDualLang.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        rubricText.setTypeface(TEBApplication.getInstance().getMiloBold());
        rubricDualLang.setTypeface(TEBApplication.getInstance().getMiloBold());
        for (ParagraphView paragraphView : paragraphViews) {
            if (!paragraphView.getParagraph().hasThumbnail()) {
                paragraphView.setEnglishFont(TEBApplication.getInstance().getMilo());
                paragraphView.setLanguage(languageIndex);
            }
        }
    }

    /**
     * Wires the top and bottom bar buttons: bookmark, like and share go through onClick, the rest
     * through lambdas or inner classes.
     */
    private void setupClickListeners() {
        fontsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTocLanguageScreen();
            }
        });
        // This button calls toggleLanguage on the activity and then notifyFragmentsResumed.
        nightModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) context).toggleLanguage();
                ((BaseActivity) context).notifyFragmentsResumed();
            }
        });
        languageButton.setOnClickListener(v -> onLanguageButtonClick(v));
        bookmarkLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        backButton.setOnClickListener(v -> onBackClicked(v));
    }

    /**
     * Queries the content store synchronously on the calling thread; the result may be null or
     * empty when no body is stored.
     */
    private void loadParagraphs() {
        paragraphs = ContentStore.getInstance().getParagraphs(
                TEBApplication.getInstance().getContentResolver(), articleArg.getFolder());
    }

    /**
     * Subscribers and public articles get no paywall: the container reference is set to null,
     * which also stops onScrolled and the build methods from moving it. Everyone else gets the
     * subscription fragment.
     */
    private void updatePaywall() {
        if (!AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
            if (articleArg.isPublic()) {
                subscriptionContainer = null;
            } else {
                showPaywallSubscriptionFragment();
            }
        } else {
            subscriptionContainer = null;
        }
    }

    /**
     * Appends a 25 dp spacer, the header and one row per related article below the body, keeping
     * the rows in relatedItems for later colour and text refreshes. A 100 dp spacer is added at
     * the end even when the list is null or empty.
     */
    private void showRelatedArticles(ArrayList<Article> items) {
        if (items != null && !items.isEmpty()) {
            Timber.i("Related Articles List RETRIEVED !!!");
            View emptyView = new View(TEBApplication.getInstance());
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(25, TEBApplication.getInstance().getResources().getDisplayMetrics())));
            contentContainer.addView(emptyView);
            relatedHeader = new RelatedArticlesHeaderView(TEBApplication.getInstance());
            if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
                relatedHeader.setTopTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            } else {
                relatedHeader.setTopTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_toc_texts));
            }
            contentContainer.addView(relatedHeader);
            for (int i = 0; i < items.size(); i++) {
                // Rows are collected first and then added to the container in the same order.
                RelatedArticleItemView itemView = new RelatedArticleItemView(TEBApplication.getInstance(), items.get(i), null);
                itemView.setListener(this);
                relatedItems.add(itemView);
            }
            for (RelatedArticleItemView item : relatedItems) {
                contentContainer.addView(item);
            }
        } else {
            Timber.i("Related Articles List is null  or empty !!!");
        }
        View emptyView = new View(TEBApplication.getInstance());
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AppUtils.dpToPx(100, TEBApplication.getInstance().getResources().getDisplayMetrics())));
        contentContainer.addView(emptyView);
    }

    /**
     * In dual mode, the title and fly title use index 0 on the first line and the region index on
     * the second; otherwise there is one line each in languageIndex. The date and the top bar
     * colour, picked from the section id, are set in both modes.
     */
    private void updateTitles() {
        if (chineseMode) {
            flyTitleDualLang.setVisibility(View.VISIBLE);
            titleDualLang.setVisibility(View.VISIBLE);
            titleText.setText(AppUtils.htmlToSpanned(Article.decodeTitle(articleArg.getTitles(), 0)));
            titleDualLang.setText(AppUtils.htmlToSpanned(Article.decodeTitle(articleArg.getTitles(), BaseActivity2.getRegionIndex())));
            flyTitle.setText(AppUtils.htmlToSpanned(Article.decodeTitle(articleArg.getFTitles(), 0)));
            flyTitleDualLang.setText(AppUtils.htmlToSpanned(Article.decodeTitle(articleArg.getFTitles(), BaseActivity2.getRegionIndex())));
        } else {
            titleDualLang.setVisibility(View.GONE);
            flyTitleDualLang.setVisibility(View.GONE);
            titleText.setText(AppUtils.htmlToSpanned(Article.decodeTitle(articleArg.getTitles(), languageIndex)));
            flyTitle.setText(AppUtils.htmlToSpanned(Article.decodeTitle(articleArg.getFTitles(), languageIndex)));
        }
        publicationDate.setText(AppUtils.formatCalendarAsDate(articleArg.getPublicationDate()));
        if (articleArg != null && articleArg.getSectionId() != null) {
            topBar.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(AppUtils.getCategoryColor(articleArg.getSectionId())));
        }
    }

    /**
     * Path taken when a reader without access taps the video screenshot. The fragment is created
     * with true as its second argument, where the paywall path in showPaywallSubscriptionFragment
     * passes false.
     */
    private void showSubscriptionController() {
        (subscriptionFragment = ArticleSubscriptionFragment.newInstance(articleArg.getFolder(), true)).setController(this);
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.no_change)
                .add(R.id.articleFragment_ArticleSubscriptionFragment, subscriptionFragment, SUBSCRIPTION_TAG + articleArg.getFolder())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Tracks when the page becomes visible relative to being resumed. Visible and resumed: the
     * page is marked, and if onViewCreated found no stored paragraphs, the deferred load runs now.
     * Visible but not resumed: it is marked pending so onViewCreated does the full load. Hidden
     * after an earlier change: both marks are cleared.
     */
    private void handleUserVisibility(boolean isVisibleToUser) {
        if (isVisibleToUser && isResumed()) {
            wasVisibleHint = true;
            pendingVisible = false;
            visibilityChanged = true;
            if (pendingLoadState == 1) {
                prepareArticle();
                updateTitles();
                updatePaywall();
            }
        } else if (isVisibleToUser) {
            wasVisibleHint = false;
            pendingVisible = true;
            visibilityChanged = true;
        } else if (!isVisibleToUser && visibilityChanged) {
            pendingVisible = false;
            wasVisibleHint = false;
        }
    }

    /**
     * Creates the paywall fragment for the article, except for video articles with at most one
     * paragraph. It is added right away on phones only. On tablets, onResume and
     * setUserVisibleHint add it later through scheduleSubscriptionFragment, which they reach
     * because subscriptionFragment is now set.
     */
    private void showPaywallSubscriptionFragment() {
        if (articleArg != null) {
            if (articleArg.hasVideo() && (paragraphs == null || paragraphs.size() <= 1)) {
                return;
            }
            (subscriptionFragment = ArticleSubscriptionFragment.newInstance(articleArg.getFolder(), false)).setController(this);
            if (!TEBApplication.getInstance().getResources().getBoolean(R.bool.isTablet)) {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.articleFragment_ArticleSubscriptionFragment, subscriptionFragment, SUBSCRIPTION_TAG + articleArg.getFolder())
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    /**
     * For video articles whose first paragraph is an image, uses that image as the video backdrop.
     * A missing file is downloaded once from the base URL plus /article_images/<folder>/<decoded
     * path> into filesDir/te/<folder>/, keyed by URL in the application's pending-task map.
     * onDownloadComplete then calls this method again, which finds the file and sets it.
     */
    private void downloadFirstImage() {
        if (articleArg != null && articleArg.hasVideo()) {
            if (paragraphs != null && paragraphs.size() > 0 && paragraphs.get(0).hasThumbnail()) {
                File articleDir = new File(TEBApplication.getInstance().getFilesDir() + File.separator + "te"
                        + File.separator + articleArg.getFolder());
                // mkdirs returns false when the directory already exists, so this log also appears
                // in the normal case.
                if (!articleDir.mkdirs()) {
                    Timber.i("Error creating article's dir or directory already exists");
                }
                LocalizedStrings encoded = paragraphs.get(0);
                String decodePath = LocalizedStrings.decodeImageUrl(paragraphs.get(0).getThumbnail(), languageIndex);
                // The local file keeps only the last segment of the decoded path.
                String download = articleDir.getPath() + File.separator + new File(decodePath).getName();
                File file = new File(download);
                if (!file.exists()) {
                    String url = AppPreferences.getPreferences().getString(AppPreferences.assetBaseUrlKey, null) + "/article_images" + File.separator + articleArg.getFolder() + File.separator + decodePath;
                    if (TEBApplication.getInstance().getPendingTask(url) == null) {
                        AsyncTask<Object, Void, Boolean> task = new DownloadTask(this)
                                .executeOnExecutor(TEBApplication.getInstance().getThreadPool(), 0, url, file);
                        TEBApplication.getInstance().putPendingTask(url, task);
                    }
                } else {
                    videoView.setImageBackground(download);
                }
            }
        }
    }

    /**
     * Registers this fragment as the video listener and shows the video view only for video
     * articles.
     */
    private void setupVideoView() {
        videoView.setListener(this);
        if (articleArg != null) {
            if (articleArg.hasVideo()) {
                videoView.setVisibility(View.VISIBLE);
            } else {
                videoView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isSelectionEnabled() {
        return paywallFlag;
    }

    /**
     * Compares the mode and index last rendered with the current global ones. Switching into dual
     * mode rebuilds the rows and renders with applyArticleState; switching out rebuilds and
     * renders with onLanguageChangedInternal. Staying in dual mode only re-renders, and staying
     * single re-renders only when the index changed. Both render methods store the new mode and
     * index, so a repeat call in single mode with no change does nothing.
     */
    public void applyLanguageChange() {
        tocLanguageScreen.reloadChineseOption();
        if (chineseMode != BaseActivity2.isSubscribed()) {
            if (BaseActivity2.isSubscribed()) {
                rebuildParagraphsWithFlag(false);
                applyArticleState();
            } else {
                rebuildParagraphsWithFlag(true);
                onLanguageChangedInternal();
            }
        } else if (chineseMode) {
            applyArticleState();
        } else if (BaseActivity2.getLanguageIndex() != languageIndex) {
            onLanguageChangedInternal();
        }
    }

    /**
     * Adds the login fragment with the article folder and a callFromArticleFragment marker in its
     * arguments; a null bundle is replaced by a new one. The tag is LOGIN_TAG plus the folder,
     * which onLoginDone uses to remove it.
     */
    @Override
    public void startAuthFlow(LoginFragment.LoginCallback callback, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        args.putString("articleId", currentArticle.getFolder());
        args.putBoolean("callFromArticleFragment", true);
        (loginFragment = LoginFragment.newInstance(args)).setLoginCallback(callback);
        loginFragment.setParentFragment(this);
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.no_change)
                .add(R.id.articleActivity_mainContainer, loginFragment, LOGIN_TAG + currentArticle.getFolder())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Creates the application's offline manager on first use, from stored credentials for
     * subscribers and empty otherwise. It then shows a pressed bookmark or filled heart when the
     * folder is in the matching list, and the night or day outline otherwise.
     */
    public void updateBookmarkAndLikeIcons() {
        if (TEBApplication.getInstance().getOfflineManager() == null) {
            if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                TEBApplication.getInstance().setOfflineManager(UserActions.fromPrefs(AppPreferences.getService().getString("client_id"),
                        AppPreferences.getService().getString("auth_token")));
            } else {
                TEBApplication.getInstance().setOfflineManager(UserActions.empty());
            }
        }
        if (isAdded()) {
            if (currentArticle != null && TEBApplication.getInstance().getOfflineManager() != null && TEBApplication.getInstance().getOfflineManager().getBookmarks() != null && TEBApplication.getInstance().getOfflineManager().getBookmarks().contains(currentArticle.getFolder())) {
                bookmarkIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.bookmark_pressed));
            } else if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
                bookmarkIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.bookmark_nightmode));
            } else {
                bookmarkIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.bookmark));
            }
            if (currentArticle != null && TEBApplication.getInstance().getOfflineManager() != null && TEBApplication.getInstance().getOfflineManager().getLikes() != null && TEBApplication.getInstance().getOfflineManager().getLikes().contains(currentArticle.getFolder())) {
                likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart));
            } else if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
                likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart_unpressed_nightmode));
            } else {
                likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart_unpressed));
            }
        }
    }

    @Override
    public void onListLoaded(ArrayList<Article> items) {
        // Posts to a Handler bound to the calling thread's Looper, so the rows are added on a
        // later pass of that thread's message queue.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showRelatedArticles(items);
            }
        });
    }

    /**
     * Pauses only when a player exists and is playing.
     */
    public void pauseVideo() {
        CustomVideoView view = videoView;
        if (view != null && view.getPlayer() != null && videoView.getPlayer().isPlaying()) {
            videoView.pausePlayer();
        }
    }

    @Override
    public void onCountLoaded(int count) {
        likeCount = count;
        // Counts above 1 use the plural string, while 0 and 1 use the singular; a count of 0 shows
        // "0" followed by the singular word.
        if (count > 1) {
            likeCountText.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_likes));
        } else {
            likeCountText.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_like));
        }
    }

    /**
     * Returns the folder only while a registration or payment dialog has been attached, and null
     * otherwise.
     */
    public String getActiveArticleId() {
        if (chinaPaymentFragment == null && registerFragment == null) {
            return null;
        }
        return currentArticle.getFolder();
    }

    @Override
    public void setTouchEnabled(boolean enabled) {
        setPaywallFlag(enabled);
    }

    @Override
    public void attachPaymentFragment(RegistrationDialog fragment) {
        this.registerFragment = fragment;
        // The dialog must already have an arguments bundle, into which the folder is written
        // before the dialog is added.
        fragment.getArguments().putString("articleId", currentArticle.getFolder());
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.no_change)
                .add(R.id.articleActivity_mainContainer, this.registerFragment, REGISTER_TAG + currentArticle.getFolder())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Starts press tracking on the scroll view for the pressed view and duration, and sets the
     * flag read by isSelectionEnabled.
     */
    @Override
    public void trackButtonPress(View view, long duration) {
        scrollView.startPress(view, duration);
        setPaywallFlag(true);
    }

    /**
     * Parses the fetched content against articleArg and writes the result to the content store as
     * one batch: the slug from the metadata when present, paragraphs and idioms when non-empty,
     * and the article row with its ads-disabled flag cleared. The row is updated in the regular
     * table if present, else in the downloaded table, and skipped if in neither. Commit failures
     * are logged, not thrown.
     */
    public void saveArticleData(ArticleData response) {
        ArticleParseResult result = new ArticleParser().parse(articleArg, response.getBody().getContent());
        if (result != null) {
            ContentStore contentStore = ContentStore.getInstance();
            if (result.getMeta() != null && result.getMeta().getSlugSource() != null) {
                result.getArticle().setSlug(result.getMeta().getSlugSource());
            }
            // An empty parse result leaves the stored paragraphs in place rather than replacing
            // them with nothing.
            if (result.getParagraphs() != null && result.getParagraphs().size() > 0) {
                contentStore.replaceParagraphs(result.getParagraphs());
            }
            if (result.getIdioms() != null && result.getIdioms().size() > 0) {
                contentStore.saveIdioms(context.getContentResolver(), result.getIdioms());
            }
            // prepareArticle reads this same ads-disabled flag on the argument article to decide
            // whether to fetch from the network.
            result.getArticle().setAdsDisabled(false);
            if (contentStore.hasArticle(context.getContentResolver(), result.getArticle().getFolder())) {
                contentStore.updateArticle(result.getArticle());
            } else if (contentStore.hasDownloadedArticle(context.getContentResolver(), result.getArticle().getFolder())) {
                contentStore.updateDownloadedArticle(result.getArticle());
            }
            try {
                contentStore.applyPendingOperations(context.getContentResolver());
            } catch (Exception e) {
                Timber.e("Error applying changes: " + e.toString());
            }
        }
    }

    @Override
    public void onItemHighlight(View view) {
        // Forwards to the subscription fragment, which must exist, and clears the selection flag.
        subscriptionFragment.resetButtonColor(view);
        setPaywallFlag(false);
    }

    public boolean isLanguageScreenVisible() {
        return tocLanguageScreen.getVisibility() == View.VISIBLE;
    }

    /**
     * Moves the phone paywall with the content. Each event shifts it up by 1.5 times the scroll
     * delta; it is clamped at originalY, pinned at 0 once it reaches the top, and reset when the
     * content is back at y == 0. Any exception, including one from a parent that is not an
     * ArticleParentFragment, is swallowed by the catch at the end.
     */
    @Override
    public void onScrolled(View view, int x, int y, int oldX, int oldY) {
        try {
            // A pending request from onBottomReached is served on the next scroll while the page
            // state is 1: the flag is cleared and the audio fragment shown.
            if (((ArticleParentFragment) getParentFragment()).shouldShowPaywall && ((BaseActivity) context).getPageState() == 1) {
                ((ArticleParentFragment) getParentFragment()).shouldShowPaywall = false;
                ((BaseActivity) context).showAudioFragment();
            }
            if (!TEBApplication.getInstance().getResources().getBoolean(R.bool.isTablet) && isAdded()) {
                // Example: a scroll from oldY 1200 to y 1300 gives delta 100 and offset 150; a
                // paywall at Y 100 gets yLimit -50, and currentY drops by 150.
                int delta = y - oldY;
                View container = this.subscriptionContainer;
                if (container != null) {
                    float containerY = container.getY();
                    // the paywall moves faster than the content
                    float offset = delta * 1.5F;
                    yLimit = containerY - offset;
                    currentY -= offset;
                    // While the paywall is on screen and not below its start, it follows the
                    // content. If scrolling back up pushed it below originalY, it is clamped there
                    // and currentY resynced.
                    if (subscriptionContainer.getY() > 0.0F && subscriptionContainer.getY() <= originalY) {
                        subscriptionContainer.setY(yLimit);
                    } else if (subscriptionContainer.getY() > 0.0F && subscriptionContainer.getY() > originalY) {
                        subscriptionContainer.setY(originalY);
                        currentY = originalY;
                    } else if (subscriptionContainer.getY() <= 0.0F) {
                        // On the first event with the paywall at or above the top, the content
                        // scroll Y and the running currentY are recorded as the lock point.
                        // Continuing the example, a +20 event (offset 30) from Y -50 makes
                        // currentY -80, so maxY becomes -80 and savedScrollY takes the current
                        // scroll.
                        if (currentY < maxY && subscriptionContainer.getY() <= 0.0F && savedScrollY == 0) {
                            savedScrollY = scrollView.getScrollY();
                            maxY = currentY;
                        }
                        // While currentY stays at or below the lock point, the paywall is held at
                        // 0 and the content snapped back to savedScrollY, so further downward
                        // scrolling has no visible effect.
                        if (currentY <= maxY) {
                            // paywall reached the top: lock the content scroll
                            autoScrollActive = false;
                            subscriptionContainer.setY(0.0F);
                            ScrollView scroll = scrollView;
                            if (scroll != null) {
                                scroll.scrollTo(scroll.getScrollX(), savedScrollY);
                            }
                            currentY = maxY;
                            // The condition reduces to: page state 1, and the article is either
                            // not public or public and downloaded.
                            if (((BaseActivity) context).getPageState() == 1 && (articleArg.isPublic() && articleArg.isDownloaded() || !articleArg.isPublic() || !articleArg.isPublic()
                                    && AppPreferences.getPreferences().getBoolean("user_subscribed", false))) {
                                ((BaseActivity) context).hideAudioFragment();
                            }
                        } else {
                            // Scrolling back up has raised currentY above maxY. From the lock at
                            // -80, a delta of -20 (offset -30) makes currentY -50, so the paywall
                            // moves to 0 - (-30) = 30 and starts sliding back down.
                            subscriptionContainer.setY(yLimit);
                            Timber.i("Paywall Closed");
                            // The paywall-opened event goes out on the first such release per
                            // inflated view.
                            if (!paywallOpened) {
                                Analytics.getInstance().trackEvent("paywall-opened", "Article", false);
                                paywallOpened = true;
                            }
                            if (((BaseActivity) context).getPageState() == 1 && (articleArg.isPublic() && articleArg.isDownloaded() || !articleArg.isPublic() || !articleArg.isPublic()
                                    && AppPreferences.getPreferences().getBoolean("user_subscribed", false))) {
                                ((BaseActivity) context).showAudioFragment();
                            }
                        }
                    }
                    // Back at the top of the content: the paywall returns to its start, auto
                    // scroll is re-enabled, and the lock point and saved scroll are cleared.
                    if (y == 0) {
                        autoScrollActive = true;
                        subscriptionContainer.setY(originalY);
                        currentY = originalY;
                        savedScrollY = 0;
                        maxY = 2.1474836E09F;
                        if (((BaseActivity) context).getPageState() == 1 && (articleArg.isPublic() && articleArg.isDownloaded() || !articleArg.isPublic() || !articleArg.isPublic()
                                && AppPreferences.getPreferences().getBoolean("user_subscribed", false))) {
                            ((BaseActivity) context).showAudioFragment();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void attachAlipayFragment(ChinaPaymentDialog fragment) {
        // Keeps the dialog for onWechatPaymentFailed and adds it under CHINA_PAYMENT_TAG plus the
        // folder, the tag that dismiss() later looks up.
        this.chinaPaymentFragment = fragment;
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.no_change)
                .add(R.id.articleActivity_mainContainer, this.chinaPaymentFragment, CHINA_PAYMENT_TAG + currentArticle.getFolder())
                .addToBackStack(null)
                .commit();
    }

    /**
     * On phones with a text body, the content scrolls back to the top and close returns there.
     * Tablets, and video articles with a non-null list of fewer than two paragraphs, instead move
     * the paywall to the last yLimit and ask the action listener to close.
     */
    @Override
    public void close() {
        if (!TEBApplication.getInstance().getResources().getBoolean(R.bool.isTablet)
                && (!articleArg.hasVideo() || paragraphs == null || paragraphs.size() >= 2)) {
            ScrollView view = scrollView;
            if (view != null) {
                view.smoothScrollTo(0, 0);
                scrollView.fullScroll(View.FOCUS_UP);
            }
            return;
        }
        subscriptionContainer.setY(yLimit);
        ArticleActionListener listener = actionListener;
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    /**
     * Shows the tapped image full screen: the file is decoded at full size into the zoom view,
     * after focus is cleared from the paragraphs.
     */
    @Override
    public void onHighlightTapped(String path) {
        paragraphContainer.clearFocus();
        zoomImage.setImageBitmap(BitmapFactory.decodeFile(path));
        zoomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * When the subscription fragment is attached, rebinds its texts for the current language and
     * refreshes its buttons.
     */
    public void refresh() {
        if (subscriptionFragment != null && subscriptionFragment.isAdded()) {
            subscriptionFragment.bindView(BaseActivity2.getLanguageIndex());
            subscriptionFragment.updateButtonStates();
        }
    }

    @Override
    public void setRetryEnabled(boolean enabled) {
        ((ArticleParentFragment) getParentFragment()).dismissNestedDialogs(enabled);
    }

    /**
     * Routes a payment failure to whichever payment UI is attached. The payment dialog, if
     * present, hides its loading state and shows its failure view. Otherwise the registration
     * dialog gets onPaymentError with a JSON object {"message": message} and is dismissed if still
     * added.
     */
    public void onWechatPaymentFailed(String message) {
        ChinaPaymentDialog chinaPayment = this.chinaPaymentFragment;
        if (chinaPayment != null) {
            chinaPayment.hideLoading();
            this.chinaPaymentFragment.showFailure();
        } else {
            RegistrationDialog register = this.registerFragment;
            if (register != null) {
                try {
                    register.onPaymentError("Wechat payment error", new JSONObject().put("message", message));
                    if (this.registerFragment != null && this.registerFragment.isAdded()) {
                        this.registerFragment.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the folder from the in-memory bookmarks, persists them and resets the icon for the
     * current theme. For a local change (fromServer false), it also adds the folder to the
     * unbookmarks list, once, and persists that list.
     */
    @Override
    public void onBookmarkRemoved(boolean fromServer) {
        AnalyticsTracker.getInstance().trackBookmarkRemove(TEBApplication.getInstance().getApplicationContext(), currentArticle, deepLinkFlow, searchFlow, searchKeyword, filterFlow, filterKeyword, BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
        TEBApplication.getInstance().getOfflineManager().getBookmarks().remove(currentArticle.getFolder());
        AppUtils.saveBookmarks(TEBApplication.getInstance().getOfflineManager().getBookmarks());
        if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
            bookmarkIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.bookmark_nightmode));
        } else {
            bookmarkIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.bookmark));
        }
        if (!fromServer && !TEBApplication.getInstance().getOfflineManager().getUnbookmarks().contains(currentArticle.getFolder())) {
            TEBApplication.getInstance().getOfflineManager().getUnbookmarks().add(currentArticle.getFolder());
            AppUtils.saveUnbookmarks(TEBApplication.getInstance().getOfflineManager().getUnbookmarks());
        }
    }

    /**
     * Loads the article row for this folder, with the folder bound as a selection argument;
     * onResume starts it as loader 0.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String where = "article_folder=?";
        return new CursorLoader(TEBApplication.getInstance(),
                ECProvider.ARTICLE_TABLE_URI, ProjectionMaps.articleColumns(),
                where, new String[]{articleArg.getFolder()}, null);
    }

    /**
     * Renders the dual-language header, with index 0 on the primary lines and the region index on
     * the second lines, then refreshes fonts, sizes, subscription texts, bar labels, like count
     * and related rows. languageIndex and chineseMode are stored first, so the next
     * applyLanguageChange compares against this render. It does nothing before onAttach or while
     * currentArticle is null.
     */
    public void applyArticleState() {
        if (context != null) {
            languageIndex = BaseActivity2.getLanguageIndex();
            chineseMode = BaseActivity2.isSubscribed();
            Article article = currentArticle;
            if (article != null) {
                if (article.getTitles() != null) {
                    titleDualLang.setVisibility(View.VISIBLE);
                    titleText.setText(AppUtils.htmlToSpanned(Article.decodeTitle(articleArg.getTitles(), 0)));
                    titleDualLang.setText(AppUtils.htmlToSpanned(Article.decodeTitle(articleArg.getTitles(), BaseActivity2.getRegionIndex())));
                } else {
                    titleText.setText("");
                }
                if (currentArticle.getFTitles() != null) {
                    flyTitleDualLang.setVisibility(View.VISIBLE);
                    flyTitle.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getFTitles(), 0)));
                    flyTitleDualLang.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getFTitles(), BaseActivity2.getRegionIndex())));
                } else {
                    flyTitle.setText("");
                }
                if (currentArticle.getRubrics() != null) {
                    String decodedRubric = Article.decodeRubric(currentArticle.getRubrics(), 0);
                    if (decodedRubric != null) {
                        // A rubric that is empty or a single newline hides the rubric view; the
                        // second rubric is shown only when it is non-empty as well.
                        if (!decodedRubric.contentEquals("\n") && !decodedRubric.equals("")) {
                            rubricText.setText(AppUtils.htmlToSpanned(decodedRubric));
                            // Adds 1.3 dp of extra line spacing, converted to pixels, with the
                            // multiplier left at 1.0.
                            rubricText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, TEBApplication.getInstance().getResources().getDisplayMetrics()), 1.0f);
                            String secondRubric = Article.decodeRubric(currentArticle.getRubrics(), BaseActivity2.getRegionIndex());
                            if (secondRubric != null && !secondRubric.contentEquals("\n") && !secondRubric.equals("")) {
                                rubricDualLang.setVisibility(View.VISIBLE);
                                rubricDualLang.setText(AppUtils.htmlToSpanned(secondRubric));
                                rubricDualLang.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, TEBApplication.getInstance().getResources().getDisplayMetrics()), 1.0f);
                            }
                        } else {
                            rubricText.setVisibility(View.GONE);
                        }
                    } else {
                        rubricText.setVisibility(View.GONE);
                    }
                }
                applyFontsPlain();
                applyTextSizesPortrait();
                if (subscriptionFragment != null && subscriptionFragment.isAdded()) {
                    subscriptionFragment.bindView(languageIndex);
                }
                // The content returns to the top and, below, the paywall to its starting position.
                scrollView.fullScroll(View.FOCUS_UP);
                if (subscriptionContainer != null) {
                    subscriptionContainer.setY(originalY);
                    // Open login, registration and payment dialogs refresh their texts only while
                    // this page is not the visible one.
                    if (loginFragment != null && loginFragment.isAdded() && !getUserVisibleHint()) {
                        loginFragment.refreshLabels();
                    }
                    if (registerFragment != null && registerFragment.isAdded() && !getUserVisibleHint()) {
                        registerFragment.bindTexts();
                    }
                    if (chinaPaymentFragment != null && chinaPaymentFragment.isAdded() && !getUserVisibleHint()) {
                        chinaPaymentFragment.bindPrices("");
                    }
                }
                bookmarkText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_bookmark));
                likeText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_like));
                shareText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_share));
                // -1 means no count has arrived yet, so the label is left as it is.
                if (likeCount != -1) {
                    if (likeCount > 1) {
                        likeCountText.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_likes));
                    } else {
                        likeCountText.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_like));
                    }
                }
                if (relatedHeader != null) {
                    relatedHeader.setTagText(TEBApplication.getInstance().getResources().getString(R.string.article_related_articles));
                    relatedHeader.refresh();
                }
                if (relatedItems != null && relatedItems.size() > 0) {
                    for (int i = 0; i < relatedItems.size(); i++) {
                        relatedItems.get(i).refresh();
                    }
                }
            }
        }
    }

    /**
     * Marks the article read once, and only while the page is visible. Public articles not flagged
     * as downloaded qualify at once; for subscribers, the page must also show at least one row or
     * be a video. The flag is saved and the pending store operations applied; errors are only
     * logged.
     */
    public void saveReadState() {
        if (getUserVisibleHint()) {
            Article article = currentArticle;
            if (article != null && !article.isRead() && (currentArticle.isPublic() && !currentArticle.isDownloaded()
                    || AppPreferences.getPreferences().getBoolean("user_subscribed", false)
                    && (paragraphContainer.getChildCount() > 0 || currentArticle.hasVideo()) && !currentArticle.isRead())) {
                try {
                    currentArticle.setRead(true);
                    ContentStore.getInstance().saveArticle(context.getContentResolver(), currentArticle);
                    ContentStore.getInstance().applyPendingOperations(context.getContentResolver());
                } catch (Exception e) {
                    Timber.d("Error saving an Article as a read: " + e.toString());
                }
            }
        }
    }

    /**
     * Reloads the font size option in the panel and re-sizes the text rows.
     */
    public void refreshFontSize() {
        tocLanguageScreen.reloadFontSizeOption();
        refreshParagraphFonts();
    }

    /**
     * Single-language counterpart of applyArticleState. It stores languageIndex and chineseMode
     * from the globals, hides the three second-language views, and renders titles and rubric in
     * languageIndex.
     */
    public void onLanguageChangedInternal() {
        Timber.i("OnLanguageChanged Article Fragment");
        if (context != null) {
            languageIndex = BaseActivity2.getLanguageIndex();
            chineseMode = BaseActivity2.isSubscribed();
            tocLanguageScreen.updateLabels();
            registerScreen.updateTexts();
            flyTitleDualLang.setVisibility(View.GONE);
            titleDualLang.setVisibility(View.GONE);
            rubricDualLang.setVisibility(View.GONE);
            Article article = currentArticle;
            if (article != null) {
                if (article.getTitles() != null) {
                    titleText.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getTitles(), languageIndex)));
                } else {
                    titleText.setText("");
                }
                if (currentArticle.getFTitles() != null) {
                    flyTitle.setText(AppUtils.htmlToSpanned(Article.decodeTitle(currentArticle.getFTitles(), languageIndex)));
                } else {
                    flyTitle.setText("");
                }
                if (currentArticle.getRubrics() != null) {
                    String decodedRubric = Article.decodeRubric(currentArticle.getRubrics(), languageIndex);
                    if (decodedRubric != null) {
                        if (!decodedRubric.contentEquals("\n") && !decodedRubric.equals("")) {
                            rubricText.setText(AppUtils.htmlToSpanned(decodedRubric));
                            // English keeps the 1.0 line multiplier; other languages use 1.2, with
                            // the same 1.3 dp extra.
                            if (languageIndex == 0) {
                                rubricText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, TEBApplication.getInstance().getResources().getDisplayMetrics()), 1.0f);
                            } else {
                                rubricText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, TEBApplication.getInstance().getResources().getDisplayMetrics()), 1.2f);
                            }
                        } else {
                            rubricText.setVisibility(View.GONE);
                        }
                    } else {
                        rubricText.setVisibility(View.GONE);
                    }
                }
                applyFonts();
                applyTextSizes();
                if (subscriptionFragment != null && subscriptionFragment.isAdded()) {
                    subscriptionFragment.bindView(languageIndex);
                }
                if (subscriptionContainer != null) {
                    subscriptionContainer.setY(originalY);
                    if (loginFragment != null && loginFragment.isAdded() && !getUserVisibleHint()) {
                        loginFragment.refreshLabels();
                    }
                    if (registerFragment != null && registerFragment.isAdded() && !getUserVisibleHint()) {
                        registerFragment.bindTexts();
                    }
                    if (chinaPaymentFragment != null && chinaPaymentFragment.isAdded() && !getUserVisibleHint()) {
                        chinaPaymentFragment.bindPrices("");
                    }
                }
                bookmarkText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_bookmark));
                likeText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_like));
                shareText.setText(TEBApplication.getInstance().getResources().getString(R.string.article_share));
                if (likeCount != -1) {
                    if (likeCount > 1) {
                        likeCountText.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_likes));
                    } else {
                        likeCountText.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_like));
                    }
                }
                if (relatedHeader != null) {
                    relatedHeader.setTagText(TEBApplication.getInstance().getResources().getString(R.string.article_related_articles));
                    relatedHeader.refresh();
                }
                if (relatedItems != null && relatedItems.size() > 0) {
                    for (int i = 0; i < relatedItems.size(); i++) {
                        relatedItems.get(i).refresh();
                    }
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && data.getCount() > 0) {
            // Each row updates the article and the icon in turn, so when several rows match the
            // folder, the last one decides.
            while (data.moveToNext()) {
                int audioDownloadStatus = data.getInt(data.getColumnIndexOrThrow("audio_download_status"));
                articleArg.setAudioDownloadStatus(audioDownloadStatus);
                updateAudioDownloadStatus(audioDownloadStatus);
            }
        }
    }

    public void onSubscriptionDismissed() {
        ((BaseActivity) context).notifyFragmentsVisible(false);
    }

    @Override
    public void onDismissed() {

    }

    /**
     * Forwards a related-article tap to the action listener, if one is set.
     */
    @Override
    public void onArticleClicked(Article article) {
        ArticleActionListener listener = actionListener;
        if (listener != null) {
            listener.onArticleChanged(article);
        }
    }

    /**
     * Re-reads the argument article. If its ads-disabled flag is set, the content is fetched from
     * the network; without a network, the download button and a no-internet dialog are shown
     * instead. Otherwise the stored content is rendered directly, with currentArticle set first
     * because the render and icon code read it.
     */
    public void prepareArticle() {
        if ((articleArg = (Article) getArguments().getSerializable("ARTICLE")).isAdsDisabled()) {
            if (NetworkBootReceiver.isNetworkAvailable()) {
                loadArticleFromNetwork();
            } else {
                downloadButtonView.setVisibility(View.VISIBLE);
                PaymentErrorDialog.newInstance(TEBApplication.getInstance().getResources().getString(R.string.de_articles),
                        TEBApplication.getInstance().getResources().getString(R.string.dialog_no_internet_msg), false)
                        .show(getFragmentManager(), "ArticleFragment");
            }
        } else {
            currentArticle = articleArg;
            reloadArticleContent();
        }
    }

    @Override
    public void onDownloadFinished() {
        Timber.i("On Refresh View Article Fragment");
    }

    @Override
    public void onVideoEnded() {
        sendVideoEvent(4);
    }

    @Override
    public void onLoginRequired() {
        if (isAdded()) {
            Timber.i("===Hiding Register Fragment in ArticleSubscriptionFlow===");
            // If the registration dialog is showing, back navigation closes it and the reference
            // is dropped.
            if (getChildFragmentManager().findFragmentByTag(REGISTER_TAG + currentArticle.getFolder()) != null) {
                ((BaseActivity) context).handleBackNavigation();
                registerFragment = null;
            }
        }
    }

    @Override
    public void dismiss() {
        // Removes and detaches the payment dialog found by its folder tag, then drops the
        // reference.
        FragmentManager cfm = getChildFragmentManager();
        Fragment fragment = cfm.findFragmentByTag(CHINA_PAYMENT_TAG + currentArticle.getFolder());
        if (fragment != null) {
            cfm.beginTransaction().remove(fragment).detach(fragment).commit();
            chinaPaymentFragment = null;
        }
    }

    @Override
    public void onVideoStarted() {
        // Play analytics go out only when the player is actually playing on a visible page. The
        // read state is saved afterwards, which is where video articles are marked read.
        Article article = currentArticle;
        if (article != null && article.hasVideo() && videoView.getPlayer() != null && videoView.getPlayer().isPlaying() && getUserVisibleHint()) {
            sendVideoEvent(3);
        }
        saveReadState();
    }

    @Override
    public void onLoginDone() {
        FragmentManager cfm = getChildFragmentManager();
        Fragment fragment = cfm.findFragmentByTag(LOGIN_TAG + currentArticle.getFolder());
        if (fragment != null) {
            cfm.beginTransaction().remove(fragment).commit();
            loginFragment = null;
        }
    }

    public void schedulePageViewTracking() {
        // Posts a page-load runnable with all flags false to run in 3 seconds; building it also
        // sets deepLinkFlow to false immediately.
        handler.postDelayed(new PageViewRunnable(false, false, false), 3000L);
    }

    @Override
    public boolean isVideoClickHandled(View view) {
        // Consumes only taps on the video screenshot by readers who are neither subscribed nor on
        // a public, not-downloaded article, opening the subscription controller for them; every
        // other tap returns false to the caller.
        if (view.getId() == R.id.imageview_video_screenshot) {
            if (AppPreferences.getPreferences().contains("user_subscribed")
                    && AppPreferences.getPreferences().getBoolean("user_subscribed", false) || articleArg.isPublic() && !articleArg.isDownloaded()) {
                return false;
            }
            showSubscriptionController();
            return true;
        }
        return false;
    }

    /**
     * Mirror of onBookmarkRemoved: adds the folder to the bookmarks, persists them and shows the
     * pressed icon. For a local change, it also removes the folder from the unbookmarks list.
     */
    @Override
    public void onBookmarkAdded(boolean fromServer) {
        AnalyticsTracker.getInstance().trackBookmarkAdd(TEBApplication.getInstance().getApplicationContext(), currentArticle, deepLinkFlow, searchFlow, searchKeyword, filterFlow, filterKeyword, BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
        TEBApplication.getInstance().getOfflineManager().getBookmarks().add(currentArticle.getFolder());
        AppUtils.saveBookmarks(TEBApplication.getInstance().getOfflineManager().getBookmarks());
        bookmarkIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.bookmark_pressed));
        if (!fromServer && TEBApplication.getInstance().getOfflineManager().getUnbookmarks().contains(currentArticle.getFolder())) {
            TEBApplication.getInstance().getOfflineManager().getUnbookmarks().remove(currentArticle.getFolder());
            AppUtils.saveUnbookmarks(TEBApplication.getInstance().getOfflineManager().getUnbookmarks());
        }
    }

    @Override
    public void onItemSelected(View view) {
        // Forwards to the subscription fragment's button handler and clears the selection flag.
        subscriptionFragment.onButtonClick(view);
        setPaywallFlag(false);
    }

    @Override
    public void onError(String message) {
        // Shows the message unless the activity is finishing, and replaces the like count with
        // "Unknown" while attached.
        if (!((BaseActivity) context).isFinishing()) {
            AppUtils.showToast(message, true);
        }
        if (isAdded()) {
            likeCountText.setText("Unknown");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Later casts to BaseActivity depend on this context being the host activity.
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Retry button: with a network, the download button is hidden and the article prepared
            // again; without one, the no-internet dialog is shown.
            case R.id.articleFragment_button_connection:
                if (NetworkBootReceiver.isNetworkAvailable()) {
                    if (downloadButtonView.getVisibility() == View.VISIBLE) {
                        downloadButtonView.setVisibility(View.GONE);
                    }
                    prepareArticle();
                    break;
                }
                PaymentErrorDialog.newInstance(TEBApplication.getInstance().getResources().getString(R.string.de_articles),
                        TEBApplication.getInstance().getResources().getString(R.string.dialog_no_internet_msg), false)
                        .show(getFragmentManager(), "ArticleFragment");
                break;
            case R.id.articleFragment_iv_zoom_close:
                zoomLayout.setVisibility(View.GONE);
                zoomImage.setImageDrawable(null);
                break;
            // Bookmark button. A folder already bookmarked goes to the favourites manager's
            // bookmarkArticle for subscribers and straight to onBookmarkRemoved(false) for others.
            // A folder not yet bookmarked goes to likeArticle for subscribers and to
            // onBookmarkAdded(false) for others.
            case R.id.articleFragment_rl_bookmark:
                if (TEBApplication.getInstance().getOfflineManager().getBookmarks().contains(currentArticle.getFolder())) {
                    if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                        TEBApplication.getInstance().getFavouritesManager().bookmarkArticle(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), currentArticle.getFolder());
                        break;
                    }
                    onBookmarkRemoved(false);
                    break;
                }
                if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                    TEBApplication.getInstance().getFavouritesManager().likeArticle(AppPreferences.getService().getString("client_id"),
                            AppPreferences.getService().getString("auth_token"), currentArticle.getFolder());
                    break;
                }
                onBookmarkAdded(false);
                break;
            // Like button: every branch goes through the favourites manager with the offline
            // manager's ids. updateBookmark is used when the folder is already liked and
            // updateLike otherwise, with the subscription state passed as the last argument.
            case R.id.articleFragment_rl_like:
                if (TEBApplication.getInstance().getOfflineManager().getLikes().contains(currentArticle.getFolder())) {
                    if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                        TEBApplication.getInstance().getFavouritesManager().updateBookmark(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), currentArticle.getFolder(), true);
                        break;
                    }
                    TEBApplication.getInstance().getFavouritesManager().updateBookmark(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), currentArticle.getFolder(), false);
                    break;
                }
                if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                    TEBApplication.getInstance().getFavouritesManager().updateLike(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), currentArticle.getFolder(), true);
                    break;
                }
                TEBApplication.getInstance().getFavouritesManager().updateLike(TEBApplication.getInstance().getOfflineManager().getClientId(), TEBApplication.getInstance().getOfflineManager().getAuthToken(), currentArticle.getFolder(), false);
                break;
            case R.id.articleFragment_rl_share:
                // A share token is fetched only for subscribers with a client id and a network;
                // everyone else gets the sheet without a token.
                if (AppPreferences.getPreferences().contains("user_subscribed")
                        && AppPreferences.getService().getString("client_id") != null
                        && AppPreferences.getPreferences().getBoolean("user_subscribed", false)
                        && NetworkBootReceiver.isNetworkAvailable()) {
                    fetchShareToken();
                    break;
                }
                showShareDialog(null);
                break;
            case R.id.audio_icon_download_play_audio_article_layout:
                // Continues only when requestStoragePermission returns true; a missing article
                // then shows the failure toast.
                if (((BaseActivity) context).requestStoragePermission(TEBApplication.getInstance().getResources().getString(R.string.storage_permission_message))) {
                    if (articleArg != null) {
                        onAudioButtonClick();
                        break;
                    }
                    AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the arguments on every call but inflates and binds the layout only once. Later calls
     * detach the kept root view from its old parent and refresh the related rows, so fields and
     * rows survive view recreation. articleArg must be non-null, since its audio path is read
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        if (getArguments() != null) {
            articleArg = (Article) getArguments().getSerializable("ARTICLE");
            searchFlow = getArguments().getBoolean("searchFlow");
            searchKeyword = getArguments().getString("searchKeyword");
            filterFlow = getArguments().getBoolean("filterFlow", false);
            filterKeyword = getArguments().getString("filterKeyword");
        }
        View existingView = this.rootView;
        if (existingView == null) {
            View view = inflater.inflate(R.layout.activity_article, group, false);
            videoView = (CustomVideoView) view.findViewById(R.id.video_layout);
            rootLayout = (RelativeLayout) view;
            topButtonsLayout = (RelativeLayout) view.findViewById(R.id.articleFragment_rl_top_buttons);
            bottomButtonsLayout = (LinearLayout) view.findViewById(R.id.articleFragment_ll_bottom_buttons);
            separatorLarge = view.findViewById(R.id.articleFragment_v_separator_large);
            separatorSmallFirst = view.findViewById(R.id.articleFragment_v_separator_small_01);
            separatorSmallSecond = view.findViewById(R.id.articleFragment_v_separator_small_02);
            titleText = (CustomTextView) view.findViewById(R.id.tv_title);
            titleDualLang = (CustomTextView) view.findViewById(R.id.tv_title_dual_lang);
            flyTitle = (CustomTextView) view.findViewById(R.id.tv_fly_title);
            flyTitleDualLang = (CustomTextView) view.findViewById(R.id.tv_fly_title_dual_lang);
            contentContainer = (LinearLayout) view.findViewById(R.id.ll_article_content_container);
            paragraphContainer = (LinearLayout) view.findViewById(R.id.ll_article_paragraph_container);
            rubricText = (CustomTextView) view.findViewById(R.id.tv_rubric);
            rubricDualLang = (CustomTextView) view.findViewById(R.id.tv_rubric_dual_lang);
            publicationDate = (CustomTextView) view.findViewById(R.id.tv_publication_date);
            scrollView = (ObservableScrollView) view.findViewById(R.id.sv_container);
            dialogBox = view.findViewById(R.id.dialog_box);
            topBar = view.findViewById(R.id.articleFragment_top_bar);
            progressLayout = (ExpandableLinearLayout) view.findViewById(R.id.articleFragment_progressBar);
            downloadButtonView = view.findViewById(R.id.articleFragment_rl_download_button);
            downloadingView = view.findViewById(R.id.articleFragment_rl_downloading);
            backButton = (ImageView) view.findViewById(R.id.articleFragment_iv_back);
            fontsButton = (ImageView) view.findViewById(R.id.articleFragment_iv_fonts);
            nightModeButton = (ImageView) view.findViewById(R.id.articleFragment_iv_nightmode);
            languageButton = (ImageView) view.findViewById(R.id.articleFragment_iv_language);
            bookmarkLayout = (RelativeLayout) view.findViewById(R.id.articleFragment_rl_bookmark);
            bookmarkIcon = (ImageView) view.findViewById(R.id.articleFragment_iv_bookmark);
            bookmarkText = (TextView) view.findViewById(R.id.articleFragment_tv_bookmark);
            likeLayout = (RelativeLayout) view.findViewById(R.id.articleFragment_rl_like);
            likeIcon = (ImageView) view.findViewById(R.id.articleFragment_iv_like);
            likeText = (TextView) view.findViewById(R.id.articleFragment_tv_like);
            shareLayout = (RelativeLayout) view.findViewById(R.id.articleFragment_rl_share);
            shareIcon = (ImageView) view.findViewById(R.id.articleFragment_iv_share);
            shareText = (TextView) view.findViewById(R.id.articleFragment_tv_share);
            likeCountLayout = (RelativeLayout) view.findViewById(R.id.articleFragment_rl_articlesLikeCount);
            likeCountText = (CustomTextView) view.findViewById(R.id.articleFragment_tv_articlesLikeCount);
            zoomLayout = (RelativeLayout) view.findViewById(R.id.articleFragment_rl_zoom);
            (zoomCloseButton = (ImageView) view.findViewById(R.id.articleFragment_iv_zoom_close))
                    .setOnClickListener(this);
            zoomImage = (ZoomImageView) view.findViewById(R.id.articleFragment_iv_zoom_image);
            (tocLanguageScreen = (TocLanguageScreen) view.findViewById(R.id.articleFragment_tls_languagescreen))
                    .setTocLanguageScreenListener(this);
            (audioDownloadLayout = (FrameLayout) view.findViewById(R.id.audio_icon_download_play_audio_article_layout))
                    .setOnClickListener(this);
            downloadStatusIcon = (ImageView) view.findViewById(R.id.download_status_imageview);
            audioProgressBar = (ProgressBar) view.findViewById(R.id.progres_bar_audio_download);
            subscriptionContainer = view.findViewById(R.id.articleFragment_ArticleSubscriptionFragment);
            progressBar = (ProgressBar) view.findViewById(R.id.pBar);
            downloadingText = (CustomTextView) view.findViewById(R.id.articleFragment_tv_downloading);
            registerScreen = (HighlightRegisterScreen) view.findViewById(R.id.articleFragment_tls_filtersceen);
            view.findViewById(R.id.articleFragment_button_connection).setOnClickListener(this);
            setupVideoView();
            // A fresh related-articles task per inflation; the build methods run it once.
            relatedArticlesTask = new ContentLoadTask();
            if (TextUtils.isEmpty(articleArg.getAudioFilePath())) {
                audioDownloadLayout.setVisibility(View.GONE);
            }
            languageIndex = BaseActivity2.getLanguageIndex();
            chineseMode = BaseActivity2.isSubscribed();
            paragraphViews = new ArrayList<>();
            relatedItems = new ArrayList<>();
            // -1 marks the like count as not yet loaded.
            likeCount = -1;
            paywallOpened = false;
            this.rootView = view;
            setupClickListeners();
        } else {
            // A view can have only one parent, so the kept root view is removed from the old
            // container before it is returned.
            if (existingView.getParent() != null) {
                ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
            }
            resumeRelatedItems();
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Drops the receiver and the favourites callback that onViewCreated registered for this
        // folder.
        unregisterArticleReceiver();
        if (articleArg != null) {
            TEBApplication.getInstance().getFavouritesManager().unregisterCallback(articleArg.getFolder());
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Article article = articleArg;
        // Releases the video player for video articles when the fragment leaves its activity.
        if (article != null && article.hasVideo()) {
            CustomVideoView view = videoView;
            if (view != null) {
                view.releasePlayer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Article article = articleArg;
        // Pauses the video on the visible page, then detaches the scroll click listener and the
        // related-task listener.
        if (article != null && article.hasVideo() && getUserVisibleHint()) {
            videoView.pausePlayer();
        }
        scrollView.setOnClickListener(null);
        // Constructing a PageViewRunnable here also sets deepLinkFlow to false as a side effect.
        handler.removeCallbacks(new PageViewRunnable(false, searchFlow, filterFlow));
        relatedArticlesTask.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Article article = articleArg;
        if (article != null && article.hasVideo() && getUserVisibleHint()) {
            videoView.resumePlayer();
            videoView.stopPlayer();
        }
        // initLoader reconnects to loader 0 if it exists and creates it otherwise; its rows reach
        // onLoadFinished and update the audio icon.
        getLoaderManager().initLoader(0, null, this);
        // While the parent holds a pending paywall display on page state 1, the audio fragment is
        // hidden.
        if (((ArticleParentFragment) getParentFragment()).shouldShowPaywall && ((BaseActivity) context).getPageState() == 1) {
            ((BaseActivity) context).hideAudioFragment();
        }
        scrollView.setScrollViewListener(this);
        // On tablets, the subscription fragment is scheduled when it is not yet added, and its
        // screen is tracked whenever one exists on the visible page.
        if (getUserVisibleHint() && subscriptionFragment != null) {
            if (TEBApplication.getInstance().getResources().getBoolean(R.bool.isTablet) && !subscriptionFragment.isAdded()) {
                scheduleSubscriptionFragment();
            }
            subscriptionFragment.trackSubscriptionScreen();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences preferences = AppPreferences.getPreferences();
        // When highlighting was started, the highlights are uploaded. The flag is then cleared
        // with commit, which writes synchronously, whether or not a sync ran.
        if (preferences.getBoolean(AppPreferences.highlightStartedKey, false)) {
            syncReadingState();
        }
        preferences.edit().putBoolean(AppPreferences.highlightStartedKey, false).commit();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Chooses the load path. If the page became visible before resuming, loading, titles,
        // paywall and page-view tracking run now. Otherwise stored paragraphs are checked: when
        // present the page is rendered, and when absent pendingLoadState is set to 1 so that
        // handleUserVisibility loads later.
        super.onViewCreated(view, bundle);
        applyNightMode(false);
        if (!wasVisibleHint && pendingVisible) {
            prepareArticle();
            updateTitles();
            updatePaywall();
            trackPageView();
        } else {
            loadParagraphs();
            List<LocalizedStrings> list = paragraphs;
            if (list != null && list.size() > 0) {
                updateTitles();
                prepareArticle();
                updatePaywall();
            } else {
                pendingLoadState = 1;
            }
        }
        // Tried on both paths. The favourites callback is registered before the count is
        // requested, so the count reaches onCountLoaded or onError.
        downloadFirstImage();
        TEBApplication.getInstance().getFavouritesManager().registerCallback(articleArg.getFolder(), this);
        TEBApplication.getInstance().getFavouritesManager().fetchFavouriteCount(articleArg.getFolder());
    }

    @Override
    public void onDownloadComplete(int type, boolean success) {
        // A successful download re-enters downloadFirstImage, which now finds the file and sets it
        // as the video backdrop; a failed one leaves the backdrop unset.
        if (success) {
            downloadFirstImage();
        }
    }

    @Override
    public void onLanguageChanged(boolean changed) {
        // Closes the language panel and resets its top background.
        tocLanguageScreen.setVisibility(View.GONE);
        tocLanguageScreen.setTopBackgroundTransparent();
    }

    public void setPaywallFlag(boolean paywallFlag) {
        this.paywallFlag = paywallFlag;
    }

    @Override
    public void loadArticle(String article) {
        ((ArticleParentFragment) getParentFragment()).reloadArticle(article);
    }

    public void setActionListener(ArticleActionListener listener) {
        actionListener = listener;
    }

    /**
     * Applies night or day colours, chosen from the stored night mode value, to the page chrome,
     * text views and rows. force also refreshes the bookmark and like icons, and related rows are
     * recoloured in both modes.
     */
    public void applyNightMode(boolean force) {
        if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
            rootLayout.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.black));
            downloadButtonView.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.black));
            downloadingView.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.black));
            topButtonsLayout.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.black));
            bottomButtonsLayout.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.black));
            separatorLarge.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            separatorSmallFirst.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            separatorSmallSecond.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            likeCountText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            titleText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            titleDualLang.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            rubricText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            rubricDualLang.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            publicationDate.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            bookmarkText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            likeText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            shareText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            shareIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.share_nightmode));
            applyTextColorToParagraphs(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            applyDarkModeToParagraphs(true);
        } else {
            rootLayout.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
            downloadButtonView.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
            downloadingView.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
            topButtonsLayout.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
            bottomButtonsLayout.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.white));
            separatorLarge.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_super_light));
            separatorSmallFirst.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_super_light));
            separatorSmallSecond.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_super_light));
            likeCountText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_toc_rubric));
            titleText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.articles_text_black));
            titleDualLang.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.articles_text_black));
            rubricText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_toc_moscow));
            rubricDualLang.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_toc_moscow));
            publicationDate.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_toc_moscow));
            bookmarkText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_black_action_buttons));
            likeText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_black_action_buttons));
            shareText.setTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_black_action_buttons));
            shareIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.share));
            applyTextColorToParagraphs(TEBApplication.getInstance().getResources().getColor(R.color.articles_text_black));
            applyDarkModeToParagraphs(false);
        }
        if (force) {
            updateBookmarkAndLikeIcons();
        }
        refreshRelatedColors();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // super runs first, so getUserVisibleHint in the code below already returns the new value.
        super.setUserVisibleHint(isVisibleToUser);
        handleUserVisibility(isVisibleToUser);
        // Shown with an article ready: on tablets the subscription fragment is scheduled and its
        // screen tracked. A page-load runnable is then posted for 3 seconds later for subscribers
        // or for public articles not flagged as downloaded.
        if (isVisibleToUser && currentArticle != null) {
            if (subscriptionFragment != null) {
                if (TEBApplication.getInstance().getResources().getBoolean(R.bool.isTablet) && !subscriptionFragment.isAdded()) {
                    scheduleSubscriptionFragment();
                }
                subscriptionFragment.trackSubscriptionScreen();
            }
            if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                handler.postDelayed(new PageViewRunnable(false, searchFlow, filterFlow), 3000L);
            } else if (currentArticle.isPublic() && !currentArticle.isDownloaded()) {
                handler.postDelayed(new PageViewRunnable(false, searchFlow, filterFlow), 3000L);
            }
        } else {
            Article article = articleArg;
            // When hidden, a video article's playback is paused.
            if (article != null && !isVisibleToUser && article.hasVideo()) {
                pauseVideo();
            }
        }
    }

    /**
     * Recolours the related header for the current theme when the header exists.
     */
    public void updateRelatedTextColor() {
        if (relatedHeader != null) {
            if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
                relatedHeader.setTopTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_texts_nightmode));
            } else {
                relatedHeader.setTopTextColor(TEBApplication.getInstance().getResources().getColor(R.color.eco_toc_texts));
            }
        }
    }

    /**
     * Adds the folder to the likes, persists them, shows the filled heart and bumps the count: 1
     * becomes 2 with the plural string, and a count still at -1 becomes 0 with the singular. A
     * local change also removes the folder from the unlikes list.
     */
    @Override
    public void onLikeAdded(boolean fromServer) {
        AnalyticsTracker.getInstance().trackLikeAdd(TEBApplication.getInstance().getApplicationContext(), currentArticle, deepLinkFlow, searchFlow, searchKeyword, filterFlow, filterKeyword, BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
        TEBApplication.getInstance().getOfflineManager().getLikes().add(currentArticle.getFolder());
        AppUtils.saveLikes(TEBApplication.getInstance().getOfflineManager().getLikes());
        likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart));
        if (++likeCount > 1) {
            likeCountText.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_likes));
        } else {
            likeCountText.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_like));
        }
        if (!fromServer && TEBApplication.getInstance().getOfflineManager().getUnlikes().contains(currentArticle.getFolder())) {
            TEBApplication.getInstance().getOfflineManager().getUnlikes().remove(currentArticle.getFolder());
            AppUtils.saveUnlikes(TEBApplication.getInstance().getOfflineManager().getUnlikes());
        }
    }

    @Override
    public void onLikeRemoved(boolean fromServer) {
        // Reverse of onLikeAdded: 2 becomes 1 with the singular string, and a local change records
        // the folder in the unlikes list once.
        AnalyticsTracker.getInstance().trackLikeRemove(TEBApplication.getInstance().getApplicationContext(), currentArticle, deepLinkFlow, searchFlow, searchKeyword, filterFlow, filterKeyword, BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
        TEBApplication.getInstance().getOfflineManager().getLikes().remove(currentArticle.getFolder());
        AppUtils.saveLikes(TEBApplication.getInstance().getOfflineManager().getLikes());
        if (AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?").equals(TEBApplication.NIGHT_MODE_VALUE)) {
            likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart_unpressed_nightmode));
        } else {
            likeIcon.setImageDrawable(TEBApplication.getInstance().getResources().getDrawable(R.drawable.heart_unpressed));
        }
        if (--likeCount > 1) {
            likeCountText.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_likes));
        } else {
            likeCountText.setText(likeCount + " " + TEBApplication.getInstance().getResources().getString(R.string.article_like));
        }
        if (!fromServer && !TEBApplication.getInstance().getOfflineManager().getUnlikes().contains(currentArticle.getFolder())) {
            TEBApplication.getInstance().getOfflineManager().getUnlikes().add(currentArticle.getFolder());
            AppUtils.saveUnlikes(TEBApplication.getInstance().getOfflineManager().getUnlikes());
        }
    }

    public void onSubscriptionStateChanged() {
        // Re-evaluates the paywall after the subscription state changes.
        updatePaywall();
    }

    @Override
    public void onBottomReached() {
        ((ArticleParentFragment) getParentFragment()).shouldShowPaywall = true;
        if (((BaseActivity) context).getPageState() == 1) {
            ((BaseActivity) context).hideAudioFragment();
        }
    }

    /**
     * Fetches the article body, stores it through saveArticleData, then renders from the store
     * with reloadArticleContent, so the page shows what was saved. An error flag, an empty body or
     * a network failure hides the overlay and shows the download view again. pendingLoadState is
     * cleared only on success.
     */
    public void loadArticleFromNetwork() {
        downloadingView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        new ArticleRepository().fetchArticle(articleArg.getFolder()).enqueue(new retrofit2.Callback<ArticleData>() {
            @Override
            public void onResponse(retrofit2.Call<ArticleData> call, retrofit2.Response<ArticleData> response) {
                if (response != null && response.body() != null) {
                    if (!response.body().getError()) {
                        saveArticleData(response.body());
                        if (downloadingView.getVisibility() != View.GONE) {
                            downloadingView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                        currentArticle = articleArg;
                        reloadArticleContent();
                        if (currentArticle.hasVideo()) {
                            downloadFirstImage();
                        }
                        pendingLoadState = -1;
                    } else {
                        hideDownloadingState();
                    }
                } else {
                    hideDownloadingState();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ArticleData> call, Throwable e) {
                hideDownloadingState();
            }
        });
    }

    @Override
    public void onScrollSettled(int status) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Delayed page-load tracker. The constructor writes its deepLink flag into the fragment's
     * deepLinkFlow immediately, so creating one changes that field. run logs the flags, sends the
     * load event with the search and filter keywords, and fires the Apptentive read event when the
     * article has a section id.
     */
    public class PageViewRunnable implements Runnable {
        private boolean deepLink;
        private boolean search;
        private boolean filter;

        public PageViewRunnable(boolean deepLink, boolean search, boolean filter) {
            this.deepLink = deepLink;
            this.search = search;
            ArticleFragment2.this.deepLinkFlow = deepLink;
            this.filter = filter;
        }

        @Override
        public void run() {
            Timber.i("isDeepLinkFlow :: " + deepLink + "====SearchFlow====" + search);
            if (articleArg != null) {
                AnalyticsTracker.getInstance().trackShareLoad(TEBApplication.getInstance().getApplicationContext(), articleArg, deepLink, search, searchKeyword, filter, filterKeyword, BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
                if (articleArg.getSectionId() != null) {
                    engageArticleRead(articleArg);
                }
            }
        }
    }

    /**
     * Implemented by the host of this page: onArticleChanged receives related-article taps, and
     * onCloseRequested receives close requests on tablets and on video articles with fewer than
     * two paragraphs.
     */
    public interface ArticleActionListener {
        void onArticleChanged(Article article);

        void onCloseRequested();
    }
}
