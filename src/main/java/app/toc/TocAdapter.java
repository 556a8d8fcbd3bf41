/*
 * A RecyclerView adapter that shows one row per article in a contents list and lets each row
 * download, cancel or play that article's audio. Each bind first looks the article up in the local
 * ContentStore and falls back to the JSON copy's getOldArticle only when no stored row exists, so
 * audio status and read state come from the database. A tap on the audio frame goes through
 * onDownloadClick, which checks storage permission, then onAudioClick, which checks access and
 * acts on the stored download status. Downloads run as an AudioDownloadTask on the application's
 * thread pool, registered by folder in the application so a later tap can cancel them, and the
 * task reports back through onDownloadFinished, which rebinds every row.
 */
package app.toc;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.article.AdTocFragment;
import app.article.MyArticlesFragment;
import app.article.SearchFilterFragment;
import app.article.SearchFragment;
import app.base.BaseActivity2;
import app.database.ContentStore;
import app.model.Article;
import app.playback.AudioDownloadTask;
import app.playback.MediaTrackHelper;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.model.json.ArticleJson;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import app.callback.ArticleCallback;

import timber.log.Timber;

public class TocAdapter extends RecyclerView.Adapter<TocAdapter.ArticleViewHolder> implements ArticleCallback {
    /**
     * Built once in the constructor from the asset base URL preference; if that preference is
     * missing, Java string concatenation puts the text "null" in front of "/article_images".
     */
    private final String imageDir;
    /**
     * Only decides the dot for unread articles; read articles hide the dot whatever this holds.
     */
    private boolean dotsVisible;
    private OnItemClickListener listener;
    private Animation animation = null;
    /**
     * Holds only the most recently started task; cancelling goes through the application's
     * per-folder task registry, not this field.
     */
    private AsyncTask audioTask;
    private Context context;
    private List<ArticleJson> articles;
    /**
     * When true, rows get a red fly title and a coloured section tag, and analytics events are
     * labelled "latest" instead of the lowercased section id.
     */
    private boolean latestMode;
    /**
     * Selects which of the trailing boolean flags are sent with download start and cancel
     * analytics events.
     */
    private boolean playerMode;

    /**
     * The image directory is read here only, so a later change to the asset base URL preference
     * has no effect on an existing adapter.
     */
    public TocAdapter(Context context, boolean playerMode) {
        this.listener = null;
        this.context = context;
        this.playerMode = playerMode;
        imageDir = AppPreferences.getPreferences().getString(AppPreferences.assetBaseUrlKey, null) + "/article_images";
    }

