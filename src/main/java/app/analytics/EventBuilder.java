package app.analytics;

import app.model.Advert;
import app.model.Article;

import java.util.HashMap;

/**
 * Builds the data map of one analytics event for AnalyticsTracker. The getXxxType() getters give
 * each event type's name, which build stores under "event_type"; screens are all sent under one
 * view name, so this is what tells them apart.
 */
public final class EventBuilder {

    public static final EventBuilder instance = new EventBuilder();

    private EventBuilder() {
    }

    /**
     * Slots left null (advert, article, product) add no keys; every other slot is stored as given,
     * empty strings included. The meaning of several slots depends on the event (see the
     * AnalyticsTracker method that fills them): value holds a language, highlight ID, search text,
     * order ID or filter name, detail an icon, login flag, payment network or result name, content
     * a content string or a product ID, contentType a content type, new setting or price, and
     * origin a content origin, currency or error.
     */
    public HashMap<String, Object> build(String type, Advert advert, String timeSpent, Article article, String deviceId, String value, Object product, String detail, String subSection, String section, String content, String contentType, String origin, String lang) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_type", type);
        data.put("device_id", deviceId);
        data.put("time_spent", timeSpent);
        data.put("event_value", value);
        data.put("event_detail", detail);
        data.put("sub_section", subSection);
        data.put("section", section);
        data.put("content", content);
        data.put("content_type", contentType);
        data.put("content_origin", origin);
        data.put("content_language", lang);
        if (advert != null) {
            data.put("advert_id", advert.getAdId());
            data.put("advertiser", advert.getAdvertiser());
            data.put("campaign", advert.getCampaign());
        }
        if (article != null) {
            data.put("article_id", article.getFolder());
            data.put("article_title", Article.decodeTitle(article.getTitles(), 0));
        }
        if (product != null) {
            data.put("product", String.valueOf(product));
        }
        return data;
    }

    /** Key of the playback speed or position that the audio events add after build. */
    public String getPlaybackSpeedKey() {
        return "playback_speed";
    }

    public String getArticleType() {
        return "article";
    }

    public String getNotebookLanguageFilterType() {
        return "notebook_language_filter";
    }

    public String getNotebookScreenType() {
        return "notebook";
    }

    public String getVideoCompleteType() {
        return "video_complete";
    }

    public String getRemoveHighlightType() {
        return "remove_highlight";
    }

    public String getSavedHighlightType() {
        return "saved_highlight";
    }

    public String getDownloadsType() {
        return "downloads";
    }

    public String getSearchResultSelectType() {
        return "search_result_select";
    }

    public String getLibraryType() {
        return "library";
    }

    public String getSearchHomeType() {
        return "search_home";
    }

    public String getNotebookArticleType() {
        return "notebook_article";
    }

    public String getNotebookHighlightType() {
        return "notebook_highlight";
    }

    public String getSettingsType() {
        return "settings";
    }

    public String getAudioDeletionPeriodType() {
        return "audio_deletion_period";
    }

    public String getFontSizeOpenType() {
        return "font_size_open";
    }

    public String getHomeScreenType() {
        return "home";
    }

    public String getSettingsOpenType() {
        return "settings_open";
    }

    public String getSearchType() {
        return "search";
    }

    public String getBookmarkAddType() {
        return "bookmark_add";
    }

    public String getTransactionSuccessType() {
        return "transaction_success";
    }

    /** Shared by login, logout, registration screen and registration success. */
    public String getAuthEventType() {
        return "user";
    }

    public String getTransactionErrorType() {
        return "transaction_error";
    }

    public String getBookmarkRemoveType() {
        return "bookmark_remove";
    }

    public String getAudioDownloadCancelType() {
        return "audio_download_cancel";
    }

    public String getAudioDownloadCompleteType() {
        return "audio_download_complete";
    }

    public String getAudioDownloadStartType() {
        return "audio_download_start";
    }

    public String getFilterOpenType() {
        return "filter_open";
    }

    public String getHighlightAddType() {
        return "highlight_add";
    }

    public String getFilterResultCloseType() {
        return "filter_result_close";
    }

    public String getFilterResultSelectType() {
        return "filter_result_select";
    }

    public String getAudioFastBackwardType() {
        return "audio_fast_backward";
    }

    public String getAudioPlayType() {
        return "audio_play";
    }

    public String getAudioFastForwardType() {
        return "audio_fast_forward";
    }

    public String getFilterCloseType() {
        return "filter_close";
    }

    public String getShareLoadType() {
        return "share_load";
    }

    public String getAdvertScreenType() {
        return "advert";
    }

    public String getAudioCompleteType() {
        return "audio_complete";
    }

    public String getAudioPauseType() {
        return "audio_pause";
    }

    public String getSubscribeClickType() {
        return "subscribe_click";
    }

    public String getVideoPlayType() {
        return "video_play";
    }

    public String getAdvertViewType() {
        return "advert_view";
    }

    public String getAdvertClickType() {
        return "advert_click";
    }

    public String getSubscriptionType() {
        return "subscription";
    }

    public String getLikeRemoveType() {
        return "like_remove";
    }

    public String getLikeAddType() {
        return "like_add";
    }

    /** Shared by the language change and share start events. */
    public String getContentEventType() {
        return "content";
    }

    public String getAudioResumeType() {
        return "audio_resume";
    }

    public String getAudioSpeedChangeType() {
        return "audio_speed_change";
    }

    public String getAudioSingleLoopType() {
        return "audio_single_loop";
    }

    /** A page of the table of contents: "latest" or a section. */
    public String getSectionType() {
        return "toc_section";
    }
}
