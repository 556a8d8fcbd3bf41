/*
 * Shows an email and password sign-up form with a marketing opt-in, a password-reset link, a
 * third-party sign-in button and a language toggle. A tap on the sign-up button checks the network
 * and validates both fields. It then hands them to the shared SubscriptionManager, with this
 * fragment as its profile listener. The profile callbacks look up the client id, store the email
 * and report back through the LoginRegisterListener given to setCallback. email and password are
 * kept in fields between those steps. Language changes reload the texts, the privacy link and the
 * fonts in place.
 */
package app.article;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;
import app.dialogs.PaymentErrorDialog;
import app.dialogs.ResetPasswordDialogFragment;

import api.SubscriptionManager;

import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

/**
 * The host context must be a BaseActivity2, since dialogs and the legal page are opened through
 * it.
 */
public class LoginRegisterFragment extends Fragment implements SubscriptionManager.ProfileListener, ResetPasswordDialogFragment.LanguageToggleListener {

    /**
     * registerMode is compared with this value in onCreateView and updateTexts. Any other value
     * switches the texts to the login variant and hides the opt-in row.
     */
    public static String MODE_REGISTER = "register";
    public static String MODE_WECHAT_CANCELLING = "wechatCancelling";

    public static String DOWNLOAD_FREE_ISSUE = "downloadFreeIssue";

    public static String KEY_ERROR_MESSAGE = "errorMessage";

    /**
     * Creates the fragment with no arguments. Until setCallback is called, every listener call is
     * skipped, and a third-party sign-in tap only shows a failure toast.
     */
    public static LoginRegisterFragment newInstance() {
        LoginRegisterFragment loginRegisterFragment = new LoginRegisterFragment();
        return loginRegisterFragment;
    }

