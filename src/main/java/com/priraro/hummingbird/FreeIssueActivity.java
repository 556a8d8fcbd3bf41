/*
 * Onboarding screen where the user can open a register/login fragment, log in through a dialog,
 * log in with WeChat, or skip, after which BaseActivity takes over. Each shown path that leaves
 * the screen, whether success or skip, ends in goToBaseActivity, either at once or after one
 * second. That method marks onboarding complete, forwards the firstLaunch and deeplink extras and
 * finishes this activity. Views are looked up in onCreate, and click listeners are bound once, on
 * the first onResume. For users who are not logged in, onCreate also registers a receiver that
 * turns WeChat login results into an error message or a delayed hand-off.
 */
package com.priraro.hummingbird;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.analytics.AnalyticsTracker;
import app.article.LoginRegisterFragment;
import app.base.BaseActivity2;
import app.dialogs.ErrorDialog;
import app.dialogs.LoginFragment;
import app.dialogs.PaymentErrorDialog;

import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

public class FreeIssueActivity extends BaseActivity2 implements LoginRegisterFragment.LoginRegisterListener, LoginFragment.LoginCallback {
    private CustomButton loginButton;
    /**
     * Login dialog opened by the login button. onClose2 detaches its callback, dismisses it and
     * sets this field back to null.
     */
    private LoginFragment loginDialog;
    private CustomButton notDownloadButton;
    private LinearLayout progressBackground;
    private ContentLoadingProgressBar progressBar;
    /**
     * The register/login fragment currently shown, or null. On success its callback is cleared so
     * it no longer calls back into this activity.
     */
    private LoginRegisterFragment loginRegisterFragment;
    private CustomButton registerLoginButton;
    /**
     * True from onCreate until the first onResume, so listeners are bound and the screen is
     * tracked only once per activity instance.
     */
    private boolean setupPending;
    private CustomButton skipButton;
    private CustomTextView titleText;
    private RelativeLayout wechatLoginLayout;
    private CustomTextView wechatLoginText;

