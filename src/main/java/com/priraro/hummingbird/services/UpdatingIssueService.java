/*
 * Synchronises the local table of contents with the server in a background job. onHandleWork first
 * fetches and saves the remote config; without it, no TOC is fetched and a run_application
 * broadcast is sent at once. Otherwise downloadToc fetches the TOC, and applyToc writes new and
 * updated sections, then new, updated and deleted articles, to ContentStore, committing pending
 * operations in batches. Any failed batch sets applyFailed, which stops the three sync times from
 * being saved. A broadcast tells the app whether articles changed, and deeplink decides whether
 * the app is told before or after the TOC work.
 */
package com.priraro.hummingbird.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.model.json.ArticleJson;
import com.priraro.hummingbird.model.json.SectionJson;
import com.priraro.hummingbird.model.json.TocJson;
import com.priraro.hummingbird.utils.AppPreferences;

import network.api.AppConfigRepository;
import network.api.ArticleRepository;
import app.model.Article;
import app.model.ArticleRelationship;
import app.model.RemoteConfig;
import app.database.ContentStore;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class UpdatingIssueService extends JobIntentService {

    /**
     * Checked before each broadcast; when true, no run_application broadcast is sent.
     */
    private boolean skipBroadcast = false;
    private boolean tocDownloadNeeded = false;
    /**
     * Read from the job intent in onHandleWork before any TOC work, since applyToc and downloadToc
     * branch on it.
     */
    private boolean deeplink = false;
    /** Set when a batch of this table-of-contents sync could not be written. */
    private boolean applyFailed = false;

    /**
     * Shared by every apply method; operations queued on it only reach the database when
     * applyPendingOperations runs.
     */
    private ContentStore issueDatabase = ContentStore.getInstance();
    private ContentResolver contentResolver = TEBApplication.getInstance().getContentResolver();

    public static void startIssueUpdate(Context context, boolean deeplink, String deepLinkIssue, String deepLinkArticleId) {
        // All enqueues use the same job id 1001.
        enqueueWork(context, UpdatingIssueService.class, 1001,
                new Intent(context, UpdatingIssueService.class)
                        .putExtra("deeplink", deeplink)
                        .putExtra("deepLinkIssue", deepLinkIssue)
                        .putExtra("deepLinkArticleId", deepLinkArticleId));
    }

    /**
     * Sends the run_application broadcast unless broadcasting is skipped.
     */
    private void notifyTocDownload(boolean isTocArticleUpdate) {
        Timber.i("====isIssueTocDownloadNeeded====" + tocDownloadNeeded);
        if (!skipBroadcast) {
            // isTocArticleUpdate is true only when applyToc found at least one non-empty article
            // list.
            sendBroadcast(new Intent().setAction("run_application")
                    .putExtra("deeplinkIssueTocDownload", tocDownloadNeeded)
                    .putExtra("isTocArticleUpdate", isTocArticleUpdate));
        }
    }

    private void applyToc(TocJson issue) {
        // Reset at the start of each TOC, so only failures from this sync stop the sync times from
        // being saved.
        applyFailed = false;

        // Null and empty lists are both skipped.
        if (issue.getSections().getNewSectionsJsonList() != null && issue.getSections().getNewSectionsJsonList().size() > 0) {
            for (SectionJson section : issue.getSections().getNewSectionsJsonList()) {
                issueDatabase.insertSection(section.getOldSection());
            }
        }
        if (issue.getSections().getUpdatedSectionsJsonList() != null && issue.getSections().getUpdatedSectionsJsonList().size() > 0) {
            for (SectionJson section : issue.getSections().getUpdatedSectionsJsonList()) {
                issueDatabase.updateSection(section.getOldSection());
            }
        }
        try {
            // Sections are committed in their own batch before any article is written; a failure
            // here is recorded, but article processing still goes on.
            issueDatabase.applyPendingOperations(contentResolver);
        } catch (Exception e) {
            applyFailed = true;
            Timber.e("Error applying batch changes into database : " + e.getMessage());
        }

        boolean toNotify = false;

        // Each non-empty list triggers its apply method and marks the run as changing articles;
        // for example, a TOC with only deleted articles still gives a broadcast with
        // isTocArticleUpdate true.
        if (issue.getArticles().getNewArticleList() != null && issue.getArticles().getNewArticleList().size() > 0) {
            applyNewArticles(issue.getArticles().getNewArticleList());
            toNotify = true;
        }

        if (issue.getArticles().getUpdatedArticleList() != null && issue.getArticles().getUpdatedArticleList().size() > 0) {
            applyUpdatedArticles(issue.getArticles().getUpdatedArticleList());
            toNotify = true;
        }

        if (issue.getArticles().getDeletedArticleList() != null && issue.getArticles().getDeletedArticleList().size() > 0) {
            applyDeletedArticles(issue.getArticles().getDeletedArticleList());
            toNotify = true;
        }

        // The sync times are stored even when no list changed, but not when a batch failed, so
        // that the next sync fetches the same changes again.
        if (!applyFailed) {
            AppPreferences.getPreferences().edit().putString("TocNewArticleSyncTime", issue.getNewArticleSyncTime()).apply();
            AppPreferences.getPreferences().edit().putString("TocUpdateArticleSyncTime", issue.getUpdateArticleSyncTime()).apply();
            AppPreferences.getPreferences().edit().putString("TocDeleteArticleSyncTime", issue.getDeleteArticleSyncTime()).apply();
        }

        // Without article changes, a broadcast is sent only for a deep link, which got no early
        // broadcast in onHandleWork.
        if (toNotify || deeplink) notifyTocDownload(toNotify);
    }

    private void downloadToc() {
        TocJson tocJson = null;
        try {
            ArticleRepository tocServices = new ArticleRepository();
            // A null body or any exception leaves tocJson null.
            tocJson = tocServices.fetchToc().execute().body();
            System.out.println("Toc Response>>>>>" + tocJson);
        } catch (IOException e) {
            Timber.e("UPDATING Issue startDownloadingTocXMLFile IOException error : " + e.getMessage());
        } catch (Exception e) {
            Timber.e("UPDATING Issue startDownloadingTocXMLFile error : " + e.getMessage());
        }

        if (tocJson != null) {
            applyToc(tocJson);
        } else if (deeplink) {
            notifyTocDownload(false);
        }
    }

    private RemoteConfig fetchIssueConfig() {

        RemoteConfig remoteConfig;

        try {
            AppConfigRepository appConfigRepo = new AppConfigRepository();
            remoteConfig = appConfigRepo.fetchAppConfig().execute().body();
            // The config is saved only when a body arrived. Any exception yields a null config.
            if (remoteConfig != null) AppPreferences.saveConfig(remoteConfig);
        } catch (Exception e) {
            remoteConfig = null;
            Timber.e("Issue updating - getIssuesURLList error : " + e.getMessage());
        }

        return remoteConfig;
    }

    private void applyNewArticles(List<ArticleJson> newArticleList) {
        // Each article is committed in its own batch, so one failure does not stop the others,
        // though it still marks the whole sync as failed.
        for (ArticleJson newArticleJson : newArticleList) {

            Article article = newArticleJson.getOldArticle();
            // Every article and related article written by this service has ads disabled.
            article.setAdsDisabled(true);
            // A copy with the same folder in the downloaded-article table is removed, so the
            // article is kept only as a regular article.
            if (issueDatabase.hasDownloadedArticle(contentResolver, article.getFolder())) {
                issueDatabase.deleteDownloadedArticle(article.getFolder());
            }
            issueDatabase.insertArticle(article);

            if (newArticleJson.getRelatedArticleList() != null && newArticleJson.getRelatedArticleList().size() > 0) {
                for (Article relatedArticle : newArticleJson.getOldRelatedArticles()) {
                    // Related articles go into the downloaded-article table only when neither
                    // table already holds their folder, so existing rows are not duplicated or
                    // overwritten.
                    if (!issueDatabase.hasArticle(contentResolver, relatedArticle.getFolder()) && !issueDatabase.hasDownloadedArticle(contentResolver, relatedArticle.getFolder())) {
                        relatedArticle.setAdsDisabled(true);
                        issueDatabase.insertDownloadedArticle(relatedArticle);
                    }
                }
            }

            // Relationships are inserted without an existence check, unlike in the update path.
            for (ArticleRelationship articleRelationship : newArticleJson.getArticleRelationships()) {
                issueDatabase.insertRelatedArticle(articleRelationship.getArticleId(), articleRelationship.getRelatedArticleId());
            }
            try {
                issueDatabase.applyPendingOperations(contentResolver);
            } catch (Exception e) {
                applyFailed = true;
            Timber.e("Error applying batch changes into database : " + e.getMessage());
            }
        }
    }

    private void applyUpdatedArticles(List<ArticleJson> updateArticleList) {
        for (ArticleJson updateArticleJson : updateArticleList) {
            // The stored article decides the path: a regular article gets merged fields and
            // rebuilt relationships, one held only as downloaded is overwritten, and one in
            // neither table is skipped.
            Article oldArticle = issueDatabase.getArticle(contentResolver, updateArticleJson.getArticleId(), true);
            if (oldArticle != null) {
                Article newArticle = updateArticleJson.getOldArticle();
                // Local state survives the update: the read flag, the downloaded file path when
                // the server sends none, a non-zero audio download status, and any stored slug,
                // which replaces the slug sent by the server.
                if (oldArticle.isRead()) {
                    newArticle.setRead(true);
                }
                newArticle.setAdsDisabled(true);

                // Keep the downloaded file path
                if (newArticle.getFilePath() == null && oldArticle.getFilePath() != null) {
                    newArticle.setFilePath(oldArticle.getFilePath());
                }

                // Keep the downloaded audio files
                if (oldArticle.getAudioDownloadStatus() != 0) {
                    newArticle.setAudioDownloadStatus(oldArticle.getAudioDownloadStatus());
                }

                //Keep the slug
                if (oldArticle.getSlug() != null) {
                    newArticle.setSlug(oldArticle.getSlug());
                }

                issueDatabase.updateArticle(newArticle);
                issueDatabase.deleteRelatedArticles(newArticle.getFolder());
                // Applied now so that the update and the removal of the old relationships are in
                // the database before isRelatedArticle queries it below.
                try {
                    issueDatabase.applyPendingOperations(contentResolver);
                } catch (Exception e) {
                    applyFailed = true;
            Timber.e("Error applying batch changes into database : " + e.getMessage());
                }

                if (updateArticleJson.getRelatedArticleList() != null && updateArticleJson.getRelatedArticleList().size() > 0) {
                    for (Article relatedArticle : updateArticleJson.getOldRelatedArticles()) {
                        if (!issueDatabase.hasArticle(contentResolver, relatedArticle.getFolder()) && !issueDatabase.hasDownloadedArticle(contentResolver, relatedArticle.getFolder())) {
                            relatedArticle.setAdsDisabled(true);
                            issueDatabase.insertDownloadedArticle(relatedArticle);
                        }
                    }
                }

                for (ArticleRelationship articleRelationship : updateArticleJson.getArticleRelationships()) {
                    // Inserts are skipped for relationships the database already reports.
                    if (!issueDatabase.isRelatedArticle(contentResolver, articleRelationship.getArticleId(), articleRelationship.getRelatedArticleId())) {
                        issueDatabase.insertRelatedArticle(articleRelationship.getArticleId(), articleRelationship.getRelatedArticleId());
                    }
                }
            } else {
                Article downloadedArticle = issueDatabase.getDownloadedArticle(contentResolver, updateArticleJson.getArticleId(), true);
                if (downloadedArticle != null) {
                    Article newArticle = updateArticleJson.getOldArticle();
                    // No local fields are merged for articles held only as downloaded.
                    newArticle.setAdsDisabled(true);
                    issueDatabase.updateDownloadedArticle(newArticle);
                }
            }
            try {
                // Commits the related articles and relationships queued for this article.
                issueDatabase.applyPendingOperations(contentResolver);
            } catch (Exception e) {
                applyFailed = true;
            Timber.e("Error applying batch changes into database : " + e.getMessage());
            }
        }
    }

    private void applyDeletedArticles(List<ArticleJson> deleteArticleList) {
        for (ArticleJson article : deleteArticleList) {
            // Each article is removed from both the regular and the downloaded tables by article
            // id; all deletions share one batch, committed after the loop.
            issueDatabase.deleteArticle("", article.getArticleId());
            issueDatabase.deleteDownloadedArticle(article.getArticleId());
        }
        try {
            issueDatabase.applyPendingOperations(contentResolver);
        } catch (Exception e) {
            applyFailed = true;
            Timber.e("Error applying batch changes into database : " + e.getMessage());
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The config is fetched before the deep-link flag is read; a null config ends the run
        // without fetching the TOC.
        RemoteConfig issueConfigResponse = fetchIssueConfig();

        deeplink = intent.getBooleanExtra("deeplink", false);

        if (issueConfigResponse != null) {
            // Normal runs let the app start right away with an early broadcast; deep-link runs
            // wait until the TOC is applied or its download fails.
            if (!deeplink) {
                notifyTocDownload(false);
            }
            downloadToc();
        } else {
            Timber.e("Issue updating - configResponse error : null response");
            // Both deep-link and normal runs are told here, with isTocArticleUpdate false.
            notifyTocDownload(false);
        }
    }
}
