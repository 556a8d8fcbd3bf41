package com.priraro.hummingbird.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One language's text of an article's title, rubric or fly title.
 */
public class LangTextJson {

    @SerializedName("lang")
    @Expose
    private String lang;

    @SerializedName("text")
    @Expose
    private String text;

    public String getLang() {
        return lang;
    }

    public String getText() {
        return text;
    }
}
