/*
 * Runs the email/password and Wechat login dialog. attemptLogin validates the form, then hands the
 * credentials to the shared SubscriptionManager. That manager reports back through onTokenSaved,
 * onSubscriptionResult, onLoginError and onLoggedIn, and this fragment stays registered as its
 * listener only from the start of a login until a result or error arrives. A successful login goes
 * through dismissAllLoginDialogs, which refreshes or closes the fragments around this one, while
 * LoginCallback and DismissListener tell the host what happened. A static paused flag, together
 * with notRecognizedPending, holds back error dialogs and dismissals until the fragment is
 * resumed, and onAttach must run before the dialog or any click handler uses the stored context.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.analytics.Analytics;
import app.analytics.AnalyticsTracker;
import app.article.AdTocFragment;
import app.article.ArticleFragment;
import app.article.ArticleFragment2;
import app.article.MyArticlesFragment;
import app.article.SettingsFragment;
import app.base.BaseActivity2;
import app.callbacks.DismissListener;
import app.database.ContentStore;
import app.model.User;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.FreeIssueActivity;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.TutorialActivity;
import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.services.CheckAdvertsUpdatedService;
import com.priraro.hummingbird.services.UpdatingIssueService;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.PreferenceEditor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import api.SubscriptionManager;

import timber.log.Timber;

/**
 * Acts as the subscription callback, the language-toggle listener for the reset-password dialog,
 * the click handler for its own views and the listener for any registration dialog it opens, so
 * results from all of these come back into this one fragment.
 */
public class LoginFragment extends DialogFragment implements SubscriptionManager.SubscriptionCallback, ResetPasswordDialogFragment.LanguageToggleListener, View.OnClickListener, RegistrationDialog.RegistrationListener {
    private static final String TAG = "GBRERROR" + LoginFragment.class.getSimpleName();


    /**
     * Used only to look up a locally stored user by email, which decides which of the two fetch
     * paths attemptLogin starts.
     */
    private ContentStore userStore = ContentStore.getInstance();
    /**
     * Taken from the application in onCreate, so every login screen shares one manager whose
     * single listener slot is set and cleared here.
     */
    private SubscriptionManager authenticator;
    private DismissListener dismissListener;
    private String articleId;
    /**
     * Set when a login error arrives while the screen can't show it; onResume shows the dialog
     * once and clears the flag.
     */
    private boolean notRecognizedPending;
    /**
     * Static, so it is shared by every instance: the last onPause or onResume of any LoginFragment
     * decides whether the error dialog, the dismissal and the result handling run now or are
     * skipped.
     */
    private static boolean paused = false;
    private Context context;
    private LinearLayout wechatTitleLayout, progressBackground;
    private ImageView languageToggle;
    private RelativeLayout rootLayout, formLayout, registerButtonLayout;
    private CustomTextView topBarText, wechatRegisteringText;
    private CustomTextView subtitleText;
    private CustomTextView webSubsText;
    private CustomTextView passwordRecoveryText;
    private RegistrationDialog registerDialog;
    private EditText emailField, passwordField;
    private CustomButton loginButton, registerButton;
    private LinearLayout wechatLoginLayout;
    private TextView wechatLoginText;
    private ImageView backButton;
    /**
     * Read from the arguments in onCreateView; callFromArticle switches most of the close and back
     * behaviour from dismissing dialogs to calling loginCallback.
     */
    private boolean hideRegisterButton, onBoardingFlow, callFromArticle;
    private ContentLoadingProgressBar progressBar;
    private PreferenceEditor prefsEditor;
    private LoginCallback loginCallback;
    /**
     * Given by the host through setParentFragment; it decides where the registration dialog is
     * shown and whether onClose reports to an ArticleFragment2.
     */
    private Fragment parentFragment;

    /**
     * Calls loginCallback first, then re-reads all labels, then the dismiss listener, so any
     * resource change made by the first listener is already on screen when the second is told.
     * Used by the language toggle and by onBack from the registration dialog.
     */
    private void notifyDismissed() {

        if (loginCallback != null) {
            loginCallback.onDismiss2();
        }

        refreshLabels();

        if (dismissListener != null) {
            dismissListener.onDismiss2();
        }
    }

