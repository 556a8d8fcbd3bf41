package network.api;

import com.priraro.hummingbird.model.xml.paywall.SubscriptionProducts;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import app.model.RemoteConfig;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * The service is built on first use and shared by the config and product requests.
 */
public class AppConfigRepository {
    AppConfigService service;

    private AppConfigService createService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.google.com")
                .client(HttpUtils.createClient())
                .addConverterFactory(retrofit2.converter.simplexml.SimpleXmlConverterFactory.create())
                .build();
        return retrofit.create(AppConfigService.class);
    }

    public Call<RemoteConfig> fetchAppConfig() {
        if (service == null) {
            service = createService();
        }
        // Picks the config URL that matches the stored server URL.
        String url = "https://config.example/appconfig-v1.xml";
        // A stored server URL equal to the first config URL keeps it, and one equal to the second
        // selects the second. Any other stored value is the config URL itself; none selects the third.
        if (!AppPreferences.getPreferences().getString(AppPreferences.serverUrlKey,"").equals("https://config.example/appconfig-v1.xml")) {
            url = AppPreferences.getPreferences().getString(AppPreferences.serverUrlKey,"").equals("https://config-stage.example/appconfig-v1.xml") ? "https://config-stage.example/appconfig-v1.xml" : AppPreferences.getPreferences().getString(AppPreferences.serverUrlKey, "https://config-new.example/appconfig-v1.xml");
        }
        return service.fetchAppConfig(url);
    }

    public Call<SubscriptionProducts> fetchSubscriptionProducts(String productsEndPoint) {
        if (service == null) {
            service = createService();
        }
        // AppUtils builds the full URL from the endpoint.
        String url = AppUtils.buildSubscriptionUrl(productsEndPoint);

        return service.fetchSubscriptionProducts(url);
    }
}
