/*
 * Exposes the app's SQLite tables through a single Android ContentProvider, so the rest of the
 * program reads and writes them by URI instead of by holding a database object. A static
 * UriMatcher turns each URI into an integer code, and every CRUD method switches on that code to
 * pick a table, a join expression or a raw SQL string. Query results are shaped by static
 * projection maps filled once from ProjectionMaps when the class loads. Writes call notifyChange
 * on the URI they were given (insert on the new row's URI) and query cursors watch their own URI,
 * which is how open lists learn about changes. onCreate must run before any other method, because
 * it creates the helper every method asks for a database.
 */
package com.priraro.hummingbird.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

import app.database.EconomicsDatabaseHelper;
import app.database.ProjectionMaps;

import timber.log.Timber;

/**
 * Every public operation starts with URI_MATCHER.match(uri) and throws on an unmatched code, so a
 * URI only works for the operations whose switch lists its code; for example the join and counter
 * URIs are accepted by query but rejected by insert, update, delete and getType.
 */
public class ECProvider extends ContentProvider {

    /**
     * Prefixes the messages of the exceptions thrown for unknown URIs in delete, getType, insert
     * and update.
     */
    private static final String TAG = ECProvider.class.getSimpleName();
    /**
     * The authority is the class's fully qualified name,
     * com.priraro.hummingbird.database.ECProvider, so the provider's declared authority must equal
     * that string for the URIs below to reach it.
     */
    public static final String AUTHORITY = ECProvider.class.getCanonicalName();

    // define the Uris for all the database tables
    public static final Uri SECTION_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/section_table");
    public static final Uri ARTICLE_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/article_table");
    public static final Uri RELATED_ARTICLE_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/related_article_table");
    public static final Uri ARTICLES_RELATIONSHIP_URI = Uri.parse("content://" + AUTHORITY + "/articles_relationship");
    public static final Uri PARAGRAPH_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/paragraph_table");
    public static final Uri TEXT_HIGHLIGHT_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/text_highlight_table");
    public static final Uri IDIOMS_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/idioms_table");
    public static final Uri USER_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/user_table");
    public static final Uri AMAZON_SUBSCRIPTION_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/amazon_subscription_table");
    public static final Uri ADVERTISEMENT_CONTENT_MANIFEST_URI = Uri.parse("content://" + AUTHORITY + "/advertisement_content_manifest");
    public static final Uri ADVERTISEMENT_URI = Uri.parse("content://" + AUTHORITY + "/advertisement");


    /**
     * These maps are static, shared by every query, and are filled only by the ProjectionMaps
     * calls in the static block; query hands one to SQLiteQueryBuilder.setProjectionMap, so a
     * requested column missing from the chosen map makes the builder throw instead of querying.
     */
    private static HashMap<String, String> articleProjectionMap = new HashMap<>();
    private static HashMap<String, String> relatedArticleProjectionMap = new HashMap<>();
    private static HashMap<String, String> sectionsIssueProjectionMap = new HashMap<>();
    private static HashMap<String, String> sectionProjectionMap = new HashMap<>();
    private static HashMap<String, String> paragraphProjectionMap = new HashMap<>();
    private static HashMap<String, String> textHighlightProjectionMap = new HashMap<>();
    private static HashMap<String, String> idiomsProjectionMap = new HashMap<>();
    private static HashMap<String, String> sectionCounterProjectionMap = new HashMap<>();
    private static HashMap<String, String> userProjectionMap = new HashMap<>();
    private static HashMap<String, String> amazonSubscriptionProjectionMap = new HashMap<>();
    private static HashMap<String, String> adContentManifestProjectionMap = new HashMap<>();
    private static HashMap<String, String> advertisementProjectionMap = new HashMap<>();
    private static HashMap<String, String> advertsCounterProjectionMap = new HashMap<>();

    /**
     * Used for both the whole articles_relationship table and single rows of it.
     */
    private static HashMap<String, String> articlesRelationshipProjectionMap = new HashMap<>();

    /**
     * Built once in the static block; it is never changed afterwards, and each method only calls
     * match on it.
     */
    private static final UriMatcher URI_MATCHER;

    /**
     * The codes only need to be distinct from one another and from UriMatcher.NO_MATCH (-1);
     * match() returns them and the switch statements compare against them. Each family of tables
     * has its own range of values.
     */
    private static final int ARTICLES_TABLE = 200;
    private static final int ARTICLE_ID = 201;
    private static final int ARTICLES_IN_ORDERED_SECTIONS = 202;
    private static final int RELATED_ARTICLES_TABLE = 203;
    private static final int RELATED_ARTICLE_ID = 204;

