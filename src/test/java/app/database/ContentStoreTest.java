/*
 * Runs ContentStore against the app's ECProvider, which Robolectric registers under its authority
 * before each test, and checks that what is written comes back through the store's readers. Writes
 * such as insertArticle, insertHighlight, saveIdiom or saveUser are queued in the store and reach
 * the provider when applyPendingOperations is called with the resolver, so the tests apply them
 * before reading. Covered here are table-of-contents syncing, article round trips, paragraphs,
 * highlights, idioms, users, adverts, audio expiry, database versioning, raw-query URIs, and a
 * provider that throws on delete.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;

import com.google.gson.Gson;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.database.ECProvider;
import com.priraro.hummingbird.model.json.ArticleJson;
import com.priraro.hummingbird.model.json.SectionJson;
import com.priraro.hummingbird.model.json.TocJson;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.Highlight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.model.AdSlot;
import app.model.Advert;
import app.model.Article;
import app.model.Idiom;
import app.model.ArticleRelationship;
import app.model.LocalizedStrings;
import app.model.Rubric;
import app.model.TaggedValue;
import app.model.User;
import app.model.UserActions;

@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest {

    private ContentResolver resolver;
    private ContentStore store;

    @Before
    public void setUp() {
        // A fresh ECProvider is registered before each test, so resolver calls go to it. The last
        // test swaps in a subclass the same way.
        Robolectric.setupContentProvider(ECProvider.class, ECProvider.AUTHORITY);
        resolver = TEBApplication.getInstance().getContentResolver();
        store = ContentStore.getInstance();
    }

    /**
     * Wraps epoch milliseconds in a Calendar, the form Article takes its dates in.
     */
    private static Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Builds a minimal article. The folder is reused as the en_GB title and as the image name
     * (folder + ".jpg"), both dates come from published, and the other flags are off or empty. For
     * example, article("r2", "finance", 1000L) gives the file path r2.jpg, which the
     * related-article test reads back.
     */
    private static Article article(String folder, String sectionId, long published) {
        return new Article(folder, sectionId, "", "{}", "{\"en_GB\":\"" + folder + "\"}", "{}",
                at(published), true, "{}", folder + ".jpg", false, at(published), false, false, 0,
                null, false, "", null, 0, -1L, false, "");
    }

    @Test
    public void tocSyncJsonIsStoredAndReadBackAsSectionsAndArticles() throws Exception {
        // A sync payload with two sections and one business article, which has one related article
        // in finance. Dates are ISO strings with an offset, and the shortlink entry pairs lang
        // with alt_lang.
        String json = "{\"sections\":{\"new\":["
                + "{\"order_id\":1,\"section_id\":\"business\",\"data\":[{\"lang\":\"en_GB\",\"name\":\"Business\"}]},"
                + "{\"order_id\":2,\"section_id\":\"finance\",\"data\":[{\"lang\":\"en_GB\",\"name\":\"Finance\"}]}]},"
                + "\"articles\":{\"new\":[{\"article_id\":\"a1\",\"section_id\":\"business\","
                + "\"publication_date\":\"2024-05-01T10:00:00+0000\",\"last_modified_date\":\"2024-05-02T10:00:00+0000\","
                + "\"is_public\":true,\"is_featured\":true,\"has_video\":1,\"audio_path\":\"a1.mp3\",\"thumbnail_image\":\"a1.jpg\","
                + "\"shortlink\":[{\"lang\":\"en\",\"alt_lang\":\"zh\",\"url\":\"http://127.0.0.1/s/a1\"}],"
                + "\"body\":{\"title\":[{\"lang\":\"en_GB\",\"text\":\"Title one\"}],\"rubric\":[],\"fly_title\":[]},"
                + "\"related\":[{\"article_id\":\"r1\",\"section_id\":\"finance\",\"publication_date\":\"2024-04-01T10:00:00+0000\","
                + "\"last_modified_date\":\"2024-04-01T10:00:00+0000\",\"body\":{\"title\":[{\"lang\":\"en_GB\",\"text\":\"Related\"}]}}]}]},"
                + "\"new_article_sync_time\":\"100\"}";
        TocJson toc = new Gson().fromJson(json, TocJson.class);

        // As SplashActivity.applyToc stores a sync: sections first, then each article with its
        // related articles and relationships.
        for (SectionJson section : toc.getSections().getNewSectionsJsonList()) {
            store.insertSection(section.getOldSection());
        }
        store.applyPendingOperations(resolver);
        for (ArticleJson articleJson : toc.getArticles().getNewArticleList()) {
            Article article = articleJson.getOldArticle();
            article.setAdsDisabled(true);
            store.insertArticle(article);
            for (Article related : articleJson.getOldRelatedArticles()) {
                // A related article goes into the downloaded table only when neither table already
                // has its folder, so it is not written twice.
                if (!store.hasArticle(resolver, related.getFolder()) && !store.hasDownloadedArticle(resolver, related.getFolder())) {
                    store.insertDownloadedArticle(related);
                }
            }
            for (ArticleRelationship relationship : articleJson.getArticleRelationships()) {
                store.insertRelatedArticle(relationship.getArticleId(), relationship.getRelatedArticleId());
            }
            // Applying after each article makes its writes visible to the next article's
            // hasArticle and hasDownloadedArticle checks.
            store.applyPendingOperations(resolver);
        }

        // Only the business section has a visible article, so finance adds no header.
        List<TaggedValue> items = store.getTocItems(false);
        // Items come as TaggedValue wrappers: a Rubric header followed by its articles, here
        // business and then a1.
        assertEquals(2, items.size());
        assertEquals("business", ((Rubric) items.get(0).getValue()).getUuid());
        Article stored = (Article) items.get(1).getValue();
        assertEquals("a1", stored.getFolder());
        assertEquals("Title one", Article.decodeTitle(stored.getTitles(), 0));
        assertEquals("a1.jpg", stored.getFilePath());
        // The shortlink list is stored as a JSON object keyed lang/alt_lang, with slashes escaped
        // as \/. The en and zh entry becomes the key en\/zh.
        assertEquals("{\"en\\/zh\":\"http:\\/\\/127.0.0.1\\/s\\/a1\"}", stored.getShortlinks());
        assertTrue(stored.hasVideo());
        assertTrue(stored.isFeatured());
        assertFalse(stored.isNew());
        assertEquals("a1.mp3", stored.getAudioFilePath());
        // The relationship from the sync links a1 to r1, and r1 is resolved from the downloaded
        // table, the only place it was inserted.
        assertTrue(store.isRelatedArticle(resolver, "a1", "r1"));
        assertEquals("r1", store.getRelatedArticles(resolver, "a1").get(0).getFolder());
    }

    @Test
    public void articleWithParagraphsAndRelatedArticlesIsReadBack() throws Exception {
        store.insertArticle(article("a2", "business", 2000L));
        store.insertDownloadedArticle(article("r2", "finance", 1000L));
        store.insertRelatedArticle("a2", "r2");
        // Both paragraphs are queued as one replacement for article a2. The first carries a
        // sub-title JSON, and the second an image and a caption.
        store.replaceParagraphs(Arrays.asList(
                new LocalizedStrings("a2", "First paragraph", null, null, null, null, null, null, "{\"en_GB\":\"Sub\"}"),
                new LocalizedStrings("a2", "Second paragraph", null, null, null, null, "p2.jpg", "Caption", null)));
        store.applyPendingOperations(resolver);

        List<Article> related = store.getRelatedArticles(resolver, "a2");
        assertEquals(1, related.size());
        assertEquals("r2", related.get(0).getFolder());
        assertEquals("r2.jpg", related.get(0).getFilePath());

        List<LocalizedStrings> paragraphs = store.getParagraphs(resolver, "a2");
        assertEquals(2, paragraphs.size());
        assertEquals("a2", paragraphs.get(0).getId());
        assertEquals("First paragraph", paragraphs.get(0).getTitle());
        assertTrue(paragraphs.get(0).isValid());
        // The second paragraph, built with an image and caption and a null last field, reads back
        // as not valid.
        assertFalse(paragraphs.get(1).isValid());
        // p2.jpg sits on the second paragraph, so the lookup searches past a paragraph that has no
        // image.
        assertEquals("p2.jpg", store.getFirstImageFilename(resolver, "a2"));

        // Saving the paragraphs again replaces them instead of adding to them.
        store.replaceParagraphs(Arrays.asList(
                new LocalizedStrings("a2", "Only paragraph", null, null, null, null, null, null, null)));
        store.applyPendingOperations(resolver);
        assertEquals(1, store.getParagraphs(resolver, "a2").size());
    }

    @Test
    public void articleRoundTripKeepsEveryField() throws Exception {
        // Every field has a non-default value, so a column that is not written or not read shows
        // up as a mismatch.
        Article article = new Article("a3", "finance", "bundle", "{\"en/zh\":\"u\"}", "{\"en_GB\":\"T\"}",
                "{\"en_GB\":\"F\"}", at(1000000L), true, "{\"en_GB\":\"R\"}", "a3.jpg", true, at(2000000L),
                true, true, 7, "video/a3.mp4", true, "load.jpg", "audio/a3", 2, 3000000L, true, "");
        article.setPosition(1);
        store.insertArticle(article);
        // The same article goes into both the main and the downloaded table, so the readers of
        // each table can be checked against it.
        store.insertDownloadedArticle(article);
        store.applyPendingOperations(resolver);

        assertSameFields(article, store.getArticle(resolver, "a3", true));
        assertSameFields(article, store.getArticleByFolder(resolver, "a3"));
        assertSameFields(article, store.getDownloadedArticle(resolver, "a3", true));
        // Position is set after construction and checked on its own, because assertSameFields does
        // not compare it.
        assertEquals(1, store.getArticle(resolver, "a3", true).getPosition());
        assertEquals("a3", store.getArticlesBySyncState(resolver, 1).get(0).getFolder());
    }

    /**
     * Compares each getter pair. Dates are compared as epoch millis because Calendar.equals also
     * weighs time zone and other settings.
     */
    private static void assertSameFields(Article expected, Article actual) {
        assertEquals(expected.getFolder(), actual.getFolder());
        assertEquals(expected.getSectionId(), actual.getSectionId());
        assertEquals(expected.getBundleId(), actual.getBundleId());
        assertEquals(expected.getShortlinks(), actual.getShortlinks());
        assertEquals(expected.getTitles(), actual.getTitles());
        assertEquals(expected.getFTitles(), actual.getFTitles());
        assertEquals(expected.getPublicationDate().getTimeInMillis(), actual.getPublicationDate().getTimeInMillis());
        assertEquals(expected.isPublic(), actual.isPublic());
        assertEquals(expected.getRubrics(), actual.getRubrics());
        assertEquals(expected.getFilePath(), actual.getFilePath());
        assertEquals(expected.isRead(), actual.isRead());
        assertEquals(expected.getLastModifiedDate().getTimeInMillis(), actual.getLastModifiedDate().getTimeInMillis());
        assertEquals(expected.isAdsDisabled(), actual.isAdsDisabled());
        assertEquals(expected.isFeatured(), actual.isFeatured());
        assertEquals(expected.getOrder(), actual.getOrder());
        assertEquals(expected.getVideoPath(), actual.getVideoPath());
        assertEquals(expected.hasVideo(), actual.hasVideo());
        assertEquals(expected.getImageFilename(), actual.getImageFilename());
        assertEquals(expected.getAudioFilePath(), actual.getAudioFilePath());
        assertEquals(expected.getAudioDownloadStatus(), actual.getAudioDownloadStatus());
        assertEquals(expected.getLastReadDate(), actual.getLastReadDate());
        assertEquals(expected.isNew(), actual.isNew());
    }

    @Test
    public void highlightsAreStoredUpdatedAndDeleted() throws Exception {
        store.insertHighlight(new Highlight(2, 8, "yellow", "a4", "h1", 0, "p0", 0, "marked", Calendar.getInstance()));
        store.applyPendingOperations(resolver);

        // Highlights are found by article, paragraph and a trailing index, so asking with index 1
        // instead of 0 finds nothing.
        Highlight stored = store.getHighlightsForParagraph(resolver, "a4", "p0", 0).get(0);
        assertEquals("marked", stored.getHighlightedText());
        assertEquals(0, store.getHighlightsForParagraph(resolver, "a4", "p0", 1).size());

        stored.setColor("blue");
        stored.setSelectionEnd(12);
        // The update is queued too and takes effect on the next apply.
        store.updateHighlight(stored);
        store.applyPendingOperations(resolver);
        // getHighlightsWhere takes a raw selection string. The single result shows the update
        // changed the row instead of adding one.
        List<Highlight> updated = store.getHighlightsWhere(resolver, "article_id='a4'");
        assertEquals(1, updated.size());
        assertEquals("blue", updated.get(0).getColor());
        assertEquals(12, updated.get(0).getSelectionEnd());

        store.deleteHighlight(updated.get(0));
        store.applyPendingOperations(resolver);
        assertTrue(store.getAllHighlights(resolver).isEmpty());
    }

    @Test
    public void savingAnIdiomAgainChangesOnlyItsOwnArticlesCopy() throws Exception {
        // Two articles save the same idiom id, i1. Re-saving a1's copy changes only that row, so
        // rows are keyed by both article and idiom id.
        store.saveIdiom(resolver, new Idiom("a1", "i1", "first", "one"));
        store.applyPendingOperations(resolver);
        store.saveIdiom(resolver, new Idiom("a2", "i1", "second", "two"));
        store.applyPendingOperations(resolver);

        store.saveIdiom(resolver, new Idiom("a1", "i1", "changed", "one"));
        store.applyPendingOperations(resolver);

        assertEquals("changed", store.getIdiom(resolver, "i1", "a1").getTranslation());
        assertEquals("second", store.getIdiom(resolver, "i1", "a2").getTranslation());
    }

    @Test
    public void aDatabaseOfAnOlderOrNewerVersionOpensWithTheCurrentTables() {
        Context context = TEBApplication.getInstance();
        // 21 is before the version 22 rebuild; 40 is a later version than this one.
        for (int version : new int[] {21, 40}) {
            context.deleteDatabase("t_economics_database.db");
            SQLiteDatabase stored = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("t_economics_database.db"), null);
            stored.setVersion(version);
            stored.close();

            EconomicsDatabaseHelper helper = new EconomicsDatabaseHelper(context);
            // SQLiteOpenHelper's default downgrade throws, so opening cleanly at version 40 shows
            // the helper handles a newer stored version.
            Cursor articles = helper.getReadableDatabase().query("article_table", null, null, null, null, null, null);
            assertEquals(0, articles.getCount());
            articles.close();
            helper.close();
        }
    }

    @Test
    public void bookmarksAreReadFromBothArticleTablesThroughTheRawQuery() throws Exception {
        store.insertArticle(article("b1", "business", 1000L));
        store.insertDownloadedArticle(article("b2", "finance", 2000L));
        store.insertArticle(article("b3", "business", 3000L));
        store.applyPendingOperations(resolver);
        // The offline manager's bookmark list drives the selection below. b3 is not bookmarked.
        TEBApplication.getInstance().setOfflineManager(new UserActions("", "", null, null,
                new ArrayList<>(Arrays.asList("b1", "b2")), null));

        // The selection MyArticlesFragment builds from the bookmarked folders.
        StringBuilder selection = new StringBuilder();
        for (String folder : TEBApplication.getInstance().getOfflineManager().getBookmarks()) {
            // For b1 and b2 this builds article_folder='b1' OR article_folder='b2'.
            selection.append(selection.length() == 0 ? "" : " OR ").append("article_folder='").append(folder).append("'");
        }
        // This path segment queries both article tables. b1 from the main table and b2 from the
        // downloaded one come back together, newest first: b2 at 2000 before b1 at 1000.
        Cursor cursor = resolver.query(Uri.parse(ECProvider.ARTICLE_TABLE_URI + File.separator + "bookmark_article_rawQuery"),
                ProjectionMaps.articleColumns(), selection.toString(), null, "publication_date DESC");
        List<String> folders = new ArrayList<>();
        while (cursor.moveToNext()) {
            folders.add(Article.fromCursor(cursor).getFolder());
        }
        cursor.close();
        assertEquals(Arrays.asList("b2", "b1"), folders);

        // The search path runs the same query over both tables, with the selection's arguments.
        Cursor found = resolver.query(Uri.parse(ECProvider.ARTICLE_TABLE_URI + File.separator + "search_rawQuery"),
                null, "article_folder LIKE ?", new String[] {"b%"}, "publication_date DESC");
        // b% matches all three folders across the two tables, giving three rows.
        assertEquals(3, found.getCount());
        found.close();
    }

    @Test
    public void usersAreSavedOnceAndFoundByIdAndEmail() throws Exception {
        // Both saves use id u1 and the same email. The second save replaces the first row rather
        // than adding one, as both lookups confirm, and an unknown email gives null.
        store.saveUser(resolver, new User("Ann", "Lee", "ann@example.com", "", "", "", "Hong Kong", "f", "u1", "", at(5000L)));
        store.applyPendingOperations(resolver);
        store.saveUser(resolver, new User("Anne", "Lee", "ann@example.com", "", "", "", "Shanghai", "f", "u1", "", at(5000L)));
        store.applyPendingOperations(resolver);

        User byId = store.getUser(resolver, "u1", true);
        assertEquals("Anne", byId.getFirstName());
        assertEquals("Shanghai", byId.getLocation());
        User byEmail = store.getUserByEmail(resolver, "ann@example.com");
        assertEquals("u1", byEmail.getId());
        assertEquals("Shanghai", byEmail.getLocation());
        assertNull(store.getUserByEmail(resolver, "other@example.com"));
    }

    @Test
    public void advertsAreLoadedIntoTheirManifestSlotLessTheOnesBeingUpdated() throws Exception {
        // The slot is stored first so its index can be read back and given to each advert, which
        // ties the adverts to this slot.
        store.insertAdcm(new AdSlot(TEBApplication.DAY_MODE_ACCESS, 3, null));
        store.applyPendingOperations(resolver);
        int slot = store.getAdcm(resolver, false, true).getIndex();
        // The fifth argument separates the two adverts. ad1 (true, with an empty position list)
        // lands in the slot's ads, and ad2 (false, with one position) lands in its queue.
        Advert random = new Advert("ad1", "m1", "Advertiser", "Campaign", true, false, "", "[]", "self", "click", slot, "adverts/ad1", 0, true);
        Advert fixed = new Advert("ad2", "m1", "Advertiser", "Campaign", false, false, "",
                "[{\"position\":2,\"section\":\"business\"}]", "self", "click", slot, "adverts/ad2", 1, true);
        store.insertAds(Arrays.asList(random, fixed));
        store.applyPendingOperations(resolver);

        AdSlot adcm = store.getAdcm(resolver, true, true);
        assertEquals(3, adcm.getCount());
        assertEquals("ad1", adcm.getAds().get(0).getAdId());
        assertEquals(1, adcm.getAds().size());
        assertEquals("ad2", adcm.getAdQueue().get(0).getAdId());
        // The queued advert's position JSON is parsed into sections, and position 2 is read back
        // as the first section's id.
        assertEquals(2, adcm.getAdQueue().get(0).getSections().get(0).getId());
        // The same lookup with its last argument false returns null here.
        assertNull(store.getAdcm(resolver, true, false));
        assertEquals(2, store.getAdverts(resolver).size());

        // An advert being rewritten by the advert update is left out until it is done.
        TEBApplication.getInstance().cacheItem(random);
        assertTrue(store.getRandomAdverts(resolver, adcm).isEmpty());
        TEBApplication.getInstance().removeCachedItem(random);
        assertEquals(1, store.getRandomAdverts(resolver, adcm).size());
    }

    @Test
    public void expiredAudioIsClearedExceptForBookmarkedArticles() throws Exception {
        // Nine days is past the seven-day AudioDelete limit set below, while e3's time is now.
        long nineDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(9);
        for (String folder : Arrays.asList("e1", "e2")) {
            store.insertArticle(new Article(folder, "business", "", "{}", "{}", "{}", at(0L), true, "{}", null,
                    false, at(0L), false, false, 0, null, false, null, "audio", 2, nineDaysAgo, false, ""));
        }
        store.insertArticle(new Article("e3", "business", "", "{}", "{}", "{}", at(0L), true, "{}", null,
                false, at(0L), false, false, 0, null, false, null, "audio", 2, System.currentTimeMillis(), false, ""));
        store.applyPendingOperations(resolver);
        // commit writes synchronously, so deleteExpiredAudio sees the limit.
        AppPreferences.getPreferences().edit().putInt("AudioDelete", 7).commit();
        // e2 is bookmarked, so it keeps status 2 although expired. Of the three articles, only e1
        // is reset to 0.
        AppPreferences.getService().putString("bookmarks", "[\"e2\"]");

        store.deleteExpiredAudio();

        assertEquals(0, store.getArticle(resolver, "e1", true).getAudioDownloadStatus());
        assertEquals(2, store.getArticle(resolver, "e2", true).getAudioDownloadStatus());
        assertEquals(2, store.getArticle(resolver, "e3", true).getAudioDownloadStatus());
    }

    /** The app's provider on a database that refuses every delete, as a failing disk does. */
    public static class DeleteRefusingProvider extends ECProvider {
        /**
         * Throws the exception SQLite raises on a disk fault, so a batch fails when it reaches a
         * delete.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new SQLiteDiskIOException("disk I/O error");
        }
    }

    @Test
    public void aRefusedBatchIsNotAppliedAgainAheadOfLaterWrites() throws Exception {
        // Replaces the provider for this test only, since setUp registers a fresh ECProvider
        // before the next test.
        Robolectric.setupContentProvider(DeleteRefusingProvider.class, ECProvider.AUTHORITY);
        store.deleteArticle("", "a1");
        // The queued delete fails, and the exception propagates out of applyPendingOperations.
        assertThrows(SQLiteDiskIOException.class, () -> store.applyPendingOperations(resolver));

        // If the refused delete stayed queued, this apply would reach it first and throw again.
        // Finding a2 shows the failed batch was dropped.
        store.insertArticle(article("a2", "business", 1000L));
        store.applyPendingOperations(resolver);

        assertTrue(store.hasArticle(resolver, "a2"));
    }
}