    /**
     * Shows or hides the background and the progress bar together, so the overlay is never half
     * visible.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            this.progressBackground.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.VISIBLE);
            return;
        }
        this.progressBackground.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Adds a new register/login fragment over the root layout with a slide-up animation.
     * dismissLoginRegisterFragment finds it by this tag, and the back-stack entry lets the
     * transaction be popped.
     */
    private void showLoginRegisterFragment() {
        this.loginRegisterFragment = LoginRegisterFragment.newInstance();
        this.loginRegisterFragment.setCallback(this);
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up, R.anim.no_change).add(R.id.fragmentIntroFreeIssue_root, this.loginRegisterFragment, "loginRegisterFragment").addToBackStack(null).commit();
    }

    /**
     * Shows the WeChat-not-installed dialog 500 ms later, using a Handler on the calling thread's
     * looper.
     */
    private void showWeChatNotInstalledError() {
        new Handler().postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                PaymentErrorDialog.newInstance("Error Wechat Registration-Login", FreeIssueActivity.this.getString(R.string.de_wechat_app_not_installed), false).show(FreeIssueActivity.this.getSupportFragmentManager(), "Wechat Registration-Login Dialog");
            }
        }, 500L);
    }

    /**
     * Removes the fragment found by tag, and only then detaches its callback and clears the field.
     * If no fragment has that tag, nothing changes.
     */
    private void dismissLoginRegisterFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment loginFragment = fragmentManager.findFragmentByTag("loginRegisterFragment");
        if (loginFragment != null) {
            fragmentManager.beginTransaction().remove(loginFragment).commit();
            if (this.loginRegisterFragment != null) {
                this.loginRegisterFragment.setCallback(null);
                this.loginRegisterFragment = null;
            }
        }
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Hands off after 1000 ms, using a Handler on the calling thread's looper. The flag is passed
     * through unchanged.
     */
    private void goToBaseActivityDelayed(final boolean fromLogin) {
        new Handler().postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                FreeIssueActivity.this.goToBaseActivity(fromLogin);
            }
        }, 1000L);
    }

    /**
     * Wires the four entry points: register/login fragment, skip, WeChat login and login dialog.
     * It is only called from onResume while setupPending is true.
     */
    private void bindClickListeners() {
        this.registerLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                FreeIssueActivity.this.showLoginRegisterFragment();
            }
        });
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                FreeIssueActivity.this.goToBaseActivity(false);
            }
        });
        this.wechatLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // WeChat login is tried only when the com.tencent.mm package is installed;
                // otherwise the delayed error dialog is shown.
                if (AppUtils.isPackageInstalled("com.tencent.mm", TEBApplication.getInstance().getApplicationContext().getPackageManager())) {
                    FreeIssueActivity.this.startWeChatLogin();
                } else {
                    FreeIssueActivity.this.showWeChatNotInstalledError();
                }
            }
        });
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Each tap builds a new onboarding login dialog, sets
                // hideRegisterButtonLoginScreen to true in its arguments and makes this activity
                // its callback.
                FreeIssueActivity.this.loginDialog = LoginFragment.newOnboardingInstance(true);
                Bundle bundle = new Bundle();
                bundle.putBoolean("hideRegisterButtonLoginScreen", true);
                FreeIssueActivity.this.loginDialog.setArguments(bundle);
                FreeIssueActivity.this.loginDialog.setLoginCallback(FreeIssueActivity.this);
                FreeIssueActivity.this.loginDialog.show(FreeIssueActivity.this.getSupportFragmentManager(), "LoginDialog");
            }
        });
    }

    /**
     * Language index 0 gets the secondary regular typeface on all six text views; any other index
     * gets the plain regular typeface.
     */
    private void applyTypeface() {
        if (BaseActivity2.getLanguageIndex() == 0) {
            Typeface fontEconSansRegularSecondary = TEBApplication.getInstance().getEconSansRegularSecondary();
            this.titleText.setTypeface(fontEconSansRegularSecondary);
            this.registerLoginButton.setTypeface(fontEconSansRegularSecondary);
            this.notDownloadButton.setTypeface(fontEconSansRegularSecondary);
            this.skipButton.setTypeface(fontEconSansRegularSecondary);
            this.wechatLoginText.setTypeface(fontEconSansRegularSecondary);
            this.loginButton.setTypeface(fontEconSansRegularSecondary);
            return;
        }
        Typeface fontEconSansRegular = TEBApplication.getInstance().getEconSansRegular();
        this.titleText.setTypeface(fontEconSansRegular);
        this.registerLoginButton.setTypeface(fontEconSansRegular);
        this.notDownloadButton.setTypeface(fontEconSansRegular);
        this.skipButton.setTypeface(fontEconSansRegular);
        this.wechatLoginText.setTypeface(fontEconSansRegular);
        this.loginButton.setTypeface(fontEconSansRegular);
    }

    /**
     * Starts BaseActivity with firstLaunch copied from this activity's intent, or false if it is
     * missing. ONBOARDING_COMPLETE is committed before the start, and then this screen finishes.
     */
    public void goToBaseActivity(boolean loginButtonPressed) {
        Intent intent = new Intent(this, BaseActivity.class);
        intent.putExtra("firstLaunch", getIntent().getBooleanExtra("firstLaunch", false));
        AppPreferences.getPreferences().edit().putBoolean("ONBOARDING_COMPLETE", true).commit();
        // deeplink is forwarded only when it is present and is a non-null string array.
        if (getIntent().hasExtra("deeplink") && getIntent().getStringArrayExtra("deeplink") != null) {
            intent.putExtra("deeplink", getIntent().getStringArrayExtra("deeplink"));
        }
        startActivity(intent);
        overridePendingTransition(17432576, 17432577);
        closeActivity();
    }

    /**
     * Fragment callback. It initialises the WeChat API and sends the login request without the
     * network check or progress overlay that startWeChatLogin adds.
     */
    @Override
    public void onWechatRegister() {
        initWxApi();
        sendWechatLoginRequest();
    }

    /**
     * When the fragment is dismissed, reapplies the language setting and then restores the
     * typefaces and signup texts.
     */
    @Override
    public void onDismiss2() {
        applyLanguageSetting(false);
        showSignupTexts();
    }

    @Override
    public void onBack2() {
    }

    /**
     * Left empty and does not call super, so the system back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The login dialog has finished. Its callback is detached before dismissal, then success is
     * reported and the hand-off happens at once, without the one-second delay the other success
     * paths use.
     */
    @Override
    public void onClose2() {
        if (this.loginDialog != null) {
            this.loginDialog.setLoginCallback(null);
            this.loginDialog.dismiss();
            this.loginDialog = null;
        }
        showToast(getString(R.string.loginRegister_login_success));
        goToBaseActivity(false);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish2() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_intro_freeissue);
        this.titleText = (CustomTextView) findViewById(R.id.fragmentIntroFreeIssue_tv_text);
        this.registerLoginButton = (CustomButton) findViewById(R.id.fragmentIntroFreeIssue_b_registerlogin);
        this.notDownloadButton = (CustomButton) findViewById(R.id.fragmentIntroFreeIssue_b_notdownload);
        this.skipButton = (CustomButton) findViewById(R.id.fragmentIntroFreeIssue_b_skip);
        this.wechatLoginLayout = (RelativeLayout) findViewById(R.id.fragmentIntroFreeIssue_rl_wechatlogin);
        this.wechatLoginText = (CustomTextView) findViewById(R.id.fragmentIntroFreeIssue_tv_wechatlogin_text);
        this.loginButton = (CustomButton) findViewById(R.id.fragmentIntroFreeIssue_b_login);
        this.progressBackground = (LinearLayout) findViewById(R.id.progressbar_background);
        this.progressBar = (ContentLoadingProgressBar) findViewById(R.id.registration_progress);
        this.setupPending = true;
        // The WeChat result receiver is created and registered only when user_logged is false;
        // otherwise this screen does not listen for WeChat results.
        if (!AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            initWxApi();
            this.wechatLoginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A true MODE_WECHAT_CANCELLING extra means an error. The progress overlay is
                    // hidden in both cases.
                    boolean isError = intent.getBooleanExtra(LoginRegisterFragment.MODE_WECHAT_CANCELLING, false);
                    FreeIssueActivity.this.setProgressVisible(false);
                    if (isError) {
                        // The error message goes to the fragment only if it exists and is
                        // attached; otherwise the same message is shown as a toast.
                        if (FreeIssueActivity.this.loginRegisterFragment != null && FreeIssueActivity.this.loginRegisterFragment.isAdded()) {
                            FreeIssueActivity.this.loginRegisterFragment.onProfileError(intent.getStringExtra(LoginRegisterFragment.KEY_ERROR_MESSAGE));
                        } else {
                            FreeIssueActivity.this.showToast(intent.getStringExtra(LoginRegisterFragment.KEY_ERROR_MESSAGE));
                        }
                    } else {
                        // On success the fragment's callback is cleared first. The
                        // DOWNLOAD_FREE_ISSUE extra, or false if it is missing, is then passed to
                        // the delayed hand-off.
                        if (FreeIssueActivity.this.loginRegisterFragment != null) {
                            FreeIssueActivity.this.loginRegisterFragment.setCallback(null);
                        }
                        FreeIssueActivity.this.showToast(FreeIssueActivity.this.getString(R.string.loginRegister_login_success));
                        FreeIssueActivity.this.goToBaseActivityDelayed(intent.getBooleanExtra(LoginRegisterFragment.DOWNLOAD_FREE_ISSUE, false));
                    }
                }
            };
            registerLoginReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the login receiver and the WeChat API when the activity is destroyed.
        unregisterLoginReceiver();
        unregisterWxApi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only on the first resume: binds the listeners and records the step_7 screen for
        // analytics.
        if (this.setupPending) {
            bindClickListeners();
            AnalyticsTracker.getInstance().trackNotebookScreen(TEBApplication.getInstance().getApplicationContext(), "step_7");
            this.setupPending = false;
        }
    }

    /**
     * Registration result from the fragment. Success works like the WeChat success path (detach,
     * toast, delayed hand-off with freeIssue); failure only removes the fragment.
     */
    @Override
    public void onRegistrationResult(boolean success, boolean freeIssue) {
        if (success) {
            if (this.loginRegisterFragment != null) {
                this.loginRegisterFragment.setCallback(null);
            }
            showToast(getString(R.string.loginRegister_login_success));
            goToBaseActivityDelayed(freeIssue);
            return;
        }
        dismissLoginRegisterFragment();
    }

    /**
     * WeChat login started from the button. With a network it shows the progress overlay before
     * sending the request; without one it shows the no-internet dialog and sends nothing.
     */
    public void startWeChatLogin() {
        if (NetworkBootReceiver.isNetworkAvailable()) {
            setProgressVisible(true);
            initWxApi();
            sendWechatLoginRequest();
            return;
        }
        ErrorDialog.newInstance(getResources().getString(R.string.dialog_no_internet_msg)).show(getSupportFragmentManager(), "NoInternetConnectionDialog");
    }

    /**
     * Sets the typefaces first, then the signup strings on all six text views.
     */
    public void showSignupTexts() {
        applyTypeface();
        this.titleText.setText(R.string.OnboardingSignupTitle);
        this.registerLoginButton.setText(R.string.OnboardingSignupUsernameButton);
        this.notDownloadButton.setText(R.string.tutorial_intro_lastscreen_skip_upgraded);
        this.skipButton.setText(R.string.OnboardingSignupSkipButton);
        this.loginButton.setText(R.string.loginRegister_title_login);
        this.wechatLoginText.setText(R.string.OnboardingSignupWeChatButton);
    }
}
