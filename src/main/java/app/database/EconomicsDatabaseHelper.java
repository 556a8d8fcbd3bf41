/*
 * Creates and migrates the SQLite schema for sections, articles, related articles, paragraphs,
 * highlights, idioms, users, subscriptions, advertisements and article relations. It also exposes
 * join clauses that queries use as table expressions. The Android framework calls onCreate for a
 * new file, onUpgrade when the stored version is below the version given to super, and onDowngrade
 * when it is above. onUpgrade walks the version steps in ascending order. Two of its steps hand
 * off to onDowngrade, which drops the tables and calls onCreate, so a rebuilt file gets its layout
 * from onCreate's statements.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class helps open, create, and upgrade the database file.
 */
public class EconomicsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Every section row is kept, because the is_read=0 test sits in the ON clause: it limits which
     * articles attach, not which sections appear. A section with no unread article yields one row
     * with NULL article columns, so COUNT(is_read) per section gives 0 for it, since COUNT skips
     * NULL. uuid and section_id need no table prefix because each exists in only one of the two
     * tables.
     */
    public static String sectionArticleJoinUnread = "section_table LEFT OUTER JOIN article_table ON uuid=section_id AND is_read=0 ";
    public static String sectionArticleJoin = "section_table LEFT OUTER JOIN article_table ON uuid=section_id";
    /**
     * The reverse of the section join: every article row is kept, and the section columns are NULL
     * when section_id matches no uuid. Both tables have _id, so projections over this join must
     * qualify it, as articleProjection does with article_table._id.
     */
    public static String articleSectionJoin = "article_table LEFT OUTER JOIN section_table ON section_id=uuid";
    /**
     * The ad filters sit in the ON clause of a LEFT OUTER JOIN, so every advertisement row is
     * still returned. Only ads with ad_premiumpos=1 get their manifest columns filled; the rest
     * carry NULLs. The joins that follow vary the ON conditions in the same way.
     */
    public static String advertisementPremiumJoin = "advertisement LEFT OUTER JOIN advertisement_content_manifest ON adcm_id=advertisement_content_manifest._id AND ad_premiumpos=1";
    public static String advertisementNonPremiumJoin = "advertisement LEFT OUTER JOIN advertisement_content_manifest ON adcm_id=advertisement_content_manifest._id AND ad_premiumpos=0 AND ad_downloaded=0";
    public static String advertisementRandomJoin = "advertisement LEFT OUTER JOIN advertisement_content_manifest ON adcm_id=advertisement_content_manifest._id AND ad_randompos=1 AND ad_downloaded=1";
    /**
     * A NULL ad_fixedposition fails this test, because comparing NULL yields NULL; only non-NULL
     * text other than '[]' attaches the manifest.
     */
    public static String advertisementFixedJoin = "advertisement LEFT OUTER JOIN advertisement_content_manifest ON adcm_id=advertisement_content_manifest._id AND ad_fixedposition != '[]' AND ad_downloaded=1";
    /**
     * Has no filtering condition: each ad is paired with its manifest row, if there is one. The
     * advertisement prefix on adcm_id and both _id prefixes are needed because both tables define
     * _id.
     */
    public static String advertisementManifestJoin = "advertisement LEFT OUTER JOIN advertisement_content_manifest ON advertisement.adcm_id=advertisement_content_manifest._id";
    /**
     * Matches an article's article_folder against related_article_id, so an article joins the
     * relationship rows where it is the related side. Articles with no such row still appear, with
     * NULL relationship columns.
     */
    public static String articleRelationJoin = "article_table LEFT OUTER JOIN articles_relationship ON article_folder=articles_relationship.related_article_id";
    public static String relatedArticleRelationJoin = "related_article_table LEFT OUTER JOIN articles_relationship ON article_folder=articles_relationship.related_article_id";

    private static final String TAG = EconomicsDatabaseHelper.class.getSimpleName();

    public EconomicsDatabaseHelper(Context context) {
        // The version 34 fixed here decides which callback runs on open: a stored version below 34
        // triggers onUpgrade, and one above 34 triggers onDowngrade.
        super(context, "t_economics_database.db", null, 34);
    }

    /**
     * Runs only when the database file does not exist yet; existing files reach schema changes
     * through onUpgrade instead.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // With ON CONFLICT REPLACE, inserting an existing uuid deletes the old row and inserts the
        // new one, so writing a section acts as an upsert. The new row gets a fresh _id unless one
        // is supplied.
        db.execSQL("CREATE TABLE section_table (_id INTEGER PRIMARY KEY, titles TEXT, uuid TEXT, section_color TEXT, section_order INTEGER,  UNIQUE (uuid) ON CONFLICT REPLACE )");

        // article_folder is the column that the paragraph, highlight, idiom and relationship
        // tables reference, and its REPLACE rule turns a re-insert into an overwrite. Columns that
        // onUpgrade steps add, such as is_featured, file_path, isSynced and the audio and video
        // columns, are also listed here, so a new file starts with them.
        db.execSQL("CREATE TABLE article_table (_id INTEGER PRIMARY KEY, article_folder TEXT, article_titles TEXT, f_titles TEXT, load_image_filename TEXT, rubrics TEXT, publication_date INTEGER, last_modified_date INTEGER, bundle_id TEXT, is_read INTEGER, is_public INTEGER, article_new INTEGER, ads_disabled INTEGER, is_shown_to_toc INTEGER, isSynced INTEGER, article_order INTEGER, section_id TEXT, shortlinks TEXT, is_featured INTEGER, file_path TEXT, audio_file_path TEXT, audio_download_status INTEGER, audio_last_open_date INTEGER, has_video INTEGER, video_path TEXT,  UNIQUE(article_folder) ON CONFLICT REPLACE,  FOREIGN KEY(bundle_id)  REFERENCES bundle_table(bundle_id) ON DELETE CASCADE ,  FOREIGN KEY(section_id)  REFERENCES section_table(uuid) ON DELETE CASCADE  )");

        db.execSQL("CREATE TABLE related_article_table (_id INTEGER PRIMARY KEY, article_folder TEXT, article_titles TEXT, f_titles TEXT, load_image_filename TEXT, rubrics TEXT, publication_date INTEGER, last_modified_date INTEGER, bundle_id TEXT, is_read INTEGER, is_public INTEGER, article_new INTEGER, ads_disabled INTEGER, is_shown_to_toc INTEGER, isSynced INTEGER, article_order INTEGER, section_id TEXT, shortlinks TEXT, is_featured INTEGER, file_path TEXT, audio_file_path TEXT, audio_download_status INTEGER, audio_last_open_date INTEGER, has_video INTEGER, video_path TEXT,  UNIQUE(article_folder) ON CONFLICT REPLACE,  FOREIGN KEY(bundle_id)  REFERENCES bundle_table(bundle_id) ON DELETE CASCADE ,  FOREIGN KEY(section_id)  REFERENCES section_table(uuid) ON DELETE CASCADE  )");

        db.execSQL("CREATE TABLE paragraph_table (_id INTEGER PRIMARY KEY, p_text TEXT, p_subtitle TEXT, p_img_filename TEXT, p_img_captions TEXT, article_id TEXT,  FOREIGN KEY(article_id)  REFERENCES article_table(article_folder) ON DELETE CASCADE  )");

        db.execSQL("CREATE TABLE text_highlight_table (_id INTEGER PRIMARY KEY, selection_start INTEGER, selection_end INTEGER, color TEXT, highlight_id TEXT, paragraph_position TEXT, language INTEGER, selected_text TEXT, highlight_date_time INTEGER, article_id TEXT,  FOREIGN KEY(article_id)  REFERENCES article_table(article_folder) ON DELETE CASCADE  )");

        db.execSQL("CREATE TABLE idioms_table (_id INTEGER PRIMARY KEY, idiom_id TEXT, translation TEXT, explanation TEXT, art_id TEXT,  FOREIGN KEY(art_id)  REFERENCES article_table(article_folder) ON DELETE CASCADE  )");

        // Both UNIQUE rules use REPLACE, so a new row whose user_id or email matches existing rows
        // removes every conflicting row. One insert can therefore replace two old rows.
        db.execSQL("CREATE TABLE user_table (_id INTEGER PRIMARY KEY, user_id TEXT, f_name TEXT, l_name TEXT, email TEXT, facebook_id TEXT, picture_profile TEXT, birthday TEXT, location TEXT, gender TEXT, redirect_uri TEXT, created_at INTEGER,  UNIQUE(user_id) ON CONFLICT REPLACE,  UNIQUE(email) ON CONFLICT REPLACE )");

        // Keeps at most one subscription row per user_id; a new receipt for the same user
        // overwrites the earlier row.
        db.execSQL("CREATE TABLE amazon_subscription_table (_id INTEGER PRIMARY KEY, sku TEXT, user_id TEXT, receipt_id TEXT, date_from INTEGER, date_to TEXT,  UNIQUE(user_id) ON CONFLICT REPLACE )");

        db.execSQL("CREATE TABLE advertisement_content_manifest (_id INTEGER PRIMARY KEY, adcm_access TEXT, adcm_frequency INTEGER, issue_id TEXT,  FOREIGN KEY(issue_id)  REFERENCES issue_table(issue_id) ON DELETE CASCADE  )");

        db.execSQL("CREATE TABLE advertisement (_id INTEGER PRIMARY KEY, ad_id TEXT, ad_modified TEXT, ad_advertiser TEXT, ad_campaign TEXT, ad_randompos INTEGER, ad_premiumpos INTEGER, ad_fixedposition TEXT, ad_tags TEXT, ad_self_url TEXT, ad_interactive_url TEXT, adcm_id INTEGER, ad_local_path TEXT, ad_order INTEGER, ad_downloaded INTEGER,  FOREIGN KEY(adcm_id)  REFERENCES advertisement_content_manifest(_id) ON DELETE CASCADE  )");
        // The version 26 upgrade step runs the same statement. The UNIQUE rule on the pair lets
        // one article relate to many others, while inserting the same pair again replaces that
        // row.
        db.execSQL("CREATE TABLE IF NOT EXISTS articles_relationship (_id INTEGER PRIMARY KEY, article_id TEXT, related_article_id TEXT, is_in_article_table INTEGER,  UNIQUE(article_id,related_article_id) ON CONFLICT REPLACE,  FOREIGN KEY(article_id)  REFERENCES article_table(article_folder) ON DELETE CASCADE ,  FOREIGN KEY(related_article_id)  REFERENCES article_table(article_folder) ON DELETE CASCADE  )");


    }

    /**
     * Drops every table, each with IF EXISTS so that tables that were never created are skipped.
     * The current layout is then recreated with onCreate; the rebuild steps in onUpgrade rely on this.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVrsion, int newVrsion) {
        db.execSQL("DROP TABLE IF EXISTS article_table");
        db.execSQL("DROP TABLE IF EXISTS related_article_table");
        db.execSQL("DROP TABLE IF EXISTS issue_table");
        db.execSQL("DROP TABLE IF EXISTS section_table");
        db.execSQL("DROP TABLE IF EXISTS bundle_table");
        db.execSQL("DROP TABLE IF EXISTS paragraph_table");
        db.execSQL("DROP TABLE IF EXISTS text_highlight_table");
        db.execSQL("DROP TABLE IF EXISTS idioms_table");
        db.execSQL("DROP TABLE IF EXISTS user_table");
        db.execSQL("DROP TABLE IF EXISTS amazon_subscription_table");
        db.execSQL("DROP TABLE IF EXISTS advertisement_content_manifest");
        db.execSQL("DROP TABLE IF EXISTS advertisement");
        db.execSQL("DROP TABLE IF EXISTS articles_relationship");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVrsion, int newVrsion) {
        // Starts just after the stored version and runs each version's step in order. Versions
        // with no case do nothing: from 10 to 34, the loop passes 11 through 21 idle and rebuilds
        // at 22.
        for (int i = oldVrsion + 1; i <= newVrsion; i++) {
            switch (i){
                case 23:
                    // ADD COLUMN fills existing rows with the DEFAULT, here -1 and '{}'. Columns
                    // added without a DEFAULT, as in the version 30 and 32 steps, start as NULL.
                    db.execSQL("ALTER TABLE issue_table ADD COLUMN order_id  INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE issue_table ADD COLUMN title  TEXT DEFAULT '{}'");
                    break;
                case 24:
                    db.execSQL("ALTER TABLE issue_table ADD COLUMN tim_product  TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE issue_table ADD COLUMN is_special  INTEGER DEFAULT -1");
                    break;
                case 25:
                    db.execSQL("ALTER TABLE issue_table ADD COLUMN issue_type  TEXT DEFAULT '{}'");
                    break;
                case 26:
                    db.execSQL("CREATE TABLE IF NOT EXISTS articles_relationship (_id INTEGER PRIMARY KEY, article_id TEXT, related_article_id TEXT, is_in_article_table INTEGER,  UNIQUE(article_id,related_article_id) ON CONFLICT REPLACE,  FOREIGN KEY(article_id)  REFERENCES article_table(article_folder) ON DELETE CASCADE ,  FOREIGN KEY(related_article_id)  REFERENCES article_table(article_folder) ON DELETE CASCADE  )");
                    break;
                case 27:
                    db.execSQL("ALTER TABLE article_table ADD COLUMN is_featured  INTEGER DEFAULT -1");
                    break;
                case 28:
                    db.execSQL("ALTER TABLE article_table ADD COLUMN file_path  TEXT DEFAULT ''");
                    break;
                case 29:
                    db.execSQL("ALTER TABLE issue_table ADD COLUMN issue_adv_last_modified_date  TEXT DEFAULT ''");
                    break;
                case 30:
                    db.execSQL("ALTER TABLE article_table ADD COLUMN audio_download_status  INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE article_table ADD COLUMN audio_file_path  TEXT");
                    break;
                case 31:
                    db.execSQL("ALTER TABLE article_table ADD COLUMN audio_last_open_date  INTEGER DEFAULT -1");
                    break;
                case 32:
                    db.execSQL("ALTER TABLE article_table ADD COLUMN has_video  INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE article_table ADD COLUMN video_path  TEXT");
                    break;
                // Versions 22 and 33 rebuild the schema. Every table is dropped, so all stored
                // data is lost, and onCreate recreates the current layout. Later steps are then
                // already part of that layout, so the loop ends here.
                case 33:
                case 22:
                    android.util.Log.e("onupgrade","33");
                    onDowngrade(db, oldVrsion, newVrsion);
                    // The loop's i++ then moves i past the bound. Example: from 30 to 34, steps 31
                    // and 32 run, 33 rebuilds and sets i to 34, and i++ gives 35, so the version
                    // 34 step does not run.
                    i = newVrsion;
                    break;

                case 34:
                    android.util.Log.e("onupgrade","34" + oldVrsion);
                    // Only databases that started at 33 or later run this step. Older ones meet
                    // the rebuild at case 33 or 22, which stops the loop before 34. Example: from
                    // 33 to 34, the loop runs only i=34, and the check passes.
                    if (oldVrsion<33){
                        break;
                    }
                    // Each of the three statements has its own try, so an SQLException from one
                    // does not stop the others or the rest of the upgrade.
                    try
                        {
                            db.execSQL("ALTER TABLE article_table ADD COLUMN isSynced  INTEGER DEFAULT 0");
                        }
                        catch (android.database.SQLException e)
                        {
                            // The attempt to alter the table failed. In most cases, this is
                            // acceptable since the column already exists.
                        }
                    try
                    {
                        // Has no IF NOT EXISTS, so this raises SQLException when
                        // text_highlight_table is present, and the catch below absorbs it.
                        db.execSQL("CREATE TABLE text_highlight_table (_id INTEGER PRIMARY KEY, selection_start INTEGER, selection_end INTEGER, color TEXT, highlight_id TEXT, paragraph_position TEXT, language INTEGER, selected_text TEXT, highlight_date_time INTEGER, article_id TEXT,  FOREIGN KEY(article_id)  REFERENCES article_table(article_folder) ON DELETE CASCADE  )");
                    }
                    catch (android.database.SQLException e)
                    {
                        // The attempt to create the table failed. In most cases, this is
                        // acceptable since the table already exists.
                    }
                    try
                    {
                        db.execSQL("ALTER TABLE related_article_table ADD COLUMN isSynced  INTEGER DEFAULT 0");
                    }
                    catch (android.database.SQLException e)
                    {
                        // The attempt to alter the table failed. In most cases, this is
                        // acceptable since the column already exists.
                    }
                    break;

            }
        }

    }
}
