/*
 * Requests a password reset for a registered email and checks the confirmation that follows. The
 * confirmation is a separate PaymentErrorDialog, tagged ResetPassword, that appears in the host's
 * fragment manager rather than inside the reset dialog. Its title must equal the de_reset_password
 * string, and its message must name the email.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.priraro.hummingbird.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordDialogFragmentTest extends ServerTestCase {

    @Test
    public void resetRequestShowsTheServerConfirmationForTheEmail() throws Exception {
        // Registers the email first, so the request is made for an account that exists on the
        // server.
        ApiClient.register("forgot@example.com", "secret12", false);
        HostActivity host = startHost();
        ResetPasswordDialogFragment reset = ResetPasswordDialogFragment.newInstance();
        reset.setListener(() -> { });
        reset.show(host.getSupportFragmentManager(), "Reset Password Dialog");
        waitFor(() -> reset.getView() != null);

        ((EditText) reset.getView().findViewById(R.id.resetPassword_et_email)).setText("forgot@example.com");
        reset.getView().findViewById(R.id.resetPassword_tv_reset).performClick();
        // The reset dialog's own view is not checked; the result is found only through the new
        // dialog's tag.
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("ResetPassword") != null);

        PaymentErrorDialog result = (PaymentErrorDialog) host.getSupportFragmentManager().findFragmentByTag("ResetPassword");
        assertNotNull(result);
        // That dialog's view is created on a later looper pass than its commit, so the test waits
        // again before reading its text views.
        waitFor(() -> result.getView() != null);
        assertEquals(host.getString(R.string.de_reset_password),
                ((TextView) result.getView().findViewById(R.id.dialogError_tv_title)).getText().toString());
        String message = ((TextView) result.getView().findViewById(R.id.dialogError_tv_message)).getText().toString();
        // The message is passed as the assertion text, so a failure prints what the server
        // actually sent.
        assertTrue(message, message.contains("forgot@example.com"));
    }
}
