/*
 * Fills caller-supplied maps that pair each column name a query asks for with the SQL text used
 * for it, and returns fixed arrays of column names. Most entries map a name to itself. The
 * exceptions qualify _id with a table name where a join in EconomicsDatabaseHelper has _id on both
 * sides, or turn a name into a COUNT expression. Each fill method only adds or overwrites keys in
 * the given map and never clears it, so filling two sets into one map leaves the later value for a
 * shared key such as _id. A null map throws NullPointerException on the first put.
 */
package app.database;

import java.util.HashMap;

public class ProjectionMaps {



    /**
     * Suits queries on advertisement_content_manifest alone: _id is unqualified here, and each
     * join in EconomicsDatabaseHelper that includes this table also has advertisement._id.
     */
    public static void contentManifestProjection(HashMap<String, String> projectionMap) {
        // Maps the string "_id" to the column name "_id".
        projectionMap.put("_id", "_id");

        //similar maps for the other columns
        projectionMap.put("adcm_access", "adcm_access");
        projectionMap.put("adcm_frequency", "adcm_frequency");

    }
    public static void adCountProjection(HashMap<String, String> projectionMap) {
        // Maps the ad_id name to COUNT(ad_id), which counts the non-NULL ad_id values of the
        // matched rows. This gives one number per group, or one for the whole query when there is
        // no grouping.
        projectionMap.put("ad_id", "COUNT(ad_id)");
    }

    /**
     * _id is qualified because advertisement and advertisement_content_manifest both define _id
     * and the ad joins combine them; SQLite rejects an unqualified name that two joined tables
     * share as ambiguous.
     */
    public static void advertisementProjection(HashMap<String, String> projectionMap) {
        // Maps the string "_id" to the table-qualified column name.
        projectionMap.put("_id", "advertisement._id");

        //similar maps for the other columns
        projectionMap.put("ad_id", "ad_id");
        projectionMap.put("ad_modified", "ad_modified");
        projectionMap.put("ad_advertiser", "ad_advertiser");
        projectionMap.put("ad_campaign", "ad_campaign");
        projectionMap.put("ad_randompos", "ad_randompos");
        projectionMap.put("ad_premiumpos", "ad_premiumpos");
        projectionMap.put("ad_fixedposition", "ad_fixedposition");
        projectionMap.put("ad_tags", "ad_tags");
        projectionMap.put("ad_self_url", "ad_self_url");
        projectionMap.put("ad_interactive_url", "ad_interactive_url");
        // adcm_id stays plain because only advertisement has a column by that name; the manifest
        // side exposes only _id.
        projectionMap.put("adcm_id", "adcm_id");
        projectionMap.put("ad_local_path", "ad_local_path");
        projectionMap.put("ad_order", "ad_order");
        projectionMap.put("ad_downloaded", "ad_downloaded");
    }
    /**
     * Over sectionArticleJoin, COUNT(article_folder) counts a section's articles. A section
     * without articles still has one joined row whose article_folder is NULL, so it counts 0, not
     * 1. One row per section needs a GROUP BY on uuid from the caller. sectionColumns lists the
     * same four plain columns.
     */
    public static void sectionCountProjection(HashMap<String, String> projectionMap) {
        //similar maps for the other columns
        projectionMap.put("uuid", "uuid");
        projectionMap.put("section_color", "section_color");
        projectionMap.put("titles", "titles");
        projectionMap.put("section_order", "section_order");

        projectionMap.put("article_folder", "COUNT(article_folder)");
    }