    private static final int SECTIONS_TABLE = 300;
    private static final int SECTION_ID = 301;
    private static final int SECTION_COUNTER = 302;
    private static final int SECTIONS_ISSUE = 303;

    private static final int PARAGRAPH_TABLE = 500;
    private static final int PARAGRAPH_ID = 501;

    private static final int IDIOMS_TABLE = 600;
    private static final int IDIOM_ID = 601;

    private static final int USER_TABLE = 700;
    private static final int USER_ID = 701;

    private static final int AMAZON_SUBSCRIPTION_TABLE = 800;
    private static final int AMAZON_SUBSCRIPTION_ID = 801;

    private static final int AD_CONTENT_MANIFEST_TABLE = 900;
    private static final int AD_CONTENT_MANIFEST_ID = 901;

    private static final int ADVERTISEMENT_TABLE = 1000;
    private static final int ADVERTISEMENT_ID = 1001;
    private static final int ADVERTISEMENT_ISSUE_ADVERTS_TABLE = 1002;
    private static final int ADVERTISEMENT_ISSUE_ADVERTS_NON_PREMIUM_TABLE = 1003;
    private static final int ADVERTISEMENT_ISSUE_ADVERTS_RANDOM_TABLE = 1004;
    private static final int ADVERTISEMENT_ISSUE_ADVERTS_FIXEDPOSITION_TABLE = 1005;
    private static final int ADVERTISEMENT_COUNTER = 1006;
    private static final int ADVERTISEMENT_COVER = 1007;

    private static final int ARTICLES_RELATIONSHIP_TABLE = 2000;
    private static final int ARTICLES_RELATIONSHIP_TABLE_ID = 2001;

    private static final int ARTICLE_RELATION_JOIN = 2002;//Joining related and article tables to get related articles
    private static final int RELATED_ARTICLE_RELATION_JOIN = 2004;//Joining related and article tables to get related articles
    private static final int ARTICLE_UNREAD_COUNT = 2003;
    /**
     * Shares one case with RAWQUERY_BOOKMARK_ARTICLE in query, so both URIs run the same raw UNION
     * query over the two article tables.
     */
    private static final int ARTICLE_SEARCH_RAWQUERY = 3001;
    private static final int RAWQUERY_BOOKMARK_ARTICLE = 2005;

    private static final int TEXT_HIGHLIGHT_TABLE = 2006;
    private static final int TEXT_HIGHLIGHT_ID = 2007;

    /**
     * Created in onCreate; until then it is null and any method that reaches it would throw a
     * NullPointerException.
     */
    private EconomicsDatabaseHelper dbHelper;

