/*
 * Provides the shared behaviour of the subscription dialogs: it shows monthly and annual
 * subscription buttons with prices and routes a click either into the billing data source's
 * purchase flow (Google flavor) or into a China payment dialog that leads to an Alipay
 * subscription task. Results come back through the many listener interfaces and end in analytics
 * calls, preference updates and refresh calls on the host fragment or activity. State is shared
 * through fields such as context (set in onAttach), parentFragment (set by setParentFragment),
 * selectedPlan and the cached prices, and through the "billing_cycle_temporary" preference.
 * startChinaPayment writes that preference, and the success and failure handlers read it back,
 * treating "3" as monthly and "12" as annual. Subclasses must bind the view fields and set
 * chinaFlavor before setupClickListeners, updateViews or updateButtonVisibility run, and
 * setParentFragment must be called before any flow that shows a child dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import java.util.List;

import api.SubscriptionManager;
import app.analytics.AnalyticsTracker;
import app.analytics.UserPropertiesTracker;
import app.article.ArticleFragment;
import app.article.AdTocFragment;
import app.article.MyArticlesFragment;
import app.article.SettingsFragment;
import app.article.VoucherCodeFragment;
import app.base.BaseActivity2;
import app.tasks.PricingTask;
import app.tasks.SubscriptionTask;
import billing.BillingListener;
import billing.ProductInfoParser;
import app.config.SubscriptionConfig;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Abstract base for the subscription dialogs; it registers itself as the callback for login,
 * registration, pricing, Alipay subscription, server verification, China payment, voucher and
 * billing events, so any of those components may call back into it while it is alive. onDestroy
 * detaches it from the billing data source, but the other registrations are cleared only in the
 * specific paths that do so.
 */
