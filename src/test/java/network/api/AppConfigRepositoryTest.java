/*
 * Checks the config fetch of the start flow against the server from StandIn.start. With only the
 * config URL stored, AppConfigRepository loads the config, and AppPreferences.saveConfig stores an
 * API base and an ad content URL that both point back at that server.
 */
package network.api;

import static org.junit.Assert.assertEquals;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.StandIn;
import app.model.RemoteConfig;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigRepositoryTest {

    private ContentServer server;

    @Before
    public void startServer() {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void configFromTheServerSettingPointsTheApiAtThisServer() throws Exception {
        // The start flow's only setting: where the app config lives.
        AppPreferences.getPreferences().edit()
                .putString(AppPreferences.serverUrlKey, server.getBaseUrl() + "/appconfig-v1.xml").commit();

        RemoteConfig config = new AppConfigRepository().fetchAppConfig().execute().body();
        AppPreferences.saveConfig(config);

        // getStoredUserKey is expected to give the API base saved from the config, here the
        // server's own base URL.
        assertEquals(server.getBaseUrl(), TEBApplication.getStoredUserKey());
        assertEquals(server.getBaseUrl() + "/cms/ad-content", AppPreferences.getPreferences().getString(AppPreferences.adUrlKey, ""));
    }
}
