/*
 * Robolectric tests of ApiClient.getSubscriptions' token renewal against a ContentServer that is
 * started once for the class; before each test the client is pointed at it again.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.priraro.hummingbird.utils.AppPreferences;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private static ContentServer server;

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
        StandIn.pointAt(server);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheSubscriptionsReadAgain() throws Exception {
        // signIn stores a valid refresh token; paired with an expired access token, the call must
        // renew, retry and save a new auth_token that differs from the one signIn returned.
        String token = StandIn.signIn();

        JSONObject json = ApiClient.getSubscriptions(StandIn.USER_ID, "expired-token",
                AppPreferences.getService().getString("refresh_token"));

        assertFalse(json.getBoolean("error"));
        assertEquals(0, json.getJSONArray("subscriptions").length());
        assertNotEquals(token, AppPreferences.getService().getString("auth_token"));
    }

    @Test
    public void sessionThatCannotBeRenewedIsForcedOut() throws Exception {
        // With a refresh token the server does not know, renewal fails and the response carries
        // the message forced_logout.
        JSONObject json = ApiClient.getSubscriptions(StandIn.USER_ID, "expired-token", "unknown-refresh-token");

        assertEquals("forced_logout", json.getString("message"));
    }
}
