/*
 * Builds one row of a related-articles list from an Article. The constructor inflates the layout,
 * and bindArticle fills in the texts, lock icon, image and video icon. applyColors then sets the
 * day or night colours. refresh repeats the same two steps in the same order, so the colours from
 * applyColors are the ones left on screen. A click on the root layout is passed to the
 * ArticleClickListener.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseActivity2;
import app.model.Article;
import app.model.DateEntry;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class RelatedArticleItemView extends RelativeLayout implements View.OnClickListener {
    private ArticleClickListener listener;

    private Context context;

    private Article article;

    private LinearLayout rootLayout;

    private ImageView image;

    private ImageView lockIcon;

    private ImageView videoIcon;

    private TextView flyTitleView;

    private TextView titleView;

    private TextView rubricView;

    private TextView dateView;

    /**
     * Captured once from article.getFilePath(). A null value makes bindArticle load the article's
     * placeholder instead of a downloaded image.
     */
    private String imageName;

    public RelatedArticleItemView(Context context, Article article, DateEntry dateEntry) {
        super(context);
        this.context = context;
        this.article = article;
        this.imageName = article.getFilePath();
        initViews();
        bindArticle();
        applyColors();
    }

    private void initViews() {
        // Passing this as the parent attaches the inflated layout to this view, which is why the
        // findViewById calls below find its children.
        RelativeLayout.inflate(context, R.layout.related_article_item, this);
        rootLayout = (LinearLayout) findViewById(R.id.relatedArticle_root);
        image = (ImageView) findViewById(R.id.relatedArticle_item_i_image);
        lockIcon = (ImageView) findViewById(R.id.relatedArticle_item_lock);
        flyTitleView = (TextView) findViewById(R.id.relatedArticle_item_tv_flytitle);
        titleView = (TextView) findViewById(R.id.relatedArticle_item_tv_title);
        rubricView = (TextView) findViewById(R.id.relatedArticle_item_tv_rubric);
        dateView = (TextView) findViewById(R.id.relatedArticle_item_tv_publication_date);
        videoIcon = (ImageView) findViewById(R.id.relatedArticle_item_video);
        // Only the root layout gets the listener, and onClick checks its id before calling back.
        rootLayout.setOnClickListener(this);
    }

    private void applyTypeface() {
        // English text uses the secondary face and other languages use the regular face. The date
        // below always uses the secondary face.
        flyTitleView.setTypeface(BaseActivity2.isEnglish() ?
                TEBApplication.getInstance().getEconSansRegularSecondary() :
                TEBApplication.getInstance().getEconSansRegular());
        titleView.setTypeface(BaseActivity2.isEnglish() ?
                TEBApplication.getInstance().getEconSansRegularSecondary() :
                TEBApplication.getInstance().getEconSansRegular());
        rubricView.setTypeface(BaseActivity2.isEnglish() ?
                TEBApplication.getInstance().getEconSansRegularSecondary() :
                TEBApplication.getInstance().getEconSansRegular());
        dateView.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
    }

    private void updateVideoIcon() {
        if(article != null) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout, so rows with and
            // without video line up.
            videoIcon.setVisibility(article.hasVideo() ? VISIBLE : INVISIBLE);
        }
    }

    public void applyColors() {
        // The "?" default keeps currentValue non-null when the key was never stored, so equals can
        // be called safely.
        String currentValue = AppPreferences.getPreferences().getString(AppPreferences.nightModeKey, "?");
        // Night mode
        if(currentValue.equals(TEBApplication.NIGHT_MODE_VALUE)) {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.eco_toc_texts));
            flyTitleView.setTextColor(getResources().getColor(R.color.white));
            titleView.setTextColor(getResources().getColor(R.color.white));
            rubricView.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
            dateView.setTextColor(getResources().getColor(R.color.eco_texts_nightmode));
        } else {
            // Day mode uses a selector drawable, presumably so the row changes appearance when
            // pressed, while night mode uses a flat colour.
            rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.toc_article_selector));
            flyTitleView.setTextColor(getResources().getColor(R.color.eco_toc_texts));
            titleView.setTextColor(getResources().getColor(R.color.eco_toc_texts));
            rubricView.setTextColor(getResources().getColor(R.color.eco_toc_moscow));
            dateView.setTextColor(getResources().getColor(R.color.eco_toc_moscow));
        }
    }

    public void bindArticle() {
        // set lock icon
        updateLockIcon();

        // Each decode call picks the entry for the current language index, and the result is
        // parsed as HTML so that inline markup becomes spans.
        flyTitleView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(article.getFTitles(), BaseActivity2.getLanguageIndex())));
        titleView.setText(AppUtils.htmlToSpanned(Article.decodeTitle(article.getTitles(), BaseActivity2.getLanguageIndex())));
        rubricView.setText(AppUtils.htmlToSpanned(Article.decodeRubric(article.getRubrics(), BaseActivity2.getLanguageIndex())));
        dateView.setText(AppUtils.formatCalendarAsDate(article.getPublicationDate()));

        // Views hidden here are never made visible again by this class. A later bind with
        // non-empty text would therefore stay hidden.
        if (rubricView.getText().toString().equals("")) {
            rubricView.setVisibility(View.GONE);
        }

        if (flyTitleView.getText().toString().equals("")) {
            flyTitleView.setVisibility(View.GONE);
        }
        // Set section color
        if (article.getSectionId() == null) {
            // A null section id uses the default title colour. Otherwise AppUtils.getCategoryColor
            // maps the section to a colour resource id.
            flyTitleView.setTextColor(context.getResources().getColor(R.color.eco_toc_title));
        } else {
            flyTitleView.setTextColor(context.getResources().getColor(AppUtils.getCategoryColor(article.getSectionId())));
        }

        titleView.setTextColor(context.getResources().getColor(R.color.eco_toc_title));
        rubricView.setTextColor(context.getResources().getColor(R.color.eco_toc_moscow));

        applyTypeface();

        if (imageName != null) {
            String imagePathBase = AppPreferences.getPreferences().getString(AppPreferences.assetBaseUrlKey, null);
            // For a base "B", folder "F" and image "i.jpg", this gives "B/article_images/F/i.jpg",
            // because File.separator is "/" on Android.
            String imagePath = imagePathBase + "/article_images"
                    + File.separator + article.getFolder() + File.separator + imageName;

            // fit() scales to the ImageView's bounds. The fallback icon shows while loading, and
            // the article's own placeholder shows if the download fails.
            Picasso.get()
                    .load(imagePath)
                    .fit()
                    .placeholder(R.drawable.ic_assets_fallback_icon_lm)
                    .error(AppUtils.getPlaceholderDrawable(article))
                    .into(image);
        } else {
            // With no image file, the article's placeholder drawable is loaded directly through
            // Picasso, so the fit and placeholder handling match the download branch.
            Picasso
                    .get()
                    .load(AppUtils.getPlaceholderDrawable(article))
                    .fit()
                    .placeholder(R.drawable.ic_assets_fallback_icon_lm)
                    .into(image);
        }
        updateVideoIcon();
    }

    public void refresh() {
        bindArticle();
        applyColors();
    }

    /**
     * Getter for listener.
     */
    public ArticleClickListener getListener() {
        return listener;
    }

    /**
     * Sets lock icon visibility based on the user's subscription and whether the article is public.
     */
    public void updateLockIcon() {
        final boolean subscribedUser = AppPreferences.getPreferences().getBoolean("user_subscribed", false);
        // The lock shows only when the user is not subscribed and the article is not public. A
        // missing "user_subscribed" value counts as not subscribed.
        final boolean shouldShowLockIcon = !subscribedUser && !article.isPublic();

        if(shouldShowLockIcon){
            lockIcon.setVisibility(View.VISIBLE);
        } else {
            lockIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.relatedArticle_root) {
            // The listener must be set before the row can be clicked.
            listener.onArticleClicked(article);
        }
    }

    /**
     * Listener setter. Listener is notified when user makes actions on this view.
     */
    public void setListener(ArticleClickListener listener) {
        this.listener = listener;
    }

    /**
     * Listener to be notified about user actions on this view.
     */
    public interface ArticleClickListener {

        void onArticleClicked(Article article);
    }
}
