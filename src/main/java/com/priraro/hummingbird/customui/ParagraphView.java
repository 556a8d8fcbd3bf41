/*
 * Renders one article paragraph as a view: either a downloaded image with a caption, or text whose
 * inline bold, italic and idiom tags become spans and whose stored reader highlights are painted
 * as background colors. loadText picks the text variant for the current language, stores the
 * position key and raw markup in the content view's tag, then runs parseMarkup and then
 * applyHighlights. Every highlight added or removed from the selection menu re-runs that same
 * chain from the tag, so the stored offsets always refer to the markup-free text. Adding a
 * highlight needs the user_logged preference; without it the register screen slides in, and
 * confirming it opens a login dialog whose callbacks come back to this view. setListener has to be
 * called before the image is touched, since the image's touch handler reads the listener.
 */
package com.priraro.hummingbird.customui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import app.analytics.AnalyticsTracker;
import app.article.ArticleFragment;
import app.article.ArticleFragment2;
import app.base.BaseActivity2;
import app.database.ContentStore;
import app.dialogs.LoginFragment;
import app.model.Article;
import app.model.Idiom;
import app.model.LocalizedStrings;
import app.model.StringPair;
import app.tasks.DownloadTask;

import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.Highlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Acts as the download listener for its own image, the login callback for the dialog it opens, and
 * the listener of the fragment's register screen.
 */
