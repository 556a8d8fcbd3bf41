/*
 * A full-screen dialog that takes an email address, checks it, and asks the shared
 * SubscriptionManager to start a password recovery. onCreate gets the manager from the
 * application, and onCreateView inflates the layout and wires the views. attemptReset registers
 * this fragment as the recovery listener just before sending the request. Both result callbacks
 * hide _rl and report the outcome in a PaymentErrorDialog on the host activity's fragment manager.
 * onDestroyView clears the listener, and the language icon hands off to the host's
 * LanguageToggleListener before the texts are set again.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import api.SubscriptionManager;
import app.base.BaseActivity2;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppUtils;

public class ResetPasswordDialogFragment extends DialogFragment implements View.OnClickListener, SubscriptionManager.RecoveryListener {

    private RelativeLayout _rl;
    private Button mResetButton;
    private EditText et_Email;
    /**
     * Set in onAttach and cast to BaseActivity2 whenever a dialog is shown, so the host activity
     * must be a BaseActivity2.
     */
    private Context mContext;
    private CustomTextView mTitleText, mMessageText;
    private String _email;
    private SubscriptionManager mPresent;
    private ImageView mBack, mLanguage;
    /**
     * setListener must be called before the language icon is tapped, because onClick calls this
     * listener without a null check.
     */
    private LanguageToggleListener mListener;

    public static ResetPasswordDialogFragment newInstance() {
        return new ResetPasswordDialogFragment();
    }

    //bind button events to onclick listener
    private void bindButtonEvents() {
        // The reset button has its own listener, so the fragment's onClick switch never sees its
        // id.
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptReset();
            }

        });
    }

    private void updateLanguage() {
        mTitleText.setText(R.string.resetPassword_tv_resetpassword);
        mMessageText.setText(R.string.resetPassword_instrucctions);
        mResetButton.setText(R.string.resetPassword_reset_button);
        et_Email.setHint(R.string.hint_user_contact_emailAddress);

        mResetButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        et_Email.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());

        // Index 0 selects the cn toggle drawable and any other value selects the en one, so index
        // 1 shows toogle_en_selector.
        int languageIndex = BaseActivity2.getLanguageIndex();
        int imageId = languageIndex == 0 ? R.drawable.toogle_cn_selector : R.drawable.toogle_en_selector;
        mLanguage.setImageResource(imageId);
    }

    //reset request verification
    private void attemptReset() {
        // When offline, the email is not read or validated and only the network-failure dialog
        // appears.
        if (NetworkBootReceiver.isNetworkAvailable()) {

            // Clears any error from an earlier attempt so a corrected address does not keep an old
            // message.
            et_Email.setError(null);
            // Store values at the time of the reset attempt.
            _email = et_Email.getText().toString();

            boolean cancel = false;
            View focusView = null;

            //check email
            // Check if user entered email.
            if (TextUtils.isEmpty(_email)) {
                // An empty field gets the required-field error, and only a non-empty value reaches
                // the AppUtils.isValidEmail format check.
                et_Email.setError(getActivity().getString(R.string.error_field_required));
                focusView = et_Email;
                cancel = true;
            } else if (!AppUtils.isValidEmail(_email)) {
                et_Email.setError(getActivity().getString(R.string.error_email_invalid));
                focusView = et_Email;
                cancel = true;
            }

            if (cancel) {
                // focusView is set whenever cancel is true, so focus moves to the email field that
                // shows the error.
                focusView.requestFocus();
            } else {
                // _rl stays visible until onRecoveryError or onRecoverySuccess sets it back to
                // GONE.
                _rl.setVisibility(View.VISIBLE);
                // The listener is attached right before the request so the manager's callbacks
                // reach this instance, and onDestroyView detaches it again.
                mPresent.setRecoveryListener(this);
                mPresent.recoverPassword(_email);
            }
        }
        //network failure , show network failure alertdilog
        else {
            PaymentErrorDialog.newInstance(getString(R.string.de_reset_pass_net_failure),
                    getString(R.string.de_internet_connection),
                    false).show(((BaseActivity2) mContext)
                    .getSupportFragmentManager(), "ResetPassword");

        }

    }
    public void setListener(LanguageToggleListener _listener) {
        mListener = _listener;
    }
    @Override
    public void onRecoveryError(String message) {
        _rl.setVisibility(View.GONE);
        // The manager's message is shown unchanged as the body, under a generic error title.
        PaymentErrorDialog.newInstance(TEBApplication.getInstance().getString(R.string.de_error), message, false).show(((BaseActivity2) mContext)
                .getSupportFragmentManager(), "ResetPassword");
    }

    @Override
    public void onRecoverySuccess(String message, String email, String userId) {
        _rl.setVisibility(View.GONE);

        PaymentErrorDialog.newInstance(getString(R.string.de_reset_password), message + " to " + email, false).show(((BaseActivity2) mContext)
                .getSupportFragmentManager(), "ResetPassword");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fetched in onCreate, which runs before onCreateView, so mPresent is set before any click
        // can call attemptReset.
        mPresent = TEBApplication.getInstance().getSubscriptionManager();
    }

    @Override
    public void onDestroyView() {
        // The shared session store must not keep calling back into a closed dialog.
        mPresent.setRecoveryListener(null);
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_reset_password, container, false);

        mTitleText = (CustomTextView) mView.findViewById(R.id.title_text_reset_password);
        mMessageText = (CustomTextView) mView.findViewById(R.id.message_text);
        mResetButton = (Button) mView.findViewById(R.id.resetPassword_tv_reset);
        et_Email = (EditText) mView.findViewById(R.id.resetPassword_et_email);
        _rl = (RelativeLayout) mView.findViewById(R.id.resetPassword_rl);
        mBack = (ImageView) mView.findViewById(R.id.loginRegisterFragment_iv_back);
        mLanguage = (ImageView) mView.findViewById(R.id.loginRegisterFragment_iv_language);
        mBack.setOnClickListener(this);
        mLanguage.setOnClickListener(this);
        int languageIndex = BaseActivity2.getLanguageIndex();
        // updateLanguage, called next, sets this image again using its own index rule.
        mLanguage.setImageResource(languageIndex == 1 ? R.drawable.toogle_en_selector : R.drawable.toogle_cn_selector);
        updateLanguage();

        bindButtonEvents();
        return mView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout _relative_layout = new RelativeLayout(getActivity());
        _relative_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The dialog starts with an empty RelativeLayout, and DialogFragment later puts the view
        // returned by onCreateView in its place.
        Dialog _dialog = new Dialog(getActivity(), R.style.SubscriptionDialog);
        _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dialog.setContentView(_relative_layout);
        // The window size is set after setContentView so the dialog fills the screen, and the
        // white background gives it an opaque surface.
        _dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        return _dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginRegisterFragment_iv_back:
                dismiss();
                break;
            case R.id.loginRegisterFragment_iv_language:
                // updateLanguage runs after the host callback so the strings and the toggle icon
                // are read again afterwards.
                mListener.onLanguageToggle();
                updateLanguage();
                break;
        }
    }

    /**
     * Implemented by the host and passed in through setListener, so the host handles the language
     * change.
     */
    public interface LanguageToggleListener {
        public void onLanguageToggle();
    }

}
