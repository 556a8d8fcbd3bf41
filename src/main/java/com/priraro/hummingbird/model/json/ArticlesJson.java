/*
 * Groups the article changes of one payload into three Gson-mapped lists of ArticleJson, under the
 * keys "new", "updated" and "deleted".
 */
package com.priraro.hummingbird.model.json;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArticlesJson {

    @SerializedName("new")
    @Expose
    private List<ArticleJson> newArticleList = null;

    @SerializedName("updated")
    @Expose
    private List<ArticleJson> updatedArticleList = null;

    @SerializedName("deleted")
    @Expose
    private List<ArticleJson> deletedArticleList = null;

    public List<ArticleJson> getDeletedArticleList() {
        return deletedArticleList;
    }

    public List<ArticleJson> getNewArticleList() {
        return newArticleList;
    }

    public List<ArticleJson> getUpdatedArticleList() {
        return updatedArticleList;
    }

    public void setDeletedArticleList(List<ArticleJson> deletedArticleList) {
        this.deletedArticleList = deletedArticleList;
    }

    public void setNewArticleList(List<ArticleJson> newArticleList) {
        this.newArticleList = newArticleList;
    }

    public void setUpdatedArticleList(List<ArticleJson> updatedArticleList) {
        this.updatedArticleList = updatedArticleList;
    }
}
