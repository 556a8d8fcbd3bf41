/*
 * Retrofit endpoints that take full URLs on each call. With @Streaming, the two fetch methods
 * return the body without reading it into memory first, so the caller must read and close it.
 */
package network.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface CmsService {
    @GET
    @Streaming
    Call<ResponseBody> fetchUncached(@Url String url);

    @GET
    @Streaming
    Call<ResponseBody> fetchCached(@Url String url);

    @GET
    Call<String> fetchStringValue(@Url String url);

    @GET
    Call<ResponseBody> fetchSigned(@Url String url);
}
