/*
 * Shows the subscription paywall as a dialog and fills its title and description from saved
 * preferences and an optional plan configuration. onCreateView binds the views, reads the
 * "firstLaunch" argument into chinaFlavor, renders the text through refreshSubscriptionInfo, wires
 * the click listeners and logs a "paywall-opened" event. Cancelling Alipay auto-renewal shows a
 * blocking progress dialog and runs AlipayCancelTask on the application thread pool. That task
 * saves the new signed state, re-renders the text and closes the progress dialog. markLaunched
 * records that the paywall has been seen; it is called from the cancel button, the logo and
 * onDismiss.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import app.article.ArticleFragment;
import app.analytics.Analytics;
import app.analytics.AnalyticsTracker;
import app.database.ContentStore;
import app.language.LanguageHelper;
import app.model.User;
import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SubscribeFragment extends BaseSubscriptionDialog {
    /**
     * Created on the first renewal cancellation and reused for later ones;
     * AlipayCancelTask.onPostExecute dismisses it, so it must exist before that task is started.
     */
    private ProgressDialog progressDialog;

    /**
     * Builds the renewal line appended for subscribed users, and may also change alipayButton as a
     * side effect. Only when "alipay_signed" is stored as false does it show the button disabled
     * and return the "valid till" text. A missing key or a stored true gives the auto-renewal
     * text. A missing expiration date is formatted from -1.
     */
    private String getRenewalInfo() {
        if (AppPreferences.getPreferences().contains("alipay_signed")) {
            if (!AppPreferences.getPreferences().getBoolean("alipay_signed", false)) {
                this.alipayButton.setVisibility(View.VISIBLE);
                this.alipayButton.setEnabled(false);
                return getString(R.string.valid_till_subscription, AppUtils.formatMillisAsDate(AppPreferences.getPreferences().getLong("expiration_date", -1L))) + "\n";
            }
        }
        return getString(R.string.subscription_auto_renewal) + " : " + AppUtils.formatMillisAsDate(AppPreferences.getPreferences().getLong("expiration_date", -1L)) + "\n";
    }

    /**
     * Returns a two-element array of {title, subtitle}. It uses string resources when the config
     * or either plan group is missing. In that case the non-China branch also hides
     * descriptionText and leaves the subtitle empty. Otherwise chinaFlavor picks the primary plans
     * and the other case picks the secondary plans, both localized to the current language.
     */
    private String[] getSubscriptionTitles() {
        String[] subtitleText = new String[2];
        if (this.subscriptionConfig == null || this.subscriptionConfig.getPrimaryPlans() == null || this.subscriptionConfig.getSecondaryPlans() == null) {
            if (this.chinaFlavor) {
                subtitleText[0] = getString(R.string.subscription_title_first_launch);
                subtitleText[1] = getString(R.string.subscription_subtitle_first_launch);
            } else {
                subtitleText[0] = getString(R.string.subscription_title_not_first_launch);
                subtitleText[1] = "";
                this.descriptionText.setVisibility(View.GONE);
            }
        } else if (this.chinaFlavor) {
            subtitleText[0] = this.subscriptionConfig.getPrimaryPlans().getTitle(LanguageHelper.getCurrentLanguage());
            subtitleText[1] = this.subscriptionConfig.getPrimaryPlans().getSubtitle(LanguageHelper.getCurrentLanguage());
        } else {
            subtitleText[0] = this.subscriptionConfig.getSecondaryPlans().getTitle(LanguageHelper.getCurrentLanguage());
            subtitleText[1] = this.subscriptionConfig.getSecondaryPlans().getSubtitle(LanguageHelper.getCurrentLanguage());
        }
        return subtitleText;
    }

    @Override
    void resetPurchaseState() {
        // refreshSubscriptionInfo calls getResources and getString, which need the fragment
        // attached to an activity, so a detached fragment skips the refresh.
        if (isAdded()) {
            refreshSubscriptionInfo();
        }
    }

    @Override
    public void onLoggedIn(boolean subscribed, boolean alreadyOpenedFromOffer) {
        // Both flags are ignored; any completed login simply closes through onClose2.
        onClose2();
    }

    public void markLaunched() {
        // Writes only when the key is absent, so repeated calls from cancel, logo and onDismiss
        // cost one synchronous commit at most.
        if (!AppPreferences.getPreferences().contains("has_been_already_launched")) {
            SharedPreferences.Editor edit = AppPreferences.getPreferences().edit();
            edit.putBoolean("has_been_already_launched", true);
            edit.commit();
        }
    }

    /**
     * Renders the title and description from login, WeChat and subscription flags. Title text is
     * blank for subscribed users and comes from getSubscriptionTitles otherwise. The description
     * names the account by email for non-WeChat users, by nickname for WeChat users, or with a
     * generic WeChat line when there is no nickname. Subscribed users also get the active-status
     * line and getRenewalInfo.
     */
    public void refreshSubscriptionInfo() {
        // On the Google billing flavor the views are updated only once the Baizu SDK instance
        // exists; on every other flavor they are always updated.
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
            if (TEBApplication.getInstance().getBaizuSdk() != null) {
                updateViews();
            }
        } else {
            updateViews();
        }
        String[] subscriptionText = getSubscriptionTitles();
        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            // A missing "isWechatUser" key is treated the same as false, so such users are
            // labelled by email.
            if (!AppPreferences.getPreferences().contains("isWechatUser") || !AppPreferences.getPreferences().getBoolean("isWechatUser", false)) {
                if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                    this.titleText.setText("");
                    this.descriptionText.setText(getString(R.string.subscription_registered_as) + " " + AppPreferences.getService().getString("email") + "\n\n" + getString(R.string.subscription_user_active) + "\n\n" + getRenewalInfo());
                } else {
                    this.titleText.setText(subscriptionText[0]);
                    this.descriptionText.setText(getString(R.string.subscription_registered_as) + " " + AppPreferences.getService().getString("email") + "\n\n" + subscriptionText[1]);
                }
            } else if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                this.titleText.setText("");
                // The nickname is used only if the key exists and holds a non-null value;
                // otherwise the generic WeChat registration string stands in.
                if (AppPreferences.getService().contains("nickname") && AppPreferences.getService().getString("nickname") != null) {
                    this.descriptionText.setText(getString(R.string.subscription_registered_as) + " " + AppPreferences.getService().getString("nickname") + "\n\n" + getString(R.string.subscription_user_active) + "\n\n" + getRenewalInfo());
                } else {
                    this.descriptionText.setText(getString(R.string.subscription_wechat_user_registered) + "\n\n" + getString(R.string.subscription_user_active) + "\n\n" + getRenewalInfo());
                }
            } else {
                this.titleText.setText(subscriptionText[0]);
                if (AppPreferences.getService().contains("nickname") && AppPreferences.getService().getString("nickname") != null) {
                    this.descriptionText.setText(getString(R.string.subscription_registered_as) + " " + AppPreferences.getService().getString("nickname") + "\n\n" + subscriptionText[1]);
                } else {
                    this.descriptionText.setText(getString(R.string.subscription_wechat_user_registered) + "\n\n" + subscriptionText[1]);
                }
            }
        } else {
            this.titleText.setText(subscriptionText[0]);
            this.descriptionText.setText(subscriptionText[1]);
        }
        // Both branches set the title to 24sp, but only chinaFlavor resizes the description, to
        // 18sp; the early return keeps the second title call from running.
        if (this.chinaFlavor) {
            this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
            this.descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            return;
        }
        this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
    }

    @Override
    public void onRedirect(String url) {
        setAlipayUrlOpener(url);
    }

    /**
     * The flag is stored under "firstLaunch" and read back in onCreateView into chinaFlavor, so it
     * survives fragment re-creation through the arguments bundle.
     */
    public static SubscribeFragment newInstance(boolean firstLaunch) {
        SubscribeFragment fragment = new SubscribeFragment();
        Bundle args = new Bundle();
        args.putBoolean("firstLaunch", firstLaunch);
        fragment.setArguments(args);
        return fragment;
    }

    protected void cancelAlipayRenewal() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(getActivity());
        }
        this.progressDialog.setMessage(getString(R.string.cancel_auto_renew_alipay_progress_bar));
        // Non-cancelable, so the user cannot interact with the paywall until onPostExecute
        // dismisses the dialog.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        // Runs on the app's shared thread pool instead of AsyncTask's serial executor; the empty
        // parameter array is unused because doInBackground reads everything from preferences.
        new AlipayCancelTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new String[0]);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onFinish2() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order below matters: views must be bound and chinaFlavor read before
        // refreshSubscriptionInfo, which reads both, and listeners are attached only after the
        // first render.
        View view = inflater.inflate(R.layout.fragment_subscribe_app, container, false);
        this.startTrialText = (TextView) view.findViewById(R.id.subscribeAppFragment_tv_topbar);
        this.titleText = (TextView) view.findViewById(R.id.subscribeAppFragment_tv_welcome_title);
        this.descriptionText = (TextView) view.findViewById(R.id.subscribeAppFragment_tv_welcome_subtitle);
        this.voucherButton = (TextView) view.findViewById(R.id.subscribeAppFragment_tv_vouchercode);
        this.logoImage = (ImageView) view.findViewById(R.id.subscribeAppFragment_iv_back);
        this.cancelButton = (CustomButton) view.findViewById(R.id.subscribeAppFragment_b_cancel);
        this.monthlyButton = (CustomButton) view.findViewById(R.id.subscribeAppFragment_b_monthly);
        this.annualButton = (CustomButton) view.findViewById(R.id.subscribeAppFragment_b_annual);
        this.loginButton = (CustomButton) view.findViewById(R.id.subscribeAppFragment_b_login);
        this.toggleImage = (ImageView) view.findViewById(R.id.subscribeAppFragment_iv_language);
        this.logoutButton = (Button) view.findViewById(R.id.subscribeAppFragment_b_logout);
        this.progressBar = (ProgressBar) view.findViewById(R.id.subscribeAppFragment_pb_subscription);
        this.alipayButton = (CustomButton) view.findViewById(R.id.cancel_alipay_link);
        this.contentLayout = (RelativeLayout) view.findViewById(R.id.progress_bar_background_subscription);
        this.monthlyLoadingLayout = (LinearLayout) view.findViewById(R.id.progressbar_background);
        this.annualLoadingLayout = (LinearLayout) view.findViewById(R.id.progressbar_background_annual);
        this.quarterlyLayout = (RelativeLayout) view.findViewById(R.id.fragmentSubscribeApp_rl_monthly);
        this.yearlyLayout = (RelativeLayout) view.findViewById(R.id.fragmentSubscribeApp_rl_annual);
        bindLoadingBars(view);
        // With no arguments or an empty bundle, chinaFlavor keeps whatever value the base dialog
        // already holds.
        if (!(getArguments() == null || getArguments().isEmpty())) {
            this.chinaFlavor = getArguments().getBoolean("firstLaunch");
        }
        updateLaunchPeriodViews();
        applyTypeface();
        refreshSubscriptionInfo();
        setupClickListeners("");
        // markLaunched runs first in every case. Over an ArticleFragment the user is sent back
        // instead of just closing. dismissAllowingStateLoss avoids the exception a plain dismiss
        // raises after the activity has saved its state.
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubscribeFragment.this.markLaunched();
                if (SubscribeFragment.this.getCurrentFragment() instanceof ArticleFragment) {
                    SubscribeFragment.this.returnToPrevious();
                } else {
                    SubscribeFragment.this.dismissAllowingStateLoss();
                }
            }
        });
        this.logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped while detached. Unlike the cancel button, only the dismiss branch marks
                // the launch here, though onDismiss marks it too.
                if (SubscribeFragment.this.getActivity() != null) {
                    if (SubscribeFragment.this.getCurrentFragment() instanceof ArticleFragment) {
                        SubscribeFragment.this.returnToPrevious();
                    } else {
                        SubscribeFragment.this.markLaunched();
                        SubscribeFragment.this.dismiss();
                    }
                }
            }
        });
        this.alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubscribeFragment.this.cancelAlipayRenewal();
            }
        });
        this.toggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the state and re-renders the texts in the now-current language. The
                // Alipay label is reloaded from application resources only for users with a stored
                // Alipay id.
                SubscribeFragment.this.refreshSubscriptionState();
                SubscribeFragment.this.refreshSubscriptionInfo();
                if (AppPreferences.getService().contains("alipay_user_id")) {
                    SubscribeFragment.this.alipayButton.setText(TEBApplication.getInstance().getResources().getString(R.string.cancel_auto_renew_alipay));
                }
            }
        });
        updateButtonVisibility();
        // Back and outside taps cannot close the dialog, so the cancel and logo buttons are the
        // only user exits.
        setCancelable(false);
        String viewName = "default";
        // The analytics label stays "default" unless the config is complete. Then articleId picks
        // the label: for example, articleId equal to PAYWALL_SOURCE_ARTICLE logs "Article". An
        // unmatched source also stays "default".
        if (this.subscriptionConfig != null && this.subscriptionConfig.getPrimaryPlans() != null && this.subscriptionConfig.getSecondaryPlans() != null && this.subscriptionConfig.getArticleConfig() != null) {
            if (this.articleId.equals(TEBApplication.PAYWALL_SOURCE_WELCOME)) {
                viewName = "Welcome";
            } else if (this.articleId.equals(TEBApplication.PAYWALL_SOURCE_ARTICLE)) {
                viewName = "Article";
            } else if (this.articleId.equals(TEBApplication.PAYWALL_SOURCE_SETTINGS)) {
                viewName = "Setting";
            }
        }
        Analytics.getInstance().logEvent("paywall-opened", viewName, false);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Marks the launch for every dismissal path, including ones that skip the button handlers.
        super.onDismiss(dialog);
        markLaunched();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logs a settings-screen event each time the view is created, whatever the paywall's
        // source.
        AnalyticsTracker.getInstance().trackSettingsScreen(TEBApplication.getInstance().getApplicationContext());
    }

    private class AlipayCancelTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... strings) {
            // Up to three attempts until the server returns a response
            int tries = 3;
            JSONObject jSONObject = null;
            // A try is used up even when no local user matches the stored email. Three failed
            // lookups return null, and onPostExecute then only closes the progress dialog. The
            // loop stops at the first non-null response.
            while (jSONObject == null && tries > 0) {
                User userObject = ContentStore.getInstance().getUserByEmail(SubscribeFragment.this.getActivity().getContentResolver(), AppPreferences.getService().getString("email"));
                if (userObject != null) {
                    Timber.i("AlipayUserID::" + AppPreferences.getService().getString("alipay_user_id") + "userObject.getId()::" + userObject.getId());
                    // The stored Alipay user id and the local user id are both sent; the result is
                    // the server's JSON or null.
                    jSONObject = ApiClient.unsignAlipay(AppPreferences.getService().getString("alipay_user_id"), userObject.getId());
                }
                tries--;
            }
            return jSONObject;
        }

        @Override
        protected void onPostExecute(JSONObject jSONObject) {
            super.onPostExecute(jSONObject);
            // A null result shows no message at all; the progress dialog is still closed below.
            if (jSONObject != null) {
                try {
                    Timber.i("Response is :" + jSONObject.toString());
                    // When "error" is false, the stored flag becomes false. getRenewalInfo then
                    // shows the "valid till" text and keeps the cancel button disabled on every
                    // later refresh.
                    if (!jSONObject.getBoolean("error")) {
                        AppPreferences.getPreferences().edit().putBoolean("alipay_signed", false).commit();
                        SubscribeFragment.this.alipayButton.setEnabled(false);
                        SubscribeFragment.this.refreshSubscriptionInfo();
                    }
                    // The server message is shown whether or not the request failed. A missing
                    // "error" or "message" key throws JSONException, which shows the generic
                    // failure toast instead.
                    if (!TextUtils.isEmpty(jSONObject.getString("message"))) {
                        AppUtils.showToast(jSONObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showToast(SubscribeFragment.this.getString(R.string.error_message_failure), false);
                }
            }
            // Runs on every path, including null results and JSON errors, so the non-cancelable
            // progress dialog is never left on screen.
            SubscribeFragment.this.progressDialog.dismiss();
        }
    }
}
