/*
 * Drives the voucher-code flow on a screen opened through MainScreen. The paywall reached from
 * Settings opens a VoucherCodeFragment, and the test fills in its password and code, submits, and
 * waits for the error dialog. Each test gets a fresh screen in setUp and closes it in tearDown.
 * The last checks read AppPreferences to confirm that a refused code leaves the stored subscribed
 * flag and the service's subscription status unchanged.
 */
package app.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.StartHost;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.dialogs.PaymentErrorDialog;
import app.dialogs.SubscribeFragment;

/** A voucher code entered from the paywall of Settings; the stand-in takes no voucher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class VoucherCodeFragmentTest {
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
    public void refusedVoucherShowsTheErrorAndLeavesTheReaderUnpaid() throws Exception {
        SubscribeFragment paywall = screen.openPaywallFromSettings();

        paywall.getView().findViewById(R.id.subscribeAppFragment_tv_vouchercode).performClick();
        // Lets queued main-thread work run, such as the fragment change the click starts, before
        // the fragment is looked up by its tag.
        MainScreen.idle();
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        Fragment voucher = fm.findFragmentByTag("VoucherFragment");
        assertTrue(voucher instanceof VoucherCodeFragment);
        // The email field arrives already filled in, so the test sets only the password and the
        // code.
        assertEquals("reader@example.com", ((EditText) voucher.getView().findViewById(R.id.voucher_code_user_email)).getText().toString());
        ((EditText) voucher.getView().findViewById(R.id.voucher_code_user_password)).setText("secret1");
        ((EditText) voucher.getView().findViewById(R.id.voucher_code_edittext)).setText("GIFT-2024");
        voucher.getView().findViewById(R.id.voucher_button).performClick();

        // The answer to the submission comes later, so the test polls for the dialog's tag instead
        // of checking once. The idle that follows lets the dialog's view exist before its message
        // is read.
        assertTrue(MainScreen.waitFor(() -> fm.findFragmentByTag("ErrorDialog") != null));
        MainScreen.idle();
        PaymentErrorDialog error = (PaymentErrorDialog) fm.findFragmentByTag("ErrorDialog");
        assertEquals("This voucher code is not valid.", ((TextView) error.getView().findViewById(R.id.dialogError_tv_message)).getText().toString());
        // A refusal leaves the voucher fragment added under the dialog.
        assertTrue(voucher.isAdded());
        // The default of true would make this check fail if the key were missing, so it passes
        // only when false was actually stored.
        assertFalse(AppPreferences.getPreferences().getBoolean("user_subscribed", true));
        assertNotEquals(TEBApplication.SUBSCRIBED_STATUS, AppPreferences.getService().getString("SUBSCRIPTION_STATUS"));
    }
}
