package app.parser;

import java.util.List;

import app.model.Article;
import app.model.Idiom;
import app.model.LocalizedStrings;

/**
 * What ArticleParser made of one article's content: the article, its paragraphs in order, its
 * idioms and the article-level data found among the blocks (Meta).
 */
public class ArticleParseResult {
    private final Article article;
    private final List<LocalizedStrings> paragraphs;
    private final List<Idiom> idioms;
    private final Meta meta;

    public ArticleParseResult(Article article, List<LocalizedStrings> paragraphs, List<Idiom> idioms, Meta meta) {
        this.article = article;
        this.paragraphs = paragraphs;
        this.idioms = idioms;
        this.meta = meta;
    }

    public Article getArticle() {
        return article;
    }

    public List<LocalizedStrings> getParagraphs() {
        return paragraphs;
    }

    public List<Idiom> getIdioms() {
        return idioms;
    }

    public Meta getMeta() {
        return meta;
    }

    /**
     * The slug source is the link of the article's video block, or null when it has none.
     */
    public static class Meta {
        private final String slugSource;

        public Meta(String slugSource) {
            this.slugSource = slugSource;
        }

        public String getSlugSource() {
            return slugSource;
        }
    }
}