    /**
     * _id needs the article_table prefix because articleSectionJoin and articleRelationJoin pair
     * article_table with tables that have their own _id. Maps 25 keys, including is_shown_to_toc
     * and isSynced, which articleColumns and relatedArticleProjection do not contain.
     */
    public static void articleProjection(HashMap<String, String> projectionMap) {
        // Maps the string "_id" to the table-qualified column name.
        projectionMap.put("_id", "article_table._id");

        //similar maps for the other columns
        projectionMap.put("article_folder", "article_folder");
        projectionMap.put("article_titles", "article_titles");
        projectionMap.put("f_titles", "f_titles");
        projectionMap.put("shortlinks", "shortlinks");
        projectionMap.put("load_image_filename", "load_image_filename");
        projectionMap.put("rubrics", "rubrics");
        projectionMap.put("bundle_id", "bundle_id");
        projectionMap.put("publication_date", "publication_date");
        projectionMap.put("last_modified_date", "last_modified_date");
        projectionMap.put("is_read", "is_read");
        projectionMap.put("is_public", "is_public");
        projectionMap.put("article_new", "article_new");
        projectionMap.put("ads_disabled", "ads_disabled");
        projectionMap.put("is_shown_to_toc", "is_shown_to_toc");
        projectionMap.put("isSynced", "isSynced");
        projectionMap.put("article_order", "article_order");
        projectionMap.put("section_id", "section_id");
        projectionMap.put("is_featured", "is_featured");
        projectionMap.put("file_path", "file_path");
        projectionMap.put("audio_file_path", "audio_file_path");
        projectionMap.put("audio_download_status", "audio_download_status");
        projectionMap.put("audio_last_open_date", "audio_last_open_date");
        projectionMap.put("has_video", "has_video");
        projectionMap.put("video_path", "video_path");
    }
    /**
     * Qualifies _id for use over articleRelationJoin or relatedArticleRelationJoin, where the
     * article tables also have _id. article_id and related_article_id exist only in
     * articles_relationship there, so they stay plain.
     */
    public static void articleRelationshipProjection(HashMap<String, String> projectionMap) {
        // Maps the string "_id" to the table-qualified column name.
        projectionMap.put("_id", "articles_relationship._id");

        //similar maps for the other columns
        projectionMap.put("article_id", "article_id");
        projectionMap.put("related_article_id", "related_article_id");
    }

    /**
     * Maps all five idioms_table columns to themselves. art_id holds the article_folder of the
     * owning article, as the table's foreign key states.
     */
    public static void idiomProjection(HashMap<String, String> projectionMap) {
        projectionMap.put("_id", "_id");
        projectionMap.put("idiom_id", "idiom_id");
        projectionMap.put("art_id", "art_id");
        projectionMap.put("translation", "translation");
        projectionMap.put("explanation", "explanation");
    }

    /**
     * Maps all six paragraph_table columns unqualified. article_id holds the owning article's
     * article_folder, matching the table's foreign key.
     */
    public static void paragraphProjection(HashMap<String, String> projectionMap) {
        projectionMap.put("_id", "_id");
        projectionMap.put("p_text", "p_text");
        projectionMap.put("p_img_filename", "p_img_filename");
        projectionMap.put("p_img_captions", "p_img_captions");
        projectionMap.put("p_subtitle", "p_subtitle");
        projectionMap.put("article_id", "article_id");
    }

    /**
     * Qualifies _id with related_article_table for relatedArticleRelationJoin, where
     * articles_relationship also has _id. Its 23 keys are the same names that articleColumns
     * returns.
     */
    public static void relatedArticleProjection(HashMap<String, String> projectionMap) {
        // Maps the string "_id" to the table-qualified column name.
        projectionMap.put("_id", "related_article_table._id");

        //similar maps for the other columns
        projectionMap.put("article_folder", "article_folder");
        projectionMap.put("article_titles", "article_titles");
        projectionMap.put("f_titles", "f_titles");
        projectionMap.put("shortlinks", "shortlinks");
        projectionMap.put("load_image_filename", "load_image_filename");
        projectionMap.put("rubrics", "rubrics");
        projectionMap.put("bundle_id", "bundle_id");
        projectionMap.put("publication_date", "publication_date");
        projectionMap.put("last_modified_date", "last_modified_date");
        projectionMap.put("is_read", "is_read");
        projectionMap.put("is_public", "is_public");
        projectionMap.put("article_new", "article_new");
        projectionMap.put("ads_disabled", "ads_disabled");
        projectionMap.put("article_order", "article_order");
        projectionMap.put("section_id", "section_id");
        projectionMap.put("is_featured", "is_featured");
        projectionMap.put("file_path", "file_path");
        projectionMap.put("audio_file_path", "audio_file_path");
        projectionMap.put("audio_download_status", "audio_download_status");
        projectionMap.put("audio_last_open_date", "audio_last_open_date");
        projectionMap.put("has_video", "has_video");
        projectionMap.put("video_path", "video_path");

    }

    /**
     * The unqualified _id fits queries on section_table alone; both section joins also bring in
     * article_table._id.
     */
    public static void sectionProjection(HashMap<String, String> projectionMap) {
        projectionMap.put("_id", "_id");
        projectionMap.put("uuid", "uuid");
        projectionMap.put("titles", "titles");
        projectionMap.put("section_color", "section_color");
        projectionMap.put("section_order", "section_order");
    }