    /**
     * Does nothing but show a toast when offline. Otherwise it uses the stored article for the
     * folder, saving the passed article first when none exists, so the download task always works
     * on a persisted row.
     */
    private void startDownload(final ArticleViewHolder holder, final Article article) {
        if (NetworkBootReceiver.isNetworkAvailable()) {
            Article currentArticle = findArticle(article.getFolder());
            if (currentArticle == null) {
                saveArticle(article);
                currentArticle = article;
            }
            // The cancel icon and spinner are set before the task starts, so the row shows the
            // downloading state at once, matching what onBindViewHolder draws for status 1.
            holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_loading_cancel_icon));
            holder.progressBar.setVisibility(View.VISIBLE);
            // executeOnExecutor with the application's pool is used instead of AsyncTask's default
            // serial executor; the audio file path is the task's single parameter and this adapter
            // is its callback.
            audioTask = new AudioDownloadTask(TEBApplication.getInstance(), currentArticle, this).executeOnExecutor(TEBApplication.getInstance().getThreadPool(), currentArticle.getAudioFilePath());
            // Keying the task by folder is what lets onAudioClick find and cancel it on a later
            // tap.
            TEBApplication.getInstance().putRunningTask(currentArticle.getFolder(), audioTask);
            // The section label is "latest" in latest mode, else the lowercased section id (for
            // example "Business" becomes "business"), else empty; player mode sends the flags
            // false, true, false and other modes false, false, true.
            if (playerMode) {
                AnalyticsTracker.getInstance().trackAudioDownloadStart(TEBApplication.getInstance().getApplicationContext(), currentArticle, this.latestMode ? "latest" : currentArticle.getSectionId() != null ? currentArticle.getSectionId().toLowerCase() : "", false, true, false);
            } else {
                AnalyticsTracker.getInstance().trackAudioDownloadStart(TEBApplication.getInstance().getApplicationContext(), currentArticle, this.latestMode ? "latest" : currentArticle.getSectionId() != null ? currentArticle.getSectionId().toLowerCase() : "", false, false, true);
            }
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.network_required), true);
        }
    }

    private boolean isDotsVisible() {
        return this.dotsVisible;
    }

    /**
     * The context must be a BaseActivity or the cast throws. The tap goes on to onAudioClick only
     * when requestStoragePermission returns true; a null article gives a failure toast instead.
     */
    private void onDownloadClick(Article article, ArticleViewHolder holder, View view) {

        if (((BaseActivity) context).requestStoragePermission(TEBApplication.getInstance().getResources().getString(R.string.storage_permission_message))) {
            if (article != null) {
                onAudioClick(article, holder);
            } else {
                AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure), true);
            }
        }
    }

    // Audio download status: 0 = not downloaded, 1 = downloading, 2 = downloaded
    private void onAudioClick(Article article, ArticleViewHolder holder) {
        // Access needs either a stored "user_subscribed" flag that is true or a public article;
        // for example a stored false with a non-public article falls through to
        // promptSubscription.
        if ((AppPreferences.getPreferences().contains("user_subscribed") && AppPreferences.getPreferences().getBoolean("user_subscribed", false) || article.isPublic())) {

            // A second tap while downloading cancels. If no task is found for the folder, or it is
            // not RUNNING, the status of 1 is treated as stale and reset to 0 in the database.
            if (article.getAudioDownloadStatus() == 1) {
                holder.progressBar.setVisibility(View.GONE);
                AsyncTask currentAsyncTask = TEBApplication.getInstance().getRunningTask(article.getFolder());
                if (currentAsyncTask != null && currentAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    // cancel(true) lets the task's thread be interrupted; removing the registry
                    // entry stops later taps from finding the cancelled task.
                    currentAsyncTask.cancel(true);
                    TEBApplication.getInstance().removeRunningTask(article.getFolder());
                    holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_audio));
                    if (this.playerMode) {
                        AnalyticsTracker.getInstance().trackAudioDownloadCancel(TEBApplication.getInstance().getApplicationContext(), article, !this.latestMode ? article.getSectionId() != null ? article.getSectionId().toLowerCase() : "" : "latest", true, true, false);
                    } else {
                        AnalyticsTracker.getInstance().trackAudioDownloadCancel(TEBApplication.getInstance().getApplicationContext(), article, !this.latestMode ? article.getSectionId() != null ? article.getSectionId().toLowerCase() : "" : "latest", true, false, true);
                    }
                } else {
                    article.setAudioDownloadStatus(0);
                    ContentStore.getInstance().updateAudioDownloadStatus(article);
                    holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_audio));
                }
            } else if (article.getAudioDownloadStatus() == 0) {
                // Status is set to 1 in memory before startDownload, so if startDownload has to
                // save the article, the saved row already carries the downloading status.
                article.setAudioDownloadStatus(1);
                startDownload(holder, article);


            } else if (article.getAudioDownloadStatus() == 2) {
                // Status 2 alone is not trusted. Playback needs the folder
                // files/te/<folder>/economistgbr/audio/ to exist. If that folder is missing, the
                // user is offered a redownload instead.
                String articleAudioDir = AppUtils.filesDir + File.separator + "te" + File.separator + article.getFolder() + "/economistgbr/audio/";
                File articleDir = new File(articleAudioDir);

                if (articleDir.exists()) {
                    holder.progressBar.setVisibility(View.GONE);
                    BaseActivity baseActivity = (BaseActivity) context;

                    // The player is set up for this article before the track is prepared, so it is
                    // already bound to the article when showAudioPlayer makes it visible.
                    baseActivity.showAudioPlayerFor(article);
                    if (article.getAudioFilePath() != null) {
                        // If preparing fails, the status is reset to 0 and stored, so the next tap
                        // starts a fresh download instead of trying to play again.
                        boolean prepare = MediaTrackHelper.prepareTrack(article);
                        if (prepare) {
                            baseActivity.showAudioPlayer();
                            ContentValues values = new ContentValues();
                            // The open time is stored in epoch milliseconds under
                            // "audio_last_open_date" for this folder only.
                            values.put("audio_last_open_date", System.currentTimeMillis());
                            ContentStore.getInstance().updateArticleValues(article.getFolder(), values);
                        } else {
                            article.setAudioDownloadStatus(0);
                            ContentStore.getInstance().updateAudioDownloadStatus(article);
                            AppUtils.showToast(TEBApplication.getInstance().getString(R.string.error_message_failure), true);
                        }
                    } else {
                        AppUtils.showToast("Article Doesn't have any associated Audio", false);
                    }
                } else {
                    showRedownloadDialog(article, holder);
                }
            }
        } else {
            promptSubscription(article);
        }
    }

    /**
     * "No" marks the audio as not downloaded in the store and rebinds all rows so the icon changes
     * back; "Yes" goes straight to startDownload, which also checks the network.
     */
    private void showRedownloadDialog(final Article article, ArticleViewHolder holder) {
        new AlertDialog.Builder(context).setTitle("Sample Reader").setMessage("Audio doesn't exists in Internal storage, Do you want to redownload it?").setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ContentStore.getInstance().markAudioDownloaded(article, 0, false);
                dialog.dismiss();
                notifyDataSetChanged();
            }
        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                startDownload(holder, article);
            }
        }).create().show();
    }

    // Shows the subscription dialog when the top fragment is one of the article lists
    private void promptSubscription(Article article) {
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            String tag = activity.getSupportFragmentManager().getBackStackEntryAt(activity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null && (fragment instanceof AdTocFragment || fragment instanceof MyArticlesFragment || fragment instanceof SearchFragment || fragment instanceof SearchFilterFragment)) {
                ((BaseActivity2) context).showSubscriptionDialog(false, fragment);
            }
        }
    }

    @Override
    public void onDownloadFinished() {
        notifyDataSetChanged();
    }

    /**
     * Looks in the regular article store first, then in the downloaded-article store, and returns
     * null if neither has the id; each call makes up to four ContentResolver queries and runs on
     * the UI thread when called from onBindViewHolder.
     */
    public Article findArticle(String articleId) {
        if (ContentStore.getInstance().hasArticle(TEBApplication.getInstance().getContentResolver(), articleId)) {
            return ContentStore.getInstance().getArticle(TEBApplication.getInstance().getContentResolver(), articleId, true);
        } else if (ContentStore.getInstance().hasDownloadedArticle(TEBApplication.getInstance().getContentResolver(), articleId)) {
            return ContentStore.getInstance().getDownloadedArticle(TEBApplication.getInstance().getContentResolver(), articleId, true);
        }
        return null;
    }

    /**
     * The article is marked read and not visible before it is inserted. The insert is queued and
     * applyPendingOperations writes the batch; a failure is only logged, so callers carry on with
     * an article that may not be stored.
     */
    public void saveArticle(Article article) {
        article.setRead(true);
        article.setVisible(false);
        ContentStore.getInstance().insertArticle(article);
        try {
            ContentStore.getInstance().applyPendingOperations(TEBApplication.getInstance().getContentResolver());
        } catch (Exception e) {
            Timber.e("Error applying batch changes into database : " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as zero rows.
        return articles != null ? articles.size() : 0;
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        // Visibility is reset first because holders are recycled; a row that hid an empty rubric
        // or fly title would otherwise keep it hidden for the next article.
        holder.rubric.setVisibility(View.VISIBLE);
        holder.flyTitle.setVisibility(View.VISIBLE);
        // The stored article is preferred because it carries the current download status and read
        // flag; the JSON's old-article form is only the fallback.
        Article article = findArticle(articles.get(position).getArticleId());
        if (article == null) {
            article = articles.get(position).getOldArticle();
        }
        final Article article2 = article;
        String sectionId = article2.getSectionId();
        holder.dotIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.toc_page_dot));
        holder.videoIcon.setVisibility(article2.hasVideo() ? View.VISIBLE : View.GONE);
        // The audio frame appears only for articles with an audio path; a status other than 0, 1
        // or 2 leaves the icon and spinner as the recycled view had them.
        if (article2.getAudioFilePath() != null) {
            holder.audioFrame.setVisibility(View.VISIBLE);
            if (article2.getAudioDownloadStatus() == 1) {
                holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_loading_cancel_icon));
                holder.progressBar.setVisibility(View.VISIBLE);
            } else if (article2.getAudioDownloadStatus() == 0) {
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_audio));
            } else if (article2.getAudioDownloadStatus() == 2) {
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_audio_downloaded));
            }
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.audioFrame.setVisibility(View.GONE);
        }
        // The lock uses only the stored subscription flag, defaulting to false, or the article's
        // public flag.
        if (AppPreferences.getPreferences().getBoolean("user_subscribed", false) || article2.isPublic()) {
            holder.lockIcon.setVisibility(View.GONE);
        } else {
            holder.lockIcon.setVisibility(View.VISIBLE);
        }
        holder.flyTitle.setText(Article.decodeTitle(article2.getFTitles(), BaseActivity2.getLanguageIndex()));
        holder.title.setText(Article.decodeTitle(article2.getTitles(), BaseActivity2.getLanguageIndex()));
        holder.rubric.setText(Article.decodeRubric(article2.getRubrics(), BaseActivity2.getLanguageIndex()));
        holder.publication.setText(AppUtils.formatCalendarAsDate(article2.getPublicationDate()));
        // The empty-text checks run after setText, so whether a field shows depends on the decoded
        // text for the current language index.
        if (holder.rubric.getText().toString().equals("")) {
            holder.rubric.setVisibility(View.GONE);
        }
        if (holder.flyTitle.getText().toString().equals("")) {
            holder.flyTitle.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the dot's space, so titles line up whether or not a row
        // has a dot.
        if (article2.isRead()) {
            holder.dotIcon.setVisibility(View.INVISIBLE);
        } else if (isDotsVisible()) {
            holder.dotIcon.setVisibility(View.VISIBLE);
        } else {
            holder.dotIcon.setVisibility(View.INVISIBLE);
        }
        // In latest mode the colour comes from setSectionColor on the tag; otherwise the fly title
        // takes the category colour and the tag is hidden.
        if (!this.latestMode) {
            holder.flyTitle.setTextColor(context.getResources().getColor(AppUtils.getCategoryColor(article2.getSectionId())));
            holder.sectionTag.setVisibility(View.GONE);
        } else {
            holder.flyTitle.setTextColor(context.getResources().getColor(R.color.eco_red));
            holder.setSectionColor(sectionId);
        }
        holder.title.setTextColor(context.getResources().getColor(R.color.eco_toc_title));
        holder.rubric.setTextColor(context.getResources().getColor(R.color.eco_toc_moscow));
        holder.applyTypefaces();
        if (article2.getPath() != null) {
            // For example, folder "a1" and path "p.jpg" give imageDir + "/a1/p.jpg"; RGB_565 uses
            // half the memory of ARGB_8888, and fit() waits until the thumbnail view has been
            // measured.
            String imageURL = this.imageDir + File.separator + article2.getFolder() + File.separator + article2.getPath();
            Picasso.get().load(imageURL).config(Bitmap.Config.RGB_565).centerCrop().fit().error(R.drawable.ic_assets_fallback_icon_lm).placeholder(AppUtils.getPlaceholderDrawable(article2)).into(holder.thumbnail);
        } else {
            // With no image path, the placeholder drawable itself is loaded through Picasso, so it
            // is scaled the same way as real thumbnails.
            Picasso.get().load(AppUtils.getPlaceholderDrawable(article2)).fit().error(R.drawable.ic_assets_fallback_icon_lm).into(holder.thumbnail);
        }
        // The listener is set again on every bind so it captures this position's article and
        // holder, not the one the recycled view showed before.
        holder.audioFrame.setOnClickListener(view -> TocAdapter.this.onDownloadClick(article2, holder, view));
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.toc_item, parent, false);
        TocAdapter.ArticleViewHolder vh = new TocAdapter.ArticleViewHolder(itemView);
        vh.downloadIcon = itemView.findViewById(R.id.download_status_imageview);
        vh.dotIcon = itemView.findViewById(R.id.toc_item_dot);
        vh.thumbnail = itemView.findViewById(R.id.toc_item_i_image);
        vh.lockIcon = itemView.findViewById(R.id.toc_item_lock);
        vh.videoIcon = itemView.findViewById(R.id.toc_item_video);
        vh.flyTitle = itemView.findViewById(R.id.toc_item_tv_flytitle);
        vh.title = itemView.findViewById(R.id.toc_item_tv_title);
        vh.rubric = itemView.findViewById(R.id.toc_item_tv_rubric);
        vh.publication = itemView.findViewById(R.id.toc_item_tv_publication);
        vh.sectionTag = itemView.findViewById(R.id.toc_item_section_tag);
        vh.audioFrame = itemView.findViewById(R.id.audio_icon_download_play);
        vh.progressBar = itemView.findViewById(R.id.progres_bar_audio_download);
        return vh;
    }

    /**
     * No notify call is made, so the new setting shows only as rows are bound again.
     */
    public void setDotsVisible(boolean dotsVisible) {
        this.dotsVisible = dotsVisible;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The caller's list is kept by reference and every row is redrawn; later changes to that list
     * show only after another notify.
     */
    public void setArticles(List<ArticleJson> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * An inner, non-static class so it can read the adapter's context and listener.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder {

        FrameLayout audioFrame;
        ProgressBar progressBar;
        ImageView downloadIcon;
        ImageView dotIcon;
        ImageView thumbnail;
        ImageView lockIcon;
        ImageView videoIcon;
        TextView flyTitle;
        TextView title;
        TextView rubric;
        TextView publication;
        View sectionTag;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            // The whole row reports taps through the listener; taps on the audio frame are handled
            // by its own listener set in onBindViewHolder.
            itemView.setOnClickListener(view -> onItemClicked(view));
        }

        private void onItemClicked(View view) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while adapter updates are
                // still pending.
                listener.onItemClick(getAdapterPosition());
            }
        }

        /**
         * The comparison ignores case, so "Technology" maps to eco_tech; a null or unknown section
         * uses eco_red.
         */
        public void setSectionColor(String sectionId) {
            if (sectionId != null) {
                if (sectionId.equalsIgnoreCase("business")) {
                    sectionTag.setBackgroundColor(context.getResources().getColor(R.color.eco_business));
                } else if (sectionId.equalsIgnoreCase("finance") || sectionId.equalsIgnoreCase("finance")) {
                    sectionTag.setBackgroundColor(context.getResources().getColor(R.color.eco_finances));
                } else if (sectionId.equalsIgnoreCase("technology")) {
                    sectionTag.setBackgroundColor(context.getResources().getColor(R.color.eco_tech));
                } else {
                    sectionTag.setBackgroundColor(context.getResources().getColor(R.color.eco_red));
                }
            } else {
                sectionTag.setBackgroundColor(context.getResources().getColor(R.color.eco_red));
            }
        }

        /**
         * English uses the secondary sans typeface for all four text fields, and any other
         * language uses the regular one.
         */
        public void applyTypefaces() {
            flyTitle.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() :
                    TEBApplication.getInstance().getEconSansRegular());
            title.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() :
                    TEBApplication.getInstance().getEconSansRegular());
            rubric.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() :
                    TEBApplication.getInstance().getEconSansRegular());
            publication.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() :
                    TEBApplication.getInstance().getEconSansRegular());
        }
    }
}
