/*
 * Wraps a related element nested inside an article and converts its article children into Article
 * entities.
 */
package com.priraro.hummingbird.model.xml.issues;

import com.priraro.hummingbird.entities.Article;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "related", strict = false)
public class RelatedArticles {
    @ElementList(entry="article", inline =true, required = false)
    private List<ArticleXMLObject> listOfRelatedArticles;

    public List<ArticleXMLObject> getListOfRelatedArticles() {
        // Returns a fresh empty list when there were no article children, so
        // ArticleXMLObject.getArticleRelationships can loop without a null check.
        return listOfRelatedArticles != null ? listOfRelatedArticles : new ArrayList<>();
    }

    /**
     * Uses a different Article constructor from Articles.getOldArticles. The issue id and
     * thumbnail image come from each related entry's own XML, while bundle, order and short links
     * are not passed, so a missing order_id does not throw here.
     */
    public List<Article> getOldRelatedArticles(){
        List<Article> articleList = new ArrayList<>();

        for(ArticleXMLObject oArtXmlObj : getListOfRelatedArticles()){
            articleList.add(new Article(oArtXmlObj.getArticleID(),
                    oArtXmlObj.getIssueId(),
                    oArtXmlObj.getTitles(),
                    oArtXmlObj.getRubrics(),
                    oArtXmlObj.getFlyTitles(),
                    oArtXmlObj.getPublicationDate(),
                    oArtXmlObj.isPublic(),
                    oArtXmlObj.getLastModifiedDate(),
                    oArtXmlObj.isAdDisabled(),
                    oArtXmlObj.getThumbnailImage(),
                    oArtXmlObj.getFilePath(),
                    oArtXmlObj.getIsFeatured(),
                    oArtXmlObj.getAudioFilePath(),
                    0,
                    oArtXmlObj.hasVideo(),
                    oArtXmlObj.getVideoUrl()));
        }

        return  articleList;
    }
}