@SuppressWarnings("deprecation")
public class ParagraphView extends LinearLayout implements DownloadTask.DownloadListener, LoginFragment.LoginCallback, HighlightRegisterScreen.HighlightRegisterListener {
    private Context context;
    private ContentResolver contentResolver;
    private FragmentManager fragmentManager;
    private ObservableScrollView scrollView;
    private LocalizedStrings paragraph;
    LinearLayout contentContainer;
    private View overlayView;
    private CustomTextView contentView, subtitleView, captionView;
    private ImageView imageView;
    /**
     * language is the index highlights are stored and looked up under, and loadText may overwrite
     * it; paragraphLanguage is the index used to decode captions, choose fonts and set line
     * spacing.
     */
    private int language, paragraphLanguage;
    private ParagraphListener listener;
    private String articleId;
    private boolean forceShow;
    GestureDetector gestureDetector;
    private ArrayList<Highlight> yellowHighlights, cyanHighlights, blueHighlights;
    boolean darkMode;
    private Map<String, ArrayList<Highlight>> highlightsByColor;
    public ActionMode actionMode;
    private String position;
    private HighlightRegisterScreen registerScreen;
    private LoginFragment loginDialog;
    private Fragment fragment;
    /**
     * Item ids for the selection menu; they are the case labels in onActionItemClicked, together
     * with recallId.
     */
    final int yellowId = 1, cyanId = 2, blueId = 3;
    /**
     * Color names written into each Highlight record and compared in applyHighlights to choose the
     * background color.
     */
    final String highlightYellow = "yellow", highlightCyan = "cyan", highlightBlue = "blue";
    private ContentStore dataManager = ContentStore.getInstance();
    final Handler handler = new Handler();
    /**
     * Shows the paragraph definition only for text paragraphs and only while the application
     * reports itself resumed.
     */
    Runnable pendingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!paragraph.hasThumbnail() && TEBApplication.getInstance().isResumed())
                showDefinition(false, "");
        }
    };
    final int recallId = 4;

    /**
     * Implemented by the host. isSelectionEnabled decides whether an image tap is handled as a tap
     * or passed on to text selection.
     */
    public interface ParagraphListener {
        boolean isSelectionEnabled();

        void onHighlightTapped(String url);

        void onDismissed();
    }

    /**
     * Hides the overlay on every touch-down and returns true, so the GestureDetector keeps
     * following the rest of the gesture.
     */
    private class TapDownListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            overlayView.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /**
     * Makes a span of idiom text clickable, drawn underlined, bold and black, and opens its
     * definition by id on click.
     */
    private class IdiomSpan extends ClickableSpan {
        private String idiomId;

        public IdiomSpan(String idiomId) {
            this.idiomId = idiomId;
        }

        @Override
        public void onClick(View widget) {
            showDefinition(true, idiomId);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
            ds.setColor(Color.BLACK);
            ds.setFakeBoldText(true);
        }
    }

    /**
     * A mutable [start, end) range in the text being stripped of tags; parseMarkup moves these
     * ranges as later passes shrink the buffer.
     */
    private class TextRange {
        private int start;
        private int end;

        public TextRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public void setStart(int start) {
            this.start = start;
        }
    }

    private class IdiomRange extends TextRange {
        private String idiomId;

        public IdiomRange(int start, int end, String idiomId) {
            super(start, end);
            this.idiomId = idiomId;
        }
    }

    public ParagraphView(Context context, ContentResolver contentResolver,
                         FragmentManager fragmentManager, ObservableScrollView scrollView,
                         LocalizedStrings paragraph, int paragraphLanguage, View overlay, String articleId, String position,
                         boolean forceShow, Fragment fragment) {
        super(context);
        this.fragment = fragment;
        this.context = context;
        this.contentResolver = contentResolver;
        this.fragmentManager = fragmentManager;
        this.scrollView = scrollView;
        this.gestureDetector = new GestureDetector(context, new TapDownListener());
        this.paragraph = paragraph;
        this.paragraphLanguage = paragraphLanguage;
        this.overlayView = overlay;
        this.articleId = articleId;
        this.language = paragraphLanguage;
        this.forceShow = forceShow;
        this.yellowHighlights = new ArrayList<Highlight>();
        this.cyanHighlights = new ArrayList<Highlight>();
        this.blueHighlights = new ArrayList<Highlight>();
        this.highlightsByColor = new HashMap<String, ArrayList<Highlight>>();
        this.position = position;
        if (fragment instanceof ArticleFragment2) {
            ArticleFragment2 f = (ArticleFragment2) fragment;
            this.registerScreen = f.registerScreen;
        } else {
            ArticleFragment f = (ArticleFragment) fragment;
            this.registerScreen = f.filterScreen;
        }

        // This view becomes the register screen's listener, so onDismiss, onConfirm and the other
        // callbacks arrive here.
        this.registerScreen.setHighlightRegisterScreenListener(this);
        // Runs last because it reads paragraph, paragraphLanguage and registerScreen, all set
        // above.
        setupViews();
    }

    private void setupViews() {
        inflate(getContext(), R.layout.paragraph, this);
        contentContainer = (LinearLayout) findViewById(R.id.sv_article_content_container);

        imageView = (ImageView) findViewById(R.id.paragraph_iv_image);
        captionView = (CustomTextView) findViewById(R.id.paragraph_tv_caption);
        subtitleView = (CustomTextView) findViewById(R.id.paragraph_tv_subtitle);
        contentView = (CustomTextView) findViewById(R.id.paragraph_tv_content);
        // Replaces the system selection menu with three color items and a recall item. The chosen
        // action works on the current selection.
        contentView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Kept in a field so a touch on the image can close the menu.
                actionMode = mode;
                menu.removeItem(android.R.id.selectAll);
                menu.removeItem(android.R.id.cut);
                menu.removeItem(android.R.id.copy);
                menu.removeItem(android.R.id.shareText);
                menu.removeItem(android.R.id.textAssist);

                return true;
            }

            // Builds an icon-only title: the ImageSpan covers only the first of the four leading
            // spaces, and the text is empty at every call site.
            private CharSequence buildMenuIcon(Drawable icon, String text) {
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

                SpannableString sb = new SpannableString("    " + text);
                ImageSpan image = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_CENTER);
                sb.setSpan(image, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                menu.add(0, yellowId, 0, buildMenuIcon(getResources().getDrawable(R.mipmap.yellow), ""));
                menu.add(0, cyanId, 0, buildMenuIcon(getResources().getDrawable(R.mipmap.cyan), ""));
                menu.add(0, blueId, 0, buildMenuIcon(getResources().getDrawable(R.mipmap.blue), ""));
                menu.add(0, recallId, 0, buildMenuIcon(getResources().getDrawable(R.mipmap.recall), ""));
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem action) {
                // Records that highlighting has been used, for any item tapped, including ones
                // that fall to the default case; commit writes the value before returning.
                SharedPreferences prefs = AppPreferences.getPreferences();
                prefs.edit().putBoolean(AppPreferences.highlightStartedKey, true).commit();
                actionMode = mode;
                final int itemId = action.getItemId();
                switch (itemId) {
                    case yellowId:
                        // Without the logged-in preference, the menu closes and the register
                        // screen is shown, and nothing is saved.
                        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
                            // With no focus there is no live selection, so the whole paragraph is
                            // the range, from 0 to the text length.
                            int startSelection = 0, endSelection = contentView.getText().length();
                            if (contentView.isFocused()) {
                                int selectionStart = contentView.getSelectionStart();
                                int selectionEnd = contentView.getSelectionEnd();

                                // Orders the two ends, since a selection can be dragged backwards,
                                // and clamps at 0 because the selection calls return -1 when
                                // nothing is selected. For example, start 12 and end 4 give the
                                // range [4,12].
                                startSelection = Math.max(0, Math.min(selectionStart, selectionEnd));
                                endSelection = Math.max(0, Math.max(selectionStart, selectionEnd));
                            }
                            String text = contentView.getText().toString();
                            // The tag holds the position key first and the raw markup second, as
                            // set in loadText.
                            String paragraphPosition = ((StringPair) contentView.getTag()).getFirst();
                            mode.finish(); // Action picked, so close the CAB
                            // The offsets and text passed here belong to the displayed,
                            // markup-free text; that is why the saved highlights line up with the
                            // spans applyHighlights lays on parseMarkup's output.
                            saveHighlight(startSelection, endSelection, highlightYellow, paragraphPosition, language, text);
                            // Rebuilds the text from the raw markup instead of editing the current
                            // spans, so any highlight merges or removals show up at once.
                            contentView.setText(applyHighlights(parseMarkup(new StringBuffer(((StringPair) contentView.getTag()).getSecond())), paragraphPosition, language));
                        } else {
                            mode.finish();
                            showLanguageScreen();
                        }
                        return true;
                    // Same as the yellow case, with the cyan color name.
                    case cyanId:
                        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
                            int startSelection = 0, endSelection = contentView.getText().length();
                            if (contentView.isFocused()) {
                                int selectionStart = contentView.getSelectionStart();
                                int selectionEnd = contentView.getSelectionEnd();

                                startSelection = Math.max(0, Math.min(selectionStart, selectionEnd));
                                endSelection = Math.max(0, Math.max(selectionStart, selectionEnd));
                            }
                            String text = contentView.getText().toString();
                            String paragraphPosition = ((StringPair) contentView.getTag()).getFirst();
                            mode.finish(); // Action picked, so close the CAB
                            saveHighlight(startSelection, endSelection, highlightCyan, paragraphPosition, language, text);
                            contentView.setText(applyHighlights(parseMarkup(new StringBuffer(((StringPair) contentView.getTag()).getSecond())), paragraphPosition, language));
                        } else {
                            mode.finish();
                            showLanguageScreen();
                        }
                        return true;
                    // Same as the yellow case, with the blue color name.
                    case blueId:
                        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
                            int startSelection = 0, endSelection = contentView.getText().length();
                            if (contentView.isFocused()) {
                                int selectionStart = contentView.getSelectionStart();
                                int selectionEnd = contentView.getSelectionEnd();

                                startSelection = Math.max(0, Math.min(selectionStart, selectionEnd));
                                endSelection = Math.max(0, Math.max(selectionStart, selectionEnd));
                            }
                            String text = contentView.getText().toString();
                            String paragraphPosition = ((StringPair) contentView.getTag()).getFirst();
                            mode.finish(); // Action picked, so close the CAB
                            saveHighlight(startSelection, endSelection, highlightBlue, paragraphPosition, language, text);
                            contentView.setText(applyHighlights(parseMarkup(new StringBuffer(((StringPair) contentView.getTag()).getSecond())), paragraphPosition, language));
                        } else {
                            mode.finish();
                            showLanguageScreen();
                        }
                        return true;
                    // Removing highlights is not gated on the logged-in preference, unlike the
                    // color cases.
                    case recallId:
                        int startSelection = 0, endSelection = contentView.getText().length();
                        if (contentView.isFocused()) {
                            int selectionStart = contentView.getSelectionStart();
                            int selectionEnd = contentView.getSelectionEnd();

                            startSelection = Math.max(0, Math.min(selectionStart, selectionEnd));
                            endSelection = Math.max(0, Math.max(selectionStart, selectionEnd));
                        }
                        mode.finish(); // Action picked, so close the CAB
                        String paragraphPosition = ((StringPair) contentView.getTag()).getFirst();
                        // Deletes every stored highlight of this paragraph and language that
                        // overlaps the range, then re-renders below.
                        deleteHighlights(startSelection, endSelection, paragraphPosition, language);
                        contentView.setText(applyHighlights(parseMarkup(new StringBuffer(((StringPair) contentView.getTag()).getSecond())), paragraphPosition, language));
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        // Image paragraphs hide both text views and show the image and its caption; text
        // paragraphs go through loadText.
        if (paragraph.hasThumbnail()) {
            subtitleView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            loadImage();
            // The caption is decoded from the section name for paragraphLanguage; when it is blank
            // the caption view is left in its layout state.
            String caption = LocalizedStrings.decodeRubric(paragraph.getSectionName(), paragraphLanguage);
            if (!paragraph.isBlank(caption)) {
                captionView.setVisibility(View.VISIBLE);
                captionView.setText(AppUtils.htmlToSpanned(caption));
                // The font-size preference is an index into the font_sizes array, and captions are
                // drawn 5 sp smaller than body text. For example, a size of 18 at that index gives
                // a 13 sp caption.
                int pos = AppPreferences.getPreferences().getInt(AppPreferences.fontSizeKey, TEBApplication.FONT_SIZE_DEFAULT);
                int[] fontSizes = getResources().getIntArray(R.array.font_sizes);
                captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizes[pos] - 5);
                if (paragraphLanguage == 0) {
                    captionView.setTypeface(TEBApplication.getInstance().getMilo(), Typeface.BOLD);
                } else {
                    captionView.setTypeface(TEBApplication.getInstance().getEconSansRegular(), Typeface.BOLD);
                }
            }
        } else {
            loadText();
        }
    }

    /**
     * Shows the image from the local article folder, or starts a one-off download and shows a
     * fallback until onDownloadComplete calls this method again.
     */
    private void loadImage() {
        File dir = new File(TEBApplication.getInstance().getFilesDir(),
                "te" + File.separator + articleId);
        // mkdirs also returns false when the folder already exists, so this only logs and never
        // stops the load.
        if (!dir.mkdirs()) {
            Timber.i("Error creating article's dir or directory already exists");
        }
        File file = new File(LocalizedStrings.decodeImageUrl(
                paragraph.getThumbnail(), paragraphLanguage));
        // The local copy is named after the last path segment of the decoded thumbnail and sits in
        // files/te/<articleId>.
        final String filePath = dir.getPath() + File.separator
                + file.getName();
        File f = new File(filePath);
        if (!f.exists()) {
            // Remote location is the stored asset base URL, then /article_images/, the article id
            // and the URL-encoded decoded thumbnail path.
            final String url = AppPreferences.getPreferences().getString(
                    AppPreferences.assetBaseUrlKey, null)
                    + "/article_images"
                    + File.separator
                    + articleId
                    + File.separator
                    + AppUtils.urlEncode(LocalizedStrings.decodeImageUrl(
                    paragraph.getThumbnail(), paragraphLanguage));

            // Start a download only if none is running for this url, and register it with TEBApplication.
            final Object asyncTask = TEBApplication.getInstance()
                    .getRunningTask(url);
            // When a task for this URL is already registered, nothing is started and the image
            // view is not changed here.
            if (asyncTask == null) {
                AsyncTask<Object, Void, Boolean> myTask = new DownloadTask(
                        this).executeOnExecutor(TEBApplication.getInstance()
                        .getThreadPool(), 0, url, f);
                // Registers the task under its URL so that other views asking for the same image
                // do not start a second download.
                TEBApplication.getInstance().putPendingTask(url, myTask);
                Glide.with(this).load(R.drawable.ic_assets_fallback_image_16_9_lm).into(imageView);
            }
        } else {
            // Once the file exists, Glide loads it, with the fallback drawable as both placeholder
            // and error image.
            Glide.with(this).load(f).placeholder(R.drawable.ic_assets_fallback_image_16_9_lm).error(R.drawable.ic_assets_fallback_image_16_9_lm).into(imageView);
        }

        // A new listener is set on every call, replacing the one from any earlier load.
        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                contentContainer.clearFocus();
                // Passing the event to the detector hides the overlay on touch-down through
                // TapDownListener.
                gestureDetector.onTouchEvent(event);
                contentView.clearFocus();
                // Clears any text selection state and closes an open highlight menu, so an image
                // tap never keeps a text action running.
                contentView.setTextIsSelectable(true);
                if (actionMode != null) actionMode.finish();
                // With selection turned off, the whole gesture is consumed, and only the finger
                // lift reports the local file path to the host.
                if (!listener.isSelectionEnabled()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        listener.onHighlightTapped(filePath);
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // With selection on, a quick touch-down tells the scroll view to run its
                    // highlight and select notifications and drop its pending view.
                    if (scrollView.isQuickTap()) {
                        scrollView.notifyHighlight();
                        scrollView.notifySelect();
                        scrollView.clearPendingView();
                    }

                }
                // Returns false so the event keeps going to other handlers.
                return false;
            }
        });
    }

    /**
     * Picks the text variant, stores it with the position key in the content view's tag, and
     * renders it with markup and highlights applied.
     */
    private void loadText() {
        // The subtitle stays hidden in both branches; its text is filled from the rubric only when
        // the paragraph is valid.
        if (paragraph.isValid()) {
            subtitleView.setVisibility(View.GONE);
            subtitleView
                    .setText(parseMarkup(new StringBuffer(LocalizedStrings.decodeSectionName(
                            paragraph.getRubric(), paragraphLanguage))));
        } else {
            subtitleView.setVisibility(View.GONE);
        }


        // The app-wide language index overrides the language field here, whatever setLanguage or
        // setParagraphLanguage set before.
        language = BaseActivity2.getLanguageIndex();
        String positionString = null;

        // The position key is kept as the literal "after", decoded otherwise, and left null when
        // there is no position; it is the paragraph key used to store and find highlights.
        if (position != null) {
            if (position.equals("after")) {
                positionString = "after";
            } else {
                positionString = LocalizedStrings.decodeImageUrl(position, 0);
            }

        }


        // Subscribers get their own storage index: app index 2 reads getImageUrl and stores under
        // 4, and any other index reads getDescription and stores under 3. So subscribed and
        // unsubscribed highlights for the same paragraph are kept apart.
        if (BaseActivity2.isSubscribed()) {
            if (language == 2) {
                language = 4;
                contentView.setTag(new StringPair(positionString, paragraph.getImageUrl()));
                contentView.setText(applyHighlights(parseMarkup(new StringBuffer(paragraph.getImageUrl())), ((StringPair) contentView.getTag()).getFirst(), language));
            } else {
                language = 3;
                contentView.setTag(new StringPair(positionString, paragraph.getDescription()));
                contentView.setText(applyHighlights(parseMarkup(new StringBuffer(paragraph.getDescription())), ((StringPair) contentView.getTag()).getFirst(), language));
            }
        } else {
            // Without a subscription, indexes 0, 1 and 2 pick getTitle, getSubtitle and getUrl.
            // Any other index leaves the content view's text and tag as they were.
            if (language == 0) {
                contentView.setTag(new StringPair(positionString, paragraph.getTitle()));
                contentView.setText(applyHighlights(parseMarkup(new StringBuffer(paragraph.getTitle())), ((StringPair) contentView.getTag()).getFirst(), language));
            } else if (language == 1) {
                contentView.setTag(new StringPair(positionString, paragraph.getSubtitle()));
                contentView.setText(applyHighlights(parseMarkup(new StringBuffer(paragraph.getSubtitle())), ((StringPair) contentView.getTag()).getFirst(), language));
            } else if (language == 2) {
                contentView.setTag(new StringPair(positionString, paragraph.getUrl()));
                contentView.setText(applyHighlights(parseMarkup(new StringBuffer(paragraph.getUrl())), ((StringPair) contentView.getTag()).getFirst(), language));
            }
        }

        contentView.setTypeface(TEBApplication.getInstance().getMilo());
    }

    /**
     * Removes every stored highlight that touches the range: its start or end lies inside the
     * selection, or the selection's start or end lies inside it. Shared endpoints count, so
     * selecting [5,10] removes a highlight at [10,15].
     */
    private void deleteHighlights(int startSelection, int endSelection, String paragraphPosition, int language) {
        ContentStore dm = ContentStore.getInstance();
        List<Highlight> storedHighlights = dm.getHighlightsForParagraph(TEBApplication.getInstance().getContentResolver(), articleId, paragraphPosition, language);
        Article article = dm.getArticleByFolder(TEBApplication.getInstance().getContentResolver(), articleId);
        // The article is updated only when the paragraph had stored highlights, and its position
        // is set to 1 as it is for every highlight change in this view.
        if (storedHighlights.size() > 0) {
            for (Highlight highlight2 : storedHighlights) {
                if ((startSelection <= highlight2.getSelectionStart()) && (highlight2.getSelectionStart() <= endSelection)) {
                    dm.deleteHighlight(highlight2);
                    article.setPosition(1);

                } else if ((startSelection <= highlight2.getSelectionEnd()) && (highlight2.getSelectionEnd() <= endSelection)) {
                    dm.deleteHighlight(highlight2);
                    article.setPosition(1);

                } else if ((highlight2.getSelectionStart() <= startSelection) && (startSelection <= highlight2.getSelectionEnd())) {
                    dm.deleteHighlight(highlight2);
                    article.setPosition(1);

                } else if ((highlight2.getSelectionStart() <= endSelection) && (endSelection <= highlight2.getSelectionEnd())) {
                    dm.deleteHighlight(highlight2);
                    article.setPosition(1);

                }
            }
            dm.updateArticle(article);
        }

        try {
            // Runs once after all deletions. A failure here is only logged, and the removal is
            // tracked only when this call returns normally.
            dm.applyPendingOperations(context.getContentResolver());
            // track removed highlight
            AnalyticsTracker.getInstance().trackRemoveHighlight(TEBApplication.getInstance().getApplicationContext(), article, "");
        } catch (Exception e) {
            Timber.e("Error applying changes: " + e.toString());
        }
    }

    /**
     * Collects the arguments for a definition: an idiom's text and translation by id, or the
     * paragraph's rubric and text.
     */
    private void showDefinition(boolean isIdiom, String id) {
        Bundle args = new Bundle();
        if (isIdiom) {
            Idiom idiom = dataManager.getIdiom(contentResolver, id, articleId);
            // An unknown idiom id leaves the bundle empty.
            if (idiom != null) {
                args.putString("type", "idiom");
                args.putString("text", idiom.getText());
                args.putString("translation", idiom.getTranslation());
            }
        } else {
            if (paragraph.isValid()) {
                if (paragraphLanguage == 0) {
                    SharedPreferences prefs = AppPreferences.getPreferences();
                    // For paragraphLanguage 0 the Chinese-type preference picks variant 1 only
                    // when it is 1; any other value, including the -1 default, picks variant 2.
                    int chineseType = prefs.getInt(AppPreferences.chineseTypeKey,
                            -1);
                    args.putString("subtitle", LocalizedStrings.decodeSectionName(
                            paragraph.getRubric(), chineseType == 1 ? 1 : 2));
                } else {
                    args.putString("subtitle", LocalizedStrings.decodeSectionName(paragraph.getRubric(),
                            0));
                }

            }
            args.putString("type", "paragraph");
            if (paragraphLanguage == 0) {
                SharedPreferences prefs = AppPreferences.getPreferences();
                int chineseType = prefs.getInt(AppPreferences.chineseTypeKey,
                        -1);
                args.putString("text",
                        LocalizedStrings.decodeSectionName(paragraph.getTitle(),
                                chineseType == 1 ? 1 : 2));
            } else {
                args.putString("text", LocalizedStrings.decodeSectionName(paragraph.getTitle(), 0));
            }
        }
    }

    /**
     * Used by parseMarkup to keep earlier-recorded ranges on the same characters after a later tag
     * pair is cut out.
     */
    private int shiftOffset(int offset, int start, int end, int openLength, int innerLength) {
        // Maps an offset taken before the tag pair at [start, end) was replaced by its inner text
        // to the matching offset afterwards.
        if (offset <= start) {
            // For "<i>x</i>y", replaced at start 0 and end 8 with opening length 3 and inner
            // length 1: offset 0 stays 0.
            return offset;
        }
        if (offset >= end) {
            // Offset 8 becomes 8 - (8 - 0 - 1) = 1 and offset 9 becomes 2, so "y" moves from [8,9]
            // to [1,2].
            return offset - (end - start - innerLength);
        }
        // Offsets inside the tags are clamped to the inner text: offset 2, inside "<i>", maps to
        // 0, and offset 4, inside "</i>", maps to 1.
        return start + Math.min(Math.max(offset - start - openLength, 0), innerLength);
    }

    /**
     * Returns the buffer's text with tags removed and with bold, italic, idiom and link spans
     * attached; the passed buffer is changed in place.
     */
    private SpannableString parseMarkup(StringBuffer content) {
        List<TextRange> bolds = new ArrayList<TextRange>();
        List<TextRange> italics = new ArrayList<TextRange>();
        List<IdiomRange> idioms = new ArrayList<IdiomRange>();
        // Each pass matches on a snapshot of the buffer, so match offsets stay in the text the pass
        // started from. The markup is stripped in three passes over the same buffer: bold, then italic, then
        // idiom. Each pass records where the inner text ends up, and spans are only attached at
        // the end. A tag pair is replaced by its inner text, so the buffer shrinks by the tag
        // length. For example, "<b>ab</b>" is 9 characters with an inner text of 2, so lengthDiff
        // is 7.
        Pattern boldsPattern = Pattern.compile("<(b|strong)>(.*?)</(b|strong)>");
        // The opening and closing names are matched separately, so "<b>x</strong>" also counts as
        // bold. Because "." does not match a line break, a tag pair that spans lines is left as
        // plain text.
        Matcher m = boldsPattern.matcher(content.toString());
        int lengthDiff = 0;
        int sumLengthDiff = 0;
        // For "<b>a</b> <b>c</b>", the first match [0,8) leaves "a <b>c</b>" with a running total
        // of 7. The second match, found at [9,17) in the snapshot, is cut at [2,10) in the buffer,
        // which gives "a c" with bold ranges [0,1] and [2,3].
        while (m.find()) {
            int start, end;
            // lengthDiff is 0 only before the first match, since every tag pair is at least 7
            // characters longer than its inner text; from then on the running total converts
            // snapshot offsets into buffer offsets.
            if (lengthDiff == 0) {
                start = m.start();
                end = m.end();
            } else {
                start = m.start() - sumLengthDiff;
                end = m.end() - sumLengthDiff;
            }
            content.replace(start, end, m.group(2));
            bolds.add(new TextRange(start, start + m.group(2).length()));

            lengthDiff = end - start - m.group(2).length();
            sumLengthDiff += lengthDiff;
        }
        // Italic ranges found earlier in this pass lie before later matches, so only the bold
        // ranges need shifting here.
        Pattern italicsPattern = Pattern.compile("<(em|i)>(.*?)</(em|i)>");
        m = italicsPattern.matcher(content.toString());
        sumLengthDiff = lengthDiff = 0;
        while (m.find()) {
            int start, end;
            if (lengthDiff == 0) {
                start = m.start();
                end = m.end();
            } else {
                start = m.start() - sumLengthDiff;
                end = m.end() - sumLengthDiff;
            }
            String group2 = m.group(2);
            content.replace(start, end, m.group(2));
            italics.add(new TextRange(start, start + m.group(2).length()));

            lengthDiff = end - start - m.group(2).length();
            sumLengthDiff += lengthDiff;

            // An italic replacement also shrinks text that was bolded earlier. Bold ranges
            // starting after this match are moved left by the same lengthDiff, so they keep
            // covering the same characters. For example, in "<i>x</i>y" with y bold at [8,9], the
            // result is "xy" with bold at [1,2]. Offsets inside the match move left by the opening
            // tag length, and offsets at or before the match start are not moved.
            for (TextRange range : bolds) {
                range.setStart(shiftOffset(range.getStart(), start, end, m.start(2) - m.start(), m.group(2).length()));
                range.setEnd(shiftOffset(range.getEnd(), start, end, m.start(2) - m.start(), m.group(2).length()));
            }
        }

        // The idiom id is captured from the attribute in double quotes; only that exact opening
        // form matches.
        Pattern idiomsPattern = Pattern.compile("<idiom id=\"(.*?)\">(.*?)</idiom>");
        m = idiomsPattern.matcher(content.toString());
        sumLengthDiff = lengthDiff = 0;
        while (m.find()) {
            int start, end;
            if (lengthDiff == 0) {
                start = m.start();
                end = m.end();
            } else {
                start = m.start() - sumLengthDiff;
                end = m.end() - sumLengthDiff;
            }
            content.replace(start, end, m.group(2));
            idioms.add(new IdiomRange(start, start + m.group(2).length(), m.group(1)));
            lengthDiff = end - start - m.group(2).length();
            sumLengthDiff += lengthDiff;
            // Idioms are stripped last, so both the bold and the italic ranges are moved past each
            // removed idiom tag.
            for (TextRange range : bolds) {
                range.setStart(shiftOffset(range.getStart(), start, end, m.start(2) - m.start(), m.group(2).length()));
                range.setEnd(shiftOffset(range.getEnd(), start, end, m.start(2) - m.start(), m.group(2).length()));
            }
            for (TextRange range : italics) {
                range.setStart(shiftOffset(range.getStart(), start, end, m.start(2) - m.start(), m.group(2).length()));
                range.setEnd(shiftOffset(range.getEnd(), start, end, m.start(2) - m.start(), m.group(2).length()));
            }
        }

        // Spans are laid only after all passes, when every range refers to the final, tag-free
        // text.
        SpannableString parsedContent = new SpannableString(content);
        for (TextRange range : bolds) {
            parsedContent.setSpan(new StyleSpan(Typeface.BOLD), range.getStart(), range.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (TextRange range : italics) {
            parsedContent.setSpan(new StyleSpan(Typeface.ITALIC), range.getStart(), range.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (IdiomRange idiom : idioms) {
            parsedContent.setSpan(new IdiomSpan(idiom.idiomId), idiom.getStart(), idiom.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Linkify.addLinks(parsedContent, Pattern.compile("(\\S+\\.(com|uk)(\\/\\S+)?)"), "http://");
        return parsedContent;
    }

    /**
     * Paints each stored highlight of this article, paragraph position and language as a
     * background span over its saved offsets, and returns the same string.
     */
    private SpannableString applyHighlights(SpannableString content, String paragraphPosition, int language) {
        ContentStore dm = ContentStore.getInstance();
        List<Highlight> storedHighlights = dm.getHighlightsForParagraph(TEBApplication.getInstance().getContentResolver(), articleId, paragraphPosition, language);
        if (storedHighlights.size() > 0) {
            for (Highlight highlight : storedHighlights) {
                // A record whose offsets do not fit the text makes setSpan throw; the empty catch
                // skips that record and the rest are still painted.
                try {
                    // The dark palette uses darker shades of the same three hues. Any color name
                    // other than yellow or cyan gets the blue shade.
                    if (darkMode) {
                        if (highlight.getColor().equals(highlightYellow)) {
                            content.setSpan(new BackgroundColorSpan(Color.rgb(63, 47, 3)), highlight.getSelectionStart(), highlight.getSelectionEnd(), 0);
                        } else if (highlight.getColor().equals(highlightCyan)) {
                            content.setSpan(new BackgroundColorSpan(Color.rgb(7, 54, 48)), highlight.getSelectionStart(), highlight.getSelectionEnd(), 0);
                        } else {
                            content.setSpan(new BackgroundColorSpan(Color.rgb(19, 31, 90)), highlight.getSelectionStart(), highlight.getSelectionEnd(), 0);
                        }
                    } else {
                        if (highlight.getColor().equals(highlightYellow)) {
                            content.setSpan(new BackgroundColorSpan(Color.rgb(249, 194, 31)), highlight.getSelectionStart(), highlight.getSelectionEnd(), 0);
                        } else if (highlight.getColor().equals(highlightCyan)) {
                            content.setSpan(new BackgroundColorSpan(Color.rgb(54, 226, 189)), highlight.getSelectionStart(), highlight.getSelectionEnd(), 0);
                        } else {
                            content.setSpan(new BackgroundColorSpan(Color.rgb(94, 139, 255)), highlight.getSelectionStart(), highlight.getSelectionEnd(), 0);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
        return content;
    }

    /**
     * Saves a colored range in the displayed text, folding it into every stored highlight it
     * overlaps, or inserting a new record when it overlaps none. Empty paragraph text does
     * nothing.
     */
    private void saveHighlight(int startSelection, int endSelection, String color, String paragraphPosition, int language, String paragraphContent) {
        boolean isRemoved = false, isSaved = false;
        Highlight mergedHighlight = null;
        if (!paragraphContent.equals("")) {
            ContentStore dm = ContentStore.getInstance();
            Article article = dm.getArticleByFolder(TEBApplication.getInstance().getContentResolver(), articleId);

            //track highlight added
            AnalyticsTracker.getInstance().trackHighlightAdd(TEBApplication.getInstance().getApplicationContext(), article, "");

            List<Highlight> storedHighlights = dm.getHighlightsForParagraph(TEBApplication.getInstance().getContentResolver(), articleId, paragraphPosition, language);
            // The range must lie inside paragraphContent; this substring sits outside every try
            // block.
            String selectedContent = paragraphContent.substring(startSelection, endSelection);
            if (storedHighlights.size() > 0) {
                for (Highlight highlight2 : storedHighlights) {
                    // A stored highlight inside the selection takes the selection's bounds and the
                    // new color.
                    if ((startSelection <= highlight2.getSelectionStart()) && (highlight2.getSelectionEnd() <= endSelection)) {
                        isRemoved = true;
                        highlight2.setColor(color);
                        highlight2.setSelectionStart(startSelection);
                        highlight2.setSelectionEnd(endSelection);
                    } else if ((startSelection <= highlight2.getSelectionStart()) && (highlight2.getSelectionStart() <= endSelection)) {
                        isRemoved = true;
                        highlight2.setColor(color);
                        highlight2.setSelectionStart(startSelection);
                    } else if ((startSelection <= highlight2.getSelectionEnd()) && (highlight2.getSelectionEnd() <= endSelection)) {
                        isRemoved = true;
                        highlight2.setColor(color);
                        highlight2.setSelectionEnd(endSelection);
                    } else if ((highlight2.getSelectionStart() <= startSelection) && (endSelection <= highlight2.getSelectionEnd())) {
                        isRemoved = true;
                        highlight2.setColor(color);
                    } else {
                        isRemoved = false;
                    }

                    // Only the first overlapping highlight is updated and written. Every later
                    // overlapping highlight in the list is folded into it and deleted, so one record
                    // is left in place of the overlaps. Its highlighted text is re-read from the merged bounds.
                    if (isRemoved) {
                        if (!isSaved) {
                            try {
                                article.setPosition(1);
                                dm.updateArticle(article);
                                highlight2.setHighlightedText(paragraphContent.substring(highlight2.getSelectionStart(), highlight2.getSelectionEnd()));
                                dm.updateHighlight(highlight2);
                                dm.applyPendingOperations(context.getContentResolver());
                                isSaved = true;
                                mergedHighlight = highlight2;
                            } catch (Exception e) {
                                Timber.e("Error applying changes: " + e.toString());
                            }
                        } else {
                            // Widens the kept record to cover both records. For example, kept
                            // [2,10] and a later [8,15] become [2,15].
                            try {
                                mergedHighlight.setSelectionStart(Math.min(mergedHighlight.getSelectionStart(), highlight2.getSelectionStart()));
                                mergedHighlight.setSelectionEnd(Math.max(mergedHighlight.getSelectionEnd(), highlight2.getSelectionEnd()));
                                mergedHighlight.setHighlightedText(paragraphContent.substring(mergedHighlight.getSelectionStart(), mergedHighlight.getSelectionEnd()));
                                dm.updateHighlight(mergedHighlight);
                                dm.deleteHighlight(highlight2);
                                dm.applyPendingOperations(context.getContentResolver());
                            } catch (Exception e) {
                                Timber.e("Error applying changes: " + e.toString());
                            }
                        }
                    }
                }
                // A new record is written only when nothing was merged. A selection that is only
                // one or two line breaks is not saved.
                if (!isRemoved && !selectedContent.equals("\n") && !selectedContent.equals("\n\n") && !isSaved) {
                    article.setPosition(1);

                    dm.updateArticle(article);
                    dm.insertHighlight(new Highlight(startSelection, endSelection, color, articleId, "", 0, paragraphPosition, language, paragraphContent.substring(startSelection, endSelection), Calendar.getInstance()));
                    try {
                        dm.applyPendingOperations(context.getContentResolver());
                    } catch (Exception e) {
                        Timber.e("Error applying changes: " + e.toString());
                    }
                }
            } else {
                // With no stored highlights the selection is inserted directly, under the same
                // line-break rule.
                if (!selectedContent.equals("\n") && !selectedContent.equals("\n\n")) {
                    article.setPosition(1);
                    dm.updateArticle(article);
                    dm.insertHighlight(new Highlight(startSelection, endSelection, color, articleId, "", 0, paragraphPosition, language, paragraphContent.substring(startSelection, endSelection), Calendar.getInstance()));
                    try {
                        dm.applyPendingOperations(context.getContentResolver());
                    } catch (Exception e) {
                        Timber.e("Error applying changes: " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Applies the font-size preference index to the subtitle and body text; the caption size is
     * set once in setupViews.
     */
    public void updateTextSize() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        int pos = prefs.getInt(AppPreferences.fontSizeKey, TEBApplication.FONT_SIZE_DEFAULT);
        int[] fontSizes = getResources().getIntArray(R.array.font_sizes);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizes[pos]);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizes[pos]);
        subtitleView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, getResources().getDisplayMetrics()), 1f);
        // paragraphLanguage 0 gets 0.5 dp of extra spacing with no multiplier. Other languages get
        // 1.3 dp and a 1.35 multiplier.
        if (paragraphLanguage == 0) {
            contentView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getResources().getDisplayMetrics()), 1f);
        } else {
            contentView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, getResources().getDisplayMetrics()), 1.35f);
        }
    }

    /**
     * Shows the register screen with a slide-up animation, and its top overlay is shown only when
     * the animation ends.
     */
    public void showLanguageScreen() {
        registerScreen.setVisibility(View.VISIBLE);
        final Animation animLanguageSelect = AnimationUtils.loadAnimation(
                TEBApplication.getInstance().getApplicationContext(),
                R.anim.slide_up_toc_language_screen);
        animLanguageSelect.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                registerScreen.showTopOverlay();
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        registerScreen.setAnimation(animLanguageSelect);
    }

    @Override
    public void onDismiss2() {
        ((BaseActivity) fragment.getActivity()).notifyFragmentsVisible(false);
    }

    /**
     * Hides the register screen and its overlay; the dismiss flag is not read.
     */
    @Override
    public void onDismiss(boolean dismiss) {
        registerScreen.setVisibility(View.GONE);
        registerScreen.hideTopOverlay();
    }

    public LocalizedStrings getParagraph() {
        return paragraph;
    }

    @Override
    public void onCancel() { }

    public int getParagraphLanguage() {
        return paragraphLanguage;
    }

    /**
     * Hides the register screen first and then opens the onboarding login dialog, with this view
     * as the callback that receives onClose2 and the other results.
     */
    @Override
    public void onConfirm() {
        registerScreen.setVisibility(View.GONE);
        registerScreen.hideTopOverlay();

        Bundle args = new Bundle();
        args.putBoolean("hideRegisterButtonLoginScreen", false);
        loginDialog = LoginFragment.newOnboardingInstance(true);
        loginDialog.setArguments(args);
        loginDialog.setLoginCallback(this);
        loginDialog.show(fragment.getActivity().getSupportFragmentManager(), "LoginDialog");
    }

    @Override
    public void onBack2() {
        Log.e("a", "this is login fragment");

    }

    /**
     * Tells the host that the flow ended, then clears the dialog's callback before dismissing it,
     * so no further callbacks reach this view.
     */
    @Override
    public void onClose2() {
        listener.onDismissed();
        if (loginDialog != null) {
            loginDialog.setLoginCallback(null);
            loginDialog.dismiss();
            loginDialog = null;
        }
    }

    @Override
    public void onFinish2() {
    }

    /**
     * Every touch on the view itself goes to the tap-down detector, which hides the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * On success loadImage runs again, now finds the file on disk and loads it; a failed download
     * leaves the fallback image in place.
     */
    @Override
    public void onDownloadComplete(int id, boolean success) {
        if (success) {
            loadImage();
        }
    }

    /**
     * Re-sets the caption text from the decoded section name after changing its color.
     */
    public void setCaptionColor(int color) {
        captionView.setTextColor(color);
        captionView
                .setText(AppUtils.htmlToSpanned(LocalizedStrings.decodeRubric(paragraph.getSectionName(),
                        paragraphLanguage)));
    }

    public void setChineseFont(Typeface typeface) {
        contentView.setTypeface(typeface);
        subtitleView.setTypeface(typeface, Typeface.BOLD);
    }

    /**
     * Colors are chosen while spans are built, so the text is rebuilt through loadText to repaint
     * the highlights in the new palette.
     */
    public void setDarkMode(boolean mode) {
        darkMode = mode;
        loadText();
    }

    public void setEnglishFont(Typeface typeface) {
        contentView.setTypeface(typeface);
        subtitleView.setTypeface(typeface, Typeface.BOLD);
    }

    public void setListener(ParagraphListener listener) {
        this.listener = listener;
    }

    public void setTextColor(int color) {
        subtitleView.setTextColor(color);
        contentView.setTextColor(color);
        captionView.setTextColor(color);
    }

    /**
     * Switches the caption and image to another language. The storage index becomes 3 for
     * subscribers, and the caption text is kept when the new one is blank.
     */
    public void setParagraphLanguage(int paragraphLanguage) {
        this.paragraphLanguage = paragraphLanguage;
        language = paragraphLanguage;
        if (BaseActivity2.isSubscribed()) {
            language = 3;
        }
        loadImage();
        String caption = LocalizedStrings.decodeRubric(paragraph.getSectionName(),
                this.paragraphLanguage);
        if (!paragraph.isBlank(caption)) {
            captionView.setText(AppUtils.htmlToSpanned(caption));
        }
    }

    /**
     * Sets only paragraphLanguage before reloading; the variant shown is still chosen by the
     * app-wide index inside loadText.
     */
    public void setLanguage(int language) {
        this.paragraphLanguage = language;
        loadText();
    }
}
