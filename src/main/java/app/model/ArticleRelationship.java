package app.model;

/**
 * One row of articles_relationship: an article folder and the folder of an article related to it.
 */
public class ArticleRelationship {

    private String articleId;
    private String relatedArticleId;

    public ArticleRelationship(String articleId, String relatedArticleId) {
        this.articleId = articleId;
        this.relatedArticleId = relatedArticleId;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getRelatedArticleId() {
        return relatedArticleId;
    }
}
