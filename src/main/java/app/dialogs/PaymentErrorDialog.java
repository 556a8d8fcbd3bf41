/*
 * Shows a payment error with the title and message passed to newInstance. Alipay errors get a
 * cancel button, and OK calls the ButtonListener when one is set. Inside WXEntryActivity, OK
 * finishes that activity; elsewhere it dismisses the dialog while dismissOnOk is true, which is
 * its starting value. show commits allowing state loss, so it works even after the host saved its
 * state.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.wxapi.WXEntryActivity;

public class PaymentErrorDialog extends DialogFragment {

    private Context activityContext;
    private Button okButton;
    private Button cancelButton;
    private TextView titleText;
    private TextView messageText;
    private String okButtonText;
    private boolean isAlipay;
    private ButtonListener buttonListener;
    private boolean dismissOnOk = true;

    public static PaymentErrorDialog newInstance(String title, String message, boolean isAlipay) {
        PaymentErrorDialog f = new PaymentErrorDialog();

        Bundle args = new Bundle();
        args.putBoolean("isAlipay", isAlipay);
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activityContext = getActivity();

        // Serves only as first content; DialogFragment replaces it with the view from
        // onCreateView.
        RelativeLayout relView = new RelativeLayout(activityContext);
        relView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_error, container, false);

        okButton = (Button)view.findViewById(R.id.dialogError_b_ok);
        cancelButton = (Button)view.findViewById(R.id.dialogError_b_cancel);
        titleText = (TextView)view.findViewById(R.id.dialogError_tv_title);
        messageText = (TextView)view.findViewById(R.id.dialogError_tv_message);

        Bundle bundle = getArguments();
        // isAlipay is read here because the OK handler and the cancel button's visibility below
        // depend on it.
        isAlipay = bundle.getBoolean("isAlipay");
        titleText.setText(bundle.getString("title"));
        messageText.setText(bundle.getString("message"));

        // The default button label from the layout stays unless okButtonText is non-empty.
        if (!TextUtils.isEmpty(okButtonText))
            okButton.setText(okButtonText);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In WXEntryActivity, OK finishes that activity and neither calls the listener nor
                // dismisses.
                if(activityContext instanceof WXEntryActivity){
                    ((WXEntryActivity)activityContext).finish();
                }else{
                    if(isAlipay && buttonListener != null){
                        buttonListener.onOk();
                    }
                    if (dismissOnOk)
                        dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener, when there is one, is told first; the dialog closes either way.
                if(buttonListener != null){
                    buttonListener.onCancel();
                }
                dismiss();
            }
        });

        // Without Alipay, only the OK button is shown.
        if(!isAlipay){
            cancelButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    public interface ButtonListener {
        void onOk();
        void onCancel();
    }

}
