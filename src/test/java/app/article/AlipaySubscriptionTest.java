/*
 * Runs the Settings paywall with the Alipay flavour and checks a refused order. The payment dialog
 * must show its failure view, the failed transaction must be reported to tracking, and the reader
 * must stay unsubscribed. The AlipayFlavour shadow replaces one string lookup, StartHost.JobHost
 * is installed as well, and MainScreen opens the app before each test and closes it after.
 */
package app.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.view.View;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.StartHost;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;
import com.tealium.library.Tealium;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import app.dialogs.ChinaPaymentDialog;
import app.dialogs.SubscribeFragment;

/**
 * The Alipay order from the paywall of Settings. The paywall offers it only in the alipay build
 * flavour, so the flavour string reads "alipay" here; the stand-in takes no Alipay payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartHost.JobHost.class, AlipaySubscriptionTest.AlipayFlavour.class})
public class AlipaySubscriptionTest {

    /** R.string.PRODUCT_FLAVORS as the alipay flavour's build sets it. */
    @Implements(Resources.class)
    public static class AlipayFlavour extends ShadowResources {
        /**
         * Robolectric injects the shadowed Resources object here, which gives the reflector its
         * target.
         */
        @RealObject
        private Resources resources;

        @Implementation
        protected String getString(int id) {
            // Only the flavour string id is replaced; every other id goes to the real getString
            // through the reflector, because calling resources.getString here would land in this
            // shadow again and recurse.
            return id == R.string.PRODUCT_FLAVORS ? TEBApplication.ALIPAY_FLAVOR
                    : reflector(Real.class, resources).getString(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            String getString(int id);
        }
    }

    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = MainScreen.open();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void refusedAlipayOrderShowsTheFailureAndLeavesTheReaderUnpaid() throws Exception {
        SubscribeFragment paywall = screen.openPaywallFromSettings();
        // The cast assumes Settings is the top fragment once the paywall is opened from it; the
        // payment dialog is later looked up among its children.
        SettingsFragment settings = (SettingsFragment) screen.top();
        View monthly = paywall.getView().findViewById(R.id.subscribeAppFragment_b_monthly);
        // The Alipay prices come from the server before the plans can be chosen.
        assertTrue(MainScreen.waitFor(monthly::isEnabled));

        monthly.performClick();
        MainScreen.idle();
        // The payment dialog belongs to the Settings fragment's child fragment manager and is
        // found there by its tag.
        ChinaPaymentDialog payment = (ChinaPaymentDialog) settings.getChildFragmentManager().findFragmentByTag("ChinaPayment");
        View failed = payment.getView().findViewById(R.id.fragmentPayment_rl_failed);
        // Hidden before paying, so a later VISIBLE state can only come from the pay click.
        assertEquals(View.GONE, failed.getVisibility());
        payment.getView().findViewById(R.id.fragmentPayment_b_pay).performClick();

        assertTrue(MainScreen.waitFor(() -> failed.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, payment.getView().findViewById(R.id.fragmentPayment_rl_loading).getVisibility());
        // After the refusal, the loading view is hidden again and the dialog stays added, so the
        // failure is shown inside it.
        assertTrue(payment.isAdded());
        // The refusal's message, as the app reports the failed transaction.
        assertTrue(MainScreen.waitFor(() -> Tealium.getInstance("main").getRecords().stream().anyMatch(record ->
                "transaction.load.auto.error.transactionError".equals(record.name)
                        && "Alipay payments are not available.".equals(record.data.get("content_origin")))));
        // The default is true, so a missing key also fails the test: the reader must be stored
        // explicitly as not subscribed.
        assertFalse(AppPreferences.getPreferences().getBoolean("user_subscribed", true));
        assertNotEquals(TEBApplication.SUBSCRIBED_STATUS, AppPreferences.getService().getString("SUBSCRIPTION_STATUS"));
    }
}