public abstract class BaseSubscriptionDialog extends DialogFragment implements LoginFragment.LoginCallback,
        RegistrationDialog.RegistrationListener,
        PricingTask.PricingListener,
        SubscriptionTask.Listener,
        SubscriptionManager.AddSubscriptionListener,
        ChinaPaymentDialog.PaymentListener,
        VoucherCodeFragment.VoucherCallback,
        BillingListener {

    /**
     * Prefix for the Log.e tags below; each call adds its own suffix, such as "Purchase" or
     * "Price", so the full tag differs per call site.
     */
    private static final String logTag = "GBRERROR"+BaseSubscriptionDialog.class.getSimpleName();
    /**
     * Set in onAttach and cast to BaseActivity2 or BaseActivity throughout, so the host activity
     * has to be both types or those casts throw ClassCastException.
     */
    Context context;
    /**
     * The view fields below are not assigned anywhere in this class except the two progress bars
     * in bindLoadingBars; a subclass has to fill them in before the methods here touch them,
     * otherwise those methods throw NullPointerException.
     */
    protected TextView startTrialText;
    protected TextView titleText;
    protected TextView descriptionText;
    protected TextView voucherButton;
    protected ImageView logoImage;
    protected CustomButton cancelButton;
    protected CustomButton monthlyButton;
    protected CustomButton annualButton;
    protected CustomButton loginButton;
    protected CustomButton alipayButton;
    protected Button logoutButton;
    protected ImageView toggleImage;
    protected ContentLoadingProgressBar monthlyProgressBar;
    protected ContentLoadingProgressBar annualProgressBar;
    protected RelativeLayout quarterlyLayout;
    protected RelativeLayout yearlyLayout;

    /**
     * Set together with parentFragment in setParentFragment; returnToPrevious calls it without a
     * null check.
     */
    protected NavigationListener navigationListener;
    /**
     * Host fragment: child dialogs (login, registration, China payment, error) are shown in its
     * child fragment manager, and its concrete type decides which refresh call
     * onSubscriptionChanged makes.
     */
    private Fragment parentFragment;
    /**
     * Created fresh for each startPriceQuery call; onPricingLoaded clears its listener, so a
     * finished task no longer holds this dialog.
     */
    private PricingTask priceTask;
    /**
     * Holds the running Alipay subscription task; both onSubscriptionSucceeded and
     * onSubscriptionFailed reset it to null.
     */
    private SubscriptionTask alipayTask = null;

    /**
     * Registration dialog opened by openRegisterDialog; setAlipayUrlOpener checks it before
     * chinaPaymentDialog, so while it is non-null it takes priority over the China payment dialog.
     */
    protected RegistrationDialog paymentDialog;
    private LoginFragment loginDialog;
    /**
     * Not the article being read: setupClickListeners overwrites it with a subscription config key
     * constant, and openRegisterDialog passes it on as "subsConfigType".
     */
    protected String articleId;

    /**
     * Plan chosen by the last button click; onSubscriptionFailed calls equals on it, so a click
     * must have set it before an Alipay failure arrives.
     */
    private String selectedPlan;
    /**
     * Toggled together with progressBar by showLoading.
     */
    protected RelativeLayout contentLayout;
    protected ProgressBar progressBar;


    /**
     * Captured once in onCreate; every text lookup below requires both primary and secondary plans
     * to be non-null and otherwise falls back to string resources.
     */
    protected SubscriptionConfig subscriptionConfig;

    /**
     * Price strings and currency used on the non-Google path; setPrices fills them, and the China
     * payment and registration dialogs receive them.
     */
    private String monthlyPrice;
    private String annualPrice;
    private String currency;

    /**
     * Loading rows shown next to the progress bars; updateLaunchPeriodViews shows them and
     * hideLoadingViews hides them again.
     */
    protected LinearLayout monthlyLoadingLayout;
    protected LinearLayout annualLoadingLayout;
    /**
     * Created by startChinaPayment and released by dismissPaymentDialog; onPaymentRequested,
     * onLanguageToggled and setAlipayUrlOpener use it while a China payment is in progress.
     */
    private ChinaPaymentDialog chinaPaymentDialog;
    /**
     * Last purchase object handed to verifyPurchase.
     */
    private Object purchaseData;

    /**
     * Subclass hook that clears any half-finished purchase state; called from
     * refreshSubscriptionState, onCancel and the logout button.
     */
    abstract void resetPurchaseState();

    /**
     * When the callback source is dismissed, the whole dialog state is rebuilt through
     * refreshSubscriptionState.
     */
    @Override
    public void onDismiss2() {
        refreshSubscriptionState();
    }

    /**
     * Closing takes no action here; the dialog keeps its current state.
     */
    @Override
    public void onClose2() {

    }

    /**
     * Not set in this class; when true, texts come from the primary plans and the China config key
     * is used, otherwise from the secondary plans and the default key.
     */
    protected boolean chinaFlavor;

    /**
     * Final step after a successful purchase: detaches the subscription manager listener so later
     * results do not reach this dialog, shows the activity's success dialog, notifies the
     * activity's fragments and dismisses. The AdTocFragment and MyArticlesFragment checks test
     * parentFragment rather than the loop variable, so their calls repeat once for each fragment
     * in the list that reaches them.
     */
    private void refreshFragmentsAndDismiss(boolean homeFragment, boolean subsFragment) {
        TEBApplication.getInstance().getSubscriptionManager().setAddSubscriptionListener(null);
        ((BaseActivity2) context).showBillingSuccessDialog(3);
        for (Fragment fragment : ((BaseActivity) context).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).updateUserInfo();
            } else if (fragment instanceof ArticleFragment) {
                ((ArticleFragment) fragment).onSubscriptionResult(homeFragment, subsFragment);
            } else if(parentFragment instanceof AdTocFragment){
                ((AdTocFragment) parentFragment).refreshAdPage(true);
                ((AdTocFragment) parentFragment).dismissDialogFragments();
            }
            if(parentFragment instanceof MyArticlesFragment){
                ((MyArticlesFragment) parentFragment).refreshList();
            }

        }
        // Dismissing comes last so the fragment refreshes above run while this dialog is still
        // attached.
        BaseSubscriptionDialog.this.dismiss();
    }

    /**
     * Back-navigation callback for the host; the dialog's back press uses it when the parent is an
     * ArticleFragment.
     */
    public interface NavigationListener {
        void onBackRequested();
    }


    /**
     * Starts the purchase for the given SKU details through the activity, then immediately asks
     * the billing data source for purchases of that SKU. If any exist, the first is logged as a
     * "google-pay" success with its order id and the SKU's price and currency. In every case it
     * then refreshes the fragments and dismisses.
     */
    private void purchaseMonthly(boolean homeFragment, boolean subsFragment, SkuDetails skuDetails) {
        ((BaseActivity2) context).startPurchase(skuDetails);
        List<Purchase> purchases = TEBApplication.getInstance().getBillingDataSource().getPurchases(new String[]{skuDetails.getSku()}, "");
        if (purchases != null && purchases.size() > 0) {
            Purchase purchase = purchases.get(0);
            AnalyticsTracker.getInstance().trackTransactionSuccess(TEBApplication.getInstance().getApplicationContext(), skuDetails, purchase.getOrderId(), "google-pay", skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getPriceCurrencyCode());
        }
        refreshFragmentsAndDismiss(homeFragment, subsFragment);
    }

    /**
     * Same steps as purchaseMonthly; the only difference is that the caller passes the annual
     * SkuDetails.
     */
    private void purchaseAnnual(boolean homeFragment, boolean subsFragment, SkuDetails skuDetails) {
        ((BaseActivity2) context).startPurchase(skuDetails);
        List<Purchase> purchases = TEBApplication.getInstance().getBillingDataSource().getPurchases(new String[]{skuDetails.getSku()}, "");
        if (purchases != null && purchases.size() > 0) {
            Purchase purchase = purchases.get(0);
            AnalyticsTracker.getInstance().trackTransactionSuccess(TEBApplication.getInstance().getApplicationContext(), skuDetails, purchase.getOrderId(), "google-pay", skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getPriceCurrencyCode());
        }
        refreshFragmentsAndDismiss(homeFragment, subsFragment);
    }

    /**
     * Called by the China payment dialog. The monthly or annual price becomes the activity's cache
     * key, and any billing_period other than "monthly" counts as annual.
     */
    @Override
    public void onPaymentRequested(String sub_type, String billing_period, String email, String auth_token, int cycle, String articleID) {

        if (billing_period.equals("monthly")){
            ((BaseActivity2) context).setCacheKey(monthlyPrice);

        }else{
            ((BaseActivity2) context).setCacheKey(annualPrice);

        }
        ((BaseActivity2) context).setProductSku(currency);


        // "directly" is the flow type the button handlers pass for logged-in users; in that flow
        // only the "alipay_payment" sub type does anything here, showing loading and starting the
        // Alipay task.
        if (email.equals("directly")){

            if (sub_type.equals("alipay_payment")) {

                chinaPaymentDialog.showLoading();
                startAlipayTask(email,auth_token, cycle);

            }

        } else {


            // For users who are not logged in, the China dialog is closed first and the
            // registration dialog then carries the chosen period, price and payment sub type
            // forward.
            dismissPaymentDialog();

            String price ="";
            if (billing_period.equals("monthly")){
                price = this.monthlyPrice;
                openRegisterDialog("monthly",articleID,price,currency,false,this.articleId,sub_type);
            }else{
                price = this.annualPrice;
                openRegisterDialog("annual",articleID,price,currency,false,this.articleId,sub_type);
            }

        }
    }

    /**
     * Called by the subscription manager after verifyPurchase succeeds. When subsFragment is true,
     * the stored cycle picks the primary plan's SKU: "3" gives monthly and "12" gives annual. The
     * purchase runs once the SkuDetails LiveData emits, and the observer stays registered for this
     * dialog's lifecycle, so each later emission runs the purchase again. When the preference is
     * missing, empty or holds another number, only the loading view is hidden and the dialog stays
     * open.
     */
    @Override
    public void onSubscriptionAdded(boolean homeFragment, boolean subsFragment) {

        Timber.d("Finishing process Google payment in Subscription Dialog");

        showLoading(false);
        if(subsFragment){
            if(AppPreferences.getPreferences().contains("billing_cycle_temporary")&&!TextUtils.isEmpty(AppPreferences.getPreferences().getString("billing_cycle_temporary",""))){
                // Integer.parseInt throws NumberFormatException if the stored value is not a plain
                // decimal number such as "3" or "12".
                int cycle = Integer.parseInt(AppPreferences.getPreferences().getString("billing_cycle_temporary",""));
                if(TEBApplication.getInstance().getBillingDataSource()!=null){
                    if(cycle==3){
                        LiveData<SkuDetails> skuDetailsLiveData = TEBApplication.getInstance().getBillingDataSource().getSkuDetails(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getMonthlySku());
                        if(skuDetailsLiveData!=null){
                            skuDetailsLiveData.observe(this, skuDetails -> {
                                BaseSubscriptionDialog.this.purchaseMonthly(homeFragment, subsFragment, skuDetails);
                            });
                        }

                    }
                    if (cycle==12){
                        LiveData<SkuDetails> skuDetailsLiveData = TEBApplication.getInstance().getBillingDataSource().getSkuDetails(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getAnnualSku());
                        if(skuDetailsLiveData!=null){
                            skuDetailsLiveData.observe(this, skuDetails -> {
                                BaseSubscriptionDialog.this.purchaseAnnual(homeFragment, subsFragment, skuDetails);
                            });
                        }

                    }
                }
            }



        }else {
            // When subsFragment is false, no Google purchase follows, so the dialog refreshes the
            // fragments and closes at once.
            refreshFragmentsAndDismiss(homeFragment, subsFragment);

        }

    }

    /**
     * Wires every button. articleID is kept for analytics and passed to child dialogs, while the
     * articleId field is replaced by a config key. The view fields must already be bound when this
     * runs.
     */
    protected void setupClickListeners(String articleID) {

        if (chinaFlavor) {
            this.articleId = TEBApplication.SUBS_CONFIG_CHINA;
        } else {
            this.articleId = TEBApplication.SUBS_CONFIG_DEFAULT;
        }

        // The voucher dialog is shown in the activity's fragment manager, not the parent's, and
        // reports back to this dialog through VoucherCallback.
        this.voucherButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VoucherCodeFragment voucherCodeFragment = VoucherCodeFragment.newInstance();
                voucherCodeFragment.setListener(BaseSubscriptionDialog.this);
                voucherCodeFragment.show(((BaseActivity2) context).getSupportFragmentManager(), "VoucherFragment");

            }

        });

        // Logs the subscribe click first and then branches on login state and flavor. On the
        // Google flavor the analytics waits for the primary monthly SKU details to emit; on other
        // flavors it builds a product from monthlyPrice right away.
        this.monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseSubscriptionDialog.this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {
                    if(TEBApplication.getInstance().getBillingDataSource()!=null){
                        LiveData<SkuDetails> skuDetailsLiveData = TEBApplication.getInstance().getBillingDataSource().getSkuDetails(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getMonthlySku());
                        if(skuDetailsLiveData!=null){
                            skuDetailsLiveData.observe(BaseSubscriptionDialog.this, this::logSubscribeClick);
                        }

                    }

                } else {
                    AnalyticsTracker.getInstance().trackSubscribeClick(TEBApplication.getInstance().getApplicationContext(), TEBApplication.getInstance().getPriceCalculator().createMonthlyProduct("monthly", TEBApplication.getInstance().getProductIdForPeriod("monthly"), monthlyPrice));

                }

                // Logged-in Google users go straight to the billing flow, launched with the
                // secondary plans' monthly SKU. Logged-in China users open the China payment
                // dialog in "directly" mode with cycle 3.
                if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {

                    if (BaseSubscriptionDialog.this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {

                        if (TEBApplication.getInstance().getBillingDataSource() != null) {
                            // The account id and billing listener are set before
                            // launchBillingFlow, so onPurchased and onConsumeError for this flow
                            // come back to this dialog.
                            selectedPlan = TEBApplication.getInstance().getBillingDataSource().monthlyPlan;
                            TEBApplication.getInstance().getBillingDataSource().setAccountId(AppPreferences.getService().getString("email"));
                            TEBApplication.getInstance().getBillingDataSource().setBillingListener(BaseSubscriptionDialog.this);
                            ((BaseActivity2) context).setBillingCycle(selectedPlan);
                            TEBApplication.getInstance().getBillingDataSource().launchBillingFlow(BaseSubscriptionDialog.this.getActivity(), TEBApplication.getInstance().getSubscriptionConfig().getSecondaryPlans().getMonthlySku());
                        }

                    } else {
                        selectedPlan = "monthly";
                        // Dropping the registration dialog reference means a later Alipay result
                        // is handled through the China payment dialog branch of
                        // setAlipayUrlOpener.
                        clearPaymentDialog();
                        startChinaPayment(monthlyPrice, currency, monthlyButton.getText().toString(), false, "monthly", "directly", AppPreferences.getService().getString("email"), 3,articleID);

                    }


                } else {

                    // Users who are not logged in must register first; the registration dialog
                    // receives the plan name and no price or payment method on this flavor.
                    if (BaseSubscriptionDialog.this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {

                        selectedPlan = TEBApplication.getInstance().getBillingDataSource().monthlyPlan;
                        openRegisterDialog(selectedPlan, articleID, "", "", false,articleId,null);


                    } else {
                        // "not_directly" makes onPaymentRequested open the registration dialog
                        // instead of starting the Alipay task.
                        selectedPlan = "monthly";
                        startChinaPayment(monthlyPrice, currency, monthlyButton.getText().toString(), false, "monthly", "not_directly", AppPreferences.getService().getString("email"), 3,articleID);

                    }
                }


            }

            // Receives each SkuDetails emitted for the monthly SKU and records a subscribe click
            // with it.
            private void logSubscribeClick(SkuDetails skuDetails) {

                AnalyticsTracker.getInstance().trackSubscribeClick(TEBApplication.getInstance().getApplicationContext(), skuDetails);

            }


        });

        // Mirrors the monthly handler using annual SKUs, annualPrice and cycle 12. Differences:
        // logged-in Google users get the loading view before the billing flow, and users who are
        // not logged in on Google get the primary annual SKU as the registration type, with
        // selectedPlan left unchanged.
        this.annualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (BaseSubscriptionDialog.this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {

                    if(TEBApplication.getInstance().getBillingDataSource()!=null){
                        LiveData<SkuDetails> skuDetailsLiveData = TEBApplication.getInstance().getBillingDataSource().getSkuDetails(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getAnnualSku());
                        if(skuDetailsLiveData!=null){
                            skuDetailsLiveData.observe(BaseSubscriptionDialog.this, this::logSubscribeClick);
                        }

                    }
                } else {
                    AnalyticsTracker.getInstance().trackSubscribeClick(TEBApplication.getInstance().getApplicationContext(),TEBApplication.getInstance().getPriceCalculator().createAnnualProduct("annual", TEBApplication.getInstance().getProductIdForPeriod("annual"), annualPrice));

                }


                if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {


                    if (BaseSubscriptionDialog.this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {

                        // The loading view is shown before the data source check, so it stays
                        // visible if no billing data source exists.
                        showLoading(true);

                        if (TEBApplication.getInstance().getBillingDataSource() != null) {
                            selectedPlan = TEBApplication.getInstance().getBillingDataSource().annualPlan;
                            TEBApplication.getInstance().getBillingDataSource().setAccountId(AppPreferences.getService().getString("email"));
                            TEBApplication.getInstance().getBillingDataSource().setBillingListener(BaseSubscriptionDialog.this);
                            ((BaseActivity2) context).setBillingCycle(selectedPlan);
                            TEBApplication.getInstance().getBillingDataSource().launchBillingFlow(BaseSubscriptionDialog.this.getActivity(), TEBApplication.getInstance().getSubscriptionConfig().getSecondaryPlans().getAnnualSku());
                        }

                    } else {
                        selectedPlan = "annual";
                        clearPaymentDialog();
                        startChinaPayment(annualPrice, currency, annualButton.getText().toString(), false, "annual", "directly", AppPreferences.getService().getString("email"), 12,articleID);

                    }

                } else {


                    if (BaseSubscriptionDialog.this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {

                        openRegisterDialog(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getAnnualSku(), articleID, "", "", false,articleId,null);

                    } else {
                        selectedPlan = "annual";
                        startChinaPayment(annualPrice, currency, annualButton.getText().toString(), false, "annual", "not_directly", AppPreferences.getService().getString("email"), 12,articleID);

                    }
                }

            }

            private void logSubscribeClick(SkuDetails skuDetails) {
                AnalyticsTracker.getInstance().trackSubscribeClick(TEBApplication.getInstance().getApplicationContext(), skuDetails);
            }
        });

        // Opens the login dialog only when a parent fragment is set; without one the click does
        // nothing. The dialog is shown in the parent's child fragment manager and reports back
        // through bindLoginDialog's callback.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(parentFragment!=null){
                    Bundle bundle = new Bundle();
                    bundle.putString("articleId",articleID);
                    bundle.putBoolean("callFromArticleFragment",false);
                    loginDialog = LoginFragment.newArticleInstance(articleID,false);
                    loginDialog.setParentFragment(getCurrentFragment());
                    loginDialog.setArguments(bundle);
                    // Hook that subclasses can override to attach a different login callback.
                    bindLoginDialog(loginDialog);

                    loginDialog.show(parentFragment.getChildFragmentManager(), "LoginDialog");
                }
            }
        });

        // Asks the activity to refresh its fragments, clears purchase state through the subclass
        // hook, then recomputes which buttons are shown.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) context).refreshFragments();
                BaseSubscriptionDialog.this.resetPurchaseState();
                updateButtonVisibility();
            }

        });
    }

    /**
     * Default binding makes this dialog the login callback.
     */
    protected void bindLoginDialog(LoginFragment loginDialog){
        loginDialog.setLoginCallback(this);
    }

    /**
     * Recomputes enabled state, visibility and labels from the "user_logged" and "user_subscribed"
     * preferences and the config. Example: a logged-in, subscribed user sees no plan or voucher
     * buttons and only the logout button, which is hidden as well when "AlipaySubscriptionActive"
     * is true. A logged-out user sees both plan buttons and login, and no voucher or logout.
     */
    public void updateButtonVisibility(){

        if (this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {

            if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {

                monthlyButton.setEnabled(false);
                annualButton.setEnabled(false);

            }else{


                // With no subscription config, the Google flavor leaves the buttons' enabled state
                // as it was.
                if(TEBApplication.getInstance().getSubscriptionConfig()!=null){

                    if(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans()!=null){

                        // Each plan button is enabled only when the primary plans define its SKU.
                        if(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getMonthlySku() !=null){
                            monthlyButton.setEnabled(true);

                        }else{

                            monthlyButton.setEnabled(false);
                        }

                        if(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getAnnualSku() !=null)
                            annualButton.setEnabled(true);
                        else
                            annualButton.setEnabled(false);

                    }else{
                        monthlyButton.setEnabled(false);
                        annualButton.setEnabled(false);
                    }


                }


            }

        }

        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {

            loginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            voucherButton.setVisibility(View.VISIBLE);
            if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                monthlyButton.setVisibility(View.GONE);
                annualButton.setVisibility(View.GONE);
                voucherButton.setVisibility(View.GONE);

                if (AppPreferences.getPreferences().getBoolean("AlipaySubscriptionActive", false)) {
                    logoutButton.setVisibility(View.GONE);
                }

                // On the China flavor a subscribed user also loses the price loading indicators,
                // which bindLoadingBars binds on this flavor.
                if (this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_CHINA)) {
                    monthlyProgressBar.setVisibility(View.GONE);
                    monthlyLoadingLayout.setVisibility(View.GONE);
                    annualLoadingLayout.setVisibility(View.GONE);
                    annualProgressBar.setVisibility(View.GONE);
                }

            }

        } else {
            voucherButton.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.VISIBLE);
            annualButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        }


        // Config texts are used only when both plan groups exist. Outside the China flavor the
        // cancel button is shown only when the parent is an ArticleFragment; the China path leaves
        // its visibility unchanged.
        if (subscriptionConfig != null && subscriptionConfig.getPrimaryPlans() != null && subscriptionConfig.getSecondaryPlans() != null) {
            if (chinaFlavor) {

                this.cancelButton.setText(subscriptionConfig.getPrimaryPlans().getCancelText(BaseActivity2.getLanguageIndex()));

            } else {
                this.cancelButton.setText(subscriptionConfig.getSecondaryPlans().getCancelText(BaseActivity2.getLanguageIndex()));
                if(getCurrentFragment() instanceof ArticleFragment){
                    cancelButton.setVisibility(View.VISIBLE);
                }else{
                    cancelButton.setVisibility(View.GONE);
                }
            }
            voucherButton.setText(R.string.activate_voucher_button_text);
        }else{
            if (chinaFlavor) {
                this.cancelButton.setText(getString(R.string.button_cancel_first_launch));
            } else {
                this.cancelButton.setText(getString(R.string.button_cancel));

            }
            voucherButton.setText(R.string.activate_voucher_button_text);
        }

        this.logoutButton.setText(R.string.logout);
    }

    @Override
    public void onLanguageChanged() {
        refreshSubscriptionState();
    }

    @Override
    public void onSubscribed() {

        onSubscriptionChanged();
    }

    public void setParentFragment(NavigationListener listener,Fragment parent){
        parentFragment = parent;
        navigationListener = listener;
    }

    /**
     * Helper method that gets necessary preferences and calls appropriate method to update views
     */
    public void updateViews() {

        // Google prices arrive through LiveData. Otherwise cached prices are shown if all three
        // are known; if not, a pricing query starts only when the dialog is attached, added and
        // online. When offline, the buttons keep their old text until a later call.
        if (this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {
            observePrices();

        }else{

            if (this.monthlyPrice != null && this.annualPrice != null && this.currency != null) {

                setPrices(this.monthlyPrice, this.annualPrice, this.currency);
                updateLaunchPeriodViews();

            } else {

                if (context != null) {
                    if (isAdded() && NetworkBootReceiver.isConnected()) {
                        startPriceQuery();
                    }
                }

            }
        }

        // Login label follows the same primary-versus-secondary rule as the other config texts.
        if (subscriptionConfig != null && subscriptionConfig.getPrimaryPlans() != null && subscriptionConfig.getSecondaryPlans() != null) {

            if (chinaFlavor) {
                this.loginButton.setText(subscriptionConfig.getPrimaryPlans().getLoginText(BaseActivity2.getLanguageIndex()));

            } else {
                this.loginButton.setText(subscriptionConfig.getSecondaryPlans().getLoginText(BaseActivity2.getLanguageIndex()));
            }

        }else{

            this.loginButton.setText(getString(R.string.button_login));
        }

        // These labels are set from resources every time; onSkuSetDone calls
        // updateButtonVisibility afterwards, which sets the cancel label again from the config.
        this.startTrialText.setText(getString(R.string.start_trial));
        this.voucherButton.setText(getString(R.string.activate_voucher_button_text));
        this.cancelButton.setText(getString(R.string.button_cancel));

        // An active Alipay subscription requires all of the following: subscribed, an Alipay user
        // id stored, and a stored status that is not the cancelled value. In that case logout is
        // hidden and the Alipay button is shown, enabled only when "alipay_signed" is true.
        if (AppPreferences.getPreferences().contains("user_subscribed") && AppPreferences.getPreferences().getBoolean("user_subscribed", false) && AppPreferences.getService().contains("alipay_user_id") && AppPreferences.getService().contains("SUBSCRIPTION_STATUS") && !AppPreferences.getService().getString("SUBSCRIPTION_STATUS").equals(TEBApplication.SUBSCRIPTION_STATUS_CANCELLED)) {
            this.logoutButton.setBackgroundResource(R.drawable.button_red_subscription);
            this.logoutButton.setVisibility(View.GONE);
            alipayButton.setVisibility(View.VISIBLE);
            if (AppPreferences.getPreferences().getBoolean("alipay_signed", false)) {
                alipayButton.setEnabled(true);
            } else {
                alipayButton.setEnabled(false);
            }
        } else {
            // Otherwise the Alipay button is hidden and the logout label restored.
            if (alipayButton.getVisibility() == View.VISIBLE) {
                alipayButton.setVisibility(View.GONE);
            }
            this.logoutButton.setText(getString(R.string.logout));
        }

        // Language index 0 selects the cn toggle drawable, and any other index selects the en one.
        toggleImage.setImageResource(BaseActivity2.getLanguageIndex() == 0 ? R.drawable.toogle_cn_selector : R.drawable.toogle_en_selector);

        // handle plans visibility
         if (subscriptionConfig!=null&&subscriptionConfig.getVisiblePlans() != null&&!TextUtils.isEmpty(subscriptionConfig.getVisiblePlans())) {

             // Matching is case-insensitive: "Quarterly" shows only the quarterly layout, "Yearly"
             // only the yearly one, "All" both; any other value leaves both layouts as they were.
             if(subscriptionConfig.getVisiblePlans().equalsIgnoreCase("Quarterly")){
                 quarterlyLayout.setVisibility(View.VISIBLE);
                 yearlyLayout.setVisibility(View.GONE);

             }else if(subscriptionConfig.getVisiblePlans().equalsIgnoreCase("Yearly")){
                 quarterlyLayout.setVisibility(View.GONE);
                 yearlyLayout.setVisibility(View.VISIBLE);

             }else if(subscriptionConfig.getVisiblePlans().equalsIgnoreCase("All")){
                 quarterlyLayout.setVisibility(View.VISIBLE);
                 yearlyLayout.setVisibility(View.VISIBLE);
             }


         }
    }

    /**
     * Show prices on the subscribe buttons
     */
    public void setPrices(String monthly, String annual, String currency) {
        // Caches the values so the payment flows and later updateViews calls reuse them without
        // another query.
        this.monthlyPrice = monthly;
        this.annualPrice = annual;
        this.currency = currency;
        // For example, currency "USD" with monthly "9.99" gives "USD 9.99", which replaces the
        // "{price}" placeholder in the config text or fills the string resource's format argument.
        String monthlyValue = currency + " " + monthly;
        String annualVlaue = currency + " " + annual;

        String month ="";
        String anuu ="";

        if (subscriptionConfig != null && subscriptionConfig.getPrimaryPlans() != null && subscriptionConfig.getSecondaryPlans() != null) {
            if (chinaFlavor) {
                month = subscriptionConfig.getPrimaryPlans().getMonthlyText(BaseActivity2.getLanguageIndex()).replace("{price}",monthlyValue);
                anuu = subscriptionConfig.getPrimaryPlans().getAnnualText(BaseActivity2.getLanguageIndex()).replace("{price}",annualVlaue);

            }else{
                month = subscriptionConfig.getSecondaryPlans().getMonthlyText(BaseActivity2.getLanguageIndex()).replace("{price}",monthlyValue);
                anuu = subscriptionConfig.getSecondaryPlans().getAnnualText(BaseActivity2.getLanguageIndex()).replace("{price}",annualVlaue);
            }


        }else{
            month = getString(R.string.button_subscription_monthly,monthlyValue);
            anuu = getString(R.string.button_subscription_annual,annualVlaue);
        }


        annualButton.setText(anuu);
        monthlyButton.setText(month);

    }

    /**
     * Called by the Alipay task on success. The result has to carry a "url" key; if it does not,
     * the JSONException is logged and no Alipay page opens.
     */
    @Override
    public void onSubscriptionSucceeded(Context context, JSONObject result) {

        Timber.i("Alipay subscription existing", result.toString());

        alipayTask = null;

        try {
            String alipayUrl = result.getString("url");
            setAlipayUrlOpener(alipayUrl);
        } catch (JSONException e) {
            Timber.e(e.getMessage());

        }

    }

    /**
     * Called by the Alipay task on failure. It first marks the user as not subscribed, with a
     * synchronous commit, then takes the error message from the result or uses a fixed text when
     * the result is null, records an analytics error and shows the China dialog's failure state.
     */
    @Override
    public void onSubscriptionFailed(Context context, JSONObject result) {

        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).commit();

        String errorMessage;
        if (result == null) {
            errorMessage = "Failure on product pay";
        } else {
            try {
                errorMessage = result.getString("message");
            } catch (JSONException e) {
                errorMessage = e.getMessage();
            }
        }

        // Any selectedPlan other than "monthly" is reported as the annual product.
        if (selectedPlan.equals("monthly")) {
            Object info = TEBApplication.getInstance().getPriceCalculator().createMonthlyProduct(selectedPlan, TEBApplication.getInstance().getProductIdForPeriod("monthly"), monthlyPrice);
            submitPayment(info,errorMessage, "alipay");
        } else {
            Object info = TEBApplication.getInstance().getPriceCalculator().createAnnualProduct(selectedPlan, TEBApplication.getInstance().getProductIdForPeriod("annual"), annualPrice);
            submitPayment(info,errorMessage, "alipay");
        }

        if (chinaPaymentDialog != null) {
            chinaPaymentDialog.hideLoading();
            chinaPaymentDialog.showFailure();
        }

        alipayTask = null;
    }

    /**
     * Apply custom fonts
     */
    public void applyTypeface() {

        // Every text view and button gets the same typeface, so all eight views must be bound
        // before this runs.
        this.startTrialText.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        this.titleText.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        this.descriptionText.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        this.voucherButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        this.monthlyButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        this.annualButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        this.loginButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        this.logoutButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());

    }

    /**
     * Shows or hides the progress bar and the content layout together
     */
    public void showLoading(boolean showLoading) {
        progressBar.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        contentLayout.setVisibility(showLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Issue callback to host
     */
    public void returnToPrevious() {
        // Hands back navigation to the host; setParentFragment must have supplied a listener.
        navigationListener.onBackRequested();
    }

    public void setLoginDialogCancelable() {
        // Only stops the login dialog's progress indicator, and only when a login dialog has been
        // created.
        if (loginDialog != null) loginDialog.showProgress(false);
    }

    /**
     * Runs once the billing SKUs are available: prices and labels first, then button state, so the
     * button rules have the final say on the cancel label.
     */
    @Override
    public void onSkuSetDone() {
        Log.e(logTag + "IssetSkuDone", "yes");
        updateViews();
        updateButtonVisibility();
    }

    /**
     * Called when the server rejects the Google purchase. The error is recorded against the SKU
     * that the stored cycle points to. Any exception in that step, such as a null obj or a missing
     * "message", is printed and skipped so the cleanup below still runs: hiding loading, detaching
     * the listener and showing the error dialog, which accepts a null result.
     */
    @Override
    public void onSubscriptionFailed(JSONObject obj) {
        Timber.d("Bad response from server on Subscription Dialog Google Payment");

        try {
            if(AppPreferences.getPreferences().contains("billing_cycle_temporary")&&!TextUtils.isEmpty(AppPreferences.getPreferences().getString("billing_cycle_temporary",""))){
                int cycle = Integer.parseInt(AppPreferences.getPreferences().getString("billing_cycle_temporary",""));
                if(TEBApplication.getInstance().getBillingDataSource()!=null){
                    if(cycle==3){
                        submitPayment(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getMonthlySku(), obj.getString("message"), "google-pay");
                    }
                    if (cycle==12){
                        submitPayment(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getAnnualSku(), obj.getString("message"), "google-pay");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        showLoading(false);
        TEBApplication.getInstance().getSubscriptionManager().setAddSubscriptionListener(null);
        showErrorDialog(getString(R.string.de_subscription_error), obj);


    }

    /**
     * Runs when the pricing task finishes. It detaches the listener first, ignores results with an
     * empty currency, and applies prices only while the fragment still has a view.
     */
    @Override
    public void onPricingLoaded(String monthly, String annual, String currency) {
        priceTask.setListener(null);
        if (!currency.equals("") && !TextUtils.isEmpty(currency)) {
            if (getView() != null) {
                setPrices(monthly, annual, currency);
                hideLoadingViews();
            }
        }
    }

    /**
     * Registration finished without a payment, so purchase state is reset and the buttons reflect
     * the new login state.
     */
    @Override
    public void onCancel() {

        Timber.i("update LoginScreen when Register Success but not going for the payment");
        resetPurchaseState();
        this.updateButtonVisibility();

    }

    /**
     * Passes false to the activity's notifyFragmentsVisible, redraws the views and then lets the
     * subclass clear purchase state. Several callbacks (dismiss, back, language change) route
     * through here.
     */
    public void refreshSubscriptionState() {

        ((BaseActivity) context).notifyFragmentsVisible(false);
        updateViews();
        resetPurchaseState();

    }

    /**
     * Cancels the pending request of the open registration or login dialog
     */
    public void dismissChildDialog() {

        // Only one child is cancelled: an added registration dialog takes precedence over an added
        // login dialog.
        if (paymentDialog != null && paymentDialog.isAdded()) {
            paymentDialog.cancelPendingRequests();
        } else if (loginDialog != null && loginDialog.isAdded()) {
            loginDialog.cancelLoginTask();
        }

    }


    @Override
    public void onPaymentCancelled() {
        // The China payment dialog's cancel simply closes it.
        dismissPaymentDialog();

    }

    /**
     * Forgets the registration dialog without dismissing it.
     */
    public void clearPaymentDialog() {

        if (paymentDialog != null) {
            paymentDialog = null;
        }

    }

    /**
     * Shows the launch-period loading state. On Google with "LAUNCH_PERIOD" true, the monthly
     * button is replaced by its loading row. On the China flavor the monthly row is either loading
     * and disabled (flag false) or hidden (flag true), and the annual button is always put into
     * loading and disabled until hideLoadingViews runs.
     */
    protected void updateLaunchPeriodViews() {

        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            this.voucherButton.setVisibility(View.VISIBLE);
        } else {
            this.voucherButton.setVisibility(View.GONE);
        }
        if (this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {

            if (AppPreferences.getPreferences().getBoolean("LAUNCH_PERIOD", false)) {
                this.monthlyProgressBar.setVisibility(View.VISIBLE);
                this.monthlyLoadingLayout.setVisibility(View.VISIBLE);
                this.monthlyButton.setVisibility(View.GONE);
            }

        } else {
            if (!AppPreferences.getPreferences().getBoolean("LAUNCH_PERIOD", false)) {
                this.monthlyProgressBar.setVisibility(View.VISIBLE);
                this.monthlyLoadingLayout.setVisibility(View.VISIBLE);
                this.monthlyButton.setEnabled(false);
            } else {
                this.monthlyProgressBar.setVisibility(View.GONE);
                this.monthlyButton.setVisibility(View.GONE);
                this.monthlyLoadingLayout.setVisibility(View.GONE);
            }
            this.annualProgressBar.setVisibility(View.VISIBLE);
            this.annualLoadingLayout.setVisibility(View.VISIBLE);
            this.annualButton.setEnabled(false);
        }

    }

    /**
     * Clears every loading indicator and re-enables both plan buttons unless the user is already
     * subscribed.
     */
    protected void hideLoadingViews() {
        this.monthlyProgressBar.setVisibility(View.GONE);
        this.annualProgressBar.setVisibility(View.GONE);
        this.monthlyLoadingLayout.setVisibility(View.GONE);
        this.annualLoadingLayout.setVisibility(View.GONE);

        if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {

            this.monthlyButton.setEnabled(false);
            this.annualButton.setEnabled(false);

        } else {

            this.monthlyButton.setEnabled(true);
            this.annualButton.setEnabled(true);

        }
    }

    /**
     * Back from a child dialog rebuilds the state.
     */
    @Override
    public void onBack() {
        this.refreshSubscriptionState();
    }

    @Override
    public void onBack2() {
        this.refreshSubscriptionState();
    }

    /**
     * Not a lifecycle override; the host activity has to forward its new intents here, and each
     * one triggers a subscription refresh on the parent.
     */
    public void onNewIntent(Intent intent) {

        this.onSubscriptionChanged();

    }

    public Fragment getCurrentFragment() {
        // Same object as the parent set in setParentFragment; may be null before that call.
        return this.parentFragment;

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for the many activity casts and dialog constructions below.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On the Google flavor the activity must set up its billing data source before any price
        // or purchase lookup; the config is captured afterwards for the dialog's lifetime.
        if (this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {
            ((BaseActivity2) getActivity()).initBillingDataSource();
        }
        this.subscriptionConfig = TEBApplication.getInstance().getSubscriptionConfig();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returns null, so this base class supplies no fragment view; the visible window comes
        // from onCreateDialog.
        return null;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog starts with an empty full-screen RelativeLayout on a white background.
        RelativeLayout container = new RelativeLayout(getActivity());
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Back press: with an ArticleFragment parent the host decides through returnToPrevious;
        // otherwise the unqualified dismiss() inside this anonymous Dialog resolves to the
        // Dialog's own dismiss, not the fragment's.
        Dialog dialog = new Dialog(context, R.style.SubscriptionDialog){
            @Override
            public void onBackPressed() {
                Timber.i("Dismissing Subscription Dialog");
                if(getCurrentFragment() instanceof ArticleFragment){
                    returnToPrevious();
                }else{
                    dismiss();
                }
            }
        };
        dialog.setContentView(container);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        return dialog;
    }

    @Override
    public void onDestroy() {

        // Detaching the billing listener keeps purchase and consume callbacks from reaching a
        // destroyed fragment.
        if(TEBApplication.getInstance().getBillingDataSource()!=null)
            TEBApplication.getInstance().getBillingDataSource().setBillingListener(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();

        // The fade animation is set after super.onStart, when the dialog exists, and only if it
        // does.
        if(BaseSubscriptionDialog.this.getDialog() != null) {
            BaseSubscriptionDialog.this.getDialog().getWindow()
                    .setWindowAnimations(R.style.dialog_animation_fade);
        }
    }
    @Override
    public void onPurchased(Object purchase) {
        // Billing reports a purchase; it goes to server verification before any success handling.
        Log.e(logTag + "Purchase", "yes");
        verifyPurchase(purchase);

    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

        // Logs only when the flavor resource equals the literal "google_billing"; otherwise
        // nothing happens.
        if (this.getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing")) {
            Timber.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        }
    }

    /**
     * Resolves the error text (a fixed text for a null result, the "message" field, or the JSON
     * exception's message) and shows PaymentErrorDialog after a 500 ms delay.
     */
    public void showErrorDialog(String title, JSONObject result) {
        String errorMessage;
        if (result == null) {
            errorMessage = "Failure on Subscription";
        } else {
            try {
                errorMessage = result.getString("message");
            } catch (JSONException e) {
                errorMessage = e.getMessage();
            }
        }
        Timber.e(errorMessage);
        final String finalErrorMessage = errorMessage;

        if (context != null) {
            if (isAdded()) {
                // The Handler binds to the calling thread's Looper, and attachment is checked
                // again inside run because the fragment can detach during the delay.
                // getCurrentFragment must be non-null when the dialog is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            if (isAdded()) {
                                PaymentErrorDialog.newInstance(title, finalErrorMessage, false).show(getCurrentFragment().getChildFragmentManager(), "RegisterDialog");
                            }
                        }
                    }
                }, 500);
            }
        }
    }

    public void dismissPaymentDialog() {

        if (chinaPaymentDialog != null) {
            // The listener is cleared before dismiss so the closing dialog sends no further
            // callbacks here.
            chinaPaymentDialog.setListener(null);
            chinaPaymentDialog.dismiss();
            chinaPaymentDialog = null;
        }

    }

    protected void bindLoadingBars(View rootView) {

        // Only non-Google flavors bind these progress bars here; on Google they stay unassigned
        // unless a subclass binds them.
        if (!this.getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)) {
            this.monthlyProgressBar = rootView.findViewById(R.id.subscribeAppFragment_pb_monthly);
            this.annualProgressBar = rootView.findViewById(R.id.subscribeAppFragment_pb_annual);
        }
    }

    @Override
    public void onSubscriptionChanged(){

        // Unlike refreshFragmentsAndDismiss, this touches only the parent fragment and leaves the
        // dialog open.
        if(parentFragment instanceof SettingsFragment){

            ((SettingsFragment) parentFragment).updateUserInfo();
            ((SettingsFragment) parentFragment).refreshAll();

        }


        // The article fragment receives the current "user_logged" and "user_subscribed" flags.
        if(parentFragment instanceof ArticleFragment){
            ((ArticleFragment) parentFragment).onSubscriptionResult(AppPreferences.getPreferences().getBoolean("user_logged", false), AppPreferences.getPreferences().getBoolean("user_subscribed", false));

        }

        if(parentFragment instanceof AdTocFragment){
            ((AdTocFragment) parentFragment).refreshAdPage(true);
            ((AdTocFragment) parentFragment).dismissDialogFragments();
        }

        if(parentFragment instanceof MyArticlesFragment){
            ((MyArticlesFragment) parentFragment).refreshList();
        }
    }

    @Override
    public void onConsumeError(String sku, String message) {
        // Billing reports a failed consume for the given SKU.
        Log.e(logTag + "errorConsum", "yes");
        handleConsumeFailure(sku,message);

    }

    /**
     * Order matters: the commit marking the user unsubscribed is synchronous, so
     * onSubscriptionChanged below already reads false. The error is recorded for the SKU chosen by
     * the stored cycle, the user property is reset, and a fixed error message is shown.
     */
    private void handleConsumeFailure(String productId, String message) {

        showLoading(false);
        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).commit();
        if(AppPreferences.getPreferences().contains("billing_cycle_temporary")&&!TextUtils.isEmpty(AppPreferences.getPreferences().getString("billing_cycle_temporary",""))){
            int cycle = Integer.parseInt(AppPreferences.getPreferences().getString("billing_cycle_temporary",""));
            if(TEBApplication.getInstance().getBillingDataSource()!=null){
                if(cycle==3){
                    submitPayment(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getMonthlySku(), message, "google-pay");
                }
                if (cycle==12){
                    submitPayment(TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getAnnualSku(), message, "google-pay");
                }
            }
        }
        UserPropertiesTracker.getInstance().setSubscriptionStatus(false, "");
        this.onSubscriptionChanged();
        showErrorDialog(getString(R.string.de_subscription_cancel_title), AppUtils.jsonMessage(TEBApplication.getInstance().getResources().getString(R.string.de_subscription_google_pruchase_error) ));

    }



    /**
     * Despite their names, the locals hold the primary plan SKU ids, and they shadow the price
     * fields. Each SKU's price LiveData is wired to the matching setter: annual to
     * setAnnualPriceText and monthly to setMonthlyPriceText. Nothing is observed without a config
     * or a billing data source.
     */
    private void observePrices(){

        String monthlyPrice = "";
        String annualPrice ="";
        if(TEBApplication.getInstance().getSubscriptionConfig()!=null){

            monthlyPrice = TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getMonthlySku();
            annualPrice = TEBApplication.getInstance().getSubscriptionConfig().getPrimaryPlans().getAnnualSku();

        }

        if(TEBApplication.getInstance().getBillingDataSource()!=null){

            if(annualPrice!=null){
                LiveData<String> monthlySkuPrice = TEBApplication.getInstance().getBillingDataSource().getSkuPrice(annualPrice);
                monthlySkuPrice.observe(this, this::setAnnualPriceText);

            }

            if (monthlyPrice!=null){
                LiveData<String> annualSkuPrice = TEBApplication.getInstance().getBillingDataSource().getSkuPrice(monthlyPrice);
                annualSkuPrice.observe(this,this::setMonthlyPriceText);

            }
        }


    }

    /**
     * A stored "ANNUAL_PRICE" preference wins; the emitted price is used only as the fallback when
     * that preference is absent.
     */
    private void setAnnualPriceText(String price){

        Log.e(logTag + "Price",price);
        if (subscriptionConfig != null && subscriptionConfig.getPrimaryPlans() != null && subscriptionConfig.getSecondaryPlans() != null) {
            if (chinaFlavor) {
                annualButton.setText(subscriptionConfig.getPrimaryPlans().getAnnualText(BaseActivity2.getLanguageIndex()).replace("{price}",AppPreferences.getPreferences().getString("ANNUAL_PRICE", price)));

            }else{
                annualButton.setText(subscriptionConfig.getSecondaryPlans().getAnnualText(BaseActivity2.getLanguageIndex()).replace("{price}",AppPreferences.getPreferences().getString("ANNUAL_PRICE", price)));
            }


        }else{
            annualButton.setText(getString(R.string.button_subscription_annual,AppPreferences.getPreferences().getString("ANNUAL_PRICE", price)));
        }
    }

    /**
     * Same rule as the annual setter: a stored "MONTHLY_PRICE" preference overrides the price from
     * billing.
     */
    private void setMonthlyPriceText(String price){

        Log.e(logTag + "monthlySKUPrice",price);
        if (subscriptionConfig != null && subscriptionConfig.getPrimaryPlans() != null && subscriptionConfig.getSecondaryPlans() != null) {
            if (chinaFlavor) {
                monthlyButton.setText(subscriptionConfig.getPrimaryPlans().getMonthlyText(BaseActivity2.getLanguageIndex()).replace("{price}",AppPreferences.getPreferences().getString("MONTHLY_PRICE", price)));

            }else{
                monthlyButton.setText(subscriptionConfig.getSecondaryPlans().getMonthlyText(BaseActivity2.getLanguageIndex()).replace("{price}",AppPreferences.getPreferences().getString("MONTHLY_PRICE", price)));
            }

        }else{
            monthlyButton.setText(getString(R.string.button_subscription_monthly,AppPreferences.getPreferences().getString("MONTHLY_PRICE", price)));
        }


    }

    /**
     * The refresh comes first, so the chosen button's text is already in the new language when it
     * is passed to the China payment dialog; that dialog must exist when this callback fires.
     */
    @Override
    public void onLanguageToggled(String billing_period) {

        this.refreshSubscriptionState();
        chinaPaymentDialog.bindPrices((billing_period.equals("monthly")?monthlyButton.getText().toString():annualButton.getText().toString()));
    }

    /**
     * Runs on the application thread pool. Both config branches query the primary plan SKUs;
     * without a full config the product ids for "monthly" and "annual" are used, and
     * onPricingLoaded receives the result.
     */
    private void startPriceQuery() {

        priceTask = new PricingTask();
        priceTask.setListener(this);

        if(subscriptionConfig!=null &&subscriptionConfig.getPrimaryPlans()!=null && subscriptionConfig.getSecondaryPlans()!=null){
            if (chinaFlavor){

                priceTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), subscriptionConfig.getPrimaryPlans().getMonthlySku(), subscriptionConfig.getPrimaryPlans().getAnnualSku());


            }else{

                priceTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), subscriptionConfig.getPrimaryPlans().getMonthlySku(), subscriptionConfig.getPrimaryPlans().getAnnualSku());
            }

        }else {
            priceTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), TEBApplication.getInstance().getProductIdForPeriod("monthly"), TEBApplication.getInstance().getProductIdForPeriod("annual"));
        }
    }

    private void startChinaPayment(String price, String currency, String text, boolean myarticles, String billingPeriod, String flowType, String emal,int cycle, String articleID) {

        // Stores the cycle as text, for example 3 becomes "3", for the later success or failure
        // handlers; apply updates the in-memory value at once and writes to disk later.
        AppPreferences.getPreferences().edit().putString("billing_cycle_temporary",String.valueOf(cycle)).apply();
        chinaPaymentDialog = ChinaPaymentDialog.newInstance(price, currency, text, myarticles, billingPeriod, flowType, emal,cycle,articleID);
        chinaPaymentDialog.setListener(this);

        // Without a parent fragment the dialog is created but not shown, and only an error toast
        // appears.
        if (getCurrentFragment() != null) {
            chinaPaymentDialog.show(getCurrentFragment().getChildFragmentManager(), "ChinaPayment");
        } else {
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure), true);

        }
    }

    /**
     * Builds the registration dialog's arguments. Price and currency are included only outside the
     * Google flavor, and the payment method only when it is non-null. The dialog is shown in
     * parentFragment's child fragment manager, so a parent must be set.
     */
    protected void openRegisterDialog(String type, String articleIdForAnalytics, String price, String currency, boolean callFromArticlefragment, String articleId, String payment) {

        Bundle bundle = new Bundle();
        bundle.putString("subscriptionType", type);
        bundle.putString("articleId", articleIdForAnalytics);
        bundle.putBoolean("callFromArticleFragment", callFromArticlefragment);
        bundle.putString("subsConfigType", articleId);
        bundle.putBoolean("subscriptionLoginRegisterFlow",true);

        if(!TEBApplication.getInstance().getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.FLAVOR_GOOGLE)){
            bundle.putString("price", price);
            bundle.putString("currency", currency);
        }

        if (payment!=null){
            bundle.putString("chinaPaymentMethod", payment);

        }

        paymentDialog = RegistrationDialog.newInstance(1, bundle);
        paymentDialog.setListener(this);
        paymentDialog.setLoginListener(this);
        paymentDialog.show(parentFragment.getChildFragmentManager(), "RegisterDialog");
    }


    private void startAlipayTask(String userId, String authToken, int cycle) {

        alipayTask = new SubscriptionTask(context);

        alipayTask.setListener(this);
        // The task receives its three inputs in order: user id, auth token and cycle as text; its
        // result arrives in onSubscriptionSucceeded or onSubscriptionFailed.
        alipayTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new String[]{userId, authToken, String.valueOf(cycle)});
    }

    private void verifyPurchase(Object item) {

        purchaseData = item;
        this.showLoading(true);
        // The listener is registered before the request starts so the server's answer reaches
        // onSubscriptionAdded or onSubscriptionFailed.
        TEBApplication.getInstance().getSubscriptionManager().setAddSubscriptionListener(this);
        TEBApplication.getInstance().getSubscriptionManager();
        SubscriptionManager.addSubscription(AppPreferences.getService().getString("client_id"), AppPreferences.getService().getString("auth_token"), item, false);

    }

    /**
     * sku must be a String or the cast throws ClassCastException.
     */
    private static void submitChinaPayment(String errorMessage, String paymentMedium, Object sku, String price) {

        // Despite its name, this is reached from the google-pay branch of submitPayment, with an
        // empty string as the first id and the price emitted by billing.
        AnalyticsTracker.getInstance().trackTransactionError(TEBApplication.getInstance().getApplicationContext(), "", errorMessage, paymentMedium, (String) sku,price);

    }

    /**
     * The "google-pay" path casts product to String and records the failure only once the SKU
     * price emits. Other payment media read the product ID and price through ProductInfoParser.
     */
    private void submitPayment(Object product, String errorMessage, String paymentMedium) {

        if(paymentMedium.equals("google-pay")){
            // No null check on the billing data source here; the Google callers check it before
            // calling. Each new price emission records the error again for as long as the observer
            // stays registered.
            LiveData<String> skuPrice = TEBApplication.getInstance().getBillingDataSource().getSkuPrice((String) product);

            if(skuPrice!=null){
                skuPrice.observe(this, price-> {
                    BaseSubscriptionDialog.submitChinaPayment(errorMessage, paymentMedium, product,price);
                });
            }

        }else{
            // For other media the product object is parsed for its id and price, so it must be
            // something ProductInfoParser understands, such as the products built by the price
            // calculator in onSubscriptionFailed.
            AnalyticsTracker.getInstance().trackTransactionError(TEBApplication.getInstance().getApplicationContext(), "", errorMessage, paymentMedium, ProductInfoParser.getInstance().getProductId(product),ProductInfoParser.getInstance().getPrice(product).toString());
        }


    }

    protected void setAlipayUrlOpener(String urlString) {

        // Picks the path by checking whether the Alipay app package is installed on the device.
        boolean alipayPackageInstalled = AppUtils.isPackageInstalled("com.eg.android.AlipayGphone", TEBApplication.getInstance().getApplicationContext().getPackageManager());

        if (alipayPackageInstalled) {

            // With the app installed, the URL opens in it; the registration dialog then refreshes
            // its login state, or else the China dialog is hidden and closed.
            AppUtils.openAlipayUrl(urlString, context);

            if (paymentDialog != null) {
                paymentDialog.updateLoginState();
            } else if (chinaPaymentDialog != null) {
                chinaPaymentDialog.hideLoading();
                onPaymentCancelled();
            }


        } else {
            // Without the app, the registration dialog path marks the user as unsubscribed and
            // shows an error built from a JSON message.
            if (paymentDialog != null) {
                paymentDialog.showLoading(false);
                AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).commit();
                String newMessage;
                JSONObject result = new JSONObject();
                try {
                    newMessage = getString(R.string.de_alipay_app_not_installed);
                    result.put("message", newMessage);
                } catch (JSONException e) {
                    Timber.e("runAlipayApplication: " + e.getMessage());
                }
                paymentDialog.showErrorDialog(getString(R.string.de_subscription_error), result);
            } else if (this.chinaPaymentDialog != null) {
                this.chinaPaymentDialog.hideLoading();
                onPaymentCancelled();

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (context != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

        }
    }

}
