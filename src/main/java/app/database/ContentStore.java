package app.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.RemoteException;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.database.ECProvider;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.Highlight;
import com.priraro.hummingbird.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.model.Advert;
import app.model.AdSlot;
import app.model.Article;
import app.model.Idiom;
import app.model.TaggedValue;
import app.model.LocalizedStrings;
import app.model.Rubric;
import app.model.User;

import timber.log.Timber;

/**
 * Single shared access point to the content provider. Every insert, update and delete method only
 * appends a ContentProviderOperation to one shared queue, and nothing reaches the database until
 * applyPendingOperations runs. The query methods read through the resolver straight away, so they
 * never see queued changes. A few methods apply the whole queue themselves: updateArticleValues,
 * resetAudioDownloadingState, and deleteExpiredAudio through updateArticleValues. Anything other
 * callers have queued is written at that moment too.
 */
public class ContentStore {

    /**
     * A queue of pending database operations
     */
    private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();

    private static ContentStore instance;

    private ContentStore() {
    }

    /**
     * Created on first use. All callers then share this instance and its single operation queue.
     */
    public static ContentStore getInstance() {
        if (instance == null) {
            instance = new ContentStore();
        }
        return instance;
    }



    /**
     * Wrapper method of update audio download status in db file.
     *
     * @param article
     */
    public void updateAudioDownloadStatus(final Article article) {
        ContentValues cv = new ContentValues();
        cv.put("audio_download_status", article.getAudioDownloadStatus());
        String where = "article_folder = ?";
        String[] whereArgs = new String[] {article.getFolder()};
        // Same table choice as updateArticleValues: the article table when the folder is there,
        // else the related article table. This write goes straight to the resolver and is not
        // queued. It takes effect even if other queued operations are never applied.
        if (hasArticle(TEBApplication.getInstance().getContentResolver(), article.getFolder())) {
            TEBApplication.getInstance().getContentResolver().update(ECProvider.ARTICLE_TABLE_URI, cv, where, whereArgs);
        } else {
            TEBApplication.getInstance().getContentResolver().update(ECProvider.RELATED_ARTICLE_TABLE_URI, cv, where, whereArgs);
        }
    }

    /**
     * Convert an {@link AdSlot} instance into a set of values to insert into
     * the database.
     *
     * @param adSlot the {@link AdSlot} to convert
     * @return a {@link ContentValues} instance containing the converted
     *         {@link AdSlot} object.
     */
    private ContentValues toAdcmValues(final AdSlot adSlot) {
        ContentValues values = new ContentValues();
        values.put("adcm_access", adSlot.getSubscriptionType());
        values.put("adcm_frequency", adSlot.getCount());
        values.put("issue_id", adSlot.getName());
        return values;
    }

    /**
     * Convert an {@link Advert} instance into a set of values to insert into
     * the database.
     *
     * @param ad the {@link Advert} to convert
     * @return a {@link ContentValues} instance containing the converted
     *         {@link Advert} object.
     */
    private ContentValues toAdValues(final Advert ad) {
        ContentValues values = new ContentValues();
        values.put("ad_id", ad.getAdId());
        values.put("ad_modified", ad.getModified());
        values.put("ad_advertiser", ad.getAdvertiser());
        values.put("ad_campaign", ad.getCampaign());
        // Flags are stored as 1 or 0. The readers treat only 1 as true.
        values.put("ad_randompos", ad.isRandomPosition() ? 1 : 0);
        values.put("ad_premiumpos", ad.isPremiumPosition() ? 1 : 0);
        values.put("ad_fixedposition", ad.getFixedPosition());
        values.put("ad_self_url", ad.getSelfUrl());
        values.put("ad_interactive_url", ad.getInteractiveUrl());
        values.put("adcm_id", ad.getAdcmId());
        values.put("ad_local_path", ad.getLocalPath());
        values.put("ad_order", ad.getOrder());
        values.put("ad_downloaded", ad.isDownloaded() ? 1 : 0);
        return values;
    }

    /**
     * Convert an {@link Article} instance into a set of values to insert into
     * the database.
     *
     * @param article the {@link Article} to convert
     * @param isRelated
     * @return a {@link ContentValues} instance containing the converted
     *         {@link Article} object.
     */
    private ContentValues toArticleValues(final Article article, boolean isRelated) {
        ContentValues values = new ContentValues();
        values.put("article_folder", article.getFolder());
        values.put("article_titles", article.getTitles());
        values.put("f_titles", article.getFTitles());
        values.put("shortlinks", article.getShortlinks());
        values.put("rubrics", article.getRubrics());
        values.put("bundle_id", article.getBundleId());
        // Dates are stored as epoch milliseconds, and the readers rebuild them with
        // Calendar.setTimeInMillis.
        values.put("publication_date", article.getPublicationDate().getTimeInMillis());
        values.put("last_modified_date", article.getLastModifiedDate().getTimeInMillis());
        values.put("is_read", article.isRead() ? 1 : 0);
        values.put("is_public", article.isPublic() ? 1 : 0);
        values.put("article_new", article.isNew() ? 1 : 0);
        values.put("ads_disabled", article.isAdsDisabled() ? 1 : 0);
        // The related article table is never given is_shown_to_toc. On an update of that table the
        // column keeps whatever value it had.
        if (!isRelated) values.put("is_shown_to_toc", article.isVisible() ? 1 : 0);
        // The isSynced column holds the article's position. getArticle reads it back through
        // setPosition, and getArticlesBySyncState filters on it.
        values.put("isSynced", article.getPosition());
        values.put("article_order", article.getOrder());
        values.put("section_id", article.getSectionId());
        values.put("load_image_filename", article.getImageFilename());
        // Unlike the neighbouring flags, this is passed as a Boolean rather than 1 or 0. The
        // readers compare the stored integer to 1.
        values.put("is_featured", article.isFeatured());
        values.put("file_path", article.getFilePath());
        values.put("audio_file_path", article.getAudioFilePath());
        values.put("audio_download_status", article.getAudioDownloadStatus());
        values.put("audio_last_open_date", article.getLastReadDate());
        values.put("has_video", article.hasVideo() ? 1 : 0);
        values.put("video_path", article.getVideoPath());

        return values;
    }

    /**
     * Convert an {@link Article}'s relationship with a possible related article
     * instance into a set of values to insert into the database.
     *
     * @param articleFolder the {@link Article}'s folder
     * @param relatedArticleFolder the folder of the related article
     * @return a {@link ContentValues} instance containing the converted values.
     */
    private ContentValues toRelatedArticleValues(final String articleFolder,
            final String relatedArticleFolder) {
        ContentValues values = new ContentValues();
        values.put("article_id", articleFolder);
        values.put("related_article_id", relatedArticleFolder);
        return values;
    }

    /**
     * Convert an {@link Idiom} instance into a set of values to insert into
     * the database.
     *
     * @param idiom the {@link Idiom} to convert
     * @return a {@link ContentValues} instance containing the converted
     *         {@link Idiom} object.
     */
    private ContentValues toIdiomValues(final Idiom idiom) {
        ContentValues values = new ContentValues();
        values.put("idiom_id", idiom.getIdiomId());
        values.put("art_id", idiom.getArtId());
        values.put("explanation", idiom.getExplanation());
        values.put("translation", idiom.getTranslation());
        return values;
    }

    /**
     * Convert a {@link LocalizedStrings} instance into a set of values to
     * insert into the database.
     *
     * @param paragraph the {@link LocalizedStrings} to convert
     * @return a {@link ContentValues} instance containing the converted
     *         {@link LocalizedStrings} object.
     */
    private ContentValues toParagraphValues(final LocalizedStrings paragraph) {
        ContentValues values = new ContentValues();
        values.put("p_text", paragraph.getTitle());
        values.put("p_img_filename", paragraph.getThumbnail());
        values.put("p_img_captions", paragraph.getSectionName());
        // Invalid paragraphs store an empty subtitle rather than their rubric.
        values.put("p_subtitle", paragraph.isValid() ? paragraph.getRubric() : "");
        values.put("article_id", paragraph.getId());
        return values;
    }

    /**
     * Convert a {@link Rubric} instance into a set of values to insert into
     * the database.
     *
     * @param section the {@link Rubric} to convert
     * @return a {@link ContentValues} instance containing the converted
     *         {@link Rubric} object.
     */
    private ContentValues toSectionValues(final Rubric section) {
        ContentValues values = new ContentValues();
        values.put("uuid",section.getUuid());
        values.put("titles", section.getTitles());
        values.put("section_color", section.getSectionColor());
        values.put("section_order", section.getSectionOrder());
        return values;
    }

    /**
     * Convert a {@link Highlight} instance into a set of values to
     * insert into the database.
     *
     * @param highlight the {@link Highlight} to convert
     * @return a {@link ContentValues} instance containing the converted
     *         {@link Highlight} object.
     */
    private ContentValues toHighlightValues(final Highlight highlight) {
        ContentValues values = new ContentValues();
        values.put("selection_start", highlight.getSelectionStart());
        values.put("selection_end", highlight.getSelectionEnd());
        values.put("color", highlight.getColor());
        values.put("article_id", highlight.getArticleId());
        values.put("highlight_id", highlight.getHighlightId());
        values.put("paragraph_position", highlight.getParagraphPosition());
        values.put("selected_text", highlight.getHighlightedText());
        // The highlight's date string is parsed as ISO and stored in milliseconds. The readers
        // sort on this column, newest first.
        values.put("highlight_date_time", AppUtils.parseIsoDate(highlight.getHighlightDate()).getTimeInMillis());
        values.put("language", highlight.getLanguage());
        return values;
    }

