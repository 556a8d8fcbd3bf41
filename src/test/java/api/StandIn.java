package api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priraro.hummingbird.utils.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.function.BooleanSupplier;

import server.ContentServer;

/**
 * For the network tests: starts the content server stand-in on a free port, points the app's
 * settings at it and signs its seeded reader in.
 */
public final class StandIn {
    public static final String USER_ID = "5f1c0a9e2b7d4e0012a3b4c5";
    public static final String EMAIL = "reader@example.com";
    public static final String PASSWORD = "reader123";

    private StandIn() {
    }

    public static ContentServer start() {
        return ContentServer.start(0, new File("stubs/data"));
    }

    /** Stores the server's base URL as the API base, under the key AppPreferences.saveConfig writes the config's api_url to. */
    public static void pointAt(ContentServer server) {
        AppPreferences.getPreferences().edit().putString(AppPreferences.apiUrlKey, server.getBaseUrl()).commit();
    }

    /** Authorize and token through ApiClient; the tokens are stored where the login screen stores them. */
    public static String signIn() throws JSONException {
        JSONObject code = ApiClient.requestAuthorizationCode(USER_ID);
        JSONObject tokens = ApiClient.requestAccessToken(USER_ID, PASSWORD, code.getString("code"));
        AppPreferences.getService().putString("client_id", USER_ID);
        AppPreferences.getService().putString("auth_token", tokens.getString("access_token"));
        AppPreferences.getService().putString("refresh_token", tokens.getString("refresh_token"));
        return tokens.getString("access_token");
    }

    /** AsyncTask results and Retrofit callbacks are delivered on the main looper, so it is run until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the server's answer");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
