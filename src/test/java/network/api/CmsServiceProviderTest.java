/*
 * Checks CmsServiceProvider against a local server. The ad content document at the stored ad URL
 * names the manifest, and the signed manifest request returns the ad list with a Last-Modified
 * header. The first ad's interactive link then downloads a zip. A second test uses a JDK
 * HttpServer that answers 503 once and 200 after, to check that a failed ad request is sent again.
 */
package network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.priraro.hummingbird.utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;

import api.StandIn;
import okhttp3.ResponseBody;
import retrofit2.Response;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CmsServiceProviderTest {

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
    public void advertManifestAndArchiveComeFromTheAdUrls() throws Exception {
        // fetchStringValue takes its address from the adUrlKey preference, so that preference is
        // set before the call.
        AppPreferences.getPreferences().edit().putString(AppPreferences.adUrlKey, server.getBaseUrl() + "/cms/ad-content").commit();
        CmsServiceProvider cms = new CmsServiceProvider();

        String adContent = cms.fetchStringValue().execute().body();
        String manifestUrl = new JSONObject(adContent).getJSONObject("_links").getJSONObject("v2_ad_collection").getString("href");
        // The manifest link from the first reply is stored under adContentUrlKey for fetchSigned
        // to use, which fixes the order of these calls.
        AppPreferences.getPreferences().edit().putString(AppPreferences.adContentUrlKey, manifestUrl).commit();
        Response<ResponseBody> manifest = cms.fetchSigned().execute();
        JSONObject manifestJson = new JSONObject(manifest.body().string());
        JSONArray ads = manifestJson.getJSONObject("_embedded").getJSONArray("ad");
        String archiveUrl = ads.getJSONObject(0).getJSONObject("_links").getJSONObject("interactive").getString("href");

        assertEquals("all", manifestJson.getString("access"));
        assertNotNull(manifest.headers().get("Last-Modified"));
        // fetchCached is given the archive URL directly; a non-null first entry shows that the
        // body reads as a zip.
        try (ZipInputStream zip = new ZipInputStream(cms.fetchCached(archiveUrl).execute().body().byteStream())) {
            assertNotNull(zip.getNextEntry());
        }
    }

    @Test
    public void aFailedAdvertRequestIsTriedAgain() throws Exception {
        // Busy on the first request, then answering.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below with
        // getAddress().getPort().
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", exchange -> {
            byte[] body = "ad".getBytes(StandardCharsets.UTF_8);
            // incrementAndGet gives 1 only on the first request, so that request gets 503 and
            // every later one 200; a count of 2 below means exactly one retry.
            exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the reply, so the client reads a complete body.
            exchange.close();
        });
        flaky.start();
        try {
            AppPreferences.getPreferences().edit().putString(AppPreferences.adUrlKey,
                    "http://127.0.0.1:" + flaky.getAddress().getPort() + "/cms/ad-content").commit();

            assertEquals("ad", new CmsServiceProvider().fetchStringValue().execute().body());
            assertEquals(2, requests.get());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            flaky.stop(0);
        }
    }
}
