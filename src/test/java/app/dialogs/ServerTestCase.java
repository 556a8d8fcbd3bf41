package app.dialogs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.database.ECProvider;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.base.BaseActivity2;
import server.ContentServer;

/**
 * Starts the content server stand-in and points the app's API base at it; the account screens
 * run in a bare BaseActivity2.
 */
public abstract class ServerTestCase {

    public static class HostActivity extends BaseActivity2 {
    }

    protected ContentServer server;

    @Before
    public void startServer() {
        // The session store's listeners are static and outlive a test, so they are cleared.
        TEBApplication.getInstance().getSubscriptionManager().setSubscriptionListener(null);
        TEBApplication.getInstance().getSubscriptionManager().setProfileListener(null);
        server = ContentServer.start(0, new File("stubs/data"));
        AppPreferences.getPreferences().edit().putString(AppPreferences.apiUrlKey, server.getBaseUrl()).commit();
        Robolectric.setupContentProvider(ECProvider.class, ECProvider.AUTHORITY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected HostActivity startHost() {
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (the app's tasks report there). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 20000);
    }

    protected static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The looper clock moves with real time, so delayed posts (e.g. error dialogs) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