    /**
     * Convert an {@link User} instance into a set of values to insert into the
     * database.
     *
     * @param user the {@link User} to convert
     * @return a {@link ContentValues} instance containing the converted
     *         {@link User} object.
     */
    private ContentValues toUserValues(final User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getId());
        values.put("f_name", user.getFirstName());
        values.put("l_name", user.getLastName());
        values.put("email", user.getEmail());
        values.put("facebook_id", user.getFacebookId());
        values.put("picture_profile", user.getProfilePicture());
        values.put("birthday", user.getBirthday());
        values.put("location", user.getLocation());
        values.put("gender", user.getGender());
        values.put("redirect_uri", user.getRedirectUri());
        values.put("created_at", user.getCreatedAt().getTimeInMillis());
        return values;
    }

    /**
     * Test whether a given article folder corresponds to a bookmarked article
     *
     * @param folder
     * @param bookmarks
     * @return true if it's not bookmarked
     */
    private boolean isNotBookmarked(String folder, ArrayList<String> bookmarks) {
        // A null or empty bookmark list means nothing is bookmarked, so every folder counts as not
        // bookmarked.
        return (bookmarks == null) || (bookmarks.size() <= 0) || !bookmarks.contains(folder);
    }

    /**
     * Deletes article audios of all articles provided by the cursor.
     *
     * @param cursor
     */
    public void deleteAudioFiles(Cursor cursor) {
        // Reads from the cursor's current position to its end and does not close the cursor, which
        // stays with the caller. Each row gives a directory under AppUtils.filesDir, "te" and the
        // article folder. For folder "abc" that is filesDir/te/abc/ followed by the fixed audio
        // subpath.
        while (cursor.moveToNext()) {
            final Article article = Article.fromCursor(cursor);
            String audioDir =
                    AppUtils.filesDir + File.separator + "te" + File.separator +
                            article.getFolder() + "/economistgbr/audio/";
            File audio = new File(audioDir);
            AppUtils.deleteRecursively(audio);
        }
    }

    /**
     * Remove a {@link Advert} from the database queue
     *
     * @param ad the {@link Advert} to remove
     * @return a boolean value, whether the ad was removed
     */
    public boolean deleteAd(final Advert ad) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(ECProvider.ADVERTISEMENT_URI);
        builder.withSelection("ad_id = ?",
                new String[] {ad.getAdId()});
        // The return value only reports that the delete was queued, and ArrayList.add always
        // returns true. Whether a row is actually removed is known only when the batch is applied.
        return pendingOperations.add(builder.build());
    }

    /**
     * Queue a {@link Highlight} for deletion from the database
     *
     * @param highlight the {@link Highlight} to remove
     */
    public void deleteHighlight(final Highlight highlight) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(ECProvider.TEXT_HIGHLIGHT_TABLE_URI);
        // The row id is written into the SQL text and the article id is bound as an argument. A
        // row must match both to be deleted.
        builder.withSelection("article_id = ? AND _id" +
                " = " + highlight.getRowId(), new String[] {highlight.getArticleId()});
        pendingOperations.add(builder.build());
    }

    /**
     * Queue an update of a stored {@link Highlight}, the row matched by its _id and article id
     *
     * @param highlight the {@link Highlight} to update
     */
    public void updateHighlight(final Highlight highlight) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ECProvider.TEXT_HIGHLIGHT_TABLE_URI);
        builder.withSelection("article_id = ? AND _id = ?",
                new String[] {highlight.getArticleId(), String.valueOf(highlight.getRowId())});
        builder.withValues(toHighlightValues(highlight));
        pendingOperations.add(builder.build());
    }

    /**
     * Queue all {@link Highlight} for an {@link Article} for deletion from the
     * database
     *
     * @param articleId
     */
    public void deleteHighlightsForArticle(final String articleId) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(ECProvider.TEXT_HIGHLIGHT_TABLE_URI);
        builder.withSelection("article_id = ?",
                new String[] {articleId});
        pendingOperations.add(builder.build());
    }

    /**
     * Checks whether a relationship between two articles is stored.
     *
     * @param resolver the content resolver to query
     * @param mainFolder the main folder to query
     * @param relatedFolder the possibly related folder to query
     * @return a boolean value, whether a relationship exists between the two
     *         articles
     */
    public boolean isRelatedArticle(ContentResolver resolver, String mainFolder,
            String relatedFolder) {
        final Cursor articleCursor = resolver.query(
                ECProvider.ARTICLES_RELATIONSHIP_URI, null,
                "article_id=?" + " AND "
                        + "related_article_id=?",
                new String[] {mainFolder, relatedFolder}, null);
        // True when at least one relationship row exists for the pair.
        boolean articleExists = articleCursor.moveToFirst();
        articleCursor.close();
        return articleExists;
    }

    public List<Article> getArticlesBySyncState(ContentResolver resolver, int articleSync) {
        List<Article> articles = new ArrayList<>();
        // The sync state is quoted into the selection text rather than bound. Being an int, it
        // contains only digits and an optional sign.
        Cursor cursor = resolver.query(ECProvider.ARTICLE_TABLE_URI, null, "isSynced"
                        + "='" + articleSync + "' ", null,
                null);

        while (cursor.moveToNext()) {
            articles.add(Article.fromCursor(cursor));
        }

        cursor.close();
        return articles;
    }

    /**
     * Gets the {@link Article} stored with the given folder; the last match
     * wins if there are several.
     *
     * @param folder
     * @param resolver the content resolver to query
     * @return the {@link Article} returned from the database
     */
    public Article getArticleByFolder(ContentResolver resolver, String folder) {
        Article article = null;
        final Cursor cursor = resolver.query(ECProvider.ARTICLE_TABLE_URI, null,
                "article_folder=? ", new String[] {folder}, null);

        // Every match is read, and each replaces the previous one, so with several rows the last
        // one is returned. No match returns null.
        while (cursor.moveToNext()) {
            article = Article.fromCursor(cursor);
        }

        cursor.close();
        return article;
    }

    /**
     * Queries the articles that belong to a given section.
     *
     * @param sectionId the folder or section to get the articles from
     * @return a cursor object
     */
    public Cursor queryArticlesInSection(String sectionId) {

        // Only articles marked for the table of contents in the given section, newest first. The
        // LIMIT is appended to the sort order, so at most 250 rows come back. The caller owns the
        // returned cursor and must close it.
        Cursor cursor = TEBApplication.getInstance().getContentResolver()
                .query(ECProvider.ARTICLE_TABLE_URI,
                        ProjectionMaps.articleColumns(),
                        "article_table.is_shown_to_toc=1" + " AND " +
                        "article_table.section_id=?",
                        new String[] {sectionId},
                        "publication_date DESC LIMIT 250");

        return cursor;
    }


    public Cursor querySections() {
        Cursor cursor = TEBApplication.getInstance().getContentResolver()
                .query(ECProvider.SECTION_TABLE_URI,
                        ProjectionMaps.sectionColumns(),
                        null,
                        null, null);
        return cursor;
    }

    /**
     * Queries the articles that have been recently fetched
     *
     * @return a cursor object
     */
    public Cursor queryRecentArticles(boolean featured) {
        // featured gives the 3 newest visible articles; otherwise up to 250.
        Cursor cursor = TEBApplication.getInstance().getContentResolver()
                .query(ECProvider.ARTICLE_TABLE_URI,
                        ProjectionMaps.articleColumns(),
                        "article_table.is_shown_to_toc=1",
                        null,
                        "publication_date" + ((featured) ?
                                " DESC LIMIT 3" : " DESC LIMIT 250"));
        return cursor;
    }

    /**
     * Get a list of stored {@link Advert}s
     *
     * @param resolver the content resolver to query
     * @return a List of {@link Advert} instances
     */
    public List<Advert> getAdverts(ContentResolver resolver) {
        List<Advert> adverts = new ArrayList<Advert>();
        Cursor cursor = resolver.query(
                Uri.parse(ECProvider.ADVERTISEMENT_URI + File.separator + "list_of_adverts"),
                ProjectionMaps
                        .advertisementColumns(), null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            String adId = cursor.getString(cursor.getColumnIndexOrThrow("ad_id"));
            String adModified = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_modified"));
            String adAdvertiser = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_advertiser"));
            String adCampaign = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_campaign"));
            boolean adRandomPosition = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_randompos")) == 1;
            boolean adPremiumPosition = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_premiumpos")) == 1;
            String adFixedPosition = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_fixedposition"));
            // Reading the same columns as toAdValues writes. The flags are turned back into
            // booleans by comparing to 1.
            String adSelfUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_self_url"));
            String adInteractiveUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_interactive_url"));
            int adcmId = cursor.getInt(cursor.getColumnIndexOrThrow("adcm_id"));
            String adLocalPath = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_local_path"));
            int adOrder = cursor.getInt(cursor.getColumnIndexOrThrow("ad_order"));
            boolean adDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_downloaded")) == TEBApplication.AD_DOWNLOADED;
            Advert ad = new Advert(adId, adModified, adAdvertiser, adCampaign, adRandomPosition,
                    adPremiumPosition,
                    "", adFixedPosition, adSelfUrl, adInteractiveUrl, adcmId, adLocalPath,
                    adOrder, adDownloaded);
            adverts.add(ad);
        }
        if (cursor != null) {
            cursor.close();
        }
        return adverts;
    }

    /**
     * Get a list of fixed-position {@link Advert}s for the given {@link AdSlot},
     * skipping those already cached by the application
     *
     * @param resolver the content resolver to query
     * @param adcm the {@link AdSlot} to query
     * @return a List of {@link Advert} instances
     */
    public List<Advert> getFixedPositionAdverts(ContentResolver resolver, AdSlot adcm) {
        List<Advert> adverts = null;
        Cursor cursor = resolver.query(Uri.parse(
                        ECProvider.ADVERTISEMENT_URI + File.separator + "fixedposition_adverts"),
                ProjectionMaps.advertisementColumns(),
                "advertisement_content_manifest._id" +
                        "=" + adcm.getIndex(), null, null);

        // The result list is created only when the query returns a cursor.
        if (cursor != null) {
            adverts = new ArrayList<Advert>();
        }

        while (cursor != null && cursor.moveToNext()) {
            String adId = cursor.getString(cursor.getColumnIndexOrThrow("ad_id"));
            String adModified = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_modified"));
            String adAdvertiser = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_advertiser"));
            String adCampaign = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_campaign"));
            boolean adRandomPosition = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_randompos")) == 1;
            boolean adPremiumPosition = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_premiumpos")) == 1;
            String adFixedPosition = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_fixedposition"));
            String adSelfUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_self_url"));
            String adInteractiveUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_interactive_url"));
            int adcmId = cursor.getInt(cursor.getColumnIndexOrThrow("adcm_id"));
            String adLocalPath = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_local_path"));
            int adOrder = cursor.getInt(cursor.getColumnIndexOrThrow("ad_order"));
            boolean adDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_downloaded")) == TEBApplication.AD_DOWNLOADED;
            Advert ad = new Advert(adId, adModified, adAdvertiser, adCampaign, adRandomPosition,
                    adPremiumPosition,
                    "", adFixedPosition, adSelfUrl, adInteractiveUrl, adcmId, adLocalPath,
                    adOrder, adDownloaded);

            // Adverts already in the application's cached items map, by containsKey, are left out
            // of the result.
            if (!TEBApplication.getInstance().getCachedItems().containsKey(ad))
                adverts.add(ad);

        }
        if (cursor != null) {
            cursor.close();
        }
        return adverts;
    }

    /**
     * Get a list of random-position {@link Advert}s for the given {@link AdSlot},
     * skipping those already cached by the application
     *
     * @param resolver the content resolver to query
     * @param adcm the {@link AdSlot} to query
     * @return a List of {@link Advert} instances
     */
    public List<Advert> getRandomAdverts(ContentResolver resolver, AdSlot adcm) {
        List<Advert> adverts = null;
        Cursor cursor = resolver.query(Uri.parse(
                        ECProvider.ADVERTISEMENT_URI + File.separator + "random_adverts"),
                ProjectionMaps.advertisementColumns(),
                "advertisement_content_manifest._id" +
                        "=" + adcm.getIndex(), null, " ad_order ASC");

        if (cursor != null) {
            adverts = new ArrayList<Advert>();
        }
        while (cursor != null && cursor.moveToNext()) {
            String adId = cursor.getString(cursor.getColumnIndexOrThrow("ad_id"));
            String adModified = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_modified"));
            String adAdvertiser = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_advertiser"));
            String adCampaign = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_campaign"));
            boolean adRandomPosition = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_randompos")) == 1;
            boolean adPremiumPosition = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_premiumpos")) == 1;
            String adFixedPosition = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_fixedposition"));
            String adSelfUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_self_url"));
            String adInteractiveUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_interactive_url"));
            int adcmId = cursor.getInt(cursor.getColumnIndexOrThrow("adcm_id"));
            String adLocalPath = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_local_path"));
            int adOrder = cursor.getInt(cursor.getColumnIndexOrThrow("ad_order"));
            boolean adDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_downloaded")) == TEBApplication.AD_DOWNLOADED;
            Advert ad = new Advert(adId, adModified, adAdvertiser, adCampaign, adRandomPosition,
                    adPremiumPosition,
                    "", adFixedPosition, adSelfUrl, adInteractiveUrl, adcmId, adLocalPath,
                    adOrder, adDownloaded);

            if (!TEBApplication.getInstance().getCachedItems().containsKey(ad))
                adverts.add(ad);

        }
        if (cursor != null) {
            cursor.close();
        }
        return adverts;
    }

    /**
     * Gets all the {@link LocalizedStrings} paragraphs belonging to a given
     * {@link Article}.
     *
     * @param resolver
     * @param articleId {@link Article#getFolder()}
     * @return a List of {@link LocalizedStrings} paragraphs
     */
    public List<LocalizedStrings> getParagraphs(ContentResolver resolver, String articleId) {
        List<LocalizedStrings> paragraphs = new ArrayList<LocalizedStrings>();
        Cursor cursor = resolver.query(ECProvider.PARAGRAPH_TABLE_URI, null,
                "article_id=? ",
                new String[] {articleId}, null);
        while (cursor.moveToNext()) {
            String paraImage = cursor.getString(cursor.getColumnIndexOrThrow(
                    "p_img_filename"));
            String paraImageCaption = cursor.getString(cursor.getColumnIndexOrThrow(
                    "p_img_captions"));
            String paraSubtitle =
                    cursor.getString(cursor.getColumnIndexOrThrow("p_subtitle"));
            String paraText = cursor.getString(cursor.getColumnIndexOrThrow("p_text"));
            // Only the text, image filename, caption and subtitle are stored per paragraph. The
            // other constructor fields are left null, and the article id comes from the argument.
            LocalizedStrings paraStrings = new LocalizedStrings(articleId, paraText,
                    null, null, null, null, paraImage, paraImageCaption, paraSubtitle);
            paragraphs.add(paraStrings);
        }
        cursor.close();
        return paragraphs;
    }

    /**
     * Get the filename of the first image in the {@link Article} paragraph
     * items.
     *
     * @param resolver
     * @param articleId {@link Article#getFolder()}
     * @return The filename of the first image in the paragraph series, or null
     *         if it could not be found.
     */
    public String getFirstImageFilename(ContentResolver resolver, String articleId) {
        String filename = null;
        StringBuilder where = new StringBuilder();
        where.append("article_id").append("=?");
        where.append(" AND ").append("p_img_filename").append(" IS NOT NULL");
        // Only paragraphs that have an image filename are considered. All matching rows share the
        // same article_id, so sorting by it does not choose a particular paragraph. LIMIT 1 keeps
        // a single row. A null cursor or no match returns null.
        final Cursor cursor = resolver.query(ECProvider.PARAGRAPH_TABLE_URI,
                null,
                where.toString(),
                new String[] {articleId},
                " ARTICLE_ID LIMIT 1");

        if (cursor != null && cursor.moveToFirst()) {
            filename = cursor.getString(cursor.getColumnIndexOrThrow("p_img_filename"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return filename;
    }

    /**
     * Get a list of related Articles.
     *
     * @param resolver
     * @param articleId {@link Article#getFolder()}
     * @return a {@link List} of {@link Article}s considered to be related to
     *         the passed Article ID.
     */
    public List<Article> getRelatedArticles(ContentResolver resolver, String articleId) {
        List<Article> articles = new ArrayList<Article>();
        // The "getting_related_articles" suffix selects a provider query keyed on article_id. The
        // same suffix is sent to both the article table and the related article table.
        final Cursor articleCursor = resolver.query(Uri.parse(
                ECProvider.ARTICLE_TABLE_URI + File.separator
                        + "getting_related_articles"), null,
                "article_id=?", new String[] {articleId},
                null);

        final Cursor relatedArticleCursor = resolver.query(Uri.parse(
                ECProvider.RELATED_ARTICLE_TABLE_URI + File.separator
                        + "getting_related_articles"), null,
                "article_id=?", new String[] {articleId},
                null);

        // Rows from the article table come first, then rows from the related article table. A
        // folder present in both appears twice.
        final MergeCursor cursor = new MergeCursor(new Cursor[] {
                articleCursor,
                relatedArticleCursor
        });

        while (cursor.moveToNext()) {
            final String articleTitles = cursor.getString(cursor.getColumnIndexOrThrow(
                    "article_titles"));
            final String fTitles = cursor.getString(cursor.getColumnIndexOrThrow(
                    "f_titles"));
            final String filePath = cursor.getString(cursor.getColumnIndexOrThrow(
                    "load_image_filename"));
            final String articleRubric = cursor.getString(cursor.getColumnIndexOrThrow(
                    "rubrics"));
            final String articleBundleId = cursor.getString(cursor.getColumnIndexOrThrow(
                    "bundle_id"));
            final Calendar articlePublicationDate = Calendar.getInstance();
            articlePublicationDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "publication_date")));
            final Calendar articleLastModifiedDate = Calendar.getInstance();
            articleLastModifiedDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "last_modified_date")));
            final boolean articleIsRead = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "is_read")) == 1;
            final boolean articleIsPublicFlag = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "is_public")) == 1;
            final boolean articleNew = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "article_new")) == 1;
            final boolean adsDisabled = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ads_disabled")) == 1;
            final int articleOrder = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "article_order"));
            final String sectionId = cursor.getString(cursor.getColumnIndexOrThrow(
                    "section_id"));
            final String articleFolder = cursor.getString(cursor.getColumnIndexOrThrow(
                    "article_folder"));
            final String articleShortlink = cursor.getString(cursor.getColumnIndexOrThrow(
                    "shortlinks"));
            final boolean featured = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "is_featured")) == 1;

            final String imgName = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
            final String audioFilenameName = cursor.getString(cursor.getColumnIndexOrThrow("audio_file_path"));
            final int audioDownloadStatus = cursor.getInt(cursor.getColumnIndex("audio_download_status"));
            final long audioPlayDate = cursor.getLong(cursor.getColumnIndex("audio_last_open_date"));

            final boolean hasVideo = cursor.getInt(cursor.getColumnIndexOrThrow("has_video")) == 1;
            final String videoPath = cursor.getString(cursor.getColumnIndexOrThrow("video_path"));

            final Article article = new Article(
                    articleFolder,
                    sectionId,
                    articleBundleId,
                    articleShortlink,
                    articleTitles,
                    fTitles,
                    articlePublicationDate,
                    articleIsPublicFlag,
                    articleRubric,
                    imgName,
                    articleIsRead,
                    articleLastModifiedDate,
                    adsDisabled,
                    featured,
                    articleOrder,
                    videoPath,
                    hasVideo,
                    filePath, audioFilenameName, audioDownloadStatus, audioPlayDate, articleNew, "");

            articles.add(article);
        }
        // Closing the MergeCursor closes both cursors it wraps.
        cursor.close();

        if (articleCursor != null) {
            articleCursor.close();
        }

        if (relatedArticleCursor != null) {
            relatedArticleCursor.close();
        }

        return articles;
    }

    /**
     * Get all {@link Highlight} for all {@link Article}s in the database
     *
     * @param resolver the content resolver to query
     * @return a List of {@link Highlight} instances
     */
    public List<Highlight> getAllHighlights(ContentResolver resolver) {
        List<Highlight> highlights = new ArrayList<>();

        final Cursor cursor = resolver.query(ECProvider.TEXT_HIGHLIGHT_TABLE_URI, null,
                null, null, "highlight_date_time DESC");
        while (cursor.moveToNext()) {
            // The row _id is kept on the Highlight so that deleteHighlight can select the exact
            // row later.
            int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            final int startIndex = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "selection_start"));
            final int endIndex =
                    cursor.getInt(cursor.getColumnIndexOrThrow("selection_end"));
            final String color =
                    cursor.getString(cursor.getColumnIndexOrThrow("color"));
            final String highlightId = cursor.getString(cursor.getColumnIndexOrThrow(
                    "highlight_id"));
            final String paragraphPosition = cursor.getString(cursor.getColumnIndexOrThrow(
                    "paragraph_position"));
            final String text = cursor.getString(cursor.getColumnIndexOrThrow(
                    "selected_text"));
            final int lang = cursor.getInt(cursor.getColumnIndexOrThrow("language"));
            final String articleId = cursor.getString(cursor.getColumnIndexOrThrow(
                    "article_id"));
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "highlight_date_time")));

            final Highlight highlight = new Highlight(startIndex, endIndex, color,
                    articleId, highlightId, _id, paragraphPosition, lang, text, date);
            highlights.add(highlight);
        }
        cursor.close();
        return highlights;
    }

    /**
     * Queue an {@link AdSlot} for insertion into the database.
     *
     * @param adSlot the {@link AdSlot} to queue.
     */
    public void insertAdcm(final AdSlot adSlot) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ECProvider.ADVERTISEMENT_CONTENT_MANIFEST_URI);
        builder.withValues(toAdcmValues(adSlot));
        pendingOperations.add(builder.build());
    }

    /**
     * Get a list of {@link Highlight} items matching the given where clause
     *
     * @param resolver the content resolver to query
     * @param where a condition
     * @return a List of {@link Highlight} instances matching the condition
     */
    public ArrayList<Highlight> getHighlightsWhere(ContentResolver resolver, String where) {
        ArrayList<Highlight> highlights = new ArrayList<>();

        // The where text is passed through as given, with no bound arguments. The caller writes
        // the whole condition.
        final Cursor cursor = resolver.query(ECProvider.TEXT_HIGHLIGHT_TABLE_URI, null,
                where, null, "highlight_date_time DESC");
        while (cursor.moveToNext()) {
            int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            final int startIndex = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "selection_start"));
            final int endIndex =
                    cursor.getInt(cursor.getColumnIndexOrThrow("selection_end"));
            final String color =
                    cursor.getString(cursor.getColumnIndexOrThrow("color"));
            final String text = cursor.getString(cursor.getColumnIndexOrThrow(
                    "selected_text"));
            final String highlightId = cursor.getString(cursor.getColumnIndexOrThrow(
                    "highlight_id"));
            final String articleId = cursor.getString(cursor.getColumnIndexOrThrow(
                    "article_id"));
            final String paragraphPosition = cursor.getString(cursor.getColumnIndexOrThrow(
                    "paragraph_position"));
            final int lang = cursor.getInt(cursor.getColumnIndexOrThrow("language"));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(
                    cursor.getColumnIndexOrThrow("highlight_date_time")));
            final Highlight highlight = new Highlight(startIndex, endIndex, color,
                    articleId, highlightId, _id, paragraphPosition, lang, text, date);

            highlights.add(highlight);
        }
        cursor.close();
        return highlights;
    }

    /**
     * Queue an {@link Advert} for insertion into the database.
     *
     * @param ad the {@link Advert} to queue.
     */
    public void insertAd(final Advert ad) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ECProvider.ADVERTISEMENT_URI);
        builder.withValues(toAdValues(ad));
        pendingOperations.add(builder.build());
    }

    /**
     * Get a list of {@link Highlight}s for the given article paragraph
     *
     * @param resolver the content resolver to query
     * @param articleId the {@link Article#getFolder()} to query
     * @param paragraph the paragraph position to query
     * @param language the language to query
     * @return a List of {@link Highlight} instances
     */
    public List<Highlight> getHighlightsForParagraph(ContentResolver resolver,
            String articleId, String paragraph, int language) {
        final List<Highlight> highlights = new ArrayList<>();
        // The article id and paragraph are bound. The language int is quoted into the text, and
        // the built Highlight takes paragraph and language from the arguments rather than the row.
        final Cursor cursor = resolver.query(ECProvider.TEXT_HIGHLIGHT_TABLE_URI, null,
                "article_id=?" +
                        " AND paragraph_position=?" +
                        " AND language='" + language + "' ",
                new String[] {articleId, paragraph}, null);
        while (cursor.moveToNext()) {
            int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            final int startIndex = cursor.getInt(cursor
                    .getColumnIndexOrThrow("selection_start"));
            final int endIndex = cursor.getInt(cursor
                    .getColumnIndexOrThrow("selection_end"));
            final String color = cursor.getString(cursor
                    .getColumnIndexOrThrow("color"));
            final String text = cursor.getString(cursor
                    .getColumnIndexOrThrow("selected_text"));
            final String highlightId = cursor.getString(cursor
                    .getColumnIndexOrThrow("highlight_id"));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(cursor
                    .getColumnIndexOrThrow("highlight_date_time")));
            final Highlight highlight = new Highlight(startIndex, endIndex, color,
                    articleId, highlightId, _id, paragraph, language, text, date);

            highlights.add(highlight);
        }
        cursor.close();
        return highlights;
    }

    /**
     * Queue a List of {@link Advert}s for insertion into the database.
     *
     * @param ads the {@link Advert}s to queue.
     */
    public void insertAds(List<Advert> ads) {
        // Each advert is queued separately, in list order.
        for (Advert ad : ads) {
            insertAd(ad);
        }
    }

    /**
     * Queue an {@link Article} for insertion into the database.
     *
     * @param article the {@link Article} to queue.
     */
    public void insertArticle(Article article) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ECProvider.ARTICLE_TABLE_URI);
        builder.withValues(toArticleValues(article, false));
        pendingOperations.add(builder.build());
    }

    /**
     * Get an {@link AdSlot} for the given access type.
     *
     * @param resolver the content resolver to query
     * @param ads boolean flag to indicate that the ads should be added
     * @param subscribed selects which of the two access types is looked up
     * @return a {@link AdSlot} instance matching the access type
     */
    public AdSlot getAdcm(ContentResolver resolver, boolean ads, boolean subscribed) {
        AdSlot adcm = null;
        // subscribed picks DAY_MODE_ACCESS, otherwise NIGHT_MODE_ACCESS. The value is quoted directly
        // into the selection, and only the first matching row is used.
        String accessType = subscribed ?
                TEBApplication.DAY_MODE_ACCESS :
                TEBApplication.NIGHT_MODE_ACCESS;
        final Cursor cursor = resolver.query(ECProvider.ADVERTISEMENT_CONTENT_MANIFEST_URI, null,
                "adcm_access='" + accessType + "'",
                null, null);
        if (cursor.moveToFirst()) {
            int adcmId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String adcmAccess =
                    cursor.getString(cursor.getColumnIndexOrThrow("adcm_access"));
            int adcmFrequency = cursor.getInt(
                    cursor.getColumnIndexOrThrow("adcm_frequency"));
            adcm = new AdSlot(adcmId, adcmAccess, adcmFrequency, null, null, null);
        }
        cursor.close();
        // The ads are loaded only once a slot was found, because both advert queries select on the
        // slot's _id. Random-position adverts become the ads, and fixed-position adverts become
        // the queue.
        if (ads && adcm != null) {
            adcm.setAds(getRandomAdverts(resolver, adcm));
            adcm.setAdQueue(getFixedPositionAdverts(resolver, adcm));
        }
        return adcm;
    }

    /**
     * Queue a downloaded {@link Article} for insertion into the database.
     *
     * @param article the {@link Article} to queue.
     */
    public void insertDownloadedArticle(Article article) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ECProvider.RELATED_ARTICLE_TABLE_URI);
        // Writes into the related article table, without the is_shown_to_toc column.
        builder.withValues(toArticleValues(article, true));
        pendingOperations.add(builder.build());
    }

    /**
     * Get an {@link Advert} by its ID and content manifest ID.
     *
     * @param resolver the content resolver to query
     * @return the matching {@link Advert}, or null
     */
    public Advert getAdByIdAndCm(ContentResolver resolver, String id, int adcmId) {
        Advert ad = null;
        final Cursor cursor = resolver.query(ECProvider.ADVERTISEMENT_URI, null,
                "ad_id=?" +
                        " AND adcm_id=" + adcmId, new String[] {id}, null);
        if (cursor.moveToFirst()) {
            String adModified = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_modified"));
            String adAdvertiser = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_advertiser"));
            String adCampaign = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_campaign"));
            boolean adRandomPosition = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_randompos")) == 1;
            boolean adPremiumPosition = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_premiumpos")) == 1;
            String adFixedPosition = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_fixedposition"));
            String adSelfUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_self_url"));
            String adInteractiveUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_interactive_url"));
            String adLocalPath = cursor.getString(cursor.getColumnIndexOrThrow(
                    "ad_local_path"));
            int adOrder = cursor.getInt(cursor.getColumnIndexOrThrow("ad_order"));
            boolean adDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ad_downloaded")) == TEBApplication.AD_DOWNLOADED;
            // adcmId is taken from the argument, since the row was selected on it.
            ad = new Advert(id, adModified, adAdvertiser, adCampaign, adRandomPosition,
                    adPremiumPosition,
                    "", adFixedPosition, adSelfUrl, adInteractiveUrl, adcmId, adLocalPath,
                    adOrder, adDownloaded);
        }
        cursor.close();
        return ad;
    }

    /**
     * Queue an {@link Article}'s related downloaded articles for insertion into
     * the database.
     *
     * @param articleFolder the {@link Article#getFolder()}
     * @param relatedArticleFolder
     */
    public void insertRelatedArticle(String articleFolder, String relatedArticleFolder) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ECProvider.ARTICLES_RELATIONSHIP_URI);
        // Adds a row to the relationship table only. The related article itself is stored
        // separately through insertDownloadedArticle.
        builder.withValues(toRelatedArticleValues(articleFolder, relatedArticleFolder));
        pendingOperations.add(builder.build());
    }

    /**
     * Get an {@link Article} by its _ID, or Article ID.
     *
     * @param resolver the content resolver to query
     * @param id the value of the id
     * @param isFolder whether the id is the folder ID.
     * @return the {@link Article} instance that matches the foreign key _id or
     *         Article id.
     */
    public Article getArticle(ContentResolver resolver, String id, boolean isFolder) {
        Article article = null;
        final Cursor cursor;
        if (isFolder) {
            cursor = resolver.query(ECProvider.ARTICLE_TABLE_URI, null,
                    "article_folder=?",
                    new String[] {id}, null);
        } else {
            // Here the id must be a decimal row id. Long.valueOf throws NumberFormatException for
            // anything else, and the query is then never made.
            cursor = resolver.query(ContentUris.withAppendedId(ECProvider.ARTICLE_TABLE_URI,
                    Long.valueOf(id).longValue()), null, null, null, null);
        }
        if (cursor.moveToFirst()) {
            String articleTitle = cursor.getString(cursor.getColumnIndexOrThrow(
                    "article_titles"));
            String articleTitles = cursor.getString(cursor.getColumnIndexOrThrow(
                    "f_titles"));
            String articleImage = cursor.getString(cursor.getColumnIndexOrThrow(
                    "load_image_filename"));
            String articleRubric =
                    cursor.getString(cursor.getColumnIndexOrThrow("rubrics"));
            String articleBundleId =
                    cursor.getString(cursor.getColumnIndexOrThrow("bundle_id"));
            Calendar articlePublicationDate = Calendar.getInstance();
            articlePublicationDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "publication_date")));
            Calendar articleLastModifiedDate = Calendar.getInstance();
            articleLastModifiedDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "last_modified_date")));
            boolean articleIsRead = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "is_read")) == 1;
            boolean articleIsPublicFlag = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "is_public")) == 1;
            boolean articleNew = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "article_new")) == 1;
            boolean adsDisabled = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ads_disabled")) == 1;
            boolean isShownToToc = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "is_shown_to_toc")) == 1;
            int isSyncedState = cursor.getInt(cursor.getColumnIndexOrThrow("isSynced"));
            int articleOrder =
                    cursor.getInt(cursor.getColumnIndexOrThrow("article_order"));
            String sectionId =
                    cursor.getString(cursor.getColumnIndexOrThrow("section_id"));
            // When looking up by folder, the argument already is the folder, so the column is not
            // read.
            String article_folder = (isFolder) ?
                    id :
                    cursor.getString(cursor.getColumnIndexOrThrow("article_folder"));
            String articleShortlink =
                    cursor.getString(cursor.getColumnIndexOrThrow("shortlinks"));
            boolean featured = cursor.getInt(
                    cursor.getColumnIndexOrThrow("is_featured")) == 1;

            String imgName = cursor.getString(
                    cursor.getColumnIndexOrThrow("file_path"));
            final String audioFilenameName = cursor.getString(cursor.getColumnIndexOrThrow("audio_file_path"));
            final int audioDownloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("audio_download_status"));
            final long audioPlayDate = cursor.getLong(cursor.getColumnIndexOrThrow("audio_last_open_date"));

            boolean hasVideo = cursor.getInt(cursor.getColumnIndexOrThrow("has_video")) == 1;
            String videoPath = cursor.getString(cursor.getColumnIndexOrThrow("video_path"));


            article = new Article(article_folder, sectionId, articleBundleId, articleShortlink,
                    articleTitle, articleTitles, articlePublicationDate, articleIsPublicFlag,
                    articleRubric, imgName, articleIsRead, articleLastModifiedDate,
                    adsDisabled, featured, articleOrder, videoPath, hasVideo,
                    articleImage, audioFilenameName, audioDownloadStatus, audioPlayDate, articleNew, "");
            // Visibility and position are restored only for rows from the article table.
            // getDownloadedArticle leaves both at the Article defaults.
            article.setVisible(isShownToToc);
            article.setPosition(isSyncedState);

        }
        cursor.close();
        return article;
    }

    /**
     * Queue an {@link Idiom} for insertion into the database.
     *
     * @param idiom the {@link Idiom} to queue.
     */
    public void insertIdiom(Idiom idiom) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ECProvider.IDIOMS_TABLE_URI);
        builder.withValues(toIdiomValues(idiom));
        pendingOperations.add(builder.build());
    }

    /**
     * Get a downloaded {@link Article} by its _ID, or Article ID.
     *
     * @param resolver the content resolver to query
     * @param id the value of the id
     * @param isFolder whether the id is the folder ID.
     * @return the {@link Article} instance that matches the foreign key _id or
     *         Article id.
     */
    public Article getDownloadedArticle(ContentResolver resolver, String id, boolean isFolder) {
        Article article = null;
        final Cursor cursor;
        // Same lookup as getArticle, but against the related article table.
        if (isFolder) {
            cursor = resolver.query(ECProvider.RELATED_ARTICLE_TABLE_URI, null,
                    "article_folder=?",
                    new String[] {id}, null);
        } else {
            cursor = resolver.query(ContentUris.withAppendedId(ECProvider.RELATED_ARTICLE_TABLE_URI,
                    Long.valueOf(id).longValue()), null, null, null, null);
        }
        if (cursor.moveToFirst()) {
            String articleTitle = cursor.getString(cursor.getColumnIndexOrThrow(
                    "article_titles"));
            String articleTitles = cursor.getString(cursor.getColumnIndexOrThrow(
                    "f_titles"));
            String articleImage = cursor.getString(cursor.getColumnIndexOrThrow(
                    "load_image_filename"));
            String articleRubric =
                    cursor.getString(cursor.getColumnIndexOrThrow("rubrics"));
            String articleBundleId =
                    cursor.getString(cursor.getColumnIndexOrThrow("bundle_id"));
            Calendar articlePublicationDate = Calendar.getInstance();
            articlePublicationDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "publication_date")));
            Calendar articleLastModifiedDate = Calendar.getInstance();
            articleLastModifiedDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "last_modified_date")));
            boolean articleIsRead = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "is_read")) == 1;
            boolean articleIsPublicFlag = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "is_public")) == 1;
            boolean articleNew = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "article_new")) == 1;
            boolean adsDisabled = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "ads_disabled")) == 1;
            int articleOrder =
                    cursor.getInt(cursor.getColumnIndexOrThrow("article_order"));
            String sectionId =
                    cursor.getString(cursor.getColumnIndexOrThrow("section_id"));
            String article_folder = (isFolder) ?
                    id :
                    cursor.getString(cursor.getColumnIndexOrThrow("article_folder"));

            String articleShortlink =
                    cursor.getString(cursor.getColumnIndexOrThrow("shortlinks"));
            boolean featured = cursor.getInt(
                    cursor.getColumnIndexOrThrow("is_featured")) == 1;

            String imgName = cursor.getString(
                    cursor.getColumnIndexOrThrow("file_path"));

            final String audioFilenameName = cursor.getString(cursor.getColumnIndexOrThrow("audio_file_path"));
            final int audioDownloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("audio_download_status"));
            final long audioPlayDate = cursor.getLong(cursor.getColumnIndexOrThrow("audio_last_open_date"));

            boolean hasVideo = cursor.getInt(cursor.getColumnIndexOrThrow("has_video")) == 1;
            String videoPath = cursor.getString(cursor.getColumnIndexOrThrow("video_path"));


            article = new Article(article_folder, sectionId, articleBundleId, articleShortlink,
                    articleTitle, articleTitles, articlePublicationDate, articleIsPublicFlag,
                    articleRubric, imgName, articleIsRead, articleLastModifiedDate,
                    adsDisabled, featured, articleOrder, videoPath, hasVideo,
                    articleImage, audioFilenameName, audioDownloadStatus, audioPlayDate, articleNew, "");
        }
        cursor.close();
        return article;
    }

    /**
     * Queue a {@link LocalizedStrings} for insertion into the database.
     *
     * @param paragraph the {@link LocalizedStrings} to queue.
     */
    public void insertParagraph(LocalizedStrings paragraph) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ECProvider.PARAGRAPH_TABLE_URI);
        builder.withValues(toParagraphValues(paragraph));
        pendingOperations.add(builder.build());
    }

    /**
     * Queue a {@link Rubric} for insertion into the database.
     *
     * @param section the {@link Rubric} to queue.
     */
    public void insertSection(Rubric section) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ECProvider.SECTION_TABLE_URI);
        builder.withValues(toSectionValues(section));
        pendingOperations.add(builder.build());
    }

    /**
     * Test whether the database has any {@link Article}s.
     *
     * @param resolver the content resolver to query
     * @return a boolean value whether the article table is empty
     */
    public boolean isArticleTableEmpty(ContentResolver resolver) {
        int count = 0;
        final Cursor cursor = resolver.query(ECProvider.ARTICLE_TABLE_URI, null, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        // A null cursor counts as an empty table.
        return count == 0;
    }

    /**
     * Queue a {@link Highlight} for insertion into the database.
     *
     * @param highlight the {@link Highlight} to queue.
     */
    public void insertHighlight(Highlight highlight) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ECProvider.TEXT_HIGHLIGHT_TABLE_URI);
        builder.withValues(toHighlightValues(highlight));
        pendingOperations.add(builder.build());
    }

    /**
     * Get an {@link Idiom} by its idiom ID and Article ID.
     *
     * @param resolver the content resolver to query
     * @param idiomId the ID of the idiom
     * @param articleId the ID of the Article to which the idiom belongs
     * @return the {@link Idiom} instance that matches both IDs, or null.
     */
    public Idiom getIdiom(ContentResolver resolver, String idiomId, String articleId) {
        Idiom idiom = null;
        final Cursor cursor = resolver.query(ECProvider.IDIOMS_TABLE_URI, null,
                "idiom_id=? AND "
                        + "art_id=?",
                new String[] {idiomId, articleId}, null);

        if (cursor.moveToFirst()) {
            String idiomTranslation =
                    cursor.getString(cursor.getColumnIndexOrThrow("translation"));
            String idiomExplanation =
                    cursor.getString(cursor.getColumnIndexOrThrow("explanation"));
            // The article and idiom ids come from the arguments; only the translation and
            // explanation are read from the row.
            idiom = new Idiom(articleId, idiomId, idiomTranslation, idiomExplanation);
        }
        cursor.close();
        return idiom;
    }

    /**
     * Queue a {@link User} for insertion into the database.
     *
     * @param user the {@link User} to queue.
     */
    public void insertUser(User user) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ECProvider.USER_TABLE_URI);
        builder.withValues(toUserValues(user));
        pendingOperations.add(builder.build());
    }

    /**
     * Get a {@link Rubric} by its _ID, or uuid.
     *
     * @param resolver the content resolver to query
     * @param uuid the ID of the section
     * @param modify whether the id corresponds to the section's uuid
     * @return the {@link Rubric} instance that matches the foreign key
     */
    public Rubric getSection(ContentResolver resolver, String uuid, boolean modify) {
        Cursor cursor;
        Rubric section = null;
        if (modify) {
            cursor = resolver.query(ECProvider.SECTION_TABLE_URI, null,
                    "uuid=?", new String[] {uuid}, null);
        } else {
            // Here the argument is a decimal row id. Long.valueOf throws NumberFormatException
            // otherwise.
            cursor = resolver.query(ContentUris.withAppendedId(ECProvider.SECTION_TABLE_URI,
                    Long.valueOf(uuid).longValue()), null, null, null, null);
        }
        if (cursor.moveToFirst()) {
            String sectionTitle =
                    cursor.getString(cursor.getColumnIndexOrThrow("titles"));
            String sectionColor =
                    cursor.getString(cursor.getColumnIndexOrThrow("section_color"));
            int sectionOrder =
                    cursor.getInt(cursor.getColumnIndexOrThrow("section_order"));

            // The returned Rubric carries the uuid argument. When modify is false, that argument
            // is the row id string rather than the stored uuid column.
            section = new Rubric(uuid, sectionTitle, sectionColor, sectionOrder);
        }
        cursor.close();
        return section;
    }

    /**
     * Saves an {@link Article} to the database.
     *
     * @param resolver the content resolver to query
     * @param article the {@link Article} to save
     */
    public void saveArticle(ContentResolver resolver, Article article) {
        // The existence check reads only rows that have already been applied. If an insert for the
        // same folder is queued and not yet applied, the check still finds nothing and queues a
        // second insert. Callers that save the same article twice before applyPendingOperations
        // end up with two inserts.
        if (getArticle(resolver, article.getFolder(), true) == null) {
            insertArticle(article);
        } else {
            updateArticle(article);
        }
    }

    /**
     * Get an {@link User} by its _ID, or User ID.
     *
     * @param resolver the content resolver to query
     * @param id the value of the id
     * @param modify whether the id is the User ID.
     * @return the {@link User} instance that matches the foreign key _id or
     *         User id.
     */
    public User getUser(ContentResolver resolver, String id, boolean modify) {
        User user = null;
        final Cursor cursor;
        if (modify) {
            cursor = resolver.query(ECProvider.USER_TABLE_URI, null,
                    "user_id=?", new String[] {id}, null);
        } else {
            // Here the argument is a decimal row id. Long.valueOf throws NumberFormatException
            // otherwise.
            cursor = resolver.query(ContentUris.withAppendedId(ECProvider.USER_TABLE_URI,
                    Long.valueOf(id).longValue()), null, null, null, null);
        }
        if (cursor.moveToFirst()) {
            String firstName = cursor.getString(cursor.getColumnIndexOrThrow("f_name"));
            String lastName = cursor.getString(cursor.getColumnIndexOrThrow("l_name"));
            String email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
            String facebookId =
                    cursor.getString(cursor.getColumnIndexOrThrow("facebook_id"));
            String profilePicture =
                    cursor.getString(cursor.getColumnIndexOrThrow("picture_profile"));
            String birthday =
                    cursor.getString(cursor.getColumnIndexOrThrow("birthday"));
            String location =
                    cursor.getString(cursor.getColumnIndexOrThrow("location"));
            String gender =
                    cursor.getString(cursor.getColumnIndexOrThrow("gender"));
            String redirectUri =
                    cursor.getString(cursor.getColumnIndexOrThrow("redirect_uri"));
            Calendar createdAt = Calendar.getInstance();
            createdAt.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "created_at")));
            // When looking up by user id the argument is reused; by row id, the stored user_id is
            // read.
            String userId =
                    (modify) ?
                            id :
                            cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            user = new User(firstName, lastName, email, facebookId, profilePicture, birthday,
                    location, gender, userId, redirectUri, createdAt);
        }
        cursor.close();
        return user;
    }

    /**
     * Saves an {@link Idiom} to the database.
     *
     * @param resolver the content resolver to query
     * @param idiom the {@link Idiom} to save
     */
    public void saveIdiom(ContentResolver resolver, Idiom idiom) {
        // The lookup uses both idiom_id and art_id, as does the queued update in updateIdiom.
        // As with saveArticle, an insert queued earlier for the same pair is
        // not seen by this check.
        if (getIdiom(resolver, idiom.getIdiomId(), idiom.getArtId()) == null) {
            insertIdiom(idiom);
        } else {
            updateIdiom(idiom);
        }
    }

    /**
     * Get an {@link User} by its Email
     *
     * @param resolver the content resolver to query
     * @param email User's email
     * @return the {@link User} instance that matches the email
     */
    public User getUserByEmail(ContentResolver resolver, String email) {
        User user = null;
        final Cursor cursor = resolver.query(ECProvider.USER_TABLE_URI, null,
                "email=?", new String[] {email}, null);

        if (cursor.moveToFirst()) {
            String firstName = cursor.getString(cursor.getColumnIndexOrThrow("f_name"));
            String lastName = cursor.getString(cursor.getColumnIndexOrThrow("l_name"));
            String facebookId =
                    cursor.getString(cursor.getColumnIndexOrThrow("facebook_id"));
            String profilePicture =
                    cursor.getString(cursor.getColumnIndexOrThrow("picture_profile"));
            String birthday =
                    cursor.getString(cursor.getColumnIndexOrThrow("birthday"));
            String location =
                    cursor.getString(cursor.getColumnIndexOrThrow("location"));
            String gender =
                    cursor.getString(cursor.getColumnIndexOrThrow("gender"));
            String redirectUri =
                    cursor.getString(cursor.getColumnIndexOrThrow("redirect_uri"));
            Calendar createdAt = Calendar.getInstance();
            createdAt.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "created_at")));
            // The email comes from the argument. All other fields, including user_id, come from
            // the first matching row.
            String userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            user = new User(firstName, lastName, email, facebookId, profilePicture, birthday,
                    location, gender, userId, redirectUri, createdAt);
        }
        cursor.close();
        return user;
    }

    /**
     * Saves a List of {@link Idiom}s to the database.
     *
     * @param resolver the content resolver to query
     * @param idioms the List of {@link Idiom}s to save
     */
    public void saveIdioms(ContentResolver resolver, List<Idiom> idioms) {
        // Each idiom is checked against applied rows only, so two entries with the same ids in one
        // list both queue an insert.
        for (Idiom idiom : idioms) {
            saveIdiom(resolver, idiom);
        }
    }

    /**
     * Queue an {@link Advert} update in the queue.
     *
     * @param ad the {@link Advert} to be updated
     */
    public void updateAd(final Advert ad) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ECProvider.ADVERTISEMENT_URI);
        // The content manifest id is written into the SQL text and the ad id is bound, so only the
        // ad within that slot is updated.
        builder.withSelection(
                "ad_id = ?" + " AND " +
                        "adcm_id = " + ad.getAdcmId(), new String[] {ad.getAdId()});
        builder.withValues(toAdValues(ad));
        pendingOperations.add(builder.build());
    }

    /**
     * Removes all {@link LocalizedStrings} related to a given article ID; then
     * queues a List of {@link LocalizedStrings} for insertion into the
     * database.
     *
     * @param paragraphs a List of {@link LocalizedStrings} paragraphs
     */
    public void replaceParagraphs(List<LocalizedStrings> paragraphs) {
        // Clear the old paragraphs in line
        deleteParagraphs(paragraphs.get(0).getId());

        // Insert new paragraphs in line
        for (LocalizedStrings paragraph : paragraphs) {
            // These inserts are queued after the delete queued above, so when the batch runs in
            // order the old rows are removed first and the new ones survive. Every paragraph is
            // assumed to share the article id of the first one, because only that id is cleared.
            // An empty list throws IndexOutOfBoundsException at get(0) before anything is queued.
            insertParagraph(paragraph);
        }
    }

    /**
     * Queue an {@link Article} update in the queue.
     *
     * @param article the {@link Article} to be updated
     */
    public void updateArticle(Article article) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ECProvider.ARTICLE_TABLE_URI);
        // Rows are matched by folder. The row keeps its is_shown_to_toc value from these values,
        // since this is not the related table.
        builder.withSelection(
                "article_folder = ?", new String[] {article.getFolder()});
        builder.withValues(toArticleValues(article, false));
        pendingOperations.add(builder.build());
    }

    /**
     * Saves an {@link User}.
     *
     * @param resolver the content resolver to query
     * @param user the {@link User} to save
     */
    public void saveUser(ContentResolver resolver, User user) {
        // As with saveArticle, the check sees only applied rows, not a queued insert for the same
        // user id.
        if (getUser(resolver, user.getId(), true) == null) {
            insertUser(user);
        } else {
            updateUser(user);
        }
    }

    /**
     * Update a given value.
     *
     * @param article
     * @param articleDownloadStatus - 0: not downloaded (i.e. saveable) 1: now
     *            downloading 2: downloaded
     * @param removePendingTask - remove the Task from the list?
     */
    public void markAudioDownloaded(Article article, int articleDownloadStatus,
            boolean removePendingTask) {
        // The status is first set on the passed object, then written to the database at once. By
        // the parameter description, 0 means not downloaded, 1 downloading and 2 downloaded.
        // deleteExpiredAudio looks for 2 and resetAudioDownloadingState looks for 1. Any
        // exception, including one from the write, is logged and swallowed.
        try {
            article.setAudioDownloadStatus(articleDownloadStatus);
            updateAudioDownloadStatus(article);
            // The running task is removed only when the caller asks for it and a task is
            // registered for this folder.
            if ((TEBApplication.getInstance().getRunningTask(article.getFolder()) != null) &&
                    removePendingTask) {
                TEBApplication.getInstance().removeRunningTask(article.getFolder());
            }
        } catch (Exception e) {
            Timber.d("Error saving an Article as a downloaded audio: " + e.toString());
        }
    }

    /**
     * Deletes an {@link Article} from the database.
     *
     * @param folder1 not used.
     * @param folder2 the Folder of the {@link Article} to delete.
     */
    public void deleteArticle(String folder1, String folder2) {
        // Only folder2 is used in the selection.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(ECProvider.ARTICLE_TABLE_URI);
        builder.withSelection("article_folder = ?", new String[] {folder2});
        pendingOperations.add(builder.build());
    }

    /**
     * Updates an {@link Idiom} in the database.
     *
     * @param idiom the updated {@link Idiom} to be persisted.
     */
    public void updateIdiom(Idiom idiom) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ECProvider.IDIOMS_TABLE_URI);
        // The selection matches on idiom_id and art_id, so only this article's idiom receives
        // these values.
        builder.withSelection(
                "idiom_id = ? AND art_id = ?", new String[] {idiom.getIdiomId(), idiom.getArtId()});
        builder.withValues(toIdiomValues(idiom));
        pendingOperations.add(builder.build());
    }

    /**
     * Deletes a downloaded {@link Article} from the database.
     *
     * @param folder the Folder of the downloaded Article to delete.
     */
    public void deleteDownloadedArticle(String folder) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(ECProvider.RELATED_ARTICLE_TABLE_URI);
        builder.withSelection("article_folder = ?", new String[] {folder});
        pendingOperations.add(builder.build());
    }

    /**
     * Updates a {@link Rubric}.
     *
     * @param section the updated {@link Rubric} to persist.
     */
    public void updateSection(Rubric section) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ECProvider.SECTION_TABLE_URI);
        // Rows are matched by uuid, so the uuid itself is written back unchanged.
        builder.withSelection("uuid = ?", new String[] {section.getUuid()});
        builder.withValues(toSectionValues(section));
        pendingOperations.add(builder.build());
    }

    /**
     * Removes all {@link Article}s related to an Article ID.
     *
     * @param articleFolder the ID of the {@link Article}'s folder.
     */
    public void deleteRelatedArticles(String articleFolder) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(ECProvider.ARTICLES_RELATIONSHIP_URI);
        builder.withSelection("article_id = ?",
                new String[] {articleFolder});
        pendingOperations.add(builder.build());
    }

    /**
     * Check whenever Audio files are expired then delete and update the Article's audio status
     * Do not delete the bookmarked articles' audio files
     */
    public void deleteExpiredAudio(){
        ArrayList<String> bookmarks = null;
        // A null result leaves bookmarks null, which isNotBookmarked treats as no bookmarks.
        if(AppUtils.parseJsonStringArray(AppPreferences.getService().getString("bookmarks")) != null) {
            bookmarks = AppUtils.parseJsonStringArray(AppPreferences.getService().getString("bookmarks"));
        }
        // The key "AudioDelete" holds a day count. The default of -1 means no expiry is
        // configured, and the method then does nothing.
        int days = AppPreferences.getPreferences().getInt("AudioDelete", -1);
        if (days != -1) {
            // Selects downloaded audio (status 2) whose last open time is older than the
            // configured number of days. The current time is taken once, when the selection string
            // is built. For example, days = 7 gives TimeUnit.DAYS.toMillis(7) = 604800000. A row
            // last opened 8 days ago has a difference of about 691200000, which exceeds that, so
            // it is selected. Both numbers are inlined into the SQL text.
            Cursor itemsExpiredToDelete = TEBApplication.getInstance().getContentResolver()
                    .query(ECProvider.ARTICLE_TABLE_URI,null,
                            "audio_download_status='2'" + " AND ("
                                    + (System.currentTimeMillis()) + " - audio_last_open_date > " + (TimeUnit.DAYS.toMillis(days)) + ")",
                            null, null);
            if (itemsExpiredToDelete != null && itemsExpiredToDelete.getCount() > 0) {
                while (itemsExpiredToDelete.moveToNext()) {
                    String folder = itemsExpiredToDelete.getString(itemsExpiredToDelete.getColumnIndexOrThrow("article_folder"));
                    // Bookmarked folders keep both their files and their status 2. With no stored
                    // bookmark list, every expired folder is cleared.
                    if (isNotBookmarked(folder, bookmarks)) {
                        String audioDir = AppUtils.filesDir + File.separator + "te" +
                                File.separator + folder + "/economistgbr/audio/";
                        File dir = new File(audioDir);
                        AppUtils.deleteRecursively(dir);

                        ContentValues cv = new ContentValues();
                        cv.put("audio_download_status", 0);
                        // updateArticleValues applies the queue at once, so each expired folder is
                        // written in its own batch while the cursor is still open. Anything else
                        // already queued is written along with it.
                        ContentStore.getInstance().updateArticleValues(folder, cv);
                    }
                }
            }
            if (itemsExpiredToDelete != null) {
                itemsExpiredToDelete.close();
            }
        }
    }

    /**
     * Resets articles left in the downloading state (1) back to 0 and deletes
     * their audio files.
     */
    public void resetAudioDownloadingState() {
        Timber.i("Updating the Audio Downloading state");
        final String where = "article_table.audio_download_status='1' ";
        // The rows are queried before the reset is applied, so this cursor lists the folders whose
        // audio directories must be removed afterwards. Once the update runs, status 1 no longer
        // identifies them.
        Cursor cursor = TEBApplication.getInstance().getContentResolver()
                .query(ECProvider.ARTICLE_TABLE_URI, ProjectionMaps.articleColumns(),
                        where, null, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            try {
                final ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(ECProvider.ARTICLE_TABLE_URI);
                ContentValues cv = new ContentValues();
                cv.put("audio_download_status", 0);
                // The update's selection is evaluated when the batch runs. It resets every row
                // still in state 1 at that moment, not just the rows counted above.
                builder.withSelection("audio_download_status = '1'", null);
                builder.withValues(cv);
                pendingOperations.add(builder.build());
                // Applying here writes every operation queued by any caller, not only the reset
                // built above.
                applyPendingOperations(TEBApplication.getInstance().getContentResolver());

                // Files are deleted only after the status change was applied. If applyBatch
                // throws, control jumps to the catch blocks and no files are removed.
                deleteAudioFiles(cursor);

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Updates an {@link User} in the database.
     *
     * @param user the updated {@link User} to be persisted.
     */
    public void updateUser(User user) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ECProvider.USER_TABLE_URI);
        // Rows are matched by user_id, so the user id is written back unchanged.
        builder.withSelection("user_id = ?", new String[] {user.getId()});
        builder.withValues(toUserValues(user));
        pendingOperations.add(builder.build());
    }

    /**
     * Removes all {@link Highlight}s from the database.
     */
    public void deleteAllHighlights() {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(ECProvider.TEXT_HIGHLIGHT_TABLE_URI);
        // No selection is set, so when applied this deletes every highlight row.
        pendingOperations.add(builder.build());
    }


    /**
     * Updates an {@link Article} by its folder and applies the pending
     * operations.
     *
     * @param uuid the folder of the {@link Article} to update
     * @param contentValues the {@link ContentValues} of the updated values.
     */
    public void updateArticleValues(String uuid, ContentValues contentValues) {
        try {
            // An article stored in the article table is updated there. Otherwise the update goes
            // to the related article table. If the folder is in neither, the update matches no
            // rows. The queue is applied immediately, and any exception is printed and swallowed.
            if (hasArticle(TEBApplication.getInstance().getContentResolver(), uuid)) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(ECProvider.ARTICLE_TABLE_URI);
                builder.withSelection(
                        "article_folder = ?", new String[] {uuid});
                builder.withValues(contentValues);
                pendingOperations.add(builder.build());
            } else {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(ECProvider.RELATED_ARTICLE_TABLE_URI);
                builder.withSelection(
                        "article_folder = ?", new String[] {uuid});
                builder.withValues(contentValues);
                pendingOperations.add(builder.build());
            }
            applyPendingOperations(TEBApplication.getInstance().getContentResolver());
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all {@link LocalizedStrings} related to a given article ID.
     *
     * @param articleId the ID of the {@link Article} paragraph items to delete
     */
    public void deleteParagraphs(String articleId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(ECProvider.PARAGRAPH_TABLE_URI);
        // Removes every paragraph stored under this article id once the queue is applied.
        builder.withSelection("article_id = ?", new String[] {articleId});
        pendingOperations.add(builder.build());
    }

    /**
     * Applies pending database operations in the queue.
     *
     * @param resolver the content resolver
     * @throws android.os.RemoteException the remote exception
     * @throws android.content.OperationApplicationException the operation
     *             application exception
     * @throws IndexOutOfBoundsException
     */
    public void applyPendingOperations(ContentResolver resolver) throws RemoteException,
            OperationApplicationException, IndexOutOfBoundsException {
        // Sends the whole queue to the provider as one applyBatch call, in the order the
        // operations were added. A queued delete therefore runs before inserts queued after it.
        // The queue is cleared whether or not applyBatch throws, so a failed operation is not
        // tried again ahead of later ones; the exception still reaches the caller. An empty queue
        // skips the provider entirely and just clears.
        try {
            if ((pendingOperations != null) && (pendingOperations.size() > 0)) {
                    resolver.applyBatch(ECProvider.AUTHORITY, pendingOperations);
            }
        } finally {
            pendingOperations.clear();
        }
    }

    /**
     * Checks if the database has an article with the given folder
     *
     * @param resolver the content resolver
     * @param uuid the {@link Article}'s folder
     * @return a boolean value whether the database contains the article
     */
    public boolean hasArticle(ContentResolver resolver, String uuid) {
        final Cursor cursor = resolver.query(ECProvider.ARTICLE_TABLE_URI, null,
                "article_folder=?", new String[] {uuid}, null);
        // True when at least one row in the article table has this folder.
        boolean has = cursor.moveToFirst();
        cursor.close();
        return has;
    }

    /**
     * Updates a downloaded {@link Article} in the database.
     *
     * @param article the downloaded {@link Article} to persist
     */
    public void updateDownloadedArticle(Article article) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ECProvider.RELATED_ARTICLE_TABLE_URI);
        builder.withSelection(
                "article_folder = ?", new String[] {article.getFolder()});
        // The update leaves is_shown_to_toc untouched, because related values never carry it.
        builder.withValues(toArticleValues(article, true));
        pendingOperations.add(builder.build());
    }

    /**
     * Checks if the database has an downloaded article with the given folder
     * @param resolver
     * @param uuid the downloaded {@link Article}'s folder
     * @return whether the downloaded article exists
     */
    public boolean hasDownloadedArticle(ContentResolver resolver, String uuid) {
        final Cursor cursor = resolver.query(ECProvider.RELATED_ARTICLE_TABLE_URI, null,
                "article_folder=?", new String[] {uuid}, null);
        // Same check as hasArticle, against the related article table.
        boolean has = cursor.moveToFirst();
        cursor.close();
        return has;
    }

    /**
     *  Returns TOC columns of the articles belong to a flat or sectioned type TOC while storing
     *  the section name(column) before each articles by tagged them. NOTE: If TOC type is flat
     *  then the returned value is all articles without tagged.
     */
    public List<TaggedValue> getTocItems( boolean flat) {
        // Flat mode returns up to 250 visible articles, newest first, all tagged TYPE_DEFAULT.
        // Sectioned mode walks the sections in the order the provider returns them. A section gets
        // a TYPE_OTHER header only when it has at least one visible article. The header is
        // followed by that section's articles, capped at 250 per section. For example, sections A
        // with 2 articles and B with none give [A, a1, a2].
        List<TaggedValue> items = new ArrayList<>();

        Cursor cursor = null;
        Cursor sectionsCursor;
        if (flat) {
            cursor = TEBApplication.getInstance().getContentResolver()
                    .query(ECProvider.ARTICLE_TABLE_URI,
                            ProjectionMaps.articleColumns(),
                            "is_shown_to_toc=1",
                            null,
                            "publication_date DESC LIMIT 250");

            while (cursor.moveToNext()) {
                final Article article = Article.fromCursor(cursor);
                items.add(new TaggedValue(TaggedValue.TYPE_DEFAULT,article));
            }

        } else {
            sectionsCursor = ContentStore.getInstance().querySections();
            while (sectionsCursor.moveToNext()) {
                Rubric uuidRubric = Rubric.fromCursor(sectionsCursor);
                Cursor sectionsArticlesCursor = ContentStore.getInstance()
                        .queryArticlesInSection(uuidRubric.getUuid());

                // Empty sections add no header, so every header in the list is followed by at
                // least one article.
                if (sectionsArticlesCursor != null && sectionsArticlesCursor.getCount() > 0) {
                    items.add(new TaggedValue(TaggedValue.TYPE_OTHER, uuidRubric));
                }

                while (sectionsArticlesCursor.moveToNext()) {
                    final Article article = Article.fromCursor(sectionsArticlesCursor);
                    items.add(new TaggedValue(TaggedValue.TYPE_DEFAULT, article));
                }

                sectionsArticlesCursor.close();
            }
            sectionsCursor.close();
        }

        // Only the flat branch assigns this cursor. The sectioned cursors are closed inside their
        // own loop.
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }
}
