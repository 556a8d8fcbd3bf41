/*
 * Opens the subscription paywall for a logged-in reader with the paywall config loaded from the
 * server, and checks that both plan buttons are shown. After the monthly plan is tapped, no store
 * answers during the test, so the reader must stay unsubscribed and no billing success dialog may
 * appear.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class SubscribeFragmentTest extends ServerTestCase {

    @Test
    public void paywallOffersBothPlansButStaysUnpaidWhenNoStoreAnswers() throws Exception {
        // Marks the reader as logged in directly in preferences, without going through the login
        // dialog.
        AppPreferences.getPreferences().edit().putBoolean("user_logged", true).commit();
        ApiClient.fetchPaywallConfig(server.getBaseUrl() + "/paywall/app_strings.xml");
        assertNotNull(TEBApplication.getInstance().getSubscriptionConfig());
        HostActivity host = startHost();
        Fragment screen = new Fragment();
        // commitNow attaches this view-less fragment synchronously, so it is already added when
        // showSubscriptionDialog receives it.
        host.getSupportFragmentManager().beginTransaction().add(screen, "screen").commitNow();
        host.showSubscriptionDialog(true, screen);
        waitFor(() -> host.subscriptionDialog.getView() != null);

        View monthly = host.subscriptionDialog.getView().findViewById(R.id.subscribeAppFragment_b_monthly);
        View annual = host.subscriptionDialog.getView().findViewById(R.id.subscribeAppFragment_b_annual);
        assertEquals(View.VISIBLE, monthly.getVisibility());
        assertEquals(View.VISIBLE, annual.getVisibility());

        monthly.performClick();
        // The condition never holds, so this call just runs the looper and sleeps for one second,
        // giving a purchase result time to arrive.
        waitFor(() -> false, 1000);

        assertFalse(AppPreferences.getPreferences().getBoolean("user_subscribed", false));
        // No dialog with this tag means no purchase was reported as successful.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("GoogleBillingSuccessDialog"));
    }
}
