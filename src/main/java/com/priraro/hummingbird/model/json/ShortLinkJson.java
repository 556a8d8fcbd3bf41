/*
 * Holds one short link as mapped by Gson: a url together with a language and an alternate
 * language.
 */
package com.priraro.hummingbird.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShortLinkJson {

    @SerializedName("lang")
    @Expose
    private String lang;

    /**
     * ArticleJson.getShortLinks joins lang and alt_lang with a slash to form the key for this url.
     */
    @SerializedName("alt_lang")
    @Expose
    private String altLang;

    @SerializedName("url")
    @Expose
    private String url;

    public String getAltLang() {
        return altLang;
    }

    public String getLang() {
        return lang;
    }

    public String getUrl() {
        return url;
    }

    @SuppressWarnings("unused")
    public void setAltLang(String altLang) {
        this.altLang = altLang;
    }

    @SuppressWarnings("unused")
    public void setLang(String lang) {
        this.lang = lang;
    }

    @SuppressWarnings("unused")
    public void setUrl(String url) {
        this.url = url;
    }
}
