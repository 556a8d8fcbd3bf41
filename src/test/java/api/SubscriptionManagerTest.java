package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.database.ECProvider;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.Highlight;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.database.ContentStore;
import app.model.Article;
import app.model.Article2;
import network.api.ArticleRepository;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    /**
     * Static so that one server on one free port serves every test of the class; it is created in
     * startServer and stopped in stopServer.
     */
    private static ContentServer server;
    private ContentResolver resolver;
    private SubscriptionManager subscriptionManager;
    /**
     * JUnit builds a new test instance for each test, so this list starts empty every time and
     * holds only the current test's callbacks.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Registers the app's provider under its authority so ContentStore calls through the
        // resolver reach it inside Robolectric.
        Robolectric.setupContentProvider(ECProvider.class, ECProvider.AUTHORITY);
        resolver = TEBApplication.getInstance().getContentResolver();
        // Robolectric gives each test a fresh application and preferences, so the API base must be
        // pointed at the server again here.
        StandIn.pointAt(server);
        // The manager held by the application; the tests rely on the static fetch methods
        // reporting to the listeners set on this instance.
        subscriptionManager = TEBApplication.getInstance().getSubscriptionManager();
    }

    @After
    public void clearListeners() {
        // Cleared so that a late callback cannot add to the events of a finished test.
        subscriptionManager.setSubscriptionListener(null);
        subscriptionManager.setProfileListener(null);
    }

    /** Records the results; on the token it does what the login screen does: store it and load the profile. */
    private final SubscriptionManager.SubscriptionCallback loginScreen = new SubscriptionManager.SubscriptionCallback() {
        @Override
        public void onTokenSaved(String userId, String accessToken, String refreshToken, String password) {
            // Stores the tokens under the same keys StandIn.signIn uses, then starts the profile
            // load; the first test expects the "token" event to come before the "subscribed="
            // event.
            AppPreferences.getService().putString("client_id", userId);
            AppPreferences.getService().putString("auth_token", accessToken);
            AppPreferences.getService().putString("refresh_token", refreshToken);
            events.add("token");
            SubscriptionManager.fetchUserProfile(userId, accessToken, refreshToken, false);
        }

        @Override
        public void onSubscriptionResult(boolean success, boolean isSubscribed) {
            events.add("subscribed=" + isSubscribed);
        }

        @Override
        public void onLoginError(String msg, boolean showDismiss, boolean appStop) {
            events.add("error: " + msg);
        }
    };

    @Test
    public void emailLoginGoesFromAuthorizeToSubscriptionsAndHighlights() throws Exception {
        subscriptionManager.setSubscriptionListener(loginScreen);

        SubscriptionManager.fetchClientIdByEmail(StandIn.EMAIL, StandIn.PASSWORD);
        // The sync-time key is the mark that the whole login chain has finished, up to the
        // highlight step named in the test.
        StandIn.waitFor(() -> AppPreferences.getPreferences().contains(AppPreferences.syncTimeKey));

        // Exactly two events in this order, and no error: the seeded reader has no subscription,
        // so isSubscribed is false.
        assertEquals(Arrays.asList("token", "subscribed=false"), events);
        assertTrue(AppPreferences.getPreferences().getBoolean("user_logged", false));
        // The chain also stores the reader locally; looking up the seeded email returns the seeded
        // id.
        assertEquals(StandIn.USER_ID, ContentStore.getInstance().getUserByEmail(resolver, StandIn.EMAIL).getId());
        assertEquals("none", AppPreferences.getService().getString("user_subscription_type"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        subscriptionManager.setSubscriptionListener(loginScreen);

        SubscriptionManager.fetchClientIdByEmail(StandIn.EMAIL, "not-the-password");
        // Any first event ends the wait; with a wrong password it must be the server's
        // invalid_client error alone, and user_logged stays at its default of false.
        StandIn.waitFor(() -> !events.isEmpty());

        assertEquals(Arrays.asList("error: invalid_client"), events);
        assertFalse(AppPreferences.getPreferences().getBoolean("user_logged", false));
    }

    @Test
    public void registrationStoresTheNewAccount() throws Exception {
        subscriptionManager.setProfileListener(new SubscriptionManager.ProfileListener() {
            @Override
            public void onProfileLoaded(boolean appStop) {
                events.add("loaded");
            }

            @Override
            public void onProfileUpdated() {
                events.add("updated");
            }

            @Override
            public void onProfileError(String msg) {
                events.add("error: " + msg);
            }
        });

        // registerUser reports through the profile listener; with the third argument false, the
        // single expected event is "updated", not "loaded".
        subscriptionManager.registerUser("new.reader@example.com", "a-new-password", false);
        StandIn.waitFor(() -> !events.isEmpty());

        assertEquals(Arrays.asList("updated"), events);
        assertNotNull(ContentStore.getInstance().getUserByEmail(resolver, "new.reader@example.com"));
        assertFalse(ApiClient.getUserIdByEmail("new.reader@example.com").getBoolean("error"));
    }

    @Test
    public void passwordResetIsConfirmedForTheAccount() throws Exception {
        subscriptionManager.setRecoveryListener(new SubscriptionManager.RecoveryListener() {
            @Override
            public void onRecoverySuccess(String message, String email, String userId) {
                events.add(email + " " + userId);
            }

            @Override
            public void onRecoveryError(String errorMessage) {
                events.add("error: " + errorMessage);
            }
        });

        subscriptionManager.recoverPassword(StandIn.EMAIL);
        StandIn.waitFor(() -> !events.isEmpty());

        assertEquals(Arrays.asList(StandIn.EMAIL + " " + StandIn.USER_ID), events);
    }

    @Test
    public void statusOfAReaderWithoutSubscriptionsIsNone() throws Exception {
        // Tokens come from StandIn.signIn rather than a login flow, so this test covers the status
        // call alone.
        String token = StandIn.signIn();
        SubscriptionManager.SessionListener settingsScreen = new SubscriptionManager.SessionListener() {
            @Override
            public void onSessionRefreshFailed() {
                events.add("not subscribed");
            }

            @Override
            public void onSessionRefreshed() {
                events.add("subscribed");
            }
        };

        // With both flags false, a reader without a subscription is reported through
        // onSessionRefreshFailed, yet stays logged in with type "none".
        SubscriptionManager.fetchSubscriptionStatus(StandIn.USER_ID, token,
                AppPreferences.getService().getString("refresh_token"), false, false, settingsScreen);
        StandIn.waitFor(() -> !events.isEmpty());

        assertEquals(Arrays.asList("not subscribed"), events);
        assertEquals("none", AppPreferences.getService().getString("user_subscription_type"));
        assertTrue(AppPreferences.getPreferences().getBoolean("user_logged", false));
    }

    @Test
    public void highlightSyncSendsMarkedArticlesAndKeepsTheServerTime() throws Exception {
        String token = StandIn.signIn();
        // signIn stores only tokens, so the logged-in flag is set by hand, as the login chain in
        // the first test sets it.
        AppPreferences.getPreferences().edit().putBoolean("user_logged", true).commit();
        ContentStore store = ContentStore.getInstance();
        Article article = new Article("harbour-cranes", "business", "", "{}", "{\"en_GB\":\"Harbour cranes go electric\"}",
                "{\"en_GB\":\"Shipping\"}", Calendar.getInstance(), true, "{}", null, false, Calendar.getInstance(),
                false, false, 0, null, false, "", null, 0, -1L, false, "");
        // isSynced holds the position: 1 marks an article whose highlights are still to be sent.
        article.setPosition(1);
        store.insertArticle(article);
        store.insertHighlight(new Highlight(0, 20, "yellow", "harbour-cranes", "h1", 0, "p0", 0,
                "At the container port", Calendar.getInstance()));
        // Applies the queued article and highlight inserts through the resolver before the sync
        // starts, so the sync can find them.
        store.applyPendingOperations(resolver);

        // The fourth argument is true here, unlike in the status test; no listener is passed
        // because the wait is on the sync-time key.
        SubscriptionManager.fetchSubscriptionStatus(StandIn.USER_ID, token,
                AppPreferences.getService().getString("refresh_token"), true, false, null);
        StandIn.waitFor(() -> AppPreferences.getPreferences().contains(AppPreferences.syncTimeKey));

        // Read back synchronously with Retrofit's execute, from the server and not the local
        // store: exactly the one marked article, carrying its highlight text.
        List<Article2> onServer = new ArticleRepository()
                .fetchUserHighlights(StandIn.USER_ID, token, "android", "").execute().body().getData();
        assertEquals(1, onServer.size());
        assertEquals("harbour-cranes", onServer.get(0).getArticleId());
        assertEquals("At the container port", onServer.get(0).getHighlights().get(0).getHighlightedText());
    }

    @Test
    public void pushRegistrationKeepsTheTopicSubscriptions() throws Exception {
        subscriptionManager.registerPushNotifications("device-token-1");
        // Registration ends by storing a JSON object under subscriptionArn; once that key exists,
        // the test checks two topic entries in it.
        StandIn.waitFor(() -> AppPreferences.getPreferences().contains("subscriptionArn"));

        JSONObject arns = new JSONObject(AppPreferences.getPreferences().getString("subscriptionArn", "{}"));
        assertTrue(arns.has("GCM_TOPIC_ARN_LANGUAGE_CHINESE"));
        assertTrue(arns.has("GBR_TOPIC_ARN_LOGGEDIN_NO"));
    }
}
