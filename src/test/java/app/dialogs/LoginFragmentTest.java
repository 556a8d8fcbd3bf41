/*
 * Drives the login dialog inside a bare host activity against the content server that
 * ServerTestCase starts, then checks what the app stored in its preferences. showLogin opens the
 * dialog with a callback whose onFinish2 sets the finished flag, and submit types the credentials
 * and presses the button. Each test then polls, through waitFor, either that flag or the tag of
 * the error dialog. JUnit builds a new test object for each method, so finished starts false in
 * every test.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import api.ApiClient;
import app.article.AlipaySubscriptionTest;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends ServerTestCase {

    /**
     * Only the callback's onFinish2 sets this, so it stays false on any path that never reaches
     * that callback.
     */
    private boolean finished;

    private LoginFragment showLogin(HostActivity host) throws InterruptedException {
        // The arguments are passed as they stand; these tests only need a dialog opened from an
        // article.
        LoginFragment login = LoginFragment.newArticleInstance("harbour-cranes", true);
        login.setLoginCallback(new LoginFragment.LoginCallback() {
            public void onDismiss2() { }
            public void onCancel() { }
            public void onBack2() { }
            public void onFinish2() { finished = true; }
            public void onClose2() { }
        });
        login.show(host.getSupportFragmentManager(), "LoginFragment");
        // show commits the fragment asynchronously, so its view exists only after the main looper
        // has run; submit would hit a null view before then.
        waitFor(() -> login.getView() != null);
        return login;
    }

    private static void submit(LoginFragment login, String email, String password) {
        ((EditText) login.getView().findViewById(R.id.loginRegisterFragment_et_email)).setText(email);
        ((EditText) login.getView().findViewById(R.id.loginRegisterFragment_et_password)).setText(password);
        // The click only starts the request, and its result is reported on the main looper later,
        // which is why every caller waits after submit.
        login.getView().findViewById(R.id.loginRegisterFragment_b_loginRegister).performClick();
    }

    @Test
    public void emailLoginFromAnArticleLogsTheReaderInWithoutSubscribing() throws Exception {
        // Creates the account on the server before the login; the test later expects
        // user_subscribed to stay false for it.
        ApiClient.register("login@example.com", "secret12", false);
        HostActivity host = startHost();
        LoginFragment login = showLogin(host);
        submit(login, "login@example.com", "secret12");
        waitFor(() -> finished);

        assertTrue(finished);
        assertTrue(AppPreferences.getPreferences().getBoolean("user_logged", false));
        assertEquals("login@example.com", AppPreferences.getService().getString("email"));
        // Only checks that the login stored some client id, since its exact value is not fixed by
        // the test.
        assertFalse(AppPreferences.getService().getString("client_id").isEmpty());
        assertFalse(AppPreferences.getPreferences().getBoolean("user_subscribed", false));
    }

    /** The alipay flavour signs in the same way (its sign-in tells Crashlytics the user, as every flavour's does). */
    @Test
    @Config(shadows = AlipaySubscriptionTest.AlipayFlavour.class)
    public void alipayFlavourSignsTheSeedReaderIn() throws Exception {
        LoginFragment login = showLogin(startHost());
        submit(login, "reader@example.com", "reader123");
        waitFor(() -> finished);

        assertTrue(AppPreferences.getPreferences().getBoolean("user_logged", false));
        assertEquals("reader@example.com", AppPreferences.getService().getString("email"));
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndKeepsTheReaderLoggedOut() throws Exception {
        ApiClient.register("login@example.com", "secret12", false);
        HostActivity host = startHost();
        LoginFragment login = showLogin(host);
        submit(login, "login@example.com", "wrong-password");
        // With a wrong password the test expects a dialog tagged LoginDialog in the host's
        // fragment manager, while finished and user_logged stay false.
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("LoginDialog") != null);

        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("LoginDialog"));
        assertFalse(finished);
        assertFalse(AppPreferences.getPreferences().getBoolean("user_logged", false));
    }
}
