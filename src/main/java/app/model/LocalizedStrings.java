/*
 * Holds one item's display texts and links, and offers static helpers that read one language's
 * value from a JSON object keyed by locale names. In every helper, code 0 means en_GB, 1 means
 * zh_CN and 2 means zh_TW, and each helper parses its input through parseJson first. The helpers
 * differ only in what a missing key returns: rubric and section name give null or an empty string,
 * and image URL gives null. An instance is marked invalid at construction when it has no rubric.
 */
package app.model;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LocalizedStrings {
    private String id;
    private String title;
    private String subtitle;
    private String description;
    private String url;
    private String imageUrl;
    private String thumbnail;
    private String sectionName;
    private String rubric;
    private boolean valid = true;

    /**
     * Validity depends only on rubric. TextUtils.isEmpty is true for null or "", so either one
     * marks the instance invalid, while a rubric of a single space stays valid.
     */
    public LocalizedStrings(String id, String title, String subtitle, String description, String url, String imageUrl, String thumbnail, String sectionName, String rubric) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.url = url;
        this.imageUrl = imageUrl;
        this.thumbnail = thumbnail;
        this.sectionName = sectionName;
        this.rubric = rubric;
        if (TextUtils.isEmpty(this.rubric)) {
            this.valid = false;
        }
    }

    /**
     * Uses the same key lookups as Article.decodeRubric, but logs on a missing key. Input that
     * parseJson rejects returns null, as does a code outside 0 to 2. For {"zh_CN":"News"}, code 1
     * gives "News", code 0 logs and gives null, and code 2 gives "".
     */
    public static String decodeRubric(String json, int language) {
        JSONObject currentObject = parseJson(json);
        if (currentObject != null) {
            String rubric = null;
            switch (language) {
                case 0:
                    try {
                        rubric = new String(currentObject.getString(Locale.UK.toString()).getBytes(), "UTF-8");
                        break;
                    } catch (JSONException e) {
                        Timber.e("Error converting rubric JSON to String");
                        break;
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error decoding Rubric");
                        break;
                    }
                case 1:
                    try {
                        rubric = new String(currentObject.getString(Locale.SIMPLIFIED_CHINESE.toString()).getBytes(), "UTF-8");
                        break;
                    } catch (JSONException e) {
                        Timber.e("Error converting rubric JSON to String");
                        break;
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                        // falls through to the traditional Chinese lookup
                    }
                case 2:
                    try {
                        if (currentObject.has("zh_TW")) {
                            rubric = new String(currentObject.getString(Locale.TRADITIONAL_CHINESE.toString()).getBytes(), "UTF-8");
                            break;
                        }
                        rubric = "";
                        break;
                    } catch (JSONException e) {
                        Timber.e("Error converting rubric JSON to String");
                        break;
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                        break;
                    }
            }
            return rubric;
        }
        return null;
    }

    /**
     * Returns the raw string with no byte conversion. A missing en_GB or zh_CN key breaks out of
     * the switch, logs and returns null. A missing zh_TW key returns null without a log, as does
     * any code other than 0, 1 or 2.
     */
    public static String decodeImageUrl(String json, int language) {
        JSONObject currentObject = parseJson(json);
        if (currentObject != null) {
            switch (language) {
                case 0:
                    try {
                        return currentObject.getString("en_GB");
                    } catch (JSONException e) {
                        break;
                    }
                case 1:
                    try {
                        return currentObject.getString("zh_CN");
                    } catch (JSONException e) {
                        break;
                    }
                case 2:
                    try {
                        if (currentObject.has("zh_TW")) {
                            return currentObject.getString("zh_TW");
                        }
                        return null;
                    } catch (JSONException e) {
                        break;
                    }
                default:
                    return null;
            }
            // Reached only after a JSONException in one of the three cases, because every other
            // path returns inside the switch.
            Timber.e("Error converting JSON to URL image String");
        }
        return null;
    }

    /**
     * Removes every newline and trims both ends, so "\n Sports \n" becomes "Sports". Code 0 skips
     * the byte round trip that codes 1 and 2 use. A missing zh_TW key returns "", while a missing
     * en_GB or zh_CN key returns null.
     */
    public static String decodeSectionName(String json, int language) {
        JSONObject currentObject = parseJson(json);
        if (currentObject != null) {
            switch (language) {
                case 0:
                    try {
                        return currentObject.getString(Locale.UK.toString()).replace("\n", "").trim();
                    } catch (JSONException e) {
                        Timber.e("Error converting section name to JSON");
                        break;
                    }
                case 1:
                    try {
                        return new String(currentObject.getString(Locale.SIMPLIFIED_CHINESE.toString()).getBytes(), "UTF-8").replace("\n", "").trim();
                    } catch (JSONException e) {
                        Timber.e("Error converting section name to JSON");
                        break;
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                        // falls through to the traditional Chinese lookup
                    }
                case 2:
                    try {
                        if (currentObject.has("zh_TW")) {
                            return new String(currentObject.getString(Locale.TRADITIONAL_CHINESE.toString()).getBytes(), "UTF-8").replace("\n", "").trim();
                        }
                        return "";
                    } catch (JSONException e) {
                        Timber.e("Error converting section name to JSON");
                        break;
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                        break;
                    }
            }
        }
        // Reached after a missing en_GB or zh_CN key, a failed parse or a code outside 0 to 2, and
        // logs the same message in each case.
        Timber.e("Language unknown");
        return null;
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object, which is why each
     * decoder checks for null before reading keys.
     */
    public static JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getId() {
        return this.id;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getDescription() {
        return this.description;
    }

    public String getSectionName() {
        return this.sectionName;
    }

    public String getRubric() {
        return this.rubric;
    }

    public String getUrl() {
        return this.url;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    /**
     * True for an empty or whitespace-only string, so "  " gives true; a null argument throws
     * NullPointerException from trim.
     */
    public boolean isBlank(String s) {
        return s.trim().equals("");
    }

    /**
     * Only null counts as missing, so an empty string still reports a thumbnail.
     */
    public boolean hasThumbnail() {
        return this.thumbnail != null;
    }

    public boolean isValid() {
        return this.valid;
    }

    public String getTitle() {
        return this.title;
    }
}
