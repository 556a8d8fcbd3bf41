/*
 * Builds request URLs for the article, search, table-of-contents, share-token and highlight
 * endpoints and returns Retrofit calls that have not been run yet. Each URL starts with the value
 * of TEBApplication.getStoredUserKey(). Query or form values are then added either by
 * String.format here or by the ArticleService annotations. The ArticleService is created lazily on
 * first use and kept in a field that all methods share, with no synchronization.
 */
package network.api;

import com.priraro.hummingbird.model.json.SearchResultJson;
import com.priraro.hummingbird.model.json.TocJson;
import com.priraro.hummingbird.model.json.articlecontent.ArticleData;
import com.priraro.hummingbird.model.json.articleshare.ArticleTokenJson;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import app.model.ApiResponse;
import app.model.ArticleResponse;

import retrofit2.Call;
import retrofit2.Retrofit;

public final class ArticleRepository {

    /**
     * Null until the first request; each public method fills it through createService before use.
     */
    private ArticleService service;

    private final ArticleService createService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.google.com")
                .client(HttpUtils.createClient())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                // Callbacks on the main thread, as Retrofit does by default on a device; the screens update views there.
                .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                .build();

        ArticleService service = retrofit.create(ArticleService.class);
        Intrinsics.checkNotNullExpressionValue(service, "retrofit.create(ArticleService::class.java)");
        return service;
    }

    public final Call<ArticleData> fetchArticle(String articleId) {
        // The Intrinsics checks throw at once for a null argument, before any URL is built.
        Intrinsics.checkNotNullParameter(articleId, "articleId");
        // For example, articleId "123" gives key + "/article/index?id=123". The id is not
        // URL-encoded here, and Arrays.copyOf only supplies the one-element varargs array.
        String format = String.format(com.priraro.hummingbird.TEBApplication.getStoredUserKey() + "/article/index?id=%s", Arrays.copyOf(new Object[]{articleId}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");

        if (this.service == null) {
            this.service = createService();
        }
        ArticleService articleService = this.service;
        return articleService == null ? null : articleService.fetchArticle(format);
    }

    public final Call<SearchResultJson> filterSearch(ArrayList<String> yearMonthSelection) {
        Intrinsics.checkNotNullParameter(yearMonthSelection, "yearMonthSelection");
        if (this.service == null) {
            this.service = createService();
        }
        ArticleService articleService = this.service;
        Intrinsics.checkNotNull(articleService);
        // The service turns each list entry into its own arr[] query parameter, and an empty list
        // adds none.
        return articleService.filterSearch(com.priraro.hummingbird.TEBApplication.getStoredUserKey() + "/search/filter?", yearMonthSelection);
    }

    public final Call<ArticleTokenJson> generateShareToken(String articleId, String clientId, String authToken) {
        Intrinsics.checkNotNullParameter(articleId, "articleId");
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(authToken, "authToken");
        if (this.service == null) {
            this.service = createService();
        }
        ArticleService articleService = this.service;
        Intrinsics.checkNotNull(articleService);
        // Sent as a form-encoded POST with the article_id, client_id and oauth_token fields.
        return articleService.generateShareToken(com.priraro.hummingbird.TEBApplication.getStoredUserKey() + "/sharearticle/generate_token", articleId, clientId, authToken);
    }

    public final Call<ApiResponse> fetchUserHighlights(String clientId, String authToken, String platform, String lastSyncTime) {
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(authToken, "authToken");
        Intrinsics.checkNotNullParameter(platform, "platform");
        Intrinsics.checkNotNullParameter(lastSyncTime, "syncTime");
        if (this.service == null) {
            this.service = createService();
        }

        ArticleService articleService = this.service;
        Intrinsics.checkNotNull(articleService);
        String url = com.priraro.hummingbird.TEBApplication.getStoredUserKey() + "/account/user_highlight";
        // lastSyncTime is sent as the highlight_sync_time query parameter, next to client_id,
        // oauth_token and platform.
        return articleService.syncUserHighlights(url, clientId, authToken, platform, lastSyncTime);
    }

    public final Call<SearchResultJson> search(String keyword, boolean english) {
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        // The keyword is inserted exactly as given, with no encoding here. For example, "tax" with
        // english true gives key + "/search/index?key=tax&eng=true".
        String format = String.format(com.priraro.hummingbird.TEBApplication.getStoredUserKey() + "/search/index?key=%s&eng=%s", Arrays.copyOf(new Object[]{keyword, Boolean.valueOf(english)}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");

        if (this.service == null) {
            this.service = createService();
        }
        ArticleService articleService = this.service;

        Intrinsics.checkNotNull(articleService);
        return articleService.search(format);
    }

    public final Call<TocJson> fetchToc() {
        // The three sync times come from stored preferences and default to empty strings. For
        // example, with nothing stored the URL ends
        // "new_article_sync_time=&update_article_sync_time=&delete_article_sync_time=".
        String format = String.format(com.priraro.hummingbird.TEBApplication.getStoredUserKey() + "/toc/get_articles?new_article_sync_time=%s&update_article_sync_time=%s&delete_article_sync_time=%s", Arrays.copyOf(new Object[]{com.priraro.hummingbird.utils.AppPreferences.getPreferences().getString("TocNewArticleSyncTime", ""), com.priraro.hummingbird.utils.AppPreferences.getPreferences().getString("TocUpdateArticleSyncTime", ""), com.priraro.hummingbird.utils.AppPreferences.getPreferences().getString("TocDeleteArticleSyncTime", "")}, 3));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");

        if (this.service == null) {
            this.service = createService();
        }
        ArticleService articleService = this.service;
        return articleService == null ? null : articleService.fetchToc(format);
    }

    public final Call<ArticleResponse> fetchArticleDetail(String articleId) {
        Intrinsics.checkNotNullParameter(articleId, "articleId");
        if (this.service == null) {
            this.service = createService();
        }

        ArticleService articleService = this.service;
        Intrinsics.checkNotNull(articleService);
        // articleId is added by the service as the article_id query parameter, not inside the URL
        // string.
        return articleService.fetchArticleDetail(com.priraro.hummingbird.TEBApplication.getStoredUserKey() + "/toc/getArticleDetail", articleId);
    }

    public final Call<Object> syncArticleHighlights(String articleId, String clientId, String authToken, String platform, String jsonArray) {
        Intrinsics.checkNotNullParameter(articleId, "articleId");
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(authToken, "authToken");
        Intrinsics.checkNotNullParameter(platform, "platform");
        Intrinsics.checkNotNullParameter(jsonArray, "jsonArray");
        if (this.service == null) {
            this.service = createService();
        }

        ArticleService articleService = this.service;
        Intrinsics.checkNotNull(articleService);
        String url = com.priraro.hummingbird.TEBApplication.getStoredUserKey() + "/account/article_highlight";
        // jsonArray is sent unchanged as the data form field, beside client_id, oauth_token and
        // platform.
        return articleService.syncArticleHighlights(url, clientId, authToken, platform, jsonArray);
    }
}