    /**
     * Waits 500 ms before showing the error dialog. The Handler binds to the calling thread's
     * looper. Because the fragment may be gone by the time the dialog is due, the dialog is shown
     * only while the fragment is still added; otherwise a toast appears instead.
     */
    private void showWechatNotInstalledDialog() {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PaymentErrorDialog paymentErrorDialog = PaymentErrorDialog.newInstance("Error Wechat Registration-Login", TEBApplication.getInstance().getResources().getString(R.string.de_wechat_app_not_installed), false);
                FragmentManager fragmentManager = ((BaseActivity2)context).getSupportFragmentManager();
                if(fragmentManager != null && isAdded()) {
                    paymentErrorDialog.show(fragmentManager, "Wechat Registration-Login Dialog");
                }else {
                    AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.de_wechat_app_not_installed), false);
                }
            }
        }, 500);
    }

    /**
     * @return true: the marketing checkbox is unchecked,
     * false: checked or not shown
     */
    private boolean isMarketingUnchecked() {
        if (null != marketingCheckBox) {
            return !marketingCheckBox.isChecked();
        }
        return false;
    }

    /**
     * Implemented by the host. onRegistrationResult gets goBack false from the back icon and true
     * after a profile load, with profileSuccess carrying that load's result. onDismiss2 is called
     * on each language toggle.
     */
    public interface LoginRegisterListener {
        void onWechatRegister();
        void onDismiss2();
        void onRegistrationResult(boolean goBack, boolean profileSuccess);
    }

    /**
     * Set in onAttach and cast to BaseActivity2 whenever a dialog or the legal page is opened.
     */
    private Context context;
    private SubscriptionManager presenter;
    private LoginRegisterListener callback;
    private LinearLayout progressBackground;
    private ContentLoadingProgressBar progressBar;
    /**
     * Captured in attemptRegister and reused by onProfileUpdated and onProfileLoaded, so they hold
     * the last submitted values.
     */
    private String email, password;
    private AppCompatEditText emailField, passwordField;
    private CustomTextView titleText, subtitleText, forgotPasswordText, wechatLoginText;
    private CustomButton registerButton;
    private ImageView languageIcon, backIcon;
    private TextView wechatRegisteringText;
    private LinearLayout wechatLoginLayout;

    /**
     * Set to MODE_REGISTER in onCreate, before onCreateView reads it.
     */
    private String registerMode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        registerMode = MODE_REGISTER;
        // The listener is attached to this shared manager only at submit time, in attemptRegister.
        presenter = TEBApplication.getInstance().getSubscriptionManager();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_register_onboarding_screen, viewGroup, false);
        titleText = inflate.findViewById(R.id.loginRegisterFragment_tv_topbar);
        subtitleText = inflate.findViewById(R.id.loginRegisterFragment_tv_subtitle);
        emailField = inflate.findViewById(R.id.loginRegisterFragment_et_email);
        passwordField = inflate.findViewById(R.id.loginRegisterFragment_et_password);
        registerButton = inflate.findViewById(R.id.loginRegisterFragment_b_loginRegister);
        wechatRegisteringText = inflate.findViewById(R.id.loginRegisterFragment_tv_wechatregistering);
        wechatLoginLayout = inflate.findViewById(R.id.loginRegisterFragment_rl_wechatlogin);
        wechatLoginText = inflate.findViewById(R.id.loginRegisterFragment_tv_wechatlogin_text);
        languageIcon = inflate.findViewById(R.id.loginRegisterFragment_iv_language);
        if (BaseActivity2.getLanguageIndex() == 0) {
            languageIcon.setImageResource(R.drawable.toogle_cn_selector);
        } else {
            languageIcon.setImageResource(R.drawable.toogle_en_selector);
        }
        backIcon = inflate.findViewById(R.id.loginRegisterFragment_iv_back);
        forgotPasswordText = inflate.findViewById(R.id.loginRegisterFragment_tv_password_recovery);
        progressBar = inflate.findViewById(R.id.loginRegisterFragment_pb_progress);
        progressBackground = inflate.findViewById(R.id.progressbar_background);
        marketingCheckBox = inflate.findViewById(R.id.registration_cb_marketing);//Check if user agree to marketing opt-in/opt-out
        marketingText = inflate.findViewById(R.id.registration_tv_marketing);
        marketingParent = inflate.findViewById(R.id.marketing_opt_parent);
        // In register mode the opt-in row gets its clickable privacy link. Otherwise the row is
        // hidden.
        if (registerMode == MODE_REGISTER) {
            setupPrivacyLink();
        } else {
            marketingParent.setVisibility(View.GONE);
        }
        bindListeners();
        applyFonts();
        // Logs a registration-screen view each time the view is created.
        AnalyticsTracker.getInstance().trackRegistrationScreen(TEBApplication.getInstance().getApplicationContext(), "register");

        return inflate;
    }

    private void bindListeners() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClicked();
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back reports goBack false and no profile success.
                if (callback != null) {
                    callback.onRegistrationResult(false, false);
                }
            }
        });

        languageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onDismiss2();
                }

                // Texts are reloaded after the host's onDismiss2 call, so they use the resources
                // in effect after that call.
                updateTexts();

                if (BaseActivity2.getLanguageIndex() == 0) {
                    languageIcon.setImageResource(R.drawable.toogle_cn_selector);
                } else {
                    languageIcon.setImageResource(R.drawable.toogle_en_selector);
                }
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResetPasswordDialogFragment dialog = ResetPasswordDialogFragment.newInstance();
                dialog.setListener(LoginRegisterFragment.this);
                // This fragment is the dialog's LanguageToggleListener, so the dialog can call
                // back into onLanguageToggle.
                dialog.show(((BaseActivity2)context).getSupportFragmentManager(), "Reset Password Dialog");
            }
        });

        wechatLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks by package name that the app is installed. When it is installed but no
                // callback is set, a generic failure toast shows instead.
                if (AppUtils.isPackageInstalled("com.tencent.mm",
                        TEBApplication.getInstance().getApplicationContext().getPackageManager())) {

                    if (callback != null) {
                        callback.onWechatRegister();
                    } else {
                        AppUtils.showToast(TEBApplication.getInstance().getString(R.string.error_message_failure), true);
                    }
                } else {
                    showWechatNotInstalledDialog();
                }

            }
        });

        wechatRegisteringText.setOnClickListener(new View.OnClickListener() { // consumes clicks
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Opt-in views. marketingCheckBox decides the opt-in flag sent with the registration.
     */
    private CustomTextView marketingText;
    private LinearLayout marketingParent;//opt-in and opt-out
    private AppCompatCheckBox marketingCheckBox;//opt-in and opt-out

    /**
     * Shows the marketing text with its privacy policy part as a clickable link.
     */
    private void setupPrivacyLink() {
        SpannableString spannableString = new SpannableString(TEBApplication.getInstance().getResources().getString(R.string.subscription_opt_marketing));
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(TEBApplication.getInstance().getResources().getColor(R.color.blue));
        // The marketing string must contain the privacy-policy string. Both spans start at this
        // index and run for the policy text's length, so they cover exactly that phrase.
        int startIndex = TEBApplication.getInstance().getResources().getString(R.string.subscription_opt_marketing).indexOf(TEBApplication.getInstance()
                .getResources().getString(R.string.privacy_policy_text));
        // Tapping the phrase opens the legal page through the host activity.
        ClickableSpan delSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((BaseActivity2) context).openLegalPage(true, TEBApplication.getInstance().getResources().getString(R.string.privacy_policy_text));
            }
        };
        spannableString.setSpan(delSpan, startIndex, startIndex + TEBApplication.getInstance().getString(R.string.privacy_policy_text).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(foregroundColorSpan, startIndex, startIndex + TEBApplication.getInstance().getString(R.string.privacy_policy_text).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        marketingText.setText(spannableString);
        // LinkMovementMethod lets the TextView pass taps to the ClickableSpan.
        marketingText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void applyFonts() {
        // Language index 0 uses the secondary regular typeface and any other index uses the other
        // regular one. Both branches set the same eight views.
        if (BaseActivity2.getLanguageIndex() == 0) {
            Typeface typeface = TEBApplication.getInstance().getEconSansRegularSecondary();
            titleText.setTypeface(typeface);
            subtitleText.setTypeface(typeface);
            forgotPasswordText.setTypeface(typeface);
            emailField.setTypeface(typeface);
            passwordField.setTypeface(typeface);
            registerButton.setTypeface(typeface);
            wechatRegisteringText.setTypeface(typeface);
            wechatLoginText.setTypeface(typeface);
        } else {
            Typeface typeface = TEBApplication.getInstance().getEconSansRegular();
            titleText.setTypeface(typeface);
            subtitleText.setTypeface(typeface);
            forgotPasswordText.setTypeface(typeface);
            emailField.setTypeface(typeface);
            passwordField.setTypeface(typeface);
            registerButton.setTypeface(typeface);
            wechatRegisteringText.setTypeface(typeface);
            wechatLoginText.setTypeface(typeface);
        }
    }

    /**
     * Shows or hides the dimming overlay and the spinner together.
     */
    private void setLoadingVisible(boolean show) {
        if (show) {
            progressBackground.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBackground.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProfileUpdated() {
        // Called as the next step after registration. It keeps the spinner up and starts the
        // client-id lookup with the saved email and password.
        setLoadingVisible(true);
        SubscriptionManager.fetchClientIdByEmail(email,password);
    }

    @Override
    public void onProfileError(String message) {
        AppUtils.showToast(message, true);
        // The spinner is hidden only while the fragment is added, since the error can arrive after
        // the view is gone.
        if (isAdded()) {
            setLoadingVisible(false);
        }
    }

    @Override
    public void onProfileLoaded(boolean success) {
        // Always hides the spinner and always notifies the callback with goBack true. Only on
        // success does it save the email, pass it to the billing source in the billing flavor, and
        // log the success.
        setLoadingVisible(false);
        if (success) {
            AppPreferences.getService().putString("email", email);

            // The account id is set only in the billing product flavor, and only when a billing
            // source exists.
            if(TEBApplication.getInstance().getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
                if(TEBApplication.getInstance().getBillingDataSource() != null) {
                    TEBApplication.getInstance().getBillingDataSource().setAccountId(email);
                }
            }

            AnalyticsTracker.getInstance().trackRegistrationSuccess(TEBApplication.getInstance().getApplicationContext(),
                    "register");
        }
        if (callback != null) {
            callback.onRegistrationResult(true, success);
        }
    }

    public void attemptRegister() {
        View view;

        // Old errors are cleared first. Both fields are then checked, so both errors can show at
        // once.
        emailField.setError(null);
        passwordField.setError(null);

        email = emailField.getText().toString();
        password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(email)) {
            emailField.setError(getActivity().getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!AppUtils.isValidEmail(email)) {
            emailField.setError(getActivity().getString(R.string.error_email_invalid));
            focusView = emailField;
            cancel = true;
        }

        // Example: an empty email and a valid password give an email error, view = focusView =
        // emailField, and focus goes to email. An invalid password always takes focus, even when
        // the email also failed.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getActivity().getString(R.string.error_field_required));
            view = passwordField;
            cancel = true;
        } else if (!AppUtils.isValidPassword(password)) {
            passwordField.setError(getActivity().getString(R.string.error_pass_invalid_length));
            view = passwordField;
            cancel = true;
        } else {
            view = focusView;
        }
        // When cancel is true and the password passed, the email check must have failed, so view
        // is non-null here.
        if (cancel) {
            view.requestFocus();
            return;
        }
        // The listener is attached before the call so that callbacks from this request reach this
        // fragment.
        presenter.setProfileListener(this);
        setLoadingVisible(true);
        // Third argument is the marketing opt-in: true only when the marketing box is checked.
        presenter.registerUser(email, password, !isMarketingUnchecked());
    }

    public void setCallback(LoginRegisterFragment.LoginRegisterListener loginRegisterListener) {
        callback = loginRegisterListener;
    }

    public void updateTexts() {
        // Reloads strings from the current resources. In register mode the privacy link is rebuilt
        // so its span matches the new text. Fonts are re-applied because the typeface depends on
        // the language index.
        if (registerMode.equals(MODE_REGISTER)) {
            titleText.setText(R.string.loginRegister_topbar);
            emailField.setHint(getString(R.string.set_email));
            passwordField.setHint(getString(R.string.set_password));
            registerButton.setText(R.string.sign_up_text);
            wechatLoginText.setText(R.string.OnboardingSignupWeChatButton);

            setupPrivacyLink();

        } else {
            titleText.setText(R.string.button_login);
            emailField.setHint(getString(R.string.set_email));
            passwordField.setHint(getString(R.string.set_password));
            registerButton.setText(R.string.sign_up_text);
            wechatLoginText.setText(R.string.loginRegister_wechat_login);
        }
        subtitleText.setText(R.string.loginRegister_subtitle);
        applyFonts();
    }

    public void onLoginClicked() {
        // Without a network, an error dialog shows and no validation runs.
        if (NetworkBootReceiver.isNetworkAvailable()) {
            attemptRegister();
            return;
        }
        PaymentErrorDialog.newInstance(getString(R.string.de_login_error), getString(R.string.dialog_no_internet_msg),
                false).show(getFragmentManager(), "LoginDialog");
    }

    @Override
    public void onLanguageToggle() {
        // Does the same as the language icon tap, but updates the icon before the texts.
        if (callback != null) {
            callback.onDismiss2();
        }

        if (BaseActivity2.getLanguageIndex() == 0) {
            languageIcon.setImageResource(R.drawable.toogle_cn_selector);
        } else {
            languageIcon.setImageResource(R.drawable.toogle_en_selector);
        }

        updateTexts();
    }
}
