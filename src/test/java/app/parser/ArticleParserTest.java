/*
 * Builds article content blocks in three languages, runs ArticleParser over them, and checks how
 * the blocks turn into LocalizedStrings entries. The tests cover where subtitle, paragraph, image
 * and caption text ends up, when a subtitle merges with the next paragraph, and that a video
 * block's URL becomes the meta's slug source.
 */
package app.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priraro.hummingbird.model.json.articlecontent.Content;
import com.priraro.hummingbird.model.json.articlecontent.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.model.Article;
import app.model.LocalizedStrings;

/** The content blocks of article/index as the article screens store and read them. */
@RunWith(RobolectricTestRunner.class)
public class ArticleParserTest {

    /**
     * Appends each language to the text and the caption, so text "Head-" yields Head-en_GB,
     * Head-zh_CN and Head-zh_TW, while the image and URL are the same in every language. The order
     * en_GB, zh_CN, zh_TW is what the indexes 0, 1 and 2 in the decode calls refer to.
     */
    private static Content block(String type, String text, String image, String caption, String url) {
        List<Data> data = new ArrayList<>();
        for (String lang : new String[]{"en_GB", "zh_CN", "zh_TW"}) {
            data.add(new Data(caption + lang, image, lang, text + lang, url));
        }
        return new Content(data, type);
    }

    /**
     * Only the id "cranes" is checked below; the other values are passed as they stand.
     */
    private static Article article() {
        return new Article("cranes", "business", "", "{}", "{}", "{}", Calendar.getInstance(), true,
                Calendar.getInstance(), false, "", "", true, "", 0, false, "");
    }

    @Test
    public void subtitleLeadsTheNextParagraphImagesKeepPathAndCaptionAndVideoGivesTheSlug() {
        ArticleParseResult result = new ArticleParser().parse(article(), Arrays.asList(
                block("subtitle", "Head-", "", "", ""),
                block("paragraph", "Body-", "", "", ""),
                block("video", "", "", "", "https://host/video/cranes.mp4"),
                block("image", "", "cover.png", "Quay-", ""),
                block("paragraph", "Tail-", "", "", "")));

        List<LocalizedStrings> paragraphs = result.getParagraphs();
        // Five blocks give three entries: the subtitle merged with the first paragraph, the image,
        // and the Tail paragraph. The video block adds no entry.
        assertEquals(3, paragraphs.size());
        LocalizedStrings first = paragraphs.get(0);
        assertTrue(first.isValid());
        // The subtitle's text is read from the rubric and the paragraph's text from the title,
        // each through the decoder the test pairs with it. Index 1 gives zh_CN and index 0 gives
        // en_GB.
        assertEquals("Head-zh_CN", LocalizedStrings.decodeSectionName(first.getRubric(), 1));
        assertEquals("Body-en_GB", LocalizedStrings.decodeSectionName(first.getTitle(), 0));
        assertEquals("cranes", first.getId());

        LocalizedStrings image = paragraphs.get(1);
        assertTrue(image.hasThumbnail());
        // The image path is language-independent, so index 0 gives the same "cover.png" as the
        // other two languages would.
        assertEquals("cover.png", LocalizedStrings.decodeImageUrl(image.getThumbnail(), 0));
        // The caption is read from the section name, and index 2 gives its zh_TW form.
        assertEquals("Quay-zh_TW", LocalizedStrings.decodeRubric(image.getSectionName(), 2));

        // A paragraph that has no subtitle before it is not valid; only the merged
        // subtitle-and-paragraph entry is.
        assertFalse(paragraphs.get(2).isValid());
        assertFalse(paragraphs.get(2).hasThumbnail());
        // The video's URL is stored as the meta's slug source rather than as a paragraph.
        assertEquals("https://host/video/cranes.mp4", result.getMeta().getSlugSource());
        assertTrue(result.getIdioms().isEmpty());
    }

    @Test
    public void subtitleBeforeAnImageOrAtTheEndStandsAlone() {
        // Checks the two cases where a subtitle has no paragraph to merge with: one followed by an
        // image, and one at the end.
        ArticleParseResult result = new ArticleParser().parse(article(), Arrays.asList(
                block("subtitle", "One-", "", "", ""),
                block("image", "", "cover.png", "", ""),
                block("subtitle", "Two-", "", "", "")));

        List<LocalizedStrings> paragraphs = result.getParagraphs();
        // Three blocks give three entries, because neither subtitle is merged with anything.
        assertEquals(3, paragraphs.size());
        // A lone subtitle's text lands in the title, and that entry is not valid.
        assertEquals("One-en_GB", LocalizedStrings.decodeSectionName(paragraphs.get(0).getTitle(), 0));
        assertFalse(paragraphs.get(0).isValid());
        assertTrue(paragraphs.get(1).hasThumbnail());
        assertEquals("Two-en_GB", LocalizedStrings.decodeSectionName(paragraphs.get(2).getTitle(), 0));
        // There is no video block, so the slug source stays null.
        assertNull(result.getMeta().getSlugSource());
    }
}
