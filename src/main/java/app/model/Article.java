/*
 * Models one article, built by callers or read from a local database row, with its folder, bundle
 * and section ids, titles and rubrics, dates, media paths and reading flags. fromCursor turns the
 * current row of a Cursor into an instance through the longest constructor. The two shorter
 * constructors give fixed starting values to the fields they don't take. decodeTitle and
 * decodeRubric pick one language's string out of a JSON object using a numeric language code.
 * Identity for equals and hashCode rests only on folder and bundle id, so two instances with
 * different titles or flags still match.
 */
package app.model;

import android.database.Cursor;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.priraro.hummingbird.utils.AppUtils;

import timber.log.Timber;

@SuppressWarnings("unused")
public class Article extends BaseContent implements Serializable {

    private static final String TAG = Article.class.getSimpleName();
    /**
     * No constructor takes this, so it stays 0 until a caller calls setPosition.
     */
    private int position;
    private String folder;
    private String sectionId;
    private String bundleId;
    private String shortlinks;
    private String titles;
    private String fTitles;
    private String filePath;
    private String videoPath;
    private Calendar publicationDate;
    /**
     * The first two constructors always start this false; only the longest constructor and setRead
     * can make it true.
     */
    private boolean read;
    /**
     * Starts true and no constructor takes it, so only setVisible can hide an article.
     */
    private boolean visible = true;
    private String rubrics;
    private Calendar lastModifiedDate;
    /**
     * The shortest constructor sets -1; the other two take the value passed, which fromCursor
     * reads from the article_order column.
     */
    private int order;
    private boolean publicFlag;
    private boolean adsDisabled;
    /**
     * Public and mutable. It stays -1 unless the longest constructor supplies a value, which
     * fromCursor takes from the audio_last_open_date column.
     */
    public long lastReadDate = -1;
    private boolean featured;
    private boolean hasVideo;
    private String audioFilePath;
    /**
     * Copied from the constructor argument or from setAudioDownloadStatus; fromCursor reads it
     * from audio_download_status.
     */
    private int audioDownloadStatus = 0;
    private String imageFilename;
    private String slug;
    private boolean downloaded = false;
    private boolean articleNew = false;

    /**
     * Builds an article without share links, video path or order. shortlinks and videoPath start
     * null, read starts false and order -1, while adsDisabled and lastReadDate keep their defaults
     * of false and -1. The contentPath argument becomes filePath.
     */
    public Article(String folder, String sectionId, String bundleId, String titles, String rubrics,
            String fTitles, Calendar pubDate,
            boolean publicFlag, Calendar lastModifiedDate, boolean featured, String contentPath,
            String imageFilename, boolean hasVideo, String audioPath, int audioDownloadStatus,
            boolean articleNew, String slug) {
        this.folder = folder;
        this.bundleId = bundleId;
        this.sectionId = sectionId;
        this.titles = titles;
        this.fTitles = fTitles;
        this.publicationDate = pubDate;
        this.rubrics = rubrics;
        this.filePath = contentPath;
        this.publicFlag = publicFlag;
        this.lastModifiedDate = lastModifiedDate;
        this.featured = featured;
        this.imageFilename = imageFilename;
        this.shortlinks = null;
        this.read = false;
        this.order = -1;
        this.videoPath = null;
        this.hasVideo = hasVideo;
        this.audioFilePath = audioPath;
        this.audioDownloadStatus = audioDownloadStatus;
        this.articleNew = articleNew;
        this.slug = slug;
    }

    /**
     * Takes share links, order and video path but neither the read flag nor the ads flag, so read
     * and adsDisabled start false and lastReadDate -1. Here filePath is the last argument, after
     * slug, unlike in the other constructors.
     */
    public Article(String folder, String sectionId, String bundleId, String shortLinks, String titles,
            String rubrics, String fTitles, Calendar pubDate,
            boolean publicFlag, Calendar lastModifiedDate, boolean featured, int order,
            String videoPath, boolean hasVideo, String audioPath, int audioDownloadStatus,
            String imageFilename, boolean articleNew, String slug, String filePath) {
        this.folder = folder;
        this.sectionId = sectionId;
        this.bundleId = bundleId;
        this.shortlinks = shortLinks;
        this.titles = titles;
        this.fTitles = fTitles;
        this.publicationDate = pubDate;
        this.read = false;
        this.rubrics = rubrics;
        this.filePath = filePath;
        this.publicFlag = publicFlag;
        this.lastModifiedDate = lastModifiedDate;
        this.featured = featured;
        this.order = order;
        this.videoPath = videoPath;
        this.hasVideo = hasVideo;
        this.audioFilePath = audioPath;
        this.audioDownloadStatus = audioDownloadStatus;
        this.imageFilename = imageFilename;
        this.articleNew = articleNew;
        this.slug = slug;
    }


