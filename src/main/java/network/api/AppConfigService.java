/*
 * Retrofit GET endpoints that take their full address through @Url on each call and return a
 * remote config or a subscription product list.
 */
package network.api;

import com.priraro.hummingbird.model.xml.paywall.SubscriptionProducts;

import app.model.RemoteConfig;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface AppConfigService {
    @GET
    Call<RemoteConfig> fetchAppConfig(@Url String url);

    @GET
    Call<SubscriptionProducts> fetchSubscriptionProducts(@Url String url);
}
