/*
 * Calls each ArticleRepository request against one server started for the whole class and checks
 * the parsed replies. It covers keyword search with and without hits, filtering by month, article
 * text and its table-of-contents entry, a share token for a signed-in reader, and a
 * table-of-contents sync from scratch.
 */
package network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priraro.hummingbird.model.json.ArticleJson;
import com.priraro.hummingbird.model.json.SearchResultJson;
import com.priraro.hummingbird.model.json.TocJson;
import com.priraro.hummingbird.model.json.articlecontent.ArticleData;
import com.priraro.hummingbird.model.json.articleshare.ArticleTokenJson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import api.StandIn;
import app.model.ArticleResponse;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleRepositoryTest {

    private static ContentServer server;
    private final ArticleRepository repository = new ArticleRepository();

    @BeforeClass
    public static void startServer() {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // Robolectric gives each test a fresh application and fresh preferences, so the pointer to
        // the server is set again before every test.
        StandIn.pointAt(server);
    }

    /**
     * Keeps the ids in list order, so assertions can check the order as well as membership.
     */
    private static List<String> ids(List<ArticleJson> articles) {
        List<String> ids = new ArrayList<>();
        for (ArticleJson article : articles) {
            ids.add(article.getArticleId());
        }
        return ids;
    }

    @Test
    public void searchFindsArticlesByKeyword() throws Exception {
        SearchResultJson result = repository.search("cranes", true).execute().body();

        assertTrue(result.getSuccess());
        assertTrue(ids(result.getArticleList()).contains("harbour-cranes"));
    }

    @Test
    public void searchWithoutHitsGivesTheServerMessageInTheReadersLanguage() throws Exception {
        SearchResultJson result = repository.search("zeppelin", true).execute().body();

        assertFalse(result.getSuccess());
        // Messages are picked by a language index; index 0 must give the English text, and index 2
        // is checked only by its first characters.
        assertEquals("No articles match \"zeppelin\".", result.getMessageBasedOnLang(0));
        assertTrue(result.getMessageBasedOnLang(2).startsWith("沒有"));
    }

    @Test
    public void filterFindsTheArticlesOfTheChosenMonths() throws Exception {
        SearchResultJson result = repository.filterSearch(new ArrayList<>(Arrays.asList("2024-03"))).execute().body();

        assertTrue(result.getSuccess());
        // Comparing whole lists also pins the order in which the server returns the month's two
        // articles.
        assertEquals(Arrays.asList("seed-libraries", "bees-that-count"), ids(result.getArticleList()));
    }

    @Test
    public void articleFetchGivesTheTextAndTheTocEntry() throws Exception {
        ArticleData content = repository.fetchArticle("harbour-cranes").execute().body();
        // Two requests for the same id: fetchArticle gives the text, and fetchArticleDetail gives
        // the entry with its related articles.
        ArticleResponse detail = repository.fetchArticleDetail("harbour-cranes").execute().body();

        assertEquals("harbour-cranes", content.getArticleId());
        assertFalse(content.getBody().getContent().isEmpty());
        assertEquals("harbour-cranes", detail.getData().getArticleId());
        assertEquals(Arrays.asList("repair-shops"), ids(detail.getData().getRelatedArticleList()));
    }

    @Test
    public void shareTokenIsGivenToASignedInReader() throws Exception {
        // The server's shareToken answers 401 without a live access token for the user, so the
        // reader signs in first.
        String token = StandIn.signIn();

        ArticleTokenJson share = repository.generateShareToken("harbour-cranes", StandIn.USER_ID, token).execute().body();

        assertTrue(share.getSuccess());
        assertFalse(share.getToken().isEmpty());
    }

    @Test
    public void tocSyncFromScratchGivesNewAndDeletedArticlesAndTheSyncTimes() throws Exception {
        TocJson toc = repository.fetchToc().execute().body();

        assertEquals(8, toc.getArticles().getNewArticleList().size());
        assertEquals("festival-postponed", toc.getArticles().getDeletedArticleList().get(0).getArticleId());
        assertFalse(toc.getNewArticleSyncTime().isEmpty());
    }
}
