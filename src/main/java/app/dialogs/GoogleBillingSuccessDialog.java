package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.priraro.hummingbird.R;

/**
 * Tells the user how a subscription purchase ended: with no error message, that the subscription
 * is active; otherwise the error. The listener hears when the dialog goes away, with the error
 * message it showed (null after a success).
 */
public class GoogleBillingSuccessDialog extends DialogFragment {

    private DialogListener dialogListener;

    public interface DialogListener {
        void onDismiss(String errorMessage);
    }

    /**
     * title, when null, follows from the outcome. purchaseType tells where the purchase came from
     * (3 Google Play, 4 Alipay); both show the same text.
     */
    public static GoogleBillingSuccessDialog newInstance(String errorMessage, String title, int purchaseType) {
        GoogleBillingSuccessDialog dialog = new GoogleBillingSuccessDialog();
        Bundle args = new Bundle();
        args.putString("errorMessage", errorMessage);
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String errorMessage = getArguments().getString("errorMessage");
        String title = getArguments().getString("title");
        if (title == null) {
            title = errorMessage == null ? "" : getString(R.string.de_subscription_error);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(errorMessage == null ? getString(R.string.subscription_user_active) : errorMessage)
                .setPositiveButton(R.string.dialog_positive_button, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogListener != null) {
            dialogListener.onDismiss(getArguments().getString("errorMessage"));
        }
    }
}
