package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import api.SubscriptionManager;
import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;
import app.tasks.SubscriptionTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Registration dialog. Mode 0 is opened from the login screen; mode 1 is the paywall's
 * register-then-pay flow, whose arguments carry the plan and, outside the Google flavor, the China
 * payment method. The outcome goes to RegistrationListener; the login listener is handed to the
 * login dialog this screen can open.
 */
public class RegistrationDialog extends DialogFragment implements SubscriptionManager.ProfileListener, SubscriptionTask.Listener {

    private static final String KEY_MODE = "registrationMode";

    public interface RegistrationListener {
        void onCancel();

        void onBack();

        void onClose();

        void onFinish();

        void onLoggedIn(boolean loggedIn, boolean subscribed);

        void onRedirect(String url);
    }

    private Context context;
    private SubscriptionManager presenter;
    private RegistrationListener listener;
    private LoginFragment.LoginCallback loginListener;
    private SubscriptionTask alipayTask;
    private int mode;
    private String email, password;

    private CustomTextView titleText, subtitleText, marketingText, loginText;
    private AppCompatEditText emailField, passwordField;
    private AppCompatCheckBox marketingCheckBox;
    private CustomButton registerButton;
    private ImageView backIcon, languageIcon;
    private LinearLayout progressBackground;

    /**
     * The arguments are copied, so the caller's Bundle is left as it was.
     */
    public static RegistrationDialog newInstance(int mode, Bundle arguments) {
        RegistrationDialog dialog = new RegistrationDialog();
        Bundle args = arguments == null ? new Bundle() : new Bundle(arguments);
        args.putInt(KEY_MODE, mode);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    public void setLoginListener(LoginFragment.LoginCallback loginListener) {
        this.loginListener = loginListener;
    }

    public String getArticleId() {
        return getArguments() == null ? null : getArguments().getString("articleId");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = TEBApplication.getInstance().getSubscriptionManager();
        mode = getArguments() == null ? 0 : getArguments().getInt(KEY_MODE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // System back closes the dialog the same way as the close icon.
        Dialog dialog = new Dialog(context, R.style.SubscriptionDialog) {
            @Override
            public void onBackPressed() {
                close();
            }
        };
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_registration, container, false);
        titleText = view.findViewById(R.id.registration_tv_topbar);
        subtitleText = view.findViewById(R.id.registration_tv_subtitle);
        emailField = view.findViewById(R.id.registration_et_email);
        passwordField = view.findViewById(R.id.registration_et_password);
        marketingCheckBox = view.findViewById(R.id.registration_cb_marketing);
        marketingText = view.findViewById(R.id.registration_tv_marketing);
        registerButton = view.findViewById(R.id.registration_b_register);
        loginText = view.findViewById(R.id.registration_tv_login);
        backIcon = view.findViewById(R.id.registration_iv_back);
        languageIcon = view.findViewById(R.id.registration_iv_language);
        progressBackground = view.findViewById(R.id.registration_progress_background);

        Bundle args = getArguments();
        if (args != null && !TextUtils.isEmpty(args.getString("email"))) {
            emailField.setText(args.getString("email"));
        }
        // The login screen passes this flag when it opened the registration itself.
        if (args != null && args.getBoolean("hideLoginButtonRegisterScreen", false)) {
            loginText.setVisibility(View.GONE);
        }

        registerButton.setOnClickListener(v -> onRegisterClicked());
        loginText.setOnClickListener(v -> openLogin());
        marketingText.setOnClickListener(v -> ((BaseActivity2) context).openLegalPage(true, getString(R.string.privacy_policy_text)));
        backIcon.setOnClickListener(v -> close());
        // As on the login screen, the listener hears the language toggle through onBack.
        languageIcon.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBack();
            }
            bindTexts();
        });

        bindTexts();
        AnalyticsTracker.getInstance().trackRegistrationScreen(TEBApplication.getInstance().getApplicationContext(), "register");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added into a container (no dialog), there is no window to animate.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    /**
     * Texts are re-read from resources so they follow a language switch.
     */
    public void bindTexts() {
        if (titleText == null) {
            return;
        }
        titleText.setText(R.string.loginRegister_topbar);
        subtitleText.setText(R.string.loginRegister_subtitle);
        emailField.setHint(getString(R.string.set_email));
        passwordField.setHint(getString(R.string.set_password));
        marketingText.setText(R.string.subscription_opt_marketing);
        registerButton.setText(R.string.sign_up_text);
        loginText.setText(R.string.button_login_subscription);
        // Index 0 shows the other-language icon; any other index shows the English selector.
        languageIcon.setImageResource(BaseActivity2.getLanguageIndex() == 0 ? R.drawable.toogle_cn_selector : R.drawable.toogle_en_selector);
    }

    public void showLoading(boolean show) {
        if (progressBackground != null) {
            progressBackground.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called once the payment page has been handed to the payment app: the registration is done.
     */
    public void updateLoginState() {
        showLoading(false);
        finishRegistration();
    }

    public void cancelPendingRequests() {
        AsyncTask task = presenter.getCurrentTask();
        if (task != null) {
            task.cancel(true);
        }
        if (alipayTask != null) {
            alipayTask.cancel(true);
            alipayTask = null;
        }
        presenter.setProfileListener(null);
        showLoading(false);
    }

    public void deliverActivityResult(int requestCode, int resultCode, Intent data) {
        // Play Billing reports purchases through its listener, so the result is only logged.
        Timber.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }

    public void onPaymentError(String title, JSONObject result) {
        showLoading(false);
        showErrorDialog(title, result);
    }

    /**
     * A null result gives a fixed message; a result without "message" shows the JSON exception
     * text. The dialog goes to the manager holding this one, so it outlives a dismissal.
     */
    public void showErrorDialog(String title, JSONObject result) {
        String message;
        if (result == null) {
            message = "Failure on Subscription";
        } else {
            try {
                message = result.getString("message");
            } catch (JSONException e) {
                message = e.getMessage();
            }
        }
        Timber.e(message);
        if (isAdded()) {
            PaymentErrorDialog.newInstance(title, message, false).show(getParentFragmentManager(), "RegisterErrorDialog");
        }
    }

    private void onRegisterClicked() {
        if (!NetworkBootReceiver.isNetworkAvailable()) {
            PaymentErrorDialog.newInstance(getString(R.string.de_login_error), getString(R.string.dialog_no_internet_msg), false)
                    .show(getParentFragmentManager(), "RegisterErrorDialog");
            return;
        }
        emailField.setError(null);
        passwordField.setError(null);
        email = emailField.getText().toString();
        password = passwordField.getText().toString();

        View focusView = null;
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
        } else if (!AppUtils.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_email_invalid));
            focusView = emailField;
        }
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
        } else if (!AppUtils.isValidPassword(password)) {
            passwordField.setError(getString(R.string.error_pass_invalid_length));
            focusView = passwordField;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }
        // Registered before the request so the profile callbacks reach this dialog.
        presenter.setProfileListener(this);
        showLoading(true);
        presenter.registerUser(email, password, marketingCheckBox.isChecked());
    }

    private void openLogin() {
        Bundle args = new Bundle();
        args.putString("articleId", getArticleId());
        args.putBoolean("hideRegisterButtonLoginScreen", true);
        LoginFragment loginFragment = LoginFragment.newInstance(args);
        loginFragment.setLoginCallback(loginListener);
        loginFragment.show(getParentFragmentManager(), "LoginDialog");
        dismissAllowingStateLoss();
    }

    private void close() {
        if (listener != null) {
            listener.onClose();
        }
        dismissAllowingStateLoss();
    }

    /**
     * Logged in now, then the dialog closes. The login screen (mode 0) hears onLoggedIn; the
     * paywall (mode 1) hears onCancel, as registration ends there without a purchase, and the
     * reader picks a plan again as a logged-in user. onFinish follows when the account is already
     * subscribed.
     */
    private void finishRegistration() {
        boolean subscribed = AppPreferences.getPreferences().getBoolean("user_subscribed", false);
        if (listener != null) {
            if (mode == 1) {
                listener.onCancel();
            } else {
                listener.onLoggedIn(true, subscribed);
            }
            if (subscribed) {
                listener.onFinish();
            }
        }
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * After the account is created, the same credentials log in; the spinner stays up.
     */
    @Override
    public void onProfileUpdated() {
        showLoading(true);
        SubscriptionManager.fetchClientIdByEmail(email, password);
    }

    @Override
    public void onProfileError(String message) {
        presenter.setProfileListener(null);
        showLoading(false);
        showErrorDialog(getString(R.string.de_login_error), AppUtils.jsonMessage(message));
    }

    /**
     * In the paywall flow with Alipay chosen, the subscription request starts at once for the new
     * account; any other case ends the registration here.
     */
    @Override
    public void onProfileLoaded(boolean success) {
        presenter.setProfileListener(null);
        if (!success) {
            showLoading(false);
            return;
        }
        AppPreferences.getService().putString("email", email);
        AnalyticsTracker.getInstance().trackRegistrationSuccess(TEBApplication.getInstance().getApplicationContext(), "register");
        String paymentMethod = getArguments() == null ? null : getArguments().getString("chinaPaymentMethod");
        if (mode == 1 && "alipay_payment".equals(paymentMethod)) {
            alipayTask = new SubscriptionTask(context);
            alipayTask.setListener(this);
            alipayTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), "directly", email,
                    AppPreferences.getPreferences().getString("billing_cycle_temporary", "12"));
        } else {
            showLoading(false);
            finishRegistration();
        }
    }

    @Override
    public void onSubscriptionSucceeded(Context context, JSONObject json) {
        alipayTask = null;
        try {
            if (listener != null) {
                listener.onRedirect(json.getString("url"));
            }
        } catch (JSONException e) {
            showLoading(false);
            showErrorDialog(getString(R.string.de_subscription_error), json);
        }
    }

    @Override
    public void onSubscriptionFailed(Context context, JSONObject json) {
        alipayTask = null;
        showLoading(false);
        showErrorDialog(getString(R.string.de_subscription_error), json);
    }
}