    /**
     * Maps all six amazon_subscription_table columns to themselves. The table holds one row per
     * user_id, so a query by user_id yields at most one row.
     */
    public static void subscriptionProjection(HashMap<String, String> projectionMap) {
        projectionMap.put("_id", "_id");
        projectionMap.put("receipt_id", "receipt_id");
        projectionMap.put("user_id", "user_id");
        projectionMap.put("sku", "sku");
        projectionMap.put("date_from", "date_from");
        projectionMap.put("date_to", "date_to");
    }

    /**
     * Builds a new array on each call, so a caller may change it. The four names are the plain
     * columns of sectionCountProjection, without the counted article_folder.
     */
    public static String[] sectionColumns() {
        return new String[] {
                "uuid",
                "section_color",
                "titles",
                "section_order",
        };
    }

    /**
     * Covers all ten text_highlight_table columns. _id is unqualified, so the map fits queries on
     * that table alone.
     */
    public static void highlightProjection(HashMap<String, String> projectionMap) {
        // Maps the string "_id" to the column name "_id".
        projectionMap.put("_id", "_id");
        //similar maps for the other columns
        projectionMap.put("selection_start", "selection_start");
        projectionMap.put("selection_end", "selection_end");
        projectionMap.put("color", "color");
        projectionMap.put("highlight_id", "highlight_id");
        projectionMap.put("article_id", "article_id");
        projectionMap.put("paragraph_position", "paragraph_position");
        projectionMap.put("selected_text", "selected_text");
        projectionMap.put("language", "language");
        projectionMap.put("highlight_date_time", "highlight_date_time");

    }
    /**
     * Pairs with sectionArticleJoinUnread. That join attaches only unread articles, and
     * COUNT(is_read) skips the NULL from sections that have none, so once rows are grouped by uuid
     * each section's unread total is 0 or more. Unlike sectionCountProjection, it has no
     * section_order key.
     */
    public static void sectionUnreadCountProjection(HashMap<String, String> projectionMap){
        projectionMap.put("uuid", "uuid");
        projectionMap.put("section_color", "section_color");
        projectionMap.put("titles", "titles");
        projectionMap.put("is_read", "COUNT(is_read)");
    }

    /**
     * Builds a new array on each call. Its 15 names equal advertisementProjection's keys, so each
     * name has an entry there, including _id, which that map qualifies with advertisement.
     */
    public static String[] advertisementColumns() {
        return new String[] {
                "_id",
                "ad_id",
                "ad_modified",
                "ad_advertiser",
                "ad_campaign",
                "ad_randompos",
                "ad_premiumpos",
                "ad_fixedposition",
                "ad_tags",
                "ad_self_url",
                "ad_interactive_url",
                "adcm_id",
                "ad_local_path",
                "ad_order",
                "ad_downloaded",
        };
    }

    /**
     * Builds a new array of 23 names, identical to relatedArticleProjection's keys. Each name is
     * also a key of articleProjection, which adds is_shown_to_toc and isSynced.
     */
    public static String[] articleColumns() {
        return new String[] {
                "_id",
                "article_folder",
                "article_titles",
                "f_titles",
                "shortlinks",
                "load_image_filename",
                "rubrics",
                "bundle_id",
                "publication_date",
                "last_modified_date",
                "is_read",
                "is_public",
                "article_new",
                "ads_disabled",
                "article_order",
                "section_id",
                "is_featured",
                "file_path",
                "audio_file_path",
                "audio_download_status",
                "audio_last_open_date",
                "has_video",
                "video_path",
        };
    }

    /**
     * Maps all twelve user_table columns to themselves. _id is unqualified, and no join in
     * EconomicsDatabaseHelper includes user_table.
     */
    public static void userProjection(HashMap<String, String> projectionMap) {
        projectionMap.put("_id", "_id");
        projectionMap.put("user_id", "user_id");
        projectionMap.put("f_name", "f_name");
        projectionMap.put("l_name", "l_name");
        projectionMap.put("email", "email");
        projectionMap.put("facebook_id", "facebook_id");
        projectionMap.put("picture_profile", "picture_profile");
        projectionMap.put("birthday", "birthday");
        projectionMap.put("location", "location");
        projectionMap.put("gender", "gender");
        projectionMap.put("redirect_uri", "redirect_uri");
        projectionMap.put("created_at", "created_at");

    }

}
