package com.priraro.hummingbird.model.json;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The reply to a keyword search or a month filter: the matching articles, or when success is false
 * a message in each language saying why none are shown.
 */
public class SearchResultJson {

    @SerializedName("success")
    @Expose
    private boolean success;

    @SerializedName("articles")
    @Expose
    private List<ArticleJson> articleList = null;

    @SerializedName("message")
    @Expose
    private List<LangTextJson> message = null;

    public boolean getSuccess() {
        return success;
    }

    public List<ArticleJson> getArticleList() {
        return articleList;
    }

    /**
     * Language index 0 picks en_GB, 1 zh_CN and any other zh_TW, as AppUtils.getLocaleCode does.
     * Null when the message has no text for that language.
     */
    public String getMessageBasedOnLang(int languageIndex) {
        String lang = languageIndex == 0 ? "en_GB" : languageIndex == 1 ? "zh_CN" : "zh_TW";
        if (message != null) {
            for (LangTextJson text : message) {
                if (lang.equals(text.getLang())) {
                    return text.getText();
                }
            }
        }
        return null;
    }
}
