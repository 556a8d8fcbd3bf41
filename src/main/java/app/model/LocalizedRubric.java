/*
 * Keeps rubric texts as raw JSON strings, each an object mapping locale codes to translations, and
 * picks out one language only when a localized getter is called. Each getLocalized method parses
 * its stored string through AppUtils.parseJsonObject and hands the object to decodeLocalized with
 * a language code of 0, 1 or 2. Setters store the raw string unchecked, so bad content only shows
 * up when a localized getter runs. Time and section JSON have only raw getters.
 */
package app.model;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.priraro.hummingbird.utils.AppUtils;

import timber.log.Timber;

/**
 * Entity that stores JSON of all languages. Each localized getter decodes the requested language.
 */

public class LocalizedRubric {


    /**
     * Each field holds JSON object text keyed by locale string, such as en_GB, zh_CN and zh_TW.
     */
    private String titleJson;
    private String subtitleJson;
    private String summaryJson;
    private String descriptionJson;
    private String authorJson;
    private String colorJson;
    private String sectionJson;
    private String timeJson;

    // languageCode: 0 = English (UK), 1 = simplified Chinese, 2 = traditional Chinese
    private String decodeLocalized(JSONObject jsonObject, int languageCode) {

        // A null object gives null without reaching the switch.
        if (jsonObject == null) {
            return null;
        }

        try {
            switch (languageCode) {
                case 0:
                    // Looks up the en_GB key and reads the bytes from getBytes back as UTF-8; a
                    // missing key throws JSONException, which is caught below, so the result is
                    // null.
                    return new String(jsonObject.getString(Locale.UK.toString()).getBytes(), "UTF-8");

                case 1:
                    try {
                        return new String(jsonObject.getString(Locale.SIMPLIFIED_CHINESE.toString()).getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                        return null;
                    }

                case 2:
                    try {
                        // Traditional Chinese is optional: when zh_TW is absent the result is an
                        // empty string rather than null, so callers get blank text instead of the
                        // null that the other languages give for a missing key.
                        if (jsonObject.has("zh_TW")) {
                            return new String(jsonObject.getString(Locale.TRADITIONAL_CHINESE.toString()).getBytes(), "UTF-8");
                        } else {
                            return "";
                        }
                    } catch (UnsupportedEncodingException e) {
                        Timber.e("Error encoding string");
                        return null;
                    }


            }


        } catch (UnsupportedEncodingException e) {
            // Reached only from case 0, because cases 1 and 2 catch this exception themselves.
            Timber.e("Error decoding Rubric");
            return null;
        } catch (JSONException je) {
            // A missing en_GB or zh_CN key lands here and falls through to the null below.
            Timber.e("Error converting rubric JSON to String");
        }
        // Also reached for any language code other than 0, 1 or 2, since the switch has no
        // default.
        return null;

    }

    /**
     * Every localized getter follows the same path: parse the stored JSON string, then decode one
     * language from it.
     */
    public String getLocalizedDescription(int languageCode) {
        return decodeLocalized(AppUtils.parseJsonObject(getDescriptionJson()), languageCode);
    }

    public String getLocalizedColor(int languageCode) {
        return decodeLocalized(AppUtils.parseJsonObject(getColorJson()), languageCode);
    }

    public String getColorJson() {
        return colorJson;
    }

    public String getLocalizedSubtitle(int languageCode) {
        return decodeLocalized(AppUtils.parseJsonObject(getSubtitleJson()), languageCode);
    }


    public String getLocalizedAuthor(int languageCode) {
        return decodeLocalized(AppUtils.parseJsonObject(getAuthorJson()), languageCode);
    }

    public String getAuthorJson() {
        return authorJson;
    }


    public String getLocalizedSummary(int languageCode) {
        return decodeLocalized(AppUtils.parseJsonObject(getSummaryJson()), languageCode);
    }

    public String getSubtitleJson() {
        return subtitleJson;
    }

    public String getTitleJson() {
        return titleJson;
    }

    public String getTimeJson() {
        return timeJson;
    }

    public String getSectionJson() {
        return sectionJson;
    }


    public String getDescriptionJson() {
        return descriptionJson;
    }


    public String getSummaryJson() {
        return summaryJson;
    }


    public String getLocalizedTitle(int languageCode) {

        return decodeLocalized(AppUtils.parseJsonObject(getTitleJson()), languageCode);

    }

    public void setColorJson(final String colorJson) {
        this.colorJson = colorJson;
    }


    public void setAuthorJson(final String authorJson) {
        this.authorJson = authorJson;
    }

    public void setSubtitleJson(final String subtitleJson) {
        this.subtitleJson = subtitleJson;
    }


    public void setTitleJson(final String titleJson) {
        this.titleJson = titleJson;
    }


    public void setTimeJson(final String timeJson) {
        this.timeJson = timeJson;
    }


    public void setSectionJson(final String sectionJson) {
        this.sectionJson = sectionJson;
    }


    public void setDescriptionJson(final String descriptionJson) {
        this.descriptionJson = descriptionJson;
    }


    public void setSummaryJson(final String summaryJson) {
        this.summaryJson = summaryJson;
    }

}
