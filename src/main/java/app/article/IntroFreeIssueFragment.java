/*
 * Runs the last intro page, where the user registers, logs in, uses Wechat or skips into the app.
 * onCreateView inflates the layout once, looks up the views and arms the inherited pendingStep
 * flag. The first visible hint after that hides the host's intro controls, binds the click
 * listeners and sends "step_7" to analytics. Registering opens a child LoginRegisterFragment, and
 * login opens a LoginFragment dialog on the activity's fragment manager. Both report back through
 * the listener methods here, which either remove the child fragment or send the host
 * TutorialActivity home. dismissLoginDialogs is called before each exit so that no stale callback
 * reaches this fragment.
 */
package app.article;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.analytics.AnalyticsTracker;
import app.dialogs.LoginFragment;
import app.dialogs.PaymentErrorDialog;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.TutorialActivity;
import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppUtils;

/**
 * Intro page that allows the user to register or login via username and password,
 * login via Wechat, or skip.
 */
public class IntroFreeIssueFragment extends IntroBaseFragment implements
        LoginRegisterFragment.LoginRegisterListener,
        LoginFragment.LoginCallback {
    private CustomTextView titleText;
    private LinearLayout buttonsLayout;
    private CustomButton registerButton;
    private CustomButton notDownloadButton;
    private CustomButton skipButton;
    private RelativeLayout wechatButton;
    private CustomTextView wechatText;
    private CustomButton loginButton;
    /**
     * Receives the Wechat login request. onAttach sets it when the host activity implements
     * WechatCallback, and setCallback can replace it. A click does nothing when it is null.
     */
    private WechatCallback callback;

    /**
     * Non-null only while a register screen opened by showLoginRegisterFragment is tracked. It is
     * reset to null when that child fragment is removed.
     */
    private LoginRegisterFragment loginFragment;
    /**
     * Set when the login button opens the dialog, and cleared in dismissLoginDialogs after the
     * dialog is dismissed.
     */
    private LoginFragment loginDialog;

    private void showWechatNotInstalledError() {
        // The error dialog appears 500 ms after the click, if the fragment is still attached then.
        // The Handler uses the looper of the thread running the click.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) PaymentErrorDialog.newInstance(
                        "Error Wechat Registration-Login",
                        getString(R.string.de_wechat_app_not_installed), false).
                        show(getChildFragmentManager(),
                                "Wechat Registration-Login Dialog");
            }
        }, 500);

    }

    /**
     * Removes LoginRegisterFragment if it is shown.
     */
    private void removeLoginRegisterFragment() {
        // The lookup uses the tag given in showLoginRegisterFragment, so only the child added
        // there is found. When it is found, any open login dialog is also dismissed and the stored
        // reference is dropped.
        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment loginRegisterFragment = fragmentManager
                .findFragmentByTag("loginRegisterFragment");
        if (loginRegisterFragment != null) {
            fragmentManager.beginTransaction().remove(loginRegisterFragment).commit();
            dismissLoginDialogs();
            loginFragment = null;
        }
    }

    public static IntroFreeIssueFragment newInstance() {
        return new IntroFreeIssueFragment();
    }

    /**
     * Unhooks this fragment from both screens before leaving. The register fragment only loses its
     * callback here and stays in place. The login dialog is also dismissed and forgotten.
     */
    private void dismissLoginDialogs() {
        if (loginFragment != null) {
            loginFragment.setCallback(null);
        }

        if (loginDialog != null) {
            loginDialog.setLoginCallback(null);
            loginDialog.dismiss();
            loginDialog = null;
        }
    }

    /**
     * Called from setUserVisibleHint only when pendingStep is set, so the listeners are attached
     * once per inflation. Until the page is first shown, the buttons do nothing.
     */
    private void bindClickListeners() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginRegisterFragment();
            }
        });

        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wechat login is passed on only when the Wechat app package is installed.
                // Otherwise the delayed error dialog is shown.
                if (AppUtils.isPackageInstalled("com.tencent.mm",
                        TEBApplication.getInstance().getApplicationContext().getPackageManager())) {
                    if (callback != null) {
                        callback.onWechatLogin();
                    }
                } else {
                    showWechatNotInstalledError();
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissLoginDialogs();
                ((TutorialActivity) getActivity()).navigateToHome(false);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is hosted by the activity rather than this fragment, and its argument
                // bundle hides its own register button. The callback links its results back to
                // onRegistrationResult and the empty listener methods below.
                loginDialog = LoginFragment.newOnboardingInstance(true);
                Bundle bundle = new Bundle();
                bundle.putBoolean("hideRegisterButtonLoginScreen", true);
                loginDialog.setArguments(bundle);
                loginDialog.setLoginCallback(IntroFreeIssueFragment.this);
                loginDialog.show(getActivity().getSupportFragmentManager(),
                        "LoginDialog");
            }
        });

    }

    /**
     * Language index 0 gets the secondary regular typeface, and every other index gets the regular
     * one. The same six views are styled in both branches.
     */
    private void applyTypeface() {
        if (app.base.BaseActivity2.getLanguageIndex() == 0) {
            Typeface typeface = TEBApplication.getInstance()
                    .getEconSansRegularSecondary();
            titleText.setTypeface(typeface);
            registerButton.setTypeface(typeface);
            notDownloadButton.setTypeface(typeface);
            skipButton.setTypeface(typeface);
            wechatText.setTypeface(typeface);
            loginButton.setTypeface(typeface);
        } else {
            Typeface typeface = TEBApplication.getInstance()
                    .getEconSansRegular();
            titleText.setTypeface(typeface);
            registerButton.setTypeface(typeface);
            notDownloadButton.setTypeface(typeface);
            skipButton.setTypeface(typeface);
            wechatText.setTypeface(typeface);
            loginButton.setTypeface(typeface);
        }
    }

    private void showLoginRegisterFragment() {
        loginFragment = LoginRegisterFragment.newInstance();
        loginFragment.setCallback(this);
        // The register screen slides up over this page's root layout and is put on the back stack,
        // so Back pops it. Its tag is what removeLoginRegisterFragment searches for.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.no_change)
                .add(R.id.fragmentIntroFreeIssue_root, loginFragment,
                        "loginRegisterFragment").addToBackStack(null)
                .commit();
    }

    @Override
    public void onWechatRegister() {
        // The register screen is first removed through the non-finishing path of
        // onRegistrationResult, and then the host is told the intro is complete.
        onRegistrationResult(false, false);
        ((TutorialActivity) getActivity()).completeIntro();
    }

    public WechatCallback getCallback() {
        return callback;
    }

    @Override
    public void onClose2() {
        dismissLoginDialogs();
        ((TutorialActivity) getActivity()).navigateToHome(false);
    }

    @Override
    public void onDismiss2() {
        ((app.base.BaseActivity2) getActivity())
                .applyLanguageSetting(false);
        // The language setting is applied on the activity first, so the texts and typeface
        // reloaded here use the current language.
        updateTexts();
    }

    @Override
    public void onRegistrationResult(boolean finishActivity, boolean sync) {
        // A finished registration or login leaves for home and passes sync on. Any other result
        // only closes the register screen and stays on this page.
        if (finishActivity) {
            dismissLoginDialogs();
            ((TutorialActivity) getActivity()).navigateToHome(sync);
        } else {
            removeLoginRegisterFragment();
        }
    }

    public void onLoginDialogVisible(boolean visible) {
    }

    @Override
    public void onFinish2() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onBack2() {
    }

    public void setCallback(WechatCallback callback) {
        this.callback = callback;
    }

    /**
     * Uses the view fields, so it may only run after onCreateView has looked them up. It ends by
     * reapplying the typeface for the current language.
     */
    public void updateTexts() {
        titleText.setText(R.string.OnboardingSignupTitle);
        registerButton.setText(R.string.OnboardingSignupUsernameButton);
        notDownloadButton.setText(R.string.tutorial_intro_lastscreen_skip_upgraded);
        skipButton.setText(R.string.OnboardingSignupSkipButton);
        wechatText.setText(R.string.OnboardingSignupWeChatButton);
        loginButton.setText(R.string.loginRegister_title_login);
        applyTypeface();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A callback set earlier through setCallback is replaced here whenever the host activity
        // implements the interface.
        if (context instanceof WechatCallback) {
            callback = (WechatCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up only on the first inflation. Later calls return the same rootView
        // with the same bound views and do not arm the step again.
        if (rootView == null) {
            rootView = inflater
                    .inflate(R.layout.fragment_intro_freeissue, container, false);

            titleText = (CustomTextView) rootView.findViewById(R.id.fragmentIntroFreeIssue_tv_text);

            buttonsLayout = (LinearLayout) rootView.findViewById(R.id.fragmentIntroFreeIssue_ll_buttons);

            registerButton = (CustomButton) rootView
                    .findViewById(R.id.fragmentIntroFreeIssue_b_registerlogin);

            notDownloadButton = (CustomButton) rootView
                    .findViewById(R.id.fragmentIntroFreeIssue_b_notdownload);

            skipButton = (CustomButton) rootView
                    .findViewById(R.id.fragmentIntroFreeIssue_b_skip);

            wechatButton = (RelativeLayout) rootView
                    .findViewById(R.id.fragmentIntroFreeIssue_rl_wechatlogin);

            wechatText = (CustomTextView) rootView
                    .findViewById(R.id.fragmentIntroFreeIssue_tv_wechatlogin_text);

            loginButton = (CustomButton) rootView
                    .findViewById(R.id.fragmentIntroFreeIssue_b_login);

            pendingStep = true;

        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only on the first time the page becomes visible after inflation. The host is cast
        // to TutorialActivity, so this page works only inside that activity.
        if (isVisibleToUser && pendingStep) {
           ((TutorialActivity) getActivity()).hideIntroControls();
            bindClickListeners();
            AnalyticsTracker.getInstance()
                    .trackNotebookScreen(TEBApplication.getInstance()
                                    .getApplicationContext(),
                            "step_7");
            pendingStep = false;
        }

    }

    /**
     * Callback for the Wechat login request.
     */
    public interface WechatCallback {
        void onWechatLogin();
    }

}
