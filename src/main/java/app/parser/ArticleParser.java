package app.parser;

import java.util.ArrayList;
import java.util.List;

import app.model.Article;
import app.model.Idiom;
import app.model.LocalizedStrings;

import com.priraro.hummingbird.model.json.articlecontent.Content;

/**
 * Turns the content blocks of GET article/index into stored paragraphs, as ContentStore keeps
 * them and the article screens read them back. Each text holds the JSON object of its languages
 * ({"en_GB": ..., "zh_CN": ..., "zh_TW": ...}):
 * - "paragraph": the text in the title; a "subtitle" block just before it becomes its rubric,
 *   which the screens print in bold ahead of the text (a subtitle with no paragraph after it
 *   stands alone);
 * - "image": the image path of each language in the thumbnail, the captions in the section name;
 * - "video": no paragraph; its link becomes the Meta's slug source.
 * Other block types are skipped.
 */
public class ArticleParser {

    public ArticleParseResult parse(Article article, List<Content> content) {
        String articleId = article.getFolder();
        List<LocalizedStrings> paragraphs = new ArrayList<LocalizedStrings>();
        String subtitle = null;
        String videoUrl = null;
        if (content != null) {
            for (Content block : content) {
                String type = block.getType();
                if ("subtitle".equals(type)) {
                    if (subtitle != null) {
                        paragraphs.add(textParagraph(articleId, subtitle, null));
                    }
                    subtitle = block.getSubTitle();
                } else if ("paragraph".equals(type)) {
                    paragraphs.add(textParagraph(articleId, block.getParagraph(), subtitle));
                    subtitle = null;
                } else if ("image".equals(type)) {
                    if (subtitle != null) {
                        paragraphs.add(textParagraph(articleId, subtitle, null));
                        subtitle = null;
                    }
                    paragraphs.add(new LocalizedStrings(articleId, null, null, null, null, null,
                            block.getImagePath(), block.getImageCaption(), null));
                } else if ("video".equals(type)) {
                    videoUrl = block.getVideoUrl();
                }
            }
        }
        if (subtitle != null) {
            paragraphs.add(textParagraph(articleId, subtitle, null));
        }
        return new ArticleParseResult(article, paragraphs, new ArrayList<Idiom>(), new ArticleParseResult.Meta(videoUrl));
    }

    private static LocalizedStrings textParagraph(String articleId, String text, String subtitle) {
        return new LocalizedStrings(articleId, text, null, null, null, null, null, null, subtitle);
    }
}
