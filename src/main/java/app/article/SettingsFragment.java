/*
 * Builds the settings screen. It inflates the layout, routes every bound row through one click
 * handler, and shows or hides rows from stored preference flags (user_logged, user_subscribed) and
 * the product flavor. onResume calls refreshAll, which reapplies row visibility and the user
 * header and, for a subscribed user with a stored expiration date, asks the subscription manager
 * for fresh status. Restoring a purchase is a chain: restorePurchases downloads the paywall config
 * if it is missing, then queries billing, and the callbacks carry on through restoreSubscription
 * to onSubscriptionAdded or onSubscriptionFailed. One ProgressDialog field is shared by all these
 * steps, and the callback that ends a step dismisses it.
 */
package app.article;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.customui.ObservableScrollView;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import api.SubscriptionManager;
import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;
import billing.BillingListener;
import app.dialogs.LoginFragment;
import app.dialogs.ChinaPaymentDialog;
import app.dialogs.SubscribeFragment;
import app.tasks.NetworkSyncTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Registers itself as the click listener for the rows bound in bindViews and as the scroll view's
 * listener. It is also the listener passed to the login dialog, the subscription manager and the
 * billing data source, so their results arrive in the callback methods below.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, ObservableScrollView.ScrollViewListener, SubscriptionManager.AddSubscriptionListener, LoginFragment.LoginCallback, SubscriptionManager.SessionListener, BillingListener {

    private CustomTextView audioDeleteTextView;
    private CustomTextView restoreSubscriptionTextView;
    private TextView playStoreTextView;
    private RelativeLayout playStoreLayout;
    private TextView contactTextView;
    private RelativeLayout contactLayout;
    private TextView aboutTextView;
    private RelativeLayout aboutLayout;
    private TextView faqTextView;
    private RelativeLayout faqLayout;
    private TextView termsTextView;
    private RelativeLayout termsLayout;
    private TextView logoutTextView;
    private TextView languageTextView;
    private RelativeLayout languageLayout;
    private ImageView translateToggle;
    private ImageView profileImageView;
    private View closeButton;
    private TextView advertLogTextView;
    private RelativeLayout advertLogLayout;
    private TextView subscriptionTextView;
    private RelativeLayout subscriptionLayout;
    private View subscriptionLine;// View for line in between subscription
    private View subscriptionDivider;
    private TextView myArticlesTextView;
    private TextView myHighlightsTextView;
    private RelativeLayout myArticlesLayout;
    private RelativeLayout myHighlightsLayout;
    private TextView purchasesTextView;
    private CustomTextView userNameTextView;
    private CustomTextView validUntilTextView;//Validity for subscription text of the user
    private RelativeLayout purchasesLayout;//parentLayout for Purchases.

    private ViewGroup loginButtonContainer;//parent ViewGroup for Login button
    private ViewGroup audioDeleteLayout;
    private ViewGroup restoreSubscriptionLayout;
    private View playStoreLine;
    private View restoreLine;
    private View logoutLine;//View before Logout
    private Button loginButton;
    /**
     * Saved in onAttach; showProgress builds its dialog on this context.
     */
    private Context context;
    /**
     * Set when the highlights screen is opened, so the next onResume skips resetScroll once;
     * onResume then clears it.
     */
    private boolean skipScrollReset = false;
    private ObservableScrollView scrollView;
    /**
     * Set by onScrollSettled and cleared by onScrolled while the page state is 1.
     */
    private boolean scrollSettled = false;
    /**
     * Read from the isTOCscreenFlow argument in onCreateView. When it is true, both logout and
     * onClose2 set sendResultOnClose.
     */
    private boolean tocScreenFlow = false;
    /**
     * When true, finishWithResult reports RESULT_OK to the target fragment as the close button is
     * handled.
     */
    private boolean sendResultOnClose = false;
    /**
     * Scroll callbacks set this. resetScroll clears it before its own scroll and hides the audio
     * fragment only if it is still false afterwards.
     */
    private boolean userScrolled = false;
    /**
     * Set by restorePurchases before it starts the config download. onSubscriptionAdded checks it,
     * clears it and restarts restorePurchases instead of reporting success.
     */
    private boolean restoreAfterConfigLoad;//true if restore needs to be called
    private LinearLayout scrollParent;
    /**
     * Shared by restore, session refresh and subscription callbacks. Each of them dismisses it
     * only after checking that it is non-null and showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Fills every row label from string resources, picks the toggle image from the language index,
     * then redraws the user header. It returns early when the fragment is not attached, because
     * the fragment's getString calls below would throw an IllegalStateException.
     */
    protected void setTexts() {
        if (!isAdded()) return;

        int languageIndex = BaseActivity2.getLanguageIndex();

        playStoreTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.setting_playstore));
        contactTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.setting_contact));
        aboutTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.setting_about));
        faqTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.setting_faq));
        termsTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.setting_terms));
        subscriptionTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.start_trial));
        myArticlesTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.setting_myarticles));
        myHighlightsTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.setting_myhighlight));
        advertLogTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.setting_advert_log));
        logoutTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.settings_logout_text));
        languageTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.fontChinese_title));
        purchasesTextView.setText(getString(R.string.setting_purchases));
        loginButton.setText(getString(R.string.button_login));
        audioDeleteTextView.setText(getString(R.string.audio_delete_settings_text));
        restoreSubscriptionTextView.setText(getString(R.string.restore_subscription_text));
        // Index 0 gives the cn toggle image; index 1 and any other value fall through to the en
        // image.
        switch (languageIndex) {
            case 0:
                translateToggle.setImageResource(R.drawable.toogle_cn_selector);
                break;

            case 1:
            default:
                translateToggle.setImageResource(R.drawable.toogle_en_selector);
                break;
        }

        // Labels are set first, then the header, so the header's text and visibility reflect the
        // current stored user state.
        updateUserInfo();
    }

    /**
     * Public wrapper around setTexts, so the attached check still applies.
     */
    public void refreshTexts() {
        setTexts();
    }

    /**
     * Loads the avatar, then switches the header between the logged-in view (name, avatar,
     * optional expiry) and the logged-out view. Finally it resizes the scroll view through
     * updateLayoutWeight. It reads only stored preferences, so it shows whatever the last login or
     * session refresh saved.
     */
    public void updateUserInfo() {
        loadProfilePicture();

        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            userNameTextView.setVisibility(View.VISIBLE);

            profileImageView.setVisibility(View.VISIBLE);

            loginButtonContainer.setVisibility(View.GONE);

            // Expiry text starts INVISIBLE, which keeps its space. It becomes visible below only
            // for a subscribed user who has a stored expiration_date.
            validUntilTextView.setVisibility(View.INVISIBLE);

            // The restore row is toggled here only on the Google billing flavor; other flavors
            // keep the visibility bindViews gave it.
            if (TEBApplication.getInstance().getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
                if (!AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                    restoreLine.setVisibility(View.VISIBLE);
                    restoreSubscriptionLayout.setVisibility(View.VISIBLE);
                } else {
                    restoreLine.setVisibility(View.GONE);
                    restoreSubscriptionLayout.setVisibility(View.GONE);
                }
            }
            // Name shown: for a user flagged isWechatUser, the stored nickname, or a generic label
            // when the nickname is empty. For any other user, the stored email.
            if (AppPreferences.getPreferences().getBoolean("isWechatUser", false)) {
                if (!TextUtils.isEmpty(AppPreferences.getService().getString("nickname"))) {
                    userNameTextView.setText(AppPreferences.getService().getString("nickname"));
                } else {
                    userNameTextView.setText(TEBApplication.getInstance().getResources().getString(R.string.wechat_user_text));
                }
            } else {
                userNameTextView.setText(AppPreferences.getService().getString("email"));
            }

            if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                // A subscribed user loses the subscribe row and its divider only when no
                // alipay_user_id is stored; if one is stored, the row stays.
                if (!AppPreferences.getService().contains("alipay_user_id")) {
                    subscriptionLayout.setVisibility(View.GONE);
                    subscriptionDivider.setVisibility(View.GONE);
                }
                if (AppPreferences.getPreferences().contains("expiration_date")) {
                    validUntilTextView.setVisibility(View.VISIBLE);
                    // The default of -1 is never formatted, because contains() has already
                    // confirmed the key exists.
                    validUntilTextView.setText(getString(R.string.valid_till_subscription, AppUtils.formatUnixDate(AppPreferences.getPreferences().getLong("expiration_date", -1L))));
                }

            } else {
                validUntilTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Logged out: the avatar leaves the layout and the name and expiry are hidden. The
            // login button container is made visible by logout, not here.
            profileImageView.setVisibility(View.GONE);

            userNameTextView.setVisibility(View.INVISIBLE);

            validUntilTextView.setVisibility(View.INVISIBLE);
        }
        // The weight depends on login state, so it is recomputed on every header update.
        updateLayoutWeight();
    }

    /**
     * onResume runs this each time the screen returns. Visibility comes before the header so that
     * updateUserInfo can hide the subscribe row again for a subscribed user after
     * updateSettingsVisibility has shown it.
     */
    public void refreshAll() {
        updateSettingsVisibility();
        updateUserInfo();

        // refreshSubscription calls isVisible and passes this fragment as the session listener, so
        // it runs only while the fragment is attached.
        if (isAdded()) {
            refreshSubscription();
        }
    }

    /**
     * A call builds and shows a dialog unless one is already showing. While it shows, later calls
     * do nothing, so the first message stays.
     */
    public void showProgress(String message) {
        // A dialog that exists but was dismissed is replaced by a new one, built on the context
        // saved in onAttach.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context, R.style.MyDialogTheme);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Dispatches on the clicked view's id. Most rows log a screen name to analytics and push a new
     * fragment through the host activity's showFragment; the remaining cases open dialogs, leave
     * the app for the store, or run logout and restore.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_tv_logout:
                logout();
                break;
            case R.id.settings_clb_translate:
                // Tells the host that fragments are not visible, then sets the toggle image for
                // the current language index; the index itself is not changed here.
                final BaseActivity baseActivity = (BaseActivity) getActivity();
                baseActivity.notifyFragmentsVisible(false);

                if (BaseActivity2.getLanguageIndex() == 0) {
                    translateToggle.setImageResource(R.drawable.toogle_cn_selector);

                } else {
                    translateToggle.setImageResource(R.drawable.toogle_en_selector);
                }
                break;
            case R.id.settings_iv_close:
                // The result goes to the target fragment first, then the activity handles back
                // navigation.
                finishWithResult();
                ((BaseActivity) getActivity()).handleBackNavigation();
                break;
            case R.id.settings_rl_faq:
                AnalyticsTracker.getInstance().trackArticleScreen(TEBApplication.getInstance().getApplicationContext(), "faq");

                Fragment webView = new WebPageFragment();
                Bundle data = new Bundle();
                // The URL is the stored FAQ base plus a language page; see getFaqUrl.
                data.putString("URL", getFaqUrl());
                data.putBoolean("webViewSetting", true);
                data.putBoolean("fromFAQFragment", true);
                webView.setArguments(data);
                ((BaseActivity) getActivity()).showFragment(webView, true, "WebViewFragment", true);

                break;
            case R.id.settings_rl_playstore:
                // Tries the store app's market URI first. If no activity can handle it, the
                // ActivityNotFoundException falls back to the web listing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.newsapp")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.newsapp")));
                }
                break;
            case R.id.settings_rl_contact:
                AnalyticsTracker.getInstance().trackArticleScreen(TEBApplication.getInstance().getApplicationContext(), "contact");

                ContactUsFragment contactUsFragment = new ContactUsFragment();
                ((BaseActivity) getActivity()).showFragment(contactUsFragment, true, "ContactUs", true);
                break;
            case R.id.settings_rl_about:
                // About Us Fragment.
                AnalyticsTracker.getInstance().trackArticleScreen(TEBApplication.getInstance().getApplicationContext(), "about");

                final AboutFragment aboutFragment = new AboutFragment();
                ((BaseActivity) getActivity()).showFragment(aboutFragment, true, "AboutUs", true);
                break;
            case R.id.settings_rl_fontChinese:
                AnalyticsTracker.getInstance().trackArticleScreen(TEBApplication.getInstance().getApplicationContext(), "language");
                AnalyticsTracker.getInstance().trackFontSizeOpen(TEBApplication.getInstance().getApplicationContext(), "settings.language", "settings");
                LanguageSettingFragment languageChangeFragment = new LanguageSettingFragment();
                ((BaseActivity) getActivity()).showFragment(languageChangeFragment, true, "languageChange", true);
                break;
            case R.id.settings_rl_audio_delete_layout:
                AnalyticsTracker.getInstance().trackArticleScreen(TEBApplication.getInstance().getApplicationContext(), "audio_deletion");
                //Audio delete Settings
                AudioDeleteSettingsFragment audioDeleteSettingsFragment = new AudioDeleteSettingsFragment();
                ((BaseActivity) getActivity()).showFragment(audioDeleteSettingsFragment, true, "audioDeleteFragment", true);
                break;
            case R.id.settings_rl_myarticles:
                Fragment myArticlesFragment = new MyArticlesParentFragment();
                Bundle bundle = new Bundle();
                // Requires this fragment to have arguments; getArguments() is dereferenced
                // directly to pass the freeIssue value on.
                bundle.putSerializable("freeIssue", getArguments().getSerializable("freeIssue"));
                myArticlesFragment.setArguments(bundle);
                ((BaseActivity) getActivity()).showFragment(myArticlesFragment, false, "MyArticle", true);

                break;
            case R.id.settings_rl_myhighlights:
                AnalyticsTracker.getInstance().trackArticleScreen(TEBApplication.getInstance().getApplicationContext(), "my_articles");
                // Stops the next onResume, which runs on returning from highlights, from resetting
                // the scroll position.
                skipScrollReset = true;
                Fragment highlightsFragment = new MyHighlightsFragment();
                Bundle highlightsArgs = new Bundle();
                highlightsArgs.putSerializable("freeIssue", getArguments().getSerializable("freeIssue"));
                highlightsFragment.setArguments(highlightsArgs);
                ((BaseActivity) getActivity()).showFragment(highlightsFragment, false, "MyArticle", true);


                break;
            case R.id.settings_rl_terms:
                AnalyticsTracker.getInstance().trackArticleScreen(TEBApplication.getInstance().getApplicationContext(), "terms");

                Fragment termsFragment = new WebPageFragment();
                Bundle termsArgs = new Bundle();
                // Language indexes 0, 1 and 2 each pick a terms page; any other index leaves the
                // URL argument unset.
                if (BaseActivity2.getLanguageIndex() == 0) {
                    termsArgs.putString("URL", "https://static.newsapp.example/html/terms_of_use_en_GB.html");
                } else if (BaseActivity2.getLanguageIndex() == 1) {
                    termsArgs.putString("URL", "https://static.newsapp.example/html/terms_of_use_zh_CN.html");
                } else if (BaseActivity2.getLanguageIndex() == 2) {
                    termsArgs.putString("URL", "https://static.newsapp.example/html/terms_of_use_zh_TW.html");
                }
                termsArgs.putBoolean("webViewSetting", true);
                termsArgs.putBoolean("fromFAQFragment", false);
                termsFragment.setArguments(termsArgs);
                ((BaseActivity) getActivity()).showFragment(termsFragment, true, "WebViewFragment", true);
                break;
            case R.id.settings_rl_subscription:
                ((BaseActivity2) getActivity()).showSubscriptionDialog(false, this);
                break;
            case R.id.settings_rl_restore_subscription_layout:
                // Clears any earlier add-subscription listener before a restore;
                // restoreSubscription sets this fragment again only when it actually submits a
                // purchase.
                TEBApplication.getInstance().getSubscriptionManager().setAddSubscriptionListener(null);
                restorePurchases();
                break;
            case R.id.login_button:
                // Shown through the child fragment manager, so onClose2 can later find this dialog
                // among getChildFragmentManager().getFragments() and dismiss it.
                LoginFragment loginFragment = LoginFragment.newArticleInstance(null, false);
                loginFragment.setParentFragment(this);
                loginFragment.setLoginCallback(this);
                loginFragment.show(getChildFragmentManager(), "LoginDialog");
                break;
        }
    }

    /**
     * Sends RESULT_OK only after logout or onClose2 has set sendResultOnClose in the TOC flow. In
     * that case a target fragment must have been set.
     */
    public void finishWithResult() {
        if (sendResultOnClose) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent(getActivity(), AdTocFragment.class));
        }
    }

    /**
     * The logout row and its line show when the user is logged in or subscribed. The subscription
     * row and its line are made visible unconditionally here, and updateUserInfo may hide the row
     * again afterwards.
     */
    public void updateSettingsVisibility() {
        if (AppPreferences.getPreferences().getBoolean("user_logged", false)|| AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
            logoutTextView.setVisibility(View.VISIBLE);
            logoutLine.setVisibility(View.VISIBLE);
        } else {
            logoutLine.setVisibility(View.GONE);
            logoutTextView.setVisibility(View.GONE);
        }
        subscriptionLayout.setVisibility(View.VISIBLE);
        subscriptionLine.setVisibility(View.VISIBLE);
    }

    /**
     * Login callback: walks the child fragments and dismisses any attached login, subscribe or
     * payment dialog. The exception is a SubscribeFragment shown to a user who is still not
     * subscribed, which gets refreshSubscriptionInfo instead of being dismissed.
     */
    @Override
    public void onClose2() {
        if (!isAdded()) return;

        // dismiss any login or subscription dialog still visible
        for (Fragment childFragment: getChildFragmentManager().getFragments()) {
            if ((childFragment instanceof LoginFragment || childFragment instanceof SubscribeFragment || childFragment instanceof ChinaPaymentDialog) && childFragment.isAdded()) {
                if (childFragment instanceof SubscribeFragment) {
                    if (!AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                        ((SubscribeFragment)childFragment).refreshSubscriptionInfo();
                    } else {
                        ((DialogFragment)childFragment).dismiss();
                    }
                } else {
                    ((DialogFragment)childFragment).dismiss();
                }
            }
        }
        // In the TOC flow, closing the screen will now report RESULT_OK through finishWithResult.
        if (tocScreenFlow) {
            sendResultOnClose = true;
        }
    }

    /**
     * Three cases. With no subscription config yet, it sets restoreAfterConfigLoad, shows progress
     * and downloads the config when the network is up. With config loaded and the user not
     * subscribed, it registers as billing listener and queries purchases. Otherwise it shows an
     * already-linked toast. Without network, the first two cases show a connection toast instead.
     */
    private void restorePurchases() {
        if (TEBApplication.getInstance().getSubscriptionConfig() == null) {
            if (NetworkBootReceiver.isNetworkAvailable()) {
                restoreAfterConfigLoad = true;
                showProgress(TEBApplication.getInstance().getString(R.string.restoring_subscription_loading));
                // Runs on the application's thread pool with the stored paywall config origin,
                // using "?" when none is stored.
                new NetworkSyncTask(this).executeOnExecutor(TEBApplication.getInstance().getThreadPool(), AppPreferences.getPreferences().getString(AppPreferences.paywallConfigOriginKey, "?"));
            } else {
                AppUtils.showToast(TEBApplication.getInstance().getString(R.string.network_connection_issue), true);
            }
        } else if (!AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
            if (NetworkBootReceiver.isNetworkAvailable()) {
                // With no billing data source, nothing happens here and no toast is shown.
                if (TEBApplication.getInstance().getBillingDataSource() != null) {
                    TEBApplication.getInstance().getBillingDataSource().setBillingListener(this);
                    TEBApplication.getInstance().getBillingDataSource().queryPurchases();
                }
            } else {
                AppUtils.showToast(TEBApplication.getInstance().getString(R.string.network_connection_issue), true);
            }
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getString(R.string.restoring_subscription_mesage_product_already_linked), true);
        }
    }

    /**
     * Picks the purchase list from the stored billing_cycle_temporary value and submits its first
     * purchase with the saved client id and auth token. Example: a stored "12" parses to 12 and
     * selects purchases of the annual product id. Each path that does not submit ends in a toast.
     */
    private void restoreSubscription() {
        if (NetworkBootReceiver.isNetworkAvailable()) {
            if (!AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                List<Purchase> connectedPurchasesList;
                int billingCycle = -1;
                connectedPurchasesList = null;
                // Cycle 3 looks up the monthly product and 12 the annual one. Any other value, a
                // missing or empty key, or no data source leaves the list null.
                if (AppPreferences.getPreferences().contains("billing_cycle_temporary") && (!TextUtils.isEmpty(AppPreferences.getPreferences().getString("billing_cycle_temporary", "")))) {
                    billingCycle = Integer.parseInt(AppPreferences.getPreferences().getString("billing_cycle_temporary", ""));
                    if (TEBApplication.getInstance().getBillingDataSource() != null) {
                        if (billingCycle == 3) {
                            connectedPurchasesList = TEBApplication.getInstance().getBillingDataSource().getPurchases(new String[]{TEBApplication.getInstance().getProductIdForPeriod("monthly")}, "");
                        }
                        if (billingCycle == 12) {
                            connectedPurchasesList = TEBApplication.getInstance().getBillingDataSource().getPurchases(new String[]{TEBApplication.getInstance().getProductIdForPeriod("annual")}, "");
                        }
                    }
                }

                // Only a null list leads to the not-purchased toast; otherwise the first element
                // is sent.
                if (connectedPurchasesList != null) {
                    if (!TextUtils.isEmpty(AppPreferences.getService().getString("client_id")) &&
                            !TextUtils.isEmpty(AppPreferences.getService().getString("auth_token"))) {
                        showProgress(TEBApplication.getInstance().getString(R.string.restoring_subscription_loading));
                        // Registered before the request, so the server reply can reach
                        // onSubscriptionAdded or onSubscriptionFailed here.
                        TEBApplication.getInstance().getSubscriptionManager().setAddSubscriptionListener(this);
                        TEBApplication.getInstance().getSubscriptionManager();
                        SubscriptionManager.addSubscription(AppPreferences.getService().getString("client_id"), AppPreferences.getService().getString("auth_token"), connectedPurchasesList.get(0), false);
                    } else {
                        AppUtils.showToast(TEBApplication.getInstance().getString(R.string.restoring_subscription_mesage_token_invalid), true);
                    }
                } else {
                    AppUtils.showToast(TEBApplication.getInstance().getString(R.string.restoring_subscription_mesage_product_not_purchased), true);
                }
            } else {
                AppUtils.showToast(TEBApplication.getInstance().getString(R.string.restoring_subscription_mesage_product_already_linked), true);
            }
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getString(R.string.network_connection_issue), true);
        }
    }

    /**
     * Closes the progress dialog, detaches this listener and toasts the reply's message field. A
     * reply without that field only prints the JSONException's stack trace and shows no toast.
     */
    @Override
    public void onSubscriptionFailed(JSONObject object) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        TEBApplication.getInstance().getSubscriptionManager().setAddSubscriptionListener(null);
        try {
            AppUtils.showToast(object.getString("message"), true);
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Goes straight to restoreSubscription, which reads purchases from the billing data source and
     * decides whether anything can be linked.
     */
    @Override
    public void onSubscriptionChanged() {
        restoreSubscription();
    }

    /**
     * Serves two cases. With restoreAfterConfigLoad set, it clears the flag and reruns
     * restorePurchases, now that the config has loaded; the progress dialog stays open, and
     * showProgress will not stack a second one. Otherwise it closes the dialog, hides the
     * subscribe and restore rows and toasts success. Neither parameter is read.
     */
    @Override
    public void onSubscriptionAdded(boolean subscribed, boolean update) {
        if (restoreAfterConfigLoad) {
            restoreAfterConfigLoad = false;
            restorePurchases();
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            subscriptionLayout.setVisibility(View.GONE);
            subscriptionDivider.setVisibility(View.GONE);
            restoreLine.setVisibility(View.GONE);
            restoreSubscriptionLayout.setVisibility(View.GONE);
            AppUtils.showToast(TEBApplication.getInstance().getString(R.string.restoring_subscription_mesage_product_linked_successfully), true);
        }

        // Detached in both branches; restoreSubscription registers it again if it submits a
        // purchase.
        TEBApplication.getInstance().getSubscriptionManager().setAddSubscriptionListener(null);

    }

    /**
     * Only closes the dialog that refreshSubscription opened; the header keeps its previous stored
     * values.
     */
    @Override
    public void onSessionRefreshFailed() {
        if (isAdded()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Redraws the header from the newly stored values, then closes the progress dialog.
     */
    @Override
    public void onSessionRefreshed() {
        if (isAdded()) {
            updateUserInfo();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void onContentChanged() {
        ((BaseActivity) getActivity()).notifyFragmentsVisible(false);
    }

    /**
     * Uses imageUrlWechat whenever the key exists, even if its value is empty; loadProfileImage
     * then loads the placeholder. Without the key, the placeholder is rounded directly, which
     * requires that resource to decode to a BitmapDrawable.
     */
    private void loadProfilePicture() {
        if (AppPreferences.getPreferences().contains("imageUrlWechat")) {
            loadProfileImage(AppPreferences.getPreferences().getString("imageUrlWechat", null));
        } else {
            setCircularProfileImage((BitmapDrawable) TEBApplication.getInstance().getResources().getDrawable(R.drawable.avatar_placeholder));
        }
    }

    /**
     * Picasso fits the image to the view. On success the loaded drawable is rounded. On error a
     * second load of the stored imageUrlWechat runs with the placeholder as its fallback and no
     * rounding.
     */
    private void loadProfileImage(String url) {
        if (TextUtils.isEmpty(url)) {
            Picasso.get().load(R.drawable.avatar_placeholder).error(R.drawable.avatar_placeholder).fit().into(profileImageView);
        } else {
            Picasso.get().load(url).error(R.drawable.avatar_placeholder).fit().into(profileImageView, new Callback() {
                @Override
                public void onError(Exception ignore) {
                    Picasso.get().load(AppPreferences.getPreferences().getString("imageUrlWechat", null)).error(R.drawable.avatar_placeholder).fit().into(profileImageView);
                }

                @Override
                public void onSuccess() {
                    setCircularProfileImage((BitmapDrawable) profileImageView.getDrawable());
                }
            });
        }
    }

    /**
     * Radius is half the drawable's smaller side, so a square image becomes a circle. For a 120 by
     * 80 drawable, min(120, 80) / 2.0 gives a radius of 40.
     */
    private void setCircularProfileImage(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        RoundedBitmapDrawable roundBitmap = RoundedBitmapDrawableFactory.create(TEBApplication.getInstance().getResources(), bitmap);
        roundBitmap.setAntiAlias(true);
        roundBitmap.setCornerRadius(Math.min(roundBitmap.getMinimumWidth(), roundBitmap.getMinimumHeight()) / 2.0f);
        profileImageView.setImageDrawable(roundBitmap);
    }

    /**
     * Height 0 plus a weight makes the scroll view's share of its LinearLayout parent come from
     * the weight alone: 3.2 when logged in, 2.7 otherwise.
     */
    private void updateLayoutWeight() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            layoutParams.weight = 3.2f;
        } else {
            layoutParams.weight = 2.7f;
        }
        scrollView.setLayoutParams(layoutParams);
    }

    /**
     * Checks for any new subscription.
     */
    private void checkPendingSubscription() {
        // When the application's connection state is 1, it is reset to -1 before the dialog opens,
        // so a later bindViews does not open it again.
        if (TEBApplication.getInstance().getConnectionState() == 1) {
            TEBApplication.getInstance().setConnectionState(-1);
            ((BaseActivity2) getActivity()).showSubscriptionDialog(false, this);
        }
    }

    /**
     * Gets the FAQ url based on the selected language.
     */
    private String getFaqUrl() {
        // Appends a language page to the stored FAQ_URL base: index 1 adds the zh_CN page, 2 the
        // zh_TW page, 0 the en_GB page. An empty base is returned empty, and any other index
        // returns the bare base.
        String faqUrl = AppPreferences.getPreferences().getString("FAQ_URL", "");
        if (!TextUtils.isEmpty(faqUrl)) {
            switch (BaseActivity2.getLanguageIndex()) {
                case 1:
                    faqUrl = faqUrl + "/faq_zh_CN.html";
                    break;
                case 2:
                    faqUrl = faqUrl + "/faq_zh_TW.html";
                    break;
                case 0:
                    faqUrl = faqUrl + "/faq_en_GB.html";
                    break;
            }
        }
        return faqUrl;
    }

    /**
     * Reads the TOC-flow flag before bindViews runs and logs the main screen once per view
     * creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_settings, container, false);
        if (getArguments() != null) {
            tocScreenFlow = getArguments().getBoolean("isTOCscreenFlow");
        }
        AnalyticsTracker.getInstance().trackArticleScreen(TEBApplication.getInstance().getApplicationContext(), "main");

        bindViews(v);
        return v;
    }

    /**
     * Looks up each view, registers the listeners and applies flavor-specific visibility. It then
     * sets texts and may open a pending subscription dialog, both of which need the views found
     * above.
     */
    private void bindViews(View v) {

        playStoreTextView = v.findViewById(R.id.settings_tv_playstore);
        contactTextView = v.findViewById(R.id.settings_tv_contact);
        aboutTextView = v.findViewById(R.id.settings_tv_about);
        faqTextView = v.findViewById(R.id.settings_tv_faq);
        termsTextView = v.findViewById(R.id.settings_tv_terms);
        languageTextView = v.findViewById(R.id.settings_tv_fontChinese);
        translateToggle = v.findViewById(R.id.settings_clb_translate);
        closeButton = v.findViewById(R.id.settings_iv_close);
        advertLogTextView = v.findViewById(R.id.settings_tv_advertslog);
        subscriptionTextView = v.findViewById(R.id.settings_tv_subscription);
        myArticlesTextView = v.findViewById(R.id.settings_tv_myarticles);
        myHighlightsTextView = v.findViewById(R.id.settings_tv_myhighlights);
        logoutTextView = v.findViewById(R.id.settings_tv_logout);
        purchasesTextView = v.findViewById(R.id.settings_tv_purchases);
        playStoreLine = v.findViewById(R.id.settings_line_playstore);
        restoreLine = v.findViewById(R.id.settings_line_restore);
        userNameTextView = v.findViewById(R.id.user_name_textview);
        validUntilTextView = v.findViewById(R.id.valid_until_subscription_textview);
        loginButtonContainer = v.findViewById(R.id.parent_layout_login_button);
        loginButton = v.findViewById(R.id.login_button);
        scrollView = v.findViewById(R.id.scrollView);
        scrollParent = v.findViewById(R.id.scrollview_parent);
        profileImageView = v.findViewById(R.id.profile_pic_imagview);
        logoutLine = v.findViewById(R.id.logout_view);
        audioDeleteLayout = v.findViewById(R.id.settings_rl_audio_delete_layout);
        audioDeleteTextView = v.findViewById(R.id.settings_tv_audio_delete);
        restoreSubscriptionTextView = v.findViewById(R.id.settings_tv_restore_subscription);
        restoreSubscriptionLayout = v.findViewById(R.id.settings_rl_restore_subscription_layout);

        playStoreLayout = v.findViewById(R.id.settings_rl_playstore);
        contactLayout = v.findViewById(R.id.settings_rl_contact);
        aboutLayout = v.findViewById(R.id.settings_rl_about);
        faqLayout = v.findViewById(R.id.settings_rl_faq);
        termsLayout = v.findViewById(R.id.settings_rl_terms);
        languageLayout = v.findViewById(R.id.settings_rl_fontChinese);
        advertLogLayout = v.findViewById(R.id.settings_rl_advertslog);
        subscriptionLayout = v.findViewById(R.id.settings_rl_subscription);
        myArticlesLayout = v.findViewById(R.id.settings_rl_myarticles);
        myHighlightsLayout = v.findViewById(R.id.settings_rl_myhighlights);
        purchasesLayout = v.findViewById(R.id.settings_rl_purchases);
        subscriptionLine = v.findViewById(R.id.settings_lineview_subscription);
        subscriptionDivider = v.findViewById(R.id.settings_lineview_subscription_view);

        playStoreLayout.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);
        termsLayout.setOnClickListener(this);
        translateToggle.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        advertLogLayout.setOnClickListener(this);
        subscriptionLayout.setOnClickListener(this);
        myArticlesLayout.setOnClickListener(this);
        myHighlightsLayout.setOnClickListener(this);
        logoutTextView.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        purchasesLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        audioDeleteLayout.setOnClickListener(this);
        scrollView.setScrollViewListener(this);
        restoreSubscriptionLayout.setOnClickListener(this);

        // The ALIPAY_FLAVOR build hides the store and restore rows. Other flavors show restore
        // only for a logged-in, unsubscribed user and otherwise leave it as the layout inflated
        // it.
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.ALIPAY_FLAVOR)) {
            playStoreLayout.setVisibility(View.GONE);
            playStoreLine.setVisibility(View.GONE);
            restoreLine.setVisibility(View.GONE);
            restoreSubscriptionLayout.setVisibility(View.GONE);
        } else {
            if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
                if (!AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                    restoreLine.setVisibility(View.VISIBLE);
                    restoreSubscriptionLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // Must follow the lookups above, because setTexts and updateUserInfo write to nearly every
        // bound view.
        setTexts();
        ((BaseActivity2)getActivity()).initWxApi();
        //Checks If There Are Any Subscriptions Pending.
        if (!AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
            // Only an unsubscribed user is offered a pending subscription.
            checkPendingSubscription();
        }
    }

   /**
    * Marks the scroll as user-driven and settled, then hides the audio fragment.
    */
   @Override
    public void onScrollSettled(int id) {
        userScrolled = true;
        scrollSettled = true;
        ((BaseActivity) getActivity()).hideAudioFragment();
    }

    /**
     * Posted to the scroll view so it runs after the current layout pass. It clears userScrolled
     * and scrolls to y 10, then hides the audio fragment only if no scroll callback triggered by
     * that scrollTo has set userScrolled in the meantime.
     */
    private void resetScroll() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                userScrolled = false;
                scrollView.scrollTo(0, 10);
                if (!userScrolled) {
                    ((BaseActivity) getActivity()).hideAudioFragment();
                }
            }
        });
    }

    /**
     * Only while the page state is 1: marks user scrolling, clears the settled flag and shows the
     * audio fragment on every scroll event.
     */
    @Override
    public void onScrolled(View t, int x, int y, int dx, int dy) {
        if (((BaseActivity) getActivity()).getPageState() == 1) {
            if (!userScrolled) {
                userScrolled = true;
            }
            if (scrollSettled) {
                scrollSettled = false;
            }
            ((BaseActivity) getActivity()).showAudioFragment();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Unregisters the API that bindViews and logout initialise. This runs before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        ((BaseActivity2)getActivity()).unregisterWxApi();
        super.onDestroy();
    }

    /**
     * this method  calls the api to refresh the user info.
     * only if user is logged in and has a valid subscription
     */
    private void refreshSubscription() {
        // Requires both the subscribed flag and a stored expiration_date. The dialog appears only
        // when the fragment is visible, but the request is sent either way, and onSessionRefreshed
        // or onSessionRefreshFailed closes it.
        if (AppPreferences.getPreferences().getBoolean("user_subscribed", false) && AppPreferences.getPreferences().contains("expiration_date")) {
            if (isVisible()) {
                showProgress(TEBApplication.getInstance().getResources().getString(R.string.subscription_data_updating_loading_text));
            }
            TEBApplication.getInstance().getSubscriptionManager();
            SubscriptionManager.fetchSubscriptionStatus(AppPreferences.getService().getString("client_id"), AppPreferences.getService().getString("auth_token"), AppPreferences.getService().getString("refresh_token"), false, false, this);
        }
    }


    /**
     * Refreshes everything on each resume. It then resets the scroll when the page state is 1,
     * unless the highlights row set skipScrollReset, which is cleared here for next time.
     */
    @Override
    public void onResume() {
        Timber.i("onResume Settings Frag");
        super.onResume();
        refreshAll();
        if (!skipScrollReset) {
            if (((BaseActivity) getActivity()).getPageState() == 1) {
                resetScroll();
            }
        } else {
            skipScrollReset = false;
        }
    }

    public void onStatusChanged(int status) {
    }

    /**
     * Left empty, like the other empty callbacks that follow; these events are received but cause
     * no change on this screen.
     */
    @Override
    public void onBottomReached() {
    }

    @Override
    public void onDismiss2() {
    }

    @Override
    public void onItemSelected(View view) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onBack2() {
    }

    /**
     * Lets the host update its subscription dialog each time this screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((BaseActivity2)getActivity()).updateSubscriptionDialog();
    }

    @Override
    public void onPurchased(Object o) {

    }

    @Override
    public void onItemHighlight(View view) {
    }

    @Override
    public void onFinish2() {
    }

    public void onResult(String first, String second) {
    }

    /**
     * Clears the session in the host, then sets the header views directly rather than through
     * updateUserInfo. The avatar and name are hidden, the login button and divider shown, the
     * restore row hidden and the weight recomputed. In the TOC flow it also sets
     * sendResultOnClose, so closing reports RESULT_OK.
     */
    public void logout() {
        ((BaseActivity2)getActivity()).clearUserSession();
        if (((BaseActivity) getActivity()).getPageState() == 1) {
            resetScroll();
        }
        AnalyticsTracker.getInstance().trackLogoutSuccess(TEBApplication.getInstance().getApplicationContext(), "logout");
        // Runs after clearUserSession, so the logout row follows the login and subscription flags
        // as that call left them.
        updateSettingsVisibility();
        ((BaseActivity2)getActivity()).initWxApi();
        profileImageView.setVisibility(View.GONE);
        userNameTextView.setVisibility(View.INVISIBLE);
        validUntilTextView.setVisibility(View.INVISIBLE);
        subscriptionDivider.setVisibility(View.VISIBLE);
        loginButtonContainer.setVisibility(View.VISIBLE);
        restoreLine.setVisibility(View.GONE);
        restoreSubscriptionLayout.setVisibility(View.GONE);
        if (tocScreenFlow) {
            sendResultOnClose = true;
        }
        // Recomputed last, from the user_logged flag as it stands after the session was cleared.
        updateLayoutWeight();

    }

}
