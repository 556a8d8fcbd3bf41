/*
 * Holds an article body's per-language title, rubric and fly_title lists as mapped by Gson;
 * ArticleJson flattens each list into a language-to-text JSON string.
 */
package com.priraro.hummingbird.model.json;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BodyJson {

    @SerializedName("title")
    @Expose
    private List<LangTextJson> titleJsonList = null;

    @SerializedName("rubric")
    @Expose
    private List<LangTextJson> rubricJsonList = null;

    @SerializedName("fly_title")
    @Expose
    private List<LangTextJson> flytitleJsonList = null;

    public List<LangTextJson> getFlytitleJsonList() {
        return flytitleJsonList;
    }

    public List<LangTextJson> getRubricJsonList() {
        return rubricJsonList;
    }

    public List<LangTextJson> getTitleJsonList() {
        return titleJsonList;
    }

    @SuppressWarnings("unused")
    public void setFlytitleJsonList(List<LangTextJson> flytitleJsonList) {
        this.flytitleJsonList = flytitleJsonList;
    }

    @SuppressWarnings("unused")
    public void setRubricJsonList(List<LangTextJson> rubricJsonList) {
        this.rubricJsonList = rubricJsonList;
    }

    @SuppressWarnings("unused")
    public void setTitleJsonList(List<LangTextJson> titleJsonList) {
        this.titleJsonList = titleJsonList;
    }
}
