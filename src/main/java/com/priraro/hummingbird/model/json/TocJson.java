/*
 * Holds the top-level payload as mapped by Gson: the section changes, the article changes and
 * three sync time strings. Callers reach individual sections and articles through getSections and
 * getArticles, whose lists are each grouped into new, updated and deleted.
 */
package com.priraro.hummingbird.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TocJson {

    @SerializedName("sections")
    @Expose
    private SectionsJson sections = null;

    @SerializedName("articles")
    @Expose
    private ArticlesJson articles;

    @SerializedName("new_article_sync_time")
    @Expose
    private String newArticleSyncTime;

    @SerializedName("update_article_sync_time")
    @Expose
    private String updateArticleSyncTime;

    @SerializedName("delete_article_sync_time")
    @Expose
    private String deleteArticleSyncTime;

    public ArticlesJson getArticles() {
        return articles;
    }

    public String getDeleteArticleSyncTime() {
        return deleteArticleSyncTime;
    }

    public String getNewArticleSyncTime() {
        return newArticleSyncTime;
    }

    public SectionsJson getSections() {
        return sections;
    }

    public String getUpdateArticleSyncTime() {
        return updateArticleSyncTime;
    }

    @SuppressWarnings("unused")
    public void setArticles(ArticlesJson articles) {
        this.articles = articles;
    }

    @SuppressWarnings("unused")
    public void setDeleteArticleSyncTime(String deleteArticleSyncTime) {
        this.deleteArticleSyncTime = deleteArticleSyncTime;
    }

    @SuppressWarnings("unused")
    public void setNewArticleSyncTime(String newArticleSyncTime) {
        this.newArticleSyncTime = newArticleSyncTime;
    }

    @SuppressWarnings("unused")
    public void setSections(SectionsJson sectionsJson) {
        this.sections = sectionsJson;
    }

    @SuppressWarnings("unused")
    public void setUpdateArticleSyncTime(String updateArticleSyncTime) {
        this.updateArticleSyncTime = updateArticleSyncTime;
    }
}
