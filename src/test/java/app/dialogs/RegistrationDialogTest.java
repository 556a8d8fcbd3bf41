package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationDialogTest extends ServerTestCase {

    /**
     * Set only by the listener's onCancel, which is the callback this flow ends with.
     */
    private boolean registered;

    @Test
    public void paywallRegistrationCreatesTheAccountAndLogsInUnpaid() throws Exception {
        HostActivity host = startHost();
        Bundle args = new Bundle();
        // The plan type and the flow flag are what put the dialog into its paywall mode.
        args.putString("subscriptionType", "monthly");
        args.putBoolean("subscriptionLoginRegisterFlow", true);
        // The 1 is passed as it stands, together with the bundle built above.
        RegistrationDialog dialog = RegistrationDialog.newInstance(1, args);
        dialog.setListener(new RegistrationDialog.RegistrationListener() {
            public void onCancel() { registered = true; }
            public void onBack() { }
            public void onClose() { }
            public void onFinish() { }
            public void onLoggedIn(boolean loggedIn, boolean subscribed) { }
            public void onRedirect(String url) { }
        });
        dialog.show(host.getSupportFragmentManager(), "RegisterDialog");
        waitFor(() -> dialog.getView() != null);

        ((EditText) dialog.getView().findViewById(R.id.registration_et_email)).setText("new.reader@example.com");
        ((EditText) dialog.getView().findViewById(R.id.registration_et_password)).setText("secret12");
        dialog.getView().findViewById(R.id.registration_b_register).performClick();
        // The account is created and the login happens after the click; waiting on the callback
        // avoids a fixed delay.
        waitFor(() -> registered);

        assertTrue(registered);
        assertTrue(AppPreferences.getPreferences().getBoolean("user_logged", false));
        assertEquals("new.reader@example.com", AppPreferences.getService().getString("email"));
        assertFalse(AppPreferences.getPreferences().getBoolean("user_subscribed", false));
        // isAdded being false shows that the dialog removed itself once registration completed.
        assertFalse(dialog.isAdded());
    }
}
