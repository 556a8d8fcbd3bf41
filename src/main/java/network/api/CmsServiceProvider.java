/*
 * Hands out CmsService calls built on three Retrofit setups. fetchUncached and fetchCached replace
 * the shared service field with a new plain instance on every call. fetchSigned and
 * fetchStringValue build the authenticated one only when the field is null. Because all four share
 * that one field, the setup used by the last two depends on call order: after fetchUncached or
 * fetchCached, they reuse that plain service.
 */
package network.api;

import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;

public class CmsServiceProvider {
    CmsService service;

    /**
     * Plain Retrofit with the default client and only the built-in converters, which cover
     * ResponseBody results.
     */
    private CmsService createBaseService() {
        return new Retrofit
                        .Builder()
                        .baseUrl("http://www.google.com")
                        .build()
                        .create(CmsService.class);
    }

    private CmsService createDefaultService() {
        return new Retrofit
                        .Builder()
                        .baseUrl("http://www.google.com")
                        .build()
                        .create(CmsService.class);
    }

    /**
     * The only setup with the retrying client from HttpUtils and the String converter.
     */
    private CmsService createAuthenticatedService() {
        return new Retrofit.Builder()
                        .baseUrl("http://www.google.com")
                        .client(HttpUtils.createClient())
                        .addConverterFactory(new StringConverterFactory())
                        .build()
                        .create(CmsService.class);
    }

    public Call<ResponseBody> fetchUncached(String url) {
        service = createBaseService();
        return service.fetchUncached(url);
    }

    public Call<ResponseBody> fetchCached(String url) {
        service = createDefaultService();
        return service.fetchCached(url);
    }

    public Call<ResponseBody> fetchSigned() {
        if (service == null) {
            service = createAuthenticatedService();
        }
        // The stored ad content template defaults to "VOID" when nothing is saved, and
        // AppUtils.fillQueryTemplate is applied to it with false before the request.
        String url = AppUtils.fillQueryTemplate(AppPreferences.getPreferences().getString(AppPreferences.adContentUrlKey, "VOID"), false);
        return service.fetchSigned(url);
    }

    public Call<String> fetchStringValue() {
        if (service == null) {
            service = createAuthenticatedService();
        }
        final String adUrl = AppPreferences.getPreferences().getString(AppPreferences.adUrlKey, "VOID");
        // Reading the String result relies on StringConverterFactory, which only
        // createAuthenticatedService registers.
        return service.fetchStringValue(adUrl);
    }
}