    /**
     * Closes the dialogs that sit inside a refreshed fragment. A SubscribeFragment is left alone
     * unless it is added, and any other child must be a DialogFragment, since it is cast before
     * dismiss.
     */
    private void dismissChildFragments(Fragment parentFragment, boolean callPathAction) {

        for (Fragment child : parentFragment.getChildFragmentManager().getFragments()) {
            if (child instanceof SubscribeFragment) {
                if (child.isAdded()) {
                    // callPathAction is the caller's fromIon: true closes the subscribe dialog,
                    // false lets it refresh through onCancel instead.
                    if (callPathAction) {
                        ((DialogFragment) child).dismiss();
                    } else {
                        SubscribeFragment subscribeFragment = (SubscribeFragment) child;
                        subscribeFragment.onCancel();
                    }
                }
            } else {
                ((DialogFragment) child).dismiss();
            }
        }
    }


    /**
     * Uses the given bundle unchanged as the arguments, so the caller decides every flag that
     * onCreateView reads.
     */
    public static LoginFragment newInstance(Bundle arguments) {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /* Instance handler for an article calling the login screen */
    public static LoginFragment newArticleInstance(String articleId, boolean callFromArticle) {

        // Puts the article id and the article flag into a new arguments bundle; the flag later
        // selects the callback-driven back and close paths.
        LoginFragment loginFragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("ARTICLE_ID", articleId);
        args.putBoolean("callFromArticleFragment", callFromArticle);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    /* Instance handler for onboarding flow login screen*/
    public static LoginFragment newOnboardingInstance(boolean onboardingFlow) {

        // Puts only the onboarding flag into the arguments, so callFromArticle reads false and the
        // fade animation applies.
        LoginFragment loginFragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("onBoardingFlowLogin", onboardingFlow);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    /**
     * Shows the error as a dialog through the activity's fragment manager while this fragment is
     * added, and as a toast otherwise. The context is cast to BaseActivity2 before that check, so
     * the host must be one.
     */
    private void showWechatNotInstalledError() {
        // Create dialog
        PaymentErrorDialog dialog = PaymentErrorDialog.newInstance("Error Wechat Registration-Login",
            TEBApplication.getInstance().getResources().getString(R.string.de_wechat_app_not_installed), false);

        FragmentManager fragmentManager = ((BaseActivity2) context).getSupportFragmentManager();

        // Show dialog
        if (null != fragmentManager && isAdded()) {
            dialog.show(fragmentManager, "Wechat Registration-Login Dialog");
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.de_wechat_app_not_installed), false);
        }
    }

    /**
     * Picks registration mode 1 only when subscriptionLoginRegisterFlow is present and true; a
     * null bundle or a missing or false key gives mode 0. Setting the listener routes the dialog's
     * callbacks back to this fragment.
     */
    private void setupRegisterDialog(Bundle arguments) {
        if (arguments != null && arguments.containsKey("subscriptionLoginRegisterFlow") && arguments.getBoolean("subscriptionLoginRegisterFlow")) {
            registerDialog = RegistrationDialog.newInstance(1, arguments);
        } else {
            registerDialog = RegistrationDialog.newInstance(0, arguments);
        }

        registerDialog.setListener(LoginFragment.this);
    }

    /**
     * Called only for article callers, so only that layout gets the secondary regular face on
     * these five views.
     */
    private void applyTypeface() {
        // apply typeface in local scope based on selected language
        passwordRecoveryText.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        emailField.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        passwordField.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        subtitleText.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        loginButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
    }

    /**
     * Handles a failed login by giving back control of the form and unregistering from the
     * manager, so no later callback reaches this fragment. A restore keeps the user_logged
     * preference, while a normal attempt sets it to false.
     */
    @Override
    public void onLoginError(String error, boolean offline, boolean isRestore) {
        showProgress(false);
        setCancelable(true);
        formLayout.setEnabled(true);
        authenticator.setSubscriptionListener(null);

        if (!isRestore)
            AppPreferences.getPreferences().edit().putBoolean("user_logged", false).commit();

        // The error text must not be null. Only the not-subscribed message clears the stored
        // credentials, and it clears refresh_token only under the Google billing flavor.
        if (error.equals(TEBApplication.getInstance().getResources().getString(R.string.user_not_subscribed_msg))) {
            prefsEditor.putString("email", "");

            prefsEditor.putString("auth_token", "");

            if (TEBApplication.getInstance().getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
                prefsEditor.putString("refresh_token", "");
            }

            prefsEditor.putString("client_id", "");

            prefsEditor.putString("client_secret", "");
        }

        // The dialog is posted only when the screen is active and the call is not a restore;
        // otherwise the flag below holds it until the next onResume.
        if (!paused && !isRestore) {

            // A handler created without arguments uses the current thread's looper, so this
            // callback must arrive on a thread that has one, normally the main thread.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    // The fragment can be detached during the delay, so attachment is checked
                    // again inside the runnable, and the dialog is also held back while the
                    // application is not resumed.
                    if (null != context && isAdded()) {
                        PaymentErrorDialog dialog = PaymentErrorDialog.newInstance(
                            TEBApplication.getInstance().getResources().getString(R.string.de_login_error),
                            TEBApplication.getInstance().getResources().getString(R.string.de_pass_email_not_recognized), false);

                        if (TEBApplication.getInstance().isResumed())
                            dialog.show(getFragmentManager(), "LoginDialog");
                    }

                }

            };
            // The error dialog appears 500 ms after the progress spinner is hidden.
            handler.postDelayed(r, 500);
        } else {
            // we'll show this when we come back to life
            notRecognizedPending = true;
        }
    }

    /**
     * Finishes through the same dismissal path as a successful subscription result, passing both
     * flags along.
     */
    @Override
    public void onLoggedIn(boolean fromWeb, boolean fromIon) {
        dismissAllLoginDialogs(fromWeb, fromIon);
    }

    /**
     * Only a task whose status is RUNNING is cancelled; a pending or finished task is left as it
     * is, and the spinner stays as it was.
     */
    public void cancelLoginTask() {
        AsyncTask loginTask = authenticator.getCurrentTask();

        if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            loginTask.cancel(true);
            showProgress(false);
        }
    }

    /**
     * Does nothing while paused. For an article caller it only reports onCancel; for other callers
     * it closes the login and subscribe dialogs around this one and refreshes the screens beneath
     * them.
     */
    public void dismissAllLoginDialogs(boolean fromWeb, boolean fromIon) {
        if (!paused) {
            if (!callFromArticle) {

                // dismiss login dialog and any subscribe dialogs beneath it
                if (context instanceof FreeIssueActivity || context instanceof TutorialActivity || context instanceof BaseActivity) {

                    // Without a callback, nothing is dismissed or refreshed for these hosts.
                    if (loginCallback != null) {

                        for (Fragment child : ((BaseActivity2) context).getSupportFragmentManager().getFragments()) {

                            if (child instanceof RegistrationDialog) {
                                RegistrationDialog registrationDialog = (RegistrationDialog) child;
                                // The listener is cleared before dismiss, so the closing
                                // registration dialog cannot call back into this fragment while it
                                // is being torn down.
                                registrationDialog.setListener(null);
                                registrationDialog.dismiss();
                            }
                            // Only a BaseActivity host also refreshes its settings screen and
                            // closes the dialogs nested in it; fromIon decides whether a nested
                            // subscribe dialog closes or cancels.
                            if (context instanceof BaseActivity && child instanceof SettingsFragment) {
                                SettingsFragment settingsFragment = (SettingsFragment) child;

                                settingsFragment.refreshAll();
                                dismissChildFragments(child, fromIon);
                            }
                        }

                        // Called after the loop, once the registration dialogs are gone and
                        // settings is refreshed.
                        loginCallback.onClose2();
                    }
                } else {

                    for (Fragment child : ((BaseActivity) context).getSupportFragmentManager().getFragments()) {
                        if (child instanceof SettingsFragment) {
                            SettingsFragment settingsFragment = (SettingsFragment) child;
                            settingsFragment.refreshAll();
                            dismissChildFragments(child, fromIon);
                        } else if (child instanceof AdTocFragment) {
                            AdTocFragment adTocFragment = (AdTocFragment) child;
                            adTocFragment.refreshAdPage(true);
                            adTocFragment.dismissDialogFragments();
                        } else if (child instanceof ArticleFragment) {
                            ArticleFragment articleFragment = (ArticleFragment) child;
                            articleFragment.onSubscriptionResult(fromWeb, fromIon);
                            dismissChildFragments(child, fromIon);
                        } else if (child instanceof MyArticlesFragment) {
                            MyArticlesFragment myArticlesFragment = (MyArticlesFragment) child;
                            myArticlesFragment.refreshList();
                            dismissChildFragments(child, fromIon);
                        } else if (child instanceof LoginFragment) {
                            LoginFragment loginFragment = (LoginFragment) child;
                            loginFragment.setLoginCallback(null);
                            loginFragment.dismiss();
                        }

                    }
                }
            } else {
                // Article callers handle their own teardown, so they only receive onCancel.
                if (loginCallback != null) {
                    loginCallback.onCancel();
                }
            }
        }
    }


    public String getArticleId() {
        return articleId;
    }

    /**
     * Kept after attemptLogin because onTokenSaved stores email and onSubscriptionResult passes it
     * to analytics once the network calls have finished.
     */
    private String email, password;

    /**
     * Validates both fields before any network work. When both are valid, it locks the form,
     * registers for callbacks and starts one of the two fetch calls.
     */
    public void attemptLogin() {

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        email = emailField.getText().toString();
        password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An empty email gets the required-field error; otherwise AppUtils decides whether the
        // format is valid.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(TEBApplication.getInstance().getResources().getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!AppUtils.isValidEmail(email)) {
            emailField.setError(TEBApplication.getInstance().getResources().getString(R.string.error_email_invalid));
            focusView = emailField;
            cancel = true;
        }

        // The password is checked even when the email has already failed, so both fields can show
        // errors at once. For example, an empty email with a bad password marks both, and focus
        // ends on the password field.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(TEBApplication.getInstance().getResources().getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (!AppUtils.isValidPassword(password)) {
            passwordField.setError(TEBApplication.getInstance().getResources().getString(R.string.error_pass_invalid_length));
            focusView = passwordField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the last
            // form field with an error.
            focusView.requestFocus();

        } else {
            // No errors we're good to go

            setCancelable(false);
            formLayout.setEnabled(false);
            // Registering before the fetch starts makes sure the first callback already finds this
            // fragment; onLoginError and onSubscriptionResult clear it again.
            authenticator.setSubscriptionListener(this);
            showProgress(true);

            // A user already stored for this email skips the client-id lookup and asks for an
            // authorization code with the stored id directly.
            User user = userStore.getUserByEmail(TEBApplication.getInstance().getContentResolver(), email);
            if (user == null) {
                SubscriptionManager.fetchClientIdByEmail(email, password);
            } else {
                SubscriptionManager.fetchAuthorizationCode(user.getId(), password);
            }
        }
    }

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    /**
     * Tells the host first, then detaches the registration dialog's listener so it cannot call a
     * closed fragment, then closes this one.
     */
    @Override
    public void onCancel() {
        // notify dismissal

        if (loginCallback != null) {
            loginCallback.onCancel();
        }

        if (registerDialog != null)
            registerDialog.setListener(null);

        dismiss();
    }

    public void setParentFragment(Fragment fragment) {
        this.parentFragment = fragment;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onClose() {
        // Only an ArticleFragment2 parent is told that login is done; for any other parent this
        // does nothing.
        if (parentFragment instanceof ArticleFragment2) {
            ((ArticleFragment2) parentFragment).onLoginDone();
        }
    }

    @Override
    public void onLanguageToggle() {
        // Dereferences loginCallback without a check, so the host must have set one before the
        // reset-password dialog toggles the language.
        loginCallback.onDismiss2();
        refreshLabels();
    }

    @Override
    public void onFinish() {
    }

    /**
     * Implemented by the host. onDismiss2 follows a language change or a back from registration,
     * onCancel follows a cancel, onBack2 and onFinish2 come from the article paths, and onClose2
     * comes after a successful dismissal from the listed activities.
     */
    public interface LoginCallback {
        void onDismiss2();

        void onCancel();

        void onBack2();

        void onFinish2();

        void onClose2();
    }

    /**
     * Re-reads every string from the current resources, so the same form switches language in
     * place. A language index of 0 shows the cn toggle icon, and any other value shows the en
     * icon.
     */
    public void refreshLabels() {
        topBarText.setText(R.string.button_login);
        subtitleText.setText(R.string.loginRegister_subtitle);
        webSubsText.setText(R.string.web_subs_login_msg);
        emailField.setHint(getString(R.string.set_email));
        passwordField.setHint(getString(R.string.set_password));
        passwordRecoveryText.setText(R.string.recovery_password);
        loginButton.setText(getString(R.string.loginRegister_button_login));
        wechatLoginText.setText(R.string.loginRegister_wechat_login);
        registerButton.setText(getString(R.string.loginRegister_button));
        wechatRegisteringText.setText(R.string.need_an_account_text);
        languageToggle.setImageResource(BaseActivity2.getLanguageIndex() == 0 ? R.drawable.toogle_cn_selector : R.drawable.toogle_en_selector);
    }

    /**
     * The spinner and its backdrop always change together, so the backdrop covers the form only
     * while a request is shown as running.
     */
    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBackground.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks connectivity first and shows a no-internet error dialog instead of validating the
     * form when offline.
     */
    public void submitLogin() {
        if (NetworkBootReceiver.isConnected())
            attemptLogin();
        else {
            PaymentErrorDialog.newInstance(getString(R.string.de_login_error),
                getString(R.string.dialog_no_internet_msg), false).
                show(getFragmentManager(),
                    "LoginDialog");
        }
    }

    @Override
    public void onBack() {
        notifyDismissed();
    }

    /**
     * The stored context is what the click handlers and dialogs cast to the host activity, so they
     * only work after this has run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The root layout is also registered here but matches no case, so taps on the background are
     * absorbed without doing anything.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.loginRegisterFragment_b_loginRegister:
                submitLogin();
                break;
            case R.id.loginRegisterFragment_tv_password_recovery:
                ResetPasswordDialogFragment resetPasswordDialogFragment = ResetPasswordDialogFragment.newInstance();
                resetPasswordDialogFragment.setListener(this);
                resetPasswordDialogFragment.show(((BaseActivity2) context).getSupportFragmentManager(), "Reset Password Dialog");
                break;
            case R.id.loginRegisterFragment_iv_back:
                // Article callers hand the back action to the callback instead of closing the
                // dialog themselves.
                if (callFromArticle) {
                    if (loginCallback != null) {
                        loginCallback.onBack2();
                    }
                } else {
                    dismiss();
                }
                break;
            case R.id.loginRegisterFragment_iv_language:
                // The language button reuses the dismissal notification, which refreshes the
                // labels between the two listeners.
                notifyDismissed();
                break;
            case R.id.loginRegisterFragment_rl_wechatlogin:

                // Looks for the installed package named here; when it is missing, the
                // not-installed error is shown instead of starting the login.
                boolean isWechatInstalled = AppUtils.isPackageInstalled("com.tencent.mm", TEBApplication.getInstance().getApplicationContext().getPackageManager());

                if (isWechatInstalled) {
                    if (NetworkBootReceiver.isConnected()) {
                        // Shows the spinner and locks the form before the activity sends the
                        // request, because the reply comes back through the activity and not
                        // through this click handler.
                        showProgress(true);

                        formLayout.setEnabled(false);

                        ((BaseActivity2) context).initWxApi();

                        ((BaseActivity2) context).sendWechatLoginRequest();

                    } else {
                        PaymentErrorDialog.newInstance(getString(R.string.de_login_error),
                            getString(R.string.dialog_no_internet_msg), false).
                            show(getFragmentManager(), "ErrorDialog");
                    }
                } else {
                    showWechatNotInstalledError();
                }
                break;
            case R.id.register_button:
                Bundle arguments;
                // When arguments exist, this fragment's own bundle is reused, so the flags put
                // below also stay in its arguments.
                if (getArguments() == null) {
                    arguments = new Bundle();
                } else {
                    arguments = getArguments();
                }

                arguments.putBoolean("hideLoginButtonRegisterScreen", true);
                if (parentFragment != null) {
                    if (parentFragment instanceof ArticleFragment2) {

                        // Pre-fills the registration form with the email saved by an earlier
                        // login, if there is one.
                        String saved_email = AppPreferences.getService().getString("email");
                        if (!TextUtils.isEmpty(saved_email)) {
                            arguments.putString("email", saved_email);
                        }
                        // Only adds the default when it is missing, so a caller's explicit false
                        // is kept.
                        if (!arguments.containsKey("callFromArticleFragment")) {
                            arguments.putBoolean("callFromArticleFragment", true);
                        }
                        setupRegisterDialog(arguments);
                        ((ArticleFragment2) parentFragment).attachPaymentFragment(registerDialog);

                    } else {
                        setupRegisterDialog(arguments);
                        registerDialog.show(parentFragment.getChildFragmentManager(), "RegisterDialog");
                    }
                } else {
                    // Without a parent fragment, the dialog always opens in mode 0 on the
                    // activity, whatever the subscription flag says.
                    registerDialog = RegistrationDialog.newInstance(0, arguments);
                    registerDialog.setListener(LoginFragment.this);
                    registerDialog.show(((BaseActivity2) context).getSupportFragmentManager(), "RegisterDialog");
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authenticator = TEBApplication.getInstance().getSubscriptionManager();
        prefsEditor = AppPreferences.getService();
        // Every new instance starts with no deferred error, so an error recorded by an earlier
        // instance is not shown again here.
        notRecognizedPending = false;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {

        // The empty layout is only a placeholder content view; the real form comes from
        // onCreateView.
        RelativeLayout layout = new RelativeLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(lp);


        // Back press closes the dialog directly, without notifying loginCallback.
        Dialog dialog = new Dialog(context, R.style.SubscriptionDialog) {
            public void onBackPressed() {
                Timber.i("Dismissing Login Dialog");
                dismiss();
            }
        };
        dialog.setContentView(layout);
        // Makes the dialog window fill the screen, since the style alone leaves its size to the
        // content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_register, container, false);

        rootLayout = view.findViewById(R.id.loginRegisterFragment_rl_root);
        topBarText = view.findViewById(R.id.loginRegisterFragment_tv_topbar);

        subtitleText = view.findViewById(R.id.loginRegisterFragment_tv_subtitle);
        webSubsText = view.findViewById(R.id.login_web_subs_tv);
        passwordRecoveryText = view.findViewById(R.id.loginRegisterFragment_tv_password_recovery);
        emailField = view.findViewById(R.id.loginRegisterFragment_et_email);
        passwordField = view.findViewById(R.id.loginRegisterFragment_et_password);
        loginButton = view.findViewById(R.id.loginRegisterFragment_b_loginRegister);
        registerButton = view.findViewById(R.id.register_button);
        wechatLoginLayout = view.findViewById(R.id.loginRegisterFragment_rl_wechatlogin);

        wechatLoginText = view.findViewById(R.id.loginRegisterFragment_tv_wechatlogin_text);
        backButton = view.findViewById(R.id.loginRegisterFragment_iv_back);
        languageToggle = view.findViewById(R.id.loginRegisterFragment_iv_language);
        wechatRegisteringText = view.findViewById(R.id.loginRegisterFragment_tv_wechatregistering);
        // formLayout and rootLayout look up the same view id, so enabling or disabling the form
        // acts on the root view.
        formLayout = view.findViewById(R.id.loginRegisterFragment_rl_root);
        progressBar = view.findViewById(R.id.loginRegisterFragment_pb_progress);
        wechatTitleLayout = view.findViewById(R.id.wechat_signin_title_text);
        progressBackground = view.findViewById(R.id.progressbar_background);
        registerButtonLayout = view.findViewById(R.id.parent_layout_register_button);

        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        languageToggle.setOnClickListener(this);
        wechatLoginLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        passwordRecoveryText.setOnClickListener(this);


        // check for article flags
        if (getArguments() != null) {
            // Reads articleId only when the value is not null, so a missing key leaves the field
            // as it was.
            if (getArguments().getString("articleId") != null) {
                articleId = getArguments().getString("articleId");
            }
            onBoardingFlow = getArguments().getBoolean("onBoardingFlowLogin", false);
            callFromArticle = getArguments().getBoolean("callFromArticleFragment", false);
            // A missing key reads as false, so the register button stays visible by default.
            hideRegisterButton = getArguments().getBoolean("hideRegisterButtonLoginScreen");
        } else {
            callFromArticle = false;
        }

        // apply typeface in local scope based on selected language
        if (callFromArticle) {
            applyTypeface();
        }


        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the IME action with id 2 on the password field submits; every other action
                // falls through to the default handling.
                if (id == 2) {
                    submitLogin();
                    return true;
                }
                return false;
            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Next on the email field moves focus to the password field and consumes the
                // event.
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    passwordField.requestFocus();
                    return true;
                }
                return false;
            }
        });

        //Hide register button
        if (hideRegisterButton) registerButtonLayout.setVisibility(View.GONE);

        languageToggle.setImageResource(BaseActivity2.getLanguageIndex() == 1 ? R.drawable.toogle_en_selector : R.drawable.toogle_cn_selector);
        refreshLabels();
        return view;
    }

    @Override
    public void onPause() {
        // Marks the shared flag so results arriving while the screen is hidden are held back or
        // skipped.
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // show a pending login error
        if (notRecognizedPending) {
            PaymentErrorDialog.newInstance(
                getString(R.string.de_login_error),
                getString(R.string.de_pass_email_not_recognized), false).show(getFragmentManager(), "LoginDialog");
            notRecognizedPending = false;

        } else if (progressBar.getVisibility() == View.VISIBLE) {
            progressBackground.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // fade animation unless called from an article
        if (!callFromArticle) {
            // getDialog() returns null when the fragment is shown as an embedded view and not as a
            // dialog, so there is no window to animate.
            if (getDialog() == null)
                return;

            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reports the login screen to analytics each time a view is created.
        AnalyticsTracker.getInstance().trackRegistrationScreen(TEBApplication.getInstance().getApplicationContext(), "login");
    }

    @Override
    public void onSubscriptionResult(boolean isValid, boolean ionUser) {
        // Unregisters first so no further manager callback reaches this fragment, then stores
        // whether the user is logged in and marks the app as already launched.
        authenticator.setSubscriptionListener(null);
        AppPreferences.getPreferences().edit().putBoolean("user_logged", isValid).commit();

        SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
        editor.putBoolean("has_been_already_launched", true);
        editor.commit();

        // track user log in
        if (isValid) {
            AnalyticsTracker.getInstance().trackLoginSuccess(TEBApplication.getInstance().getApplicationContext(), "login");
        }

        // The form is given back before dismissal, so it is usable again if no dialog is closed,
        // for example while paused.
        showProgress(false);
        formLayout.setEnabled(true);
        setCancelable(true);

        if (ionUser) {
            // Removes the stored date before the update checks start, so the advert check does not
            // run against the old value.
            if (AppPreferences.getPreferences().contains("AdLastModifiedDate")) {
                AppPreferences.getPreferences().edit().remove("AdLastModifiedDate").apply();
            }
            if (NetworkBootReceiver.isConnected()) {
                CheckAdvertsUpdatedService.startCheck(TEBApplication.getInstance().getApplicationContext(), false);
                UpdatingIssueService.startIssueUpdate(TEBApplication.getInstance(), false, "", "");
            }
            Analytics.getInstance().identifyUser(false, email);
            // This path does not test paused itself, but dismissAllLoginDialogs does nothing while
            // paused.
            dismissAllLoginDialogs(isValid, ionUser);
        } else {
            if (!paused) {
                if (!callFromArticle) {
                    dismissAllLoginDialogs(isValid, ionUser);
                } else {

                    // The article path needs loginCallback to be set, and it reports back before
                    // finish, in that order.
                    loginCallback.onBack2();
                    loginCallback.onFinish2();
                }
            }
        }
    }

    @Override
    public void onRedirect(String redirectUrl) {

    }

    @Override
    public void onTokenSaved(String clientId, String authToken, String refreshToken, String clientSecret) {
        // store credentials

        prefsEditor.putString("email", email);
        // auth_token is written only under the Google billing flavor, while the refresh token and
        // the client id and secret are always written.
        if (TEBApplication.getInstance().getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
            prefsEditor.putString("auth_token", authToken);
        }
        prefsEditor.putString("refresh_token", refreshToken);
        prefsEditor.putString("client_id", clientId);
        prefsEditor.putString("client_secret", clientSecret);
        // The client id becomes the user id for analytics and crash reports before the profile
        // fetch continues the login with the same tokens and the article flag.
        Analytics.getInstance().setUserId(clientId);
        FirebaseCrashlytics.getInstance().setUserId(clientId);
        SubscriptionManager.fetchUserProfile(clientId, authToken, refreshToken, callFromArticle);
    }
}
