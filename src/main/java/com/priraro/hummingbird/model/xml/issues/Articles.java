/*
 * Wraps the articles element and converts each parsed ArticleXMLObject into an Article entity for
 * one issue.
 */
package com.priraro.hummingbird.model.xml.issues;

import com.priraro.hummingbird.entities.Article;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "articles", strict = false)
public class Articles {

    @ElementList(entry = "article", inline = true, required = false)
    private List<ArticleXMLObject> listOfArticles;

    public List<ArticleXMLObject> getListOfArticles() {
        // A missing articles element leaves the field null, so a fresh empty list is returned and
        // loops need no null check. Changes made to that returned list are not kept.
        return listOfArticles != null ? listOfArticles : new ArrayList<>();
    }

    /**
     * Builds the same Article as ArticleXMLObject.getOdlArticle(coverHref, issueId), in document
     * order, with coverHref in the folder slot. An article without a numeric order_id throws from
     * getOrderId and stops the whole list.
     */
    public List<Article> getOldArticles(String coverHref, String issueId){

        List<Article> articleList = new ArrayList<>();

        for(ArticleXMLObject artObj : getListOfArticles()){
            articleList.add(new Article(
                    artObj.getArticleID(),
                    issueId,
                    coverHref,
                    artObj.getBundleId(),
                    artObj.getTitles(),
                    artObj.getRubrics(),
                    artObj.getFlyTitles(),
                    artObj.getPublicationDate(),
                    artObj.isPublic(),
                    artObj.getLastModifiedDate(),
                    artObj.isAdDisabled(),
                    artObj.getOrderId(),
                    artObj.getShortLinks(),
                    artObj.getIsFeatured(),
                    artObj.getAudioFilePath(),
                    0,
                    artObj.getFilePath(),
                    artObj.hasVideo(),
                    artObj.getVideoUrl()));
        }

        return articleList;
    }
}
