/*
 * Shows the message passed to newInstance with one button that finishes the host activity. show
 * adds the dialog with commitAllowingStateLoss, so it can be shown after the activity saved its
 * state, where a plain commit would throw.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.priraro.hummingbird.R;

public class ErrorDialog extends DialogFragment {
    Context activityContext;

    public static ErrorDialog newInstance(String errorMessage) {
        ErrorDialog f = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString("errorMessage", errorMessage);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept so the button's click handler can finish this activity.
        activityContext = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setMessage(getArguments().getString("errorMessage"))
                .setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((Activity)activityContext).finish();
                    }
                });
        return builder.create();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}
