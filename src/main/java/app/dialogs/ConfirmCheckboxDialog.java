/*
 * Shows a confirmation dialog whose accept button closes it only while the checkbox is ticked;
 * otherwise the checkbox shakes. The title, message and button texts come from the arguments under
 * "title", "message", "postiveBtnText" and "negativeBtnText". onCreateDialog runs bindViews before
 * setupContent because setupContent uses the bound fields. Both buttons dismiss the dialog before
 * calling the ConfirmListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import com.priraro.hummingbird.R;

public class ConfirmCheckboxDialog extends DialogFragment {

    TextView messageView;
    TextView acceptTextView;
    TextView cancelTextView;
    RelativeLayout acceptButton;
    RelativeLayout cancelButton;
    AppCompatCheckBox checkBox;

    private ConfirmListener confirmListener;

    public interface ConfirmListener {
        void onCancel();
        void onAccept();
    }

    private void bindViews(Dialog dialog) {
        messageView = (TextView) dialog.findViewById(R.id.dialog_textview);
        acceptButton = (RelativeLayout) dialog.findViewById(R.id.acceptButton);
        cancelButton = (RelativeLayout) dialog.findViewById(R.id.cancelButton);
        acceptTextView = (TextView) dialog.findViewById(R.id.acceptTextView);
        cancelTextView = (TextView) dialog.findViewById(R.id.cancelTextView);
        checkBox = (AppCompatCheckBox) dialog.findViewById(R.id.dialog_checkbox);
    }

    /**
     * Needs non-null arguments. The message is read as a CharSequence so that spans such as links
     * are kept.
     */
    private void setupContent(Dialog dialog) {
        Bundle args = getArguments();
        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        title.setText(args.getString("title"));
        messageView.setText(args.getCharSequence("message"));
        // Makes links inside the message respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        acceptTextView.setText(args.getString("postiveBtnText"));
        cancelTextView.setText(args.getString("negativeBtnText"));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While unticked, accept only plays the shake animation and does not close the
                // dialog or call the listener.
                if(checkBox.isChecked()) {
                    dialog.dismiss();
                    if (confirmListener != null)
                        confirmListener.onAccept();
                } else {
                    Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    checkBox.startAnimation(shakeAnimation);
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (confirmListener != null)
                    confirmListener.onCancel();
            }
        });
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // Outside taps do not close the dialog. The back key can still cancel it, and that path
        // calls neither listener method.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_alert);

        bindViews(dialog);
        setupContent(dialog);

        return dialog;
    }

    // Stretches the dialog window to the full screen width.
    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();

        if (window == null) {
            return;
        }

        // Height follows the content. Setting the size in onResume applies it once the window
        // exists and again on each resume.
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

}
