/*
 * Declares the Retrofit endpoints used by ArticleRepository. Every method takes its full address
 * through @Url, so the interface fixes only the HTTP method, the parameter names and the response
 * types. GET methods add values as query parameters, while the two POST methods send form-encoded
 * fields.
 */
package network.api;

import com.priraro.hummingbird.model.json.SearchResultJson;
import com.priraro.hummingbird.model.json.TocJson;
import com.priraro.hummingbird.model.json.articlecontent.ArticleData;
import com.priraro.hummingbird.model.json.articleshare.ArticleTokenJson;

import java.util.List;

import app.model.ApiResponse;
import app.model.ArticleResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ArticleService {

    @GET
    Call<SearchResultJson> search(@Url String url);

    @GET
    Call<ArticleData> fetchArticle(@Url String url);

    /**
     * Retrofit repeats arr[] once for each list element and URL-encodes both the name and the
     * values.
     */
    @GET
    Call<SearchResultJson> filterSearch(@Url String url, @Query(value = "arr[]") List<String> params);

    @GET
    Call<TocJson> fetchToc(@Url String url);

    @GET
    Call<ApiResponse> syncUserHighlights(@Url String url, @Query(value = "client_id") String clientId, @Query(value = "oauth_token") String token, @Query(value = "platform") String platform, @Query(value = "highlight_sync_time") String syncTime);

    @FormUrlEncoded
    @POST
    Call<ArticleTokenJson> generateShareToken(@Url String url, @Field(value = "article_id") String articleId, @Field(value = "client_id") String clientId, @Field(value = "oauth_token") String token);

    @FormUrlEncoded
    @POST
    Call<Object> syncArticleHighlights(@Url String url, @Field(value = "client_id") String clientId, @Field(value = "oauth_token") String token, @Field(value = "platform") String platform, @Field(value = "data") String highlights);

    @GET
    Call<ArticleResponse> fetchArticleDetail(@Url String url, @Query(value = "article_id") String articleId);
}