    /**
     * Used by insert and query; delete and update call dbHelper.getWritableDatabase() directly,
     * which gives the same result.
     */
    private SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();

    }

    static {
        // NO_MATCH makes match() return -1 for any URI not registered below, and -1 falls to the
        // default branch of every switch.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // File.separator is "/" on Android, so these patterns read like "article_table/#".
        String separator = File.separator;
        URI_MATCHER.addURI(AUTHORITY, "article_table", ARTICLES_TABLE);
        // "#" matches only a segment made of digits, so "article_table/42" gives ARTICLE_ID while
        // the word segments registered under the same table get their own codes.
        URI_MATCHER.addURI(AUTHORITY, "article_table" + separator + "#", ARTICLE_ID);
        // Fixed words such as "group_article_ordered" cannot collide with the "#" pattern because
        // they contain letters.
        URI_MATCHER.addURI(AUTHORITY, "article_table" + separator + "group_article_ordered", ARTICLES_IN_ORDERED_SECTIONS);
        URI_MATCHER.addURI(AUTHORITY, "related_article_table", RELATED_ARTICLES_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "related_article_table" + separator + "#", RELATED_ARTICLE_ID);

        URI_MATCHER.addURI(AUTHORITY, "section_table", SECTIONS_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "section_table" + separator + "#", SECTION_ID);
        URI_MATCHER.addURI(AUTHORITY, "section_table" + separator + "counter", SECTION_COUNTER);
        // Registered under the article_table path although query reads sections through a
        // section-article join for it.
        URI_MATCHER.addURI(AUTHORITY, "article_table" + separator + "sections_issue", SECTIONS_ISSUE);

        URI_MATCHER.addURI(AUTHORITY, "paragraph_table", PARAGRAPH_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "paragraph_table" + separator + "#", PARAGRAPH_ID);

        URI_MATCHER.addURI(AUTHORITY, "text_highlight_table", TEXT_HIGHLIGHT_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "text_highlight_table" + separator + "#", TEXT_HIGHLIGHT_ID);

        URI_MATCHER.addURI(AUTHORITY, "idioms_table", IDIOMS_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "idioms_table" + separator + "#", IDIOM_ID);

        URI_MATCHER.addURI(AUTHORITY, "user_table", USER_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "user_table" + separator + "#", USER_ID);

        URI_MATCHER.addURI(AUTHORITY, "amazon_subscription_table", AMAZON_SUBSCRIPTION_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "amazon_subscription_table" + separator + "#", AMAZON_SUBSCRIPTION_ID);

        URI_MATCHER.addURI(AUTHORITY, "advertisement_content_manifest", AD_CONTENT_MANIFEST_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "advertisement_content_manifest" + separator + "#", AD_CONTENT_MANIFEST_ID);

        URI_MATCHER.addURI(AUTHORITY, "advertisement", ADVERTISEMENT_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "advertisement" + separator + "#", ADVERTISEMENT_ID);
        // Each fixed word under "advertisement" selects a different join or counter in query; none
        // of them is accepted by insert, update, delete or getType.
        URI_MATCHER.addURI(AUTHORITY, "advertisement" + separator + "inside_cover_ad", ADVERTISEMENT_ISSUE_ADVERTS_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "advertisement" + separator + "remaining_adverts", ADVERTISEMENT_ISSUE_ADVERTS_NON_PREMIUM_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "advertisement" + separator + "random_adverts", ADVERTISEMENT_ISSUE_ADVERTS_RANDOM_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "advertisement" + separator + "fixedposition_adverts", ADVERTISEMENT_ISSUE_ADVERTS_FIXEDPOSITION_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "advertisement" + separator + "adverts_counter_downloaded", ADVERTISEMENT_COUNTER);
        URI_MATCHER.addURI(AUTHORITY, "advertisement" + separator + "list_of_adverts", ADVERTISEMENT_COVER);

        URI_MATCHER.addURI(AUTHORITY, "articles_relationship", ARTICLES_RELATIONSHIP_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "articles_relationship" + separator + "#", ARTICLES_RELATIONSHIP_TABLE_ID);

        //adding matches for the joined and raw article queries
        URI_MATCHER.addURI(AUTHORITY, "article_table" + separator + "getting_related_articles", ARTICLE_RELATION_JOIN);
        URI_MATCHER.addURI(AUTHORITY, "related_article_table" + separator + "getting_related_articles", RELATED_ARTICLE_RELATION_JOIN);
        URI_MATCHER.addURI(AUTHORITY, "article_table" + separator + "articles_unread", ARTICLE_UNREAD_COUNT);
        URI_MATCHER.addURI(AUTHORITY, "article_table" + separator + "search_rawQuery", ARTICLE_SEARCH_RAWQUERY);
        URI_MATCHER.addURI(AUTHORITY, "article_table" + separator + "bookmark_article_rawQuery", RAWQUERY_BOOKMARK_ARTICLE);

        //fill the projection maps
        ProjectionMaps.articleProjection(articleProjectionMap);
        ProjectionMaps.relatedArticleProjection(relatedArticleProjectionMap);
        ProjectionMaps.sectionProjection(sectionProjectionMap);
        ProjectionMaps.paragraphProjection(paragraphProjectionMap);
        ProjectionMaps.highlightProjection(textHighlightProjectionMap);
        ProjectionMaps.sectionUnreadCountProjection(sectionCounterProjectionMap);
        ProjectionMaps.idiomProjection(idiomsProjectionMap);
        ProjectionMaps.userProjection(userProjectionMap);
        ProjectionMaps.subscriptionProjection(amazonSubscriptionProjectionMap);
        // The names differ between field and filler here: sectionsIssueProjectionMap is filled by
        // sectionCountProjection, while sectionCounterProjectionMap was filled by
        // sectionUnreadCountProjection above.
        ProjectionMaps.sectionCountProjection(sectionsIssueProjectionMap);
        ProjectionMaps.contentManifestProjection(adContentManifestProjectionMap);
        ProjectionMaps.advertisementProjection(advertisementProjectionMap);
        ProjectionMaps.adCountProjection(advertsCounterProjectionMap);
        ProjectionMaps.articleRelationshipProjection(articlesRelationshipProjectionMap);
    }

    /**
     * Deletes rows in the table chosen by the URI and returns how many were removed. Single-row
     * URIs combine the path id with the caller's selection; table URIs use a named query parameter
     * as the whole WHERE clause when it is present, and otherwise use the caller's selection
     * unchanged, where a null selection deletes every row of the table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String where;
        switch (URI_MATCHER.match(uri)) {
            case ARTICLE_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.delete("article_table", where, selectionArgs);
                break;
            case ARTICLES_TABLE:
                // For article_table?article_folder=news the clause is article_folder='news', built
                // with sqlEscapeString, and the caller's selection is ignored; without the
                // parameter the caller's selection is used as is.
                String articleFolder = uri.getQueryParameter("article_folder");
                where = articleFolder != null ? "article_folder=" + DatabaseUtils.sqlEscapeString(articleFolder) : selection;
                count = db.delete("article_table", where, selectionArgs);
                break;
            case RELATED_ARTICLES_TABLE:
                String articleFolderRelated = uri.getQueryParameter("article_folder");
                where = articleFolderRelated != null ? "article_folder=" + DatabaseUtils.sqlEscapeString(articleFolderRelated) : selection;
                count = db.delete("related_article_table", where, selectionArgs);
                break;

            // No query parameter is read for this table, so the caller's selection alone decides
            // which rows go.
            case ARTICLES_RELATIONSHIP_TABLE:
                count = db.delete("articles_relationship", selection, selectionArgs);
                break;

            case SECTIONS_TABLE:
                String sectionUUID = uri.getQueryParameter("uuid");
                where = sectionUUID != null ? "uuid=" + DatabaseUtils.sqlEscapeString(sectionUUID) : selection;
                count = db.delete("section_table", where, selectionArgs);
                break;
            case SECTION_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.delete("section_table", where, selectionArgs);
                break;

            case PARAGRAPH_TABLE:
                String articleId = uri.getQueryParameter("article_id");
                where = articleId != null ? "article_id=" + DatabaseUtils.sqlEscapeString(articleId) : selection;
                count = db.delete("paragraph_table", where, selectionArgs);
                break;
            case PARAGRAPH_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.delete("paragraph_table", where, selectionArgs);
                break;

            case IDIOMS_TABLE:
                String idiomId = uri.getQueryParameter("idiom_id");
                where = idiomId != null ? "idiom_id=" + DatabaseUtils.sqlEscapeString(idiomId) : selection;
                count = db.delete("idioms_table", where, selectionArgs);
                break;
            case IDIOM_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.delete("idioms_table", where, selectionArgs);
                break;

            case USER_TABLE:
                String userId = uri.getQueryParameter("user_id");
                where = userId != null ? "user_id=" + DatabaseUtils.sqlEscapeString(userId) : selection;
                count = db.delete("user_table", where, selectionArgs);
                break;
            case USER_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.delete("user_table", where, selectionArgs);
                break;

            case AMAZON_SUBSCRIPTION_TABLE:
                String subscription_id = uri.getQueryParameter("receipt_id");
                where = subscription_id != null ? "receipt_id=" + DatabaseUtils.sqlEscapeString(subscription_id) : selection;
                count = db.delete("amazon_subscription_table", where, selectionArgs);
                break;
            case AMAZON_SUBSCRIPTION_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.delete("amazon_subscription_table", where, selectionArgs);
                break;

            case AD_CONTENT_MANIFEST_TABLE:
                // The _id parameter is parsed as an integer before it is put in the clause, so "7"
                // gives "_id=7", while a non-numeric value throws NumberFormatException before the
                // delete runs.
                String itemId = uri.getQueryParameter("_id");
                where = itemId != null ? "_id=" + Integer.valueOf(itemId).intValue() : selection;
                count = db.delete("advertisement_content_manifest", where, selectionArgs);
                break;
            case AD_CONTENT_MANIFEST_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.delete("advertisement_content_manifest", where, selectionArgs);
                break;

            case ADVERTISEMENT_TABLE:
                String ad_id = uri.getQueryParameter("ad_id");
                where = ad_id != null ? "ad_id=" + DatabaseUtils.sqlEscapeString(ad_id) : selection;
                count = db.delete("advertisement", where, selectionArgs);
                break;
            case ADVERTISEMENT_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.delete("advertisement", where, selectionArgs);
                break;

            // Unlike update, delete does not read an article_id parameter for this table; only the
            // caller's selection is used.
            case TEXT_HIGHLIGHT_TABLE:
                count = db.delete("text_highlight_table", selection, selectionArgs);
                break;
            case TEXT_HIGHLIGHT_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.delete("text_highlight_table", where, selectionArgs);
                break;

            // Join, counter and raw-query URIs, and any unmatched URI, end here, so they cannot be
            // used to delete.
            default:
                throw new RuntimeException(TAG + ": Unknown URI: " + uri);
        }
        // Sent even when count is 0; cursors that query registered on this URI or on one of its
        // parent URIs are told to reload.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Returns a vnd.android.cursor.dir type for table URIs and a vnd.android.cursor.item type for
     * single-row URIs, following the Android MIME convention for providers. Only the plain table
     * and row codes are listed, so a join, counter or raw-query URI throws here even though query
     * accepts it.
     */
    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case ARTICLES_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.article";
            case ARTICLE_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.article";

            case RELATED_ARTICLES_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.related_article";
            case RELATED_ARTICLE_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.related_article";

            case SECTIONS_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.section";
            case SECTION_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.section";

            case PARAGRAPH_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.paragraph";
            case PARAGRAPH_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.paragraph";

            case TEXT_HIGHLIGHT_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.text_highlight";
            case TEXT_HIGHLIGHT_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.text_highlight";

            case IDIOMS_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.idiom";
            case IDIOM_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.idiom";

            case USER_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.user";
            case USER_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.user";

            case AMAZON_SUBSCRIPTION_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.amazonsubscription";
            case AMAZON_SUBSCRIPTION_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.amazonsubscription";

            case AD_CONTENT_MANIFEST_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.adcontentmanifest";
            case AD_CONTENT_MANIFEST_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.adcontentmanifest";

            case ADVERTISEMENT_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.advertisement";
            case ADVERTISEMENT_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.advertisement";

            case ARTICLES_RELATIONSHIP_TABLE:
                return "vnd.android.cursor.dir/vnd.thecnmst.articles_relationship";
            case ARTICLES_RELATIONSHIP_TABLE_ID:
                return "vnd.android.cursor.item/vnd.thecnmst.articles_relationship";

            // Thrown as IllegalArgumentException here, while delete, insert and update throw
            // RuntimeException for unknown URIs.
            default:
                throw new IllegalArgumentException(TAG + ": Unknown uri " + uri);
        }
    }

    /**
     * Inserts one row into the table named by a table URI and returns that URI with the new row id
     * appended, or null when SQLite reports no row. Row URIs and join URIs are rejected, so the
     * caller must always insert through the plain table URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedUri = null;
        SQLiteDatabase db = getWritableDb();
        // Every case either sets the table or throws, so the empty starting value never reaches
        // db.insert.
        String table = "";
        long id;
        switch (URI_MATCHER.match(uri)) {
            case ARTICLES_TABLE:
                table = "article_table";
                break;
            case RELATED_ARTICLES_TABLE:
                table = "related_article_table";
                break;
            case ARTICLES_RELATIONSHIP_TABLE:
                table = "articles_relationship";
                break;

            case SECTIONS_TABLE:
                table = "section_table";
                break;

            case PARAGRAPH_TABLE:
                table = "paragraph_table";
                break;

            case TEXT_HIGHLIGHT_TABLE:
                table = "text_highlight_table";
                break;

            case IDIOMS_TABLE:
                table = "idioms_table";
                break;

            case USER_TABLE:
                table = "user_table";
                break;

            case AMAZON_SUBSCRIPTION_TABLE:
                table = "amazon_subscription_table";
                break;

            case AD_CONTENT_MANIFEST_TABLE:
                table = "advertisement_content_manifest";
                break;

            case ADVERTISEMENT_TABLE:
                table = "advertisement";
                break;

            // A single-row URI such as article_table/5 also ends here, because only the plain
            // table codes are listed.
            default:
                throw new RuntimeException(TAG + ": Invalid Uri for inserting: " + uri);
        }

        // Passing "_id" as the null-column hack lets an empty ContentValues still insert a row,
        // with _id set to NULL so SQLite assigns it; SQLiteDatabase.insert returns -1 when the
        // insert fails.
        id = db.insert(table, "_id", values);
        if (id > 0) {
            insertedUri = ContentUris.withAppendedId(uri, id);
            getContext().getContentResolver().notifyChange(insertedUri, null);
        }

        return insertedUri;
    }

    /**
     * Only constructs the helper; returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new EconomicsDatabaseHelper(getContext());
        return true;
    }

    /**
     * Builds a cursor for the URI. Table and row URIs read one table through SQLiteQueryBuilder,
     * row URIs adding an _id condition; the counter and join URIs read helper-supplied join
     * expressions, some overriding the caller's grouping and sort; the two raw-query URIs bypass
     * the builder and run a hand-built UNION over both article tables.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        Cursor result;
        // Set only by the raw-query case; they choose between db.rawQuery and builder.query after
        // the switch.
        boolean rawQuery = false;
        String rawString = null;
        String groupBy = null;

        switch (URI_MATCHER.match(uri)) {
            // Table URIs only fix the table and projection map; the caller's selection, arguments
            // and sort order are passed through to builder.query untouched.
            case ARTICLES_TABLE:
                builder.setTables("article_table");
                builder.setProjectionMap(articleProjectionMap);
                break;
            case ARTICLE_ID:
                builder.setTables("article_table");
                builder.setProjectionMap(articleProjectionMap);
                // appendWhere adds "_id=<segment>" to the builder's own WHERE part, and
                // SQLiteQueryBuilder joins it with the caller's selection by AND, so
                // article_table/42 with selection "is_read=0" reads only row 42 and only if it is
                // unread.
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;

            // No projection map is set for this code, so the builder passes the requested columns
            // through as written, which lets the caller ask for expressions over article_table.
            case ARTICLE_UNREAD_COUNT:
                builder.setTables("article_table");
                break;
            // Reads articles through the article-section join and replaces any caller sort order,
            // so rows come grouped by section order and, within a section, newest publication date
            // first.
            case ARTICLES_IN_ORDERED_SECTIONS:
                builder.setTables(EconomicsDatabaseHelper.articleSectionJoin);
                builder.setProjectionMap(articleProjectionMap);
                // Left ungrouped so every article row of the join is returned, not one per
                // section.
                groupBy = null;
                sortOrder = "section_order ASC , publication_date DESC";
                break;
            case ARTICLES_RELATIONSHIP_TABLE:
                builder.setTables("articles_relationship");
                builder.setProjectionMap(articlesRelationshipProjectionMap);
                break;
            case ARTICLES_RELATIONSHIP_TABLE_ID:
                builder.setTables("articles_relationship");
                builder.setProjectionMap(articlesRelationshipProjectionMap);
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;

            case RELATED_ARTICLES_TABLE:
                builder.setTables("related_article_table");
                builder.setProjectionMap(relatedArticleProjectionMap);
                break;

            case RELATED_ARTICLE_ID:
                builder.setTables("related_article_table");
                builder.setProjectionMap(relatedArticleProjectionMap);
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;

            case SECTIONS_TABLE:
                builder.setTables("section_table");
                builder.setProjectionMap(sectionProjectionMap);
                break;
            case SECTION_ID:
                builder.setTables("section_table");
                builder.setProjectionMap(sectionProjectionMap);
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;
            // Reads a join defined in EconomicsDatabaseHelper with the columns from
            // sectionUnreadCountProjection, using the caller's selection and sort.
            case SECTION_COUNTER:
                builder.setTables(EconomicsDatabaseHelper.sectionArticleJoinUnread);
                builder.setProjectionMap(sectionCounterProjectionMap);
                break;
            // Grouping by section_id collapses the joined article rows to one row per section, and
            // the fixed sort lists sections in section_order, replacing any sort order the caller
            // passed.
            case SECTIONS_ISSUE:
                builder.setTables(EconomicsDatabaseHelper.sectionArticleJoin);
                builder.setProjectionMap(sectionsIssueProjectionMap);
                groupBy = "section_id";
                sortOrder = "section_order ASC ";
                break;

            case PARAGRAPH_TABLE:
                builder.setTables("paragraph_table");
                builder.setProjectionMap(paragraphProjectionMap);
                break;
            case PARAGRAPH_ID:
                builder.setTables("paragraph_table");
                builder.setProjectionMap(paragraphProjectionMap);
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;

            case IDIOMS_TABLE:
                builder.setTables("idioms_table");
                builder.setProjectionMap(idiomsProjectionMap);
                break;
            case IDIOM_ID:
                builder.setTables("idioms_table");
                builder.setProjectionMap(idiomsProjectionMap);
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;

            case USER_TABLE:
                builder.setTables("user_table");
                builder.setProjectionMap(userProjectionMap);
                break;
            case USER_ID:
                builder.setTables("user_table");
                builder.setProjectionMap(userProjectionMap);
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;

            case AMAZON_SUBSCRIPTION_TABLE:
                builder.setTables("amazon_subscription_table");
                builder.setProjectionMap(amazonSubscriptionProjectionMap);
                break;
            case AMAZON_SUBSCRIPTION_ID:
                builder.setTables("amazon_subscription_table");
                builder.setProjectionMap(amazonSubscriptionProjectionMap);
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;

            case AD_CONTENT_MANIFEST_TABLE:
                builder.setTables("advertisement_content_manifest");
                builder.setProjectionMap(adContentManifestProjectionMap);
                break;
            case AD_CONTENT_MANIFEST_ID:
                builder.setTables("advertisement_content_manifest");
                builder.setProjectionMap(adContentManifestProjectionMap);
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;

            case ADVERTISEMENT_TABLE:
                builder.setTables("advertisement");
                builder.setProjectionMap(advertisementProjectionMap);
                break;
            case ADVERTISEMENT_ID:
                builder.setTables("advertisement");
                builder.setProjectionMap(advertisementProjectionMap);
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;
            // The advertisement URIs below each read a different join defined in
            // EconomicsDatabaseHelper but share advertisementProjectionMap, so callers request the
            // same column names from all of them.
            case ADVERTISEMENT_ISSUE_ADVERTS_TABLE:
                builder.setTables(EconomicsDatabaseHelper.advertisementPremiumJoin);
                builder.setProjectionMap(advertisementProjectionMap);
                break;
            case ADVERTISEMENT_ISSUE_ADVERTS_NON_PREMIUM_TABLE:
                builder.setTables(EconomicsDatabaseHelper.advertisementNonPremiumJoin);
                builder.setProjectionMap(advertisementProjectionMap);
                break;
            case ADVERTISEMENT_COVER:
                builder.setTables(EconomicsDatabaseHelper.advertisementManifestJoin);
                builder.setProjectionMap(advertisementProjectionMap);
                break;
            case ADVERTISEMENT_ISSUE_ADVERTS_RANDOM_TABLE:
                builder.setTables(EconomicsDatabaseHelper.advertisementRandomJoin);
                builder.setProjectionMap(advertisementProjectionMap);
                break;
            case ADVERTISEMENT_ISSUE_ADVERTS_FIXEDPOSITION_TABLE:
                builder.setTables(EconomicsDatabaseHelper.advertisementFixedJoin);
                builder.setProjectionMap(advertisementProjectionMap);
                break;
            // Reads the plain advertisement table with the counter projection map, so the columns
            // it returns are the ones adCountProjection defines.
            case ADVERTISEMENT_COUNTER:
                builder.setTables("advertisement");
                builder.setProjectionMap(advertsCounterProjectionMap);
                break;
            case TEXT_HIGHLIGHT_TABLE:
                builder.setTables("text_highlight_table");
                builder.setProjectionMap(textHighlightProjectionMap);
                break;
            case TEXT_HIGHLIGHT_ID:
                builder.setTables("text_highlight_table");
                builder.setProjectionMap(textHighlightProjectionMap);
                try {
                    builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                } catch (NullPointerException e) {
                    Timber.e(e.toString());
                }
                break;
            // Both relation joins use a join from EconomicsDatabaseHelper; the first exposes
            // article columns through articleProjectionMap, the second related-article columns
            // through relatedArticleProjectionMap.
            case ARTICLE_RELATION_JOIN:
                builder.setTables(EconomicsDatabaseHelper.articleRelationJoin);
                builder.setProjectionMap(articleProjectionMap);
                break;
            case RELATED_ARTICLE_RELATION_JOIN:
                builder.setTables(EconomicsDatabaseHelper.relatedArticleRelationJoin);
                builder.setProjectionMap(relatedArticleProjectionMap);
                break;
            // Both raw-query codes run the same statement; the URI only names the purpose, and the
            // caller's selection and sortOrder become the WHERE and ORDER BY of the SQL text.
            case ARTICLE_SEARCH_RAWQUERY:
            case RAWQUERY_BOOKMARK_ARTICLE:
                // The same selection is put into both SELECTs, so each ? placeholder occurs twice
                // in the final statement, once per table.
                String articles = "select * from article_table where (" + selection + ")";
                String related_articles = "select * from related_article_table where (" + selection + ")";
                //raw query over both article tables that appends the sort order manually
                rawQuery = true;
                // The UNION ALL keeps duplicates across the two tables, and the ORDER BY applies
                // to the combined result, so both tables must have compatible columns for the
                // select * on each side.
                rawString = articles + " UNION ALL " + related_articles + " ORDER BY " + sortOrder;
                groupBy = null;
                // Because the selection appears twice, the arguments are repeated in order:
                // ["%tax%"] for "title LIKE ?" becomes ["%tax%", "%tax%"], one copy bound per
                // SELECT. A null array is left null.
                if (selectionArgs != null) {
                    String[] bothArgs = new String[selectionArgs.length * 2];
                    System.arraycopy(selectionArgs, 0, bothArgs, 0, selectionArgs.length);
                    System.arraycopy(selectionArgs, 0, bothArgs, selectionArgs.length, selectionArgs.length);
                    selectionArgs = bothArgs;
                }

                break;
            // Unlike the write methods, query throws IllegalArgumentException without the TAG
            // prefix.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // A writable database is requested for reads as well; delete, update and insert use the
        // same helper.
        SQLiteDatabase db = getWritableDb();


        // rawString is always set together with rawQuery, so the raw branch runs the UNION
        // statement built above.
        if (rawQuery) {

            if (!TextUtils.isEmpty(rawString)) {
                result = db.rawQuery(rawString, selectionArgs);
            } else {
                result = null;
            }
        } else {
            // No HAVING clause is passed; groupBy is non-null only for the SECTIONS_ISSUE URI.
            result = builder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        }

        // The cursor watches the exact URI it was queried with, so it is refreshed by notifyChange
        // calls on that URI or, since cursors observe descendants, on a row URI under it, such as
        // the one insert reports.
        if (result != null) {
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return result;
    }

    /**
     * Updates rows chosen the same way as in delete and returns how many changed: single-row URIs
     * combine the path id with the caller's selection, table URIs use a named query parameter when
     * it is present and otherwise the caller's selection. The relationship table and all join or
     * raw URIs are not listed, so updating through them throws.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        String where;
        switch (URI_MATCHER.match(uri)) {
            case ARTICLE_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.update("article_table", values, where, selectionArgs);
                break;
            // article_table?article_folder=news updates only rows whose article_folder is 'news'
            // and ignores the caller's selection; without the parameter a null selection updates
            // every row.
            case ARTICLES_TABLE:
                String articleFolder = uri.getQueryParameter("article_folder");
                where = articleFolder != null ? "article_folder=" + DatabaseUtils.sqlEscapeString(articleFolder) : selection;
                count = db.update("article_table", values, where, selectionArgs);
                break;
            case RELATED_ARTICLES_TABLE:
                String articleFolderRelated = uri.getQueryParameter("article_folder");
                where = articleFolderRelated != null ? "article_folder=" + DatabaseUtils.sqlEscapeString(articleFolderRelated) : selection;
                count = db.update("related_article_table", values, where, selectionArgs);
                break;

            case SECTIONS_TABLE:
                String sectionUUID = uri.getQueryParameter("uuid");
                where = sectionUUID != null ? "uuid=" + DatabaseUtils.sqlEscapeString(sectionUUID) : selection;
                count = db.update("section_table", values, where, selectionArgs);
                break;
            case SECTION_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.update("section_table", values, where, selectionArgs);
                break;

            case PARAGRAPH_TABLE:
                String articleId = uri.getQueryParameter("article_id");
                where = articleId != null ? "article_id=" + DatabaseUtils.sqlEscapeString(articleId) : selection;
                count = db.update("paragraph_table", values, where, selectionArgs);
                break;
            case PARAGRAPH_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.update("paragraph_table", values, where, selectionArgs);
                break;

            case IDIOMS_TABLE:
                String idiomId = uri.getQueryParameter("idiom_id");
                where = idiomId != null ? "idiom_id=" + DatabaseUtils.sqlEscapeString(idiomId) : selection;
                count = db.update("idioms_table", values, where, selectionArgs);
                break;
            case IDIOM_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.update("idioms_table", values, where, selectionArgs);
                break;

            case USER_TABLE:
                String userId = uri.getQueryParameter("user_id");
                where = userId != null ? "user_id=" + DatabaseUtils.sqlEscapeString(userId) : selection;
                count = db.update("user_table", values, where, selectionArgs);
                break;
            case USER_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.update("user_table", values, where, selectionArgs);
                break;

            case AMAZON_SUBSCRIPTION_TABLE:
                String subscription_id = uri.getQueryParameter("receipt_id");
                where = subscription_id != null ? "receipt_id=" + DatabaseUtils.sqlEscapeString(subscription_id) : selection;
                count = db.update("amazon_subscription_table", values, where, selectionArgs);
                break;
            case AMAZON_SUBSCRIPTION_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.update("amazon_subscription_table", values, where, selectionArgs);
                break;

            // As in delete, the _id parameter must parse as an integer, otherwise
            // NumberFormatException is thrown and nothing is updated.
            case AD_CONTENT_MANIFEST_TABLE:
                String itemId = uri.getQueryParameter("_id");
                where = itemId != null ? "_id=" + Integer.valueOf(itemId).intValue() : selection;
                count = db.update("advertisement_content_manifest", values, where, selectionArgs);
                break;
            case AD_CONTENT_MANIFEST_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.update("advertisement_content_manifest", values, where, selectionArgs);
                break;

            case ADVERTISEMENT_TABLE:
                String ad_id = uri.getQueryParameter("ad_id");
                where = ad_id != null ? "ad_id=" + DatabaseUtils.sqlEscapeString(ad_id) : selection;
                count = db.update("advertisement", values, where, selectionArgs);
                break;
            case ADVERTISEMENT_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.update("advertisement", values, where, selectionArgs);
                break;

            // Here, unlike in delete, an article_id query parameter restricts the update to that
            // article's highlights, replacing the caller's selection.
            case TEXT_HIGHLIGHT_TABLE:
                String Article_id = uri.getQueryParameter("article_id");
                where = Article_id != null ? "article_id=" + DatabaseUtils.sqlEscapeString(Article_id) : selection;
                count = db.update("text_highlight_table", values, where, selectionArgs);
                break;
            case TEXT_HIGHLIGHT_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = db.update("text_highlight_table", values, where, selectionArgs);
                break;

            default:
                throw new RuntimeException(TAG + ": Unknown URI " + uri);
        }

        // Sent whatever the count, so observers of this URI or its parent URIs reload even when no
        // row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