    /**
     * Sets every persisted field, including read, adsDisabled and lastReadDate, and fromCursor
     * builds through this one. Only visible, position and downloaded keep their field defaults.
     */
    public Article(String folder,
            String sectionId,
            String bundleId,
            String shortLinks,
            String titles,
            String fTitles,
            Calendar pubDate,
            boolean isPublic,
            String rubrics,
            String filePath,
            boolean isRead,
            Calendar lmDate,
            boolean adsDisabled,
            boolean isFeatured,
            int order,
            String videoPath,
            boolean hasVideo,
            String imageFilename,
            String audioFilePath,
            int audioDownloadStatus,
            long lastReadDate,
            boolean articleNew,
            String slug) {
        this.folder = folder;
        this.sectionId = sectionId;
        this.bundleId = bundleId;
        this.shortlinks = shortLinks;
        this.titles = titles;
        this.fTitles = fTitles;
        this.publicationDate = pubDate;
        this.read = isRead;
        this.rubrics = rubrics;
        this.filePath = filePath;
        this.publicFlag = isPublic;
        this.lastModifiedDate = lmDate;
        this.adsDisabled = adsDisabled;
        this.featured = isFeatured;
        this.order = order;
        this.videoPath = videoPath;
        this.hasVideo = hasVideo;
        this.imageFilename = imageFilename;
        this.audioFilePath = audioFilePath;
        this.audioDownloadStatus = audioDownloadStatus;
        this.lastReadDate = lastReadDate;
        this.articleNew = articleNew;
        this.slug = slug;
    }

    /**
     * Reads the Cursor's current row without moving or closing it, so the caller must position the
     * cursor first and still owns it. Each column is looked up by name with getColumnIndexOrThrow,
     * which throws IllegalArgumentException when the query did not select that column.
     */
    public static Article fromCursor(Cursor c) {
        String folder = c.getString(c.getColumnIndexOrThrow("article_folder"));
        String sectionId =
                c.getString(c.getColumnIndexOrThrow("section_id"));
        String bundleId =
                c.getString(c.getColumnIndexOrThrow("bundle_id"));
        String titles =
                c.getString(c.getColumnIndexOrThrow("article_titles"));
        String fTitles =
                c.getString(c.getColumnIndexOrThrow("f_titles"));
        String shortLinks =
                c.getString(c.getColumnIndexOrThrow("shortlinks"));
        String rubrics = c.getString(c.getColumnIndexOrThrow("rubrics"));
        String imageFilename =
                c.getString(c.getColumnIndexOrThrow("load_image_filename"));
        // Flags are stored as integers and only exactly 1 counts as true, so 0, 2 and -1 all give
        // false.
        boolean isPublic =
                c.getInt(c.getColumnIndexOrThrow("is_public")) == 1;
        boolean isRead =
                c.getInt(c.getColumnIndexOrThrow("is_read")) == 1;
        boolean articleNew =
                c.getInt(c.getColumnIndexOrThrow("article_new")) == 1;
        boolean adsDisabled =
                c.getInt(c.getColumnIndexOrThrow("ads_disabled")) == 1;
        int order =
                c.getInt(c.getColumnIndexOrThrow("article_order"));
        // Dates are stored as epoch milliseconds, and each one fills a fresh Calendar in the
        // device's default time zone. For example, 86400000 becomes one day after the epoch.
        Calendar pubDate = Calendar.getInstance();
        pubDate.setTimeInMillis(
                c.getLong(c.getColumnIndexOrThrow("publication_date")));
        Calendar lmDate = Calendar.getInstance();
        lmDate.setTimeInMillis(
                c.getLong(c.getColumnIndexOrThrow("last_modified_date")));
        boolean isFeatured =
                c.getInt(c.getColumnIndexOrThrow("is_featured")) == 1;
        String filePath = c.getString(c.getColumnIndexOrThrow("file_path"));
        String audioFilePath =
                c.getString(c.getColumnIndexOrThrow("audio_file_path"));
        int audioDownloadStatus =
                c.getInt(c.getColumnIndexOrThrow("audio_download_status"));

        // This value is passed in the lastReadDate position of the constructor call below.
        long audioLastOpenDate =
                c.getLong(c.getColumnIndexOrThrow("audio_last_open_date"));

        boolean hasVideo = c.getInt(c.getColumnIndexOrThrow("has_video")) == 1;
        String videoPath = c.getString(c.getColumnIndexOrThrow("video_path"));

        // The cursor is not read for a slug, so an empty string is passed here and setSlug can
        // replace it later.
        return new Article(folder, sectionId, bundleId, shortLinks, titles, fTitles, pubDate, isPublic,
                rubrics, filePath, isRead, lmDate, adsDisabled, isFeatured, order, videoPath,
                hasVideo, imageFilename, audioFilePath, audioDownloadStatus, audioLastOpenDate,
                articleNew, "");
    }

