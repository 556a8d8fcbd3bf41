package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import api.StandIn;
import api.SubscriptionManager;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkSyncTaskTest {

    private ContentServer server;

    @Before
    public void startServer() {
        // The server is only started here; the task receives its address directly as the execute
        // argument.
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void paywallConfigIsLoadedAndItsDateKeptApartFromItsUrl() throws Exception {
        String origin = server.getBaseUrl() + "/paywall/app_strings.xml";
        // The origin URL and the built URL are stored under two different keys, and the last
        // assertion depends on the built one not being replaced.
        String built = AppUtils.buildSubscriptionUrl(origin);
        // As AppPreferences.saveConfig leaves them after the app config.
        AppPreferences.getPreferences().edit().putString(AppPreferences.paywallConfigOriginKey, origin)
                .putString(AppPreferences.paywallConfigKey, built).commit();
        final List<String> events = new ArrayList<>();

        new NetworkSyncTask(new SubscriptionManager.AddSubscriptionListener() {
            @Override
            public void onSubscriptionAdded(boolean silent, boolean responseval) {
                events.add("done");
            }

            @Override
            public void onSubscriptionFailed(JSONObject json) {
                events.add("failed");
            }
        }).executeOnExecutor(TEBApplication.getInstance().getThreadPool(), origin);
        // Either callback ends the wait; the test does not check which one fired, only the
        // resulting state.
        StandIn.waitFor(() -> !events.isEmpty());

        assertNotNull(TEBApplication.getInstance().getSubscriptionConfig());
        assertEquals("2024-03-01T00:00:00+0000",
                AppPreferences.getPreferences().getString(AppPreferences.paywallConfigLastModifiedKey, ""));
        // The built URL stored before the run must come back unchanged, so the date is not folded
        // into it.
        assertEquals(built, AppPreferences.getPreferences().getString(AppPreferences.paywallConfigKey, ""));
    }
}