    /**
     * Parses the JSON with AppUtils.parseJsonObject and reads the key for one language: 0 reads
     * Locale.UK's key en_GB, 1 reads zh_CN and 2 reads zh_TW. Any other code, or a null parse
     * result, returns null. Each value is turned into platform-default bytes and then rebuilt as
     * UTF-8. For example, {"en_GB":"Sport"} gives "Sport" with code 0, null with code 1 because
     * the key is missing, and "" with code 2.
     */
    public static String decodeRubric(String json, int language) {
        String rubric = null;
        JSONObject currentObject = AppUtils.parseJsonObject(json);
        if (currentObject != null) {
            switch (language) {
                case 0:
                    try {
                        rubric =
                                new String(currentObject.getString(Locale.UK.toString()).getBytes(), "UTF-8");
                    } catch (JSONException e) {
                        // a missing key leaves the rubric null
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error decoding Rubric");
                    }
                    break;
                case 1:
                    try {
                        rubric = new String(
                                currentObject.getString(Locale.SIMPLIFIED_CHINESE.toString()).getBytes(), "UTF-8");
                    } catch (JSONException e) {
                        // a missing key leaves the rubric null
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                    }
                    break;
                case 2:
                    try {
                        // Only this branch checks for the key first, so a missing zh_TW gives "",
                        // while a missing key in cases 0 and 1 is caught as a JSONException and
                        // gives null.
                        if (currentObject.has("zh_TW")) {
                            rubric = new String(
                                    currentObject.getString(Locale.TRADITIONAL_CHINESE.toString())
                                            .getBytes(),
                                    "UTF-8");
                        } else {
                            rubric = "";
                        }
                    } catch (JSONException e) {
                        // a missing key leaves the rubric null
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                    }

                    break;
            }
        }
        return rubric;
    }

    /**
     * Follows the same rules as decodeRubric. Codes 0, 1 and 2 read en_GB, zh_CN and zh_TW. Any
     * other code, or a null result from AppUtils.parseJsonObject, gives null. A missing en_GB or
     * zh_CN key gives null, and a missing zh_TW key gives an empty string.
     */
    public static String decodeTitle(String json, int language) {
        String title = null;
        JSONObject currentObject = AppUtils.parseJsonObject(json);
        if (currentObject != null) {
            switch (language) {
                case 0:
                    try {
                        title =
                                new String(currentObject.getString(Locale.UK.toString()).getBytes(), "UTF-8");
                    } catch (JSONException e) {
                        // a missing key leaves the title null
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                    }
                    break;
                case 1:
                    try {
                        title = new String(
                                currentObject.getString(Locale.SIMPLIFIED_CHINESE.toString()).getBytes(), "UTF-8");
                    } catch (JSONException e) {
                        // a missing key leaves the title null
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                    }
                    break;
                case 2:
                    try {
                        if (currentObject.has("zh_TW")) {
                            title = new String(
                                    currentObject.getString(Locale.TRADITIONAL_CHINESE.toString())
                                            .getBytes(),
                                    "UTF-8");
                        } else {
                            title = "";
                        }
                    } catch (JSONException e) {
                        // a missing key leaves the title null
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                    }
                    break;
            }
        }
        return title;
    }

    public boolean isAdsDisabled() {
        return adsDisabled;
    }

    public boolean isPublic() {
        return this.publicFlag;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setAudioDownloadStatus(int audioDownloadStatus) {
        this.audioDownloadStatus = audioDownloadStatus;
    }

    public void setRead(boolean isRead) {
        read = isRead;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setAdsDisabled(boolean adsDisabled) {
        this.adsDisabled = adsDisabled;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public String getShortlinks() {
        return shortlinks;
    }

    public int getAudioDownloadStatus() {
        return this.audioDownloadStatus;
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public String getFTitles() {
        return fTitles;
    }

    public String getFolder() {
        return folder;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Equality uses only folder and bundleId, so two instances of one article that differ in read
     * flag, order or paths compare equal.
     */
    @Override
    public boolean equals(Object object) {
        Article article = (Article) object;
        return article.getFolder().equals(folder) && article.getBundleId().equals(bundleId);
    }

    /**
     * Mixes the same two fields that equals uses, so equal articles share a hash, and a null field
     * counts as 0. For folder "a" (hash 97) and bundleId "b" (hash 98), the result is 31 * 97 + 98
     * = 3105.
     */
    @Override
    public int hashCode() {
        int result = folder == null ? 0 : folder.hashCode();
        return 31 * result + (bundleId == null ? 0 : bundleId.hashCode());
    }

    public int getPosition() {
        return position;
    }

    public String getBundleId() {
        return this.bundleId;
    }

    public long getLastReadDate() {
        return lastReadDate;
    }

    public Calendar getLastModifiedDate() {
        return lastModifiedDate;
    }

    public int getOrder() {
        return order;
    }

    public Calendar getPublicationDate() {
        return publicationDate;
    }

    public String getRubrics() {
        return rubrics;
    }

    public String getSectionId() {
        return sectionId;
    }

    /**
     * Returns the same filePath field as getFilePath.
     */
    public String getPath() {
        return filePath;
    }

    public String getTitles() {
        return titles;
    }

    public String getSlug() {
        return slug;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public boolean isNew() {
        return articleNew;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean hasVideo() {
        return hasVideo;
    }
}
