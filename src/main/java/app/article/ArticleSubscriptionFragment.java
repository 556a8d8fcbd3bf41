/*
 * Runs the paywall shown over an article: monthly and annual subscribe buttons, login, logout,
 * cancel and voucher entry. The PRODUCT_FLAVORS string resource picks one of two purchase routes:
 * the app's billing data source with SkuDetails and Purchase objects, or a ChinaPaymentDialog
 * whose SubscriptionTask returns a URL that launchAlipay opens. onCreateView finds the views, then
 * bindView, updateButtonStates and bindClickListeners fill and wire them. Results come back
 * through the listener callbacks this class implements. State is shared through the AppPreferences
 * keys user_logged, user_subscribed and billing_cycle_temporary and the fields monthlyPrice,
 * annualPrice, currency and selectedPlan.
 */
package app.article;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import app.analytics.Analytics;
import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;
import billing.ProductInfoParser;
import billing.BillingListener;
import app.config.SubscriptionConfig;
import app.dialogs.ChinaPaymentDialog;
import app.dialogs.LoginFragment;
import app.dialogs.PaymentErrorDialog;
import app.dialogs.RegistrationDialog;
import app.tasks.PricingTask;
import app.tasks.SubscriptionTask;
import api.SubscriptionManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements eight listener interfaces so that results from login, registration, pricing, the
 * subscription task, the server add-subscription call, the payment dialog, the voucher dialog and
 * the billing data source come back to this instance. Each source reaches it only after this has
 * been passed to that source's setListener, setBillingListener, setAddSubscriptionListener or
 * startAuthFlow call.
 */
public class ArticleSubscriptionFragment extends Fragment implements
        LoginFragment.LoginCallback, 
        RegistrationDialog.RegistrationListener, 
        PricingTask.PricingListener,
        SubscriptionTask.Listener,
        SubscriptionManager.AddSubscriptionListener,
        ChinaPaymentDialog.PaymentListener,
        VoucherCodeFragment.VoucherCallback,
        BillingListener {

    /**
     * Log tag prefix; some calls append a suffix such as "Price" or "Purchase" to tell the log
     * lines apart.
     */
    private static final String TAG = "GBRERROR" + ArticleSubscriptionFragment.class.getSimpleName();

    /**
     * Host-side callbacks. Many methods below call the controller without a null check, so
     * setController must run before the user can press buttons or payment callbacks can arrive.
     */
    public interface ArticleSubscriptionController {
        void dismiss();
        void onLoginRequired();
        void onLoginDone();
        void trackButtonPress(View button, long hitTime);
        void close();
        void loadArticle(String articleId);
        void setTouchEnabled(boolean enabled);
        void attachPaymentFragment(RegistrationDialog payment);
        void attachAlipayFragment(ChinaPaymentDialog payment);
        void setRetryEnabled(boolean enabled);
        void refresh();
        void startAuthFlow(LoginFragment.LoginCallback callback, Bundle bundle);
    }

    /**
     * Read from TEBApplication in onCreate. When it or its article config is null, setPrices,
     * getButtonLabels, setAnnualPriceText and bindView fall back to string resources.
     */
    private SubscriptionConfig subscriptionConfig;

    private CustomTextView topbarText;

    private CustomTextView welcomeTitle;
    private CustomTextView welcomeSubtitle;
    private CustomTextView voucherText;
    private CustomButton cancelButton;
    private CustomButton monthlyButton;
    private CustomButton annualButton;
    private CustomButton loginButton;
    private CustomButton logoutButton;
    private RelativeLayout topLayout;
    private RelativeLayout monthlyLayout;
    private RelativeLayout annualLayout;
    private ImageView backButton;
    private ImageView languageToggle;
    private ContentLoadingProgressBar subscriptionProgress;
    private ContentLoadingProgressBar monthlyProgress;
    private LinearLayout monthlyProgressBackground;
    private ContentLoadingProgressBar annualProgress;
    private LinearLayout annualProgressBackground;
    /**
     * Set by startPaymentFragment; launchAlipay checks it before alipayFragment, so it wins when
     * both are set.
     */
    private RegistrationDialog paymentFragment;
    /**
     * Set by startAlipayFragment and cleared by clearAlipayFragment; onSubscriptionFailed(Context,
     * JSONObject) and onPaymentRequested's "directly" path call it without a null check.
     */
    private ChinaPaymentDialog alipayFragment;
    /**
     * Non-null only while a SubscriptionTask request is running. onSubscriptionSucceeded and
     * onSubscriptionFailed both set it back to null.
     */
    private SubscriptionTask alipayTask = null;
    /**
     * Read from the arguments in onCreateView. Together with the isTablet resource it decides
     * whether the touch handlers treat a tap as a click themselves or leave it to the host.
     */
    private boolean hasVideoArticle;
    /**
     * Set true when startPaymentFragment opens a registration dialog. onCancel passes it to
     * setRetryEnabled and then clears it.
     */
    private boolean awaitingPurchase;

    /**
     * Press coordinates saved by onButtonDown; only pressTime and touchActive are read back in
     * onButtonUp.
     */
    private float touchX;
    private float touchY;
    private long pressTime;
    /**
     * Set on ACTION_DOWN in onButtonDown; onButtonUp fires a click only while it is true.
     */
    private boolean touchActive;
    /**
     * Button pressed on the phone path, where the host handles the tap. While it is non-null,
     * onBackgroundTouch stops re-enabling host touch.
     */
    private View pressedView;

    private PricingTask priceTask;
    /**
     * Price strings as given to setPrices; bindView reuses them so that rebinding skips a new
     * PricingTask.
     */
    private String monthlyPrice;
    private String annualPrice;
    private String currency;
    /**
     * Purchase object last passed to addSubscription by onGooglePurchase.
     */
    private Object purchaseData;
    private Object pendingObject = null;
    private Class pendingClass = null;
    private String articleId;
    /**
     * Holds "monthly", "annual" or the data source's monthlyPlan or annualPlan value.
     * onSubscriptionFailed(Context, JSONObject) compares it to "monthly" and treats any other
     * value as annual, so it must be set before a payment dialog can fail.
     */
    private String selectedPlan;

    private View rootView;
    private ArticleSubscriptionController controller;
    private Context context;

    /**
     * Stores the article id under "ARTICLE_ID" and the video flag under "hasVideoArticle";
     * onCreateView reads both keys back. For example, newInstance("a1", true) gives a fragment
     * whose touch handlers treat taps themselves on phones too.
     */
    public static ArticleSubscriptionFragment newInstance(String articleId, boolean hasVideoArticle) {
        ArticleSubscriptionFragment fragment = new ArticleSubscriptionFragment();
        Bundle arguments = new Bundle();
        arguments.putString("ARTICLE_ID", articleId);
        arguments.putBoolean("hasVideoArticle" ,hasVideoArticle);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A price stored under the "ANNUAL_PRICE" preference takes precedence over annualPriceText,
     * which is only the default for getString. With no article config the resource format is used;
     * otherwise the config text for langVisibility has "{price}" replaced. The null checks allow
     * calls from a LiveData observer after the view is gone.
     */
    private void setAnnualPriceText(final int langVisibility, String annualPriceText) {
        Log.e(TAG + "Price",annualPriceText);
        if (this.subscriptionConfig == null || subscriptionConfig != null && subscriptionConfig.getArticleConfig() == null) {
            if (annualButton != null)
                annualButton.setText(getString(R.string.button_subscription_annual, AppPreferences.getPreferences().getString("ANNUAL_PRICE", annualPriceText)));
        } else {
            if (annualButton != null)
                annualButton.setText(subscriptionConfig.getArticleConfig().getAnnualText(langVisibility).replace("{price}", AppPreferences.getPreferences().getString("ANNUAL_PRICE", annualPriceText)));
        }
    }

    /**
     * Opens a payment URL. If the payment app package is installed, AppUtils opens the URL, then
     * either the registration dialog refreshes its login state or the payment dialog hides loading
     * and onPaymentCancelled dismisses it. If the package is missing, a registration dialog shows
     * an error, while a payment dialog is dismissed and the URL goes to an ACTION_VIEW intent
     * instead.
     */
    private void launchAlipay(String url){
        if(AppUtils.isPackageInstalled("com.eg.android.AlipayGphone", TEBApplication.getInstance().getApplicationContext().getPackageManager())){
            AppUtils.openAlipayUrl(url, context);
            if (paymentFragment != null) {
                paymentFragment.updateLoginState();
            } else if (alipayFragment != null) {
                alipayFragment.hideLoading();
                onPaymentCancelled();
            }
        } else if(paymentFragment != null){
            paymentFragment.showLoading(false);
            // commit writes synchronously, so any later read of user_subscribed sees false.
            AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).commit();
            JSONObject jsonObject = new JSONObject();
            try {
                // showErrorDialog on the dialog reads its text from the "message" key of this
                // object.
                jsonObject.put("message", getString(R.string.de_alipay_app_not_installed));
            }catch (JSONException exception){
                Timber.e("runAlipayApplication: "+ exception.getMessage());
            }
            paymentFragment.showErrorDialog(getString(R.string.de_subscription_error),jsonObject);
        } else if (alipayFragment != null) {
            alipayFragment.hideLoading();
            onPaymentCancelled();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the stored context
                // is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context != null) {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the arguments for RegistrationDialog.newInstance(1, bundle) and hands the dialog to
     * the controller. Price and currency go into the bundle only for the non-Google flavor, and
     * chinaPaymentMethod only when a method was chosen. The dialog gets this fragment as both
     * registration and login listener, so its results arrive in onFinish, onLoggedIn, onCancel and
     * the rest.
     */
    private void startPaymentFragment(String subscriptionType, String callingFragment, String monthlyPrice, String currency, boolean canNavigateToPreviousFragment, String type, String paymentMethod) {
        Bundle bundle = new Bundle();

        bundle.putString("subscriptionType", subscriptionType);
        bundle.putBoolean("callFromArticleFragment", canNavigateToPreviousFragment);

        bundle.putString("subsConfigType", type);
        bundle.putBoolean("subscriptionLoginRegisterFlow", true);
        // Set before the dialog exists so that a later onCancel can turn on retry in the host.
        awaitingPurchase = true;

        if (!TEBApplication.getInstance().getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
            bundle.putString("price", monthlyPrice);
            bundle.putString("currency", currency);
        }
        if (paymentMethod != null) {
            bundle.putString("chinaPaymentMethod", paymentMethod);
        }
        this.paymentFragment = RegistrationDialog.newInstance(1, bundle);
        this.paymentFragment.setListener(this);
        this.paymentFragment.setLoginListener(this);
        if (controller != null) {
            controller.attachPaymentFragment(paymentFragment);
        }
    }

    /**
     * Saves billingCycle as a string under "billing_cycle_temporary" before showing the dialog; 3
     * is used for monthly and 12 for annual, so annual stores "12". handleBillingError,
     * onSubscriptionAdded and onSubscriptionFailed(JSONObject) parse that value and act only on 3
     * or 12.
     */
    private void startAlipayFragment(String subscriptionPrice, String subscriptionCurrency, String subscriptionName, boolean enableBackButtonPressed, String type, String callingFragment, String billingEmail, int billingCycle, String articleId) {
        AppPreferences.getPreferences().edit().putString("billing_cycle_temporary", billingCycle + "").apply();
        alipayFragment = ChinaPaymentDialog.newInstance(subscriptionPrice, subscriptionCurrency, subscriptionName, enableBackButtonPressed, type, callingFragment, billingEmail, billingCycle, articleId);
        alipayFragment.setListener(this);
        // resetPaymentMethod is called on each new dialog before the controller attaches it.
        alipayFragment.resetPaymentMethod();
        controller.attachAlipayFragment(alipayFragment);
    }

    // Consumes clicks on the top bar.
    private static void onTopBarClick(View button) {
    }

    /**
     * Runs after the billing data source reports a purchase. It shows the progress bar and
     * registers this fragment for the server result before the static addSubscription call, so
     * that onSubscriptionAdded or onSubscriptionFailed(JSONObject) reaches this fragment.
     * finishSubscription unregisters it again.
     */
    private void onGooglePurchase(Object data) {
        Timber.i("Google In App Billing purchase succeeded");
        purchaseData = data;
        subscriptionProgress.setVisibility(View.VISIBLE);
        TEBApplication.getInstance().getSubscriptionManager().setAddSubscriptionListener(this);
        TEBApplication.getInstance().getSubscriptionManager();
        SubscriptionManager.addSubscription(
                AppPreferences.getService().getString("client_id"),
                AppPreferences.getService().getString("auth_token"),
                data,
                false);
    }

    /**
     * Clears the subscribed flag and analytics state, reports the failed SKU for cycle 3 (monthly)
     * or 12 (annual), and shows the purchase error dialog. If the stored cycle is missing, empty
     * or another number, nothing is reported but the dialog still appears.
     */
    private void handleBillingError(String plan, String errorMsg) {
        subscriptionProgress.setVisibility(View.GONE);
        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).commit();

        if (AppPreferences.getPreferences().contains("billing_cycle_temporary") && !TextUtils.isEmpty(AppPreferences.getPreferences().getString("billing_cycle_temporary", ""))) {
            int billingCycle = Integer.parseInt(AppPreferences.getPreferences().getString("billing_cycle_temporary", ""));
            if (TEBApplication.getInstance().getBillingDataSource() != null) {
                if (billingCycle == 3) {
                    reportPayment(TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getMonthlySku(), errorMsg, "google-pay");
                }
                if (billingCycle == 12) {
                    reportPayment(TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getAnnualSku(), errorMsg, "google-pay");
                }
            }
        }
        Analytics.getInstance().setSubscribed(false, "");
        showErrorDialog(getString(R.string.de_subscription_cancel_title),
                AppUtils.jsonMessage(TEBApplication.getInstance().getResources().
                        getString(R.string.de_subscription_google_pruchase_error)));
    }

    /**
     * The controller runs the login flow and sends the result back through the LoginCallback
     * methods of this fragment.
     */
    private void openAuthFlow(Bundle extras) {
        controller.startAuthFlow(this, extras);
    }

    /**
     * Runs the task on the app's shared thread pool with its three arguments as strings. The task
     * answers through onSubscriptionSucceeded or onSubscriptionFailed(Context, JSONObject), and
     * both clear alipayTask.
     */
    private void startAlipayTask(String articleId, String subscriptionPlan, int billingCycle) {
        alipayTask = new SubscriptionTask(getActivity());
        alipayTask.setListener(this);
        alipayTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), articleId, subscriptionPlan, String.valueOf(billingCycle));
    }

    /**
     * For "google-pay", sku must be a String SKU. The error is reported only once the
     * purchase-token LiveData emits, and again on each later emission while the view lifecycle is
     * active. Other media report at once, with product id and price taken from the product object
     * by ProductInfoParser. getViewLifecycleOwner throws when the fragment has no view, so this
     * must run while the view exists.
     */
    private void reportPayment(Object sku, final String errorMsg, final String paymentMedium) {
        if (paymentMedium.equals("google-pay")) {
            LiveData<String> liveData = TEBApplication.getInstance().getBillingDataSource().getPurchaseToken((String) sku);
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), (String token) -> reportPaymentStatus(errorMsg, paymentMedium, sku, token));
            }
        } else {
            AnalyticsTracker.getInstance().trackTransactionError
                    (TEBApplication.getInstance().getApplicationContext(),"", errorMsg,
                            paymentMedium, ProductInfoParser.getInstance().getProductId(sku),
                            (ProductInfoParser.getInstance().getPrice(sku)).toString());
        }
    }

    /**
     * Must run after onCreateView has found every view. Touch listeners are used instead of click
     * listeners so that each handler can decide per device whether to consume the event.
     */
    private void bindClickListeners() {
        rootView.setOnTouchListener((view, event) -> onBackgroundTouch(view, event));
        topLayout.setOnClickListener(v -> onTopBarClick(v));
        monthlyButton.setOnTouchListener((view, event) -> onMonthlyTouch(view, event));
        annualButton.setOnTouchListener((view, event) -> onAnnualTouch(view, event));
        loginButton.setOnTouchListener((view, event) -> onLoginTouch(view, event));
        logoutButton.setOnTouchListener((view, event) -> onLogoutTouch(view, event));
        cancelButton.setOnTouchListener((view, event) -> onCancelTouch(view, event));
        voucherText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(voucherText);
            }
        });
    }

    /**
     * Returns false so the touch still reaches other handlers. Host touch is re-enabled only while
     * no button press has been recorded.
     */
    private boolean onBackgroundTouch(View view, MotionEvent event) {
        if (this.pressedView == null && this.controller != null) {
            this.controller.setTouchEnabled(true);
        }
        return false;
    }

    /**
     * On tablets or video articles the fragment consumes the gesture and decides the click itself
     * through onButtonDown and onButtonUp. Otherwise it records the press, reports the press time
     * to the controller and returns false, so the tap goes on to the host.
     */
    private boolean onMonthlyTouch(View button, MotionEvent event) {
        if (getResources().getBoolean(R.bool.isTablet) || hasVideoArticle) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onButtonDown(monthlyButton, event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onButtonUp(monthlyButton);
            }
            return true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN && this.controller != null) {
                this.pressedView = monthlyButton;
                this.controller.trackButtonPress(monthlyButton, System.currentTimeMillis());
            }
            return false;
        }
    }

    /**
     * Same two modes as onMonthlyTouch, applied to the annual button.
     */
    private boolean onAnnualTouch(View button, MotionEvent event) {
        if (getResources().getBoolean(R.bool.isTablet) || hasVideoArticle) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onButtonDown(annualButton, event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onButtonUp(annualButton);
            }
            return true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN && this.controller != null) {
                this.pressedView = annualButton;
                this.controller.trackButtonPress(annualButton, System.currentTimeMillis());
            }
            return false;
        }
    }

    /**
     * Same two modes as onMonthlyTouch. ACTION_CANCEL also restores the resting grey, and on the
     * phone path the button is darkened on ACTION_DOWN before the press is reported.
     */
    private boolean onLoginTouch(View button, MotionEvent event) {
        if (getResources().getBoolean(R.bool.isTablet) || hasVideoArticle) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onButtonDown(loginButton, event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onButtonUp(loginButton);
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                loginButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_m));
            }
            return true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN && this.controller != null) {
                loginButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_l));
                this.pressedView = loginButton;
                this.controller.trackButtonPress(loginButton, System.currentTimeMillis());
            }
            return false;
        }
    }

    /**
     * Mirrors onLoginTouch for the logout button, including the ACTION_CANCEL color reset.
     */
    private boolean onLogoutTouch(View button, MotionEvent event) {
        if (getResources().getBoolean(R.bool.isTablet) || hasVideoArticle) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onButtonDown(logoutButton, event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onButtonUp(logoutButton);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                logoutButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_m));
            }
            return true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN && this.controller != null) {
                logoutButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_l));
                this.pressedView = logoutButton;
                this.controller.trackButtonPress(logoutButton, System.currentTimeMillis());
            }
            return false;
        }
    }

    /**
     * Same two modes as onMonthlyTouch. On the phone path the grey press color is set before the
     * host is told of the press.
     */
    private boolean onCancelTouch(View button, MotionEvent event) {
        if (getResources().getBoolean(R.bool.isTablet) || hasVideoArticle) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onButtonDown(cancelButton, event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onButtonUp(cancelButton);
            }
            return true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN && this.controller != null) {
                this.pressedView = cancelButton;
                cancelButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_l));
                this.controller.trackButtonPress(pressedView, System.currentTimeMillis());
            }
            return false;
        }
    }

    /**
     * Sets the pressed color (grey_l for the grey buttons, red_l for the subscribe buttons) and
     * records press time and position. onButtonUp uses the time to decide whether a click
     * happened.
     */
    private void onButtonDown(CustomButton button, MotionEvent event) {
        if (button.equals(loginButton)) {
            loginButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_l));
        } else if (button.equals(logoutButton)) {
            logoutButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_l));
        } else if (button.equals(cancelButton)) {
            cancelButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_l));
        } else if (button.equals(monthlyButton)) {
            monthlyButton.setBackgroundColor(getResources().getColor(R.color.red_l));
        } else if (button.equals(annualButton)) {
            annualButton.setBackgroundColor(getResources().getColor(R.color.red_l));
        }
        this.pressTime = System.currentTimeMillis();
        this.touchX = event.getX();
        this.touchY = event.getY();
        this.touchActive = true;
    }

    /**
     * Restores the resting color and fires onButtonClick only for a press shorter than one second.
     * For example, a DOWN at 10000 ms and an UP at 10800 ms give 800 < 1000, so it clicks; an UP
     * at 11200 ms gives 1200, so it does not.
     */
    private void onButtonUp(CustomButton button) {
        if (button.equals(loginButton)) {
            loginButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_m));
        } else if (button.equals(logoutButton)) {
            logoutButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_m));
        } else if (button.equals(cancelButton)) {
            cancelButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_m));
        } else if (button.equals(monthlyButton)) {
            monthlyButton.setBackgroundColor(getResources().getColor(R.color.red_d));
        } else if (button.equals(annualButton)) {
            annualButton.setBackgroundColor(getResources().getColor(R.color.red_d));
        }
        if (this.touchActive && System.currentTimeMillis() - this.pressTime < 1000) {
            onButtonClick(button);
        }
    }

    /**
     * Dispatches on which view was pressed, by identity. For the subscribe buttons it first
     * reports the subscribe click to analytics, then picks a route by flavor and login state. A
     * logged-in Google user goes straight into the billing flow, whose results arrive at
     * onPurchased or onConsumeError. Otherwise the code opens a payment dialog ("directly" when
     * logged in, "not_directly" when not) or, on Google, a registration dialog.
     */
    public void onButtonClick(View button) {
        if (button.equals(cancelButton)) {
            controller.close();
        } else if (button.equals(loginButton)) {
            showRegistration();
        } else if (button.equals(logoutButton)) {
            ((BaseActivity2)getActivity()).clearUserSession();
            controller.loadArticle(articleId);
        } else if (button.equals(monthlyButton)) {
            if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
                if (TEBApplication.getInstance().getBillingDataSource() != null) {
                    LiveData<SkuDetails> liveData = TEBApplication.getInstance().getBillingDataSource().getSkuDetails(TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getMonthlySku());
                    if (liveData != null) {
                        // Analytics fires when the SkuDetails LiveData emits, and again on each
                        // emission while the view lifecycle is active.
                        liveData.observe(getViewLifecycleOwner(), (SkuDetails details) -> purchaseMonthlySku(details));
                    }
                }
            } else {
                AnalyticsTracker.getInstance().trackSubscribeClick(TEBApplication.getInstance().getApplicationContext(), TEBApplication.getInstance().getPriceCalculator().createMonthlyProduct
                        ("monthly", TEBApplication.getInstance().getProductIdForPeriod("monthly"), monthlyPrice));
            }
            // Login state comes from the user_logged preference, not from the views.
            if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
                if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
                    if (TEBApplication.getInstance().getBillingDataSource() != null) {
                        TEBApplication.getInstance().getBillingDataSource().setAccountId(AppPreferences.getService().getString("email"));
                        ((BaseActivity2)getActivity()).setBillingCycle(TEBApplication.getInstance().getBillingDataSource().monthlyPlan);
                        TEBApplication.getInstance().getBillingDataSource().setBillingListener(this);
                        TEBApplication.getInstance().getBillingDataSource().launchBillingFlow(getActivity(), TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getMonthlySku());
                    }
                } else {
                    selectedPlan = "monthly";
                    startAlipayFragment(monthlyPrice, currency, monthlyButton.getText().toString(), false,
                            "monthly", "directly",
                            AppPreferences.getService().getString("email"), 3, articleId);
                }
            } else {
                // Not logged in: on Google a registration dialog opens first, with selectedPlan
                // taken from the data source if one exists; the other flavor opens the payment
                // dialog with cycle 3.
                if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
                    if (TEBApplication.getInstance().getBillingDataSource() != null) {
                        selectedPlan = TEBApplication.getInstance().getBillingDataSource().monthlyPlan;
                    }
                    startPaymentFragment(TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getAnnualSku(), articleId, "","", true, TEBApplication.SUBS_CONFIG_TYPE_ARTICLE, null);
                } else {
                    selectedPlan = "monthly";
                    startAlipayFragment(monthlyPrice, currency, monthlyButton.getText().toString(), true,
                            "monthly", "not_directly",
                            AppPreferences.getService().getString("email"), 3, articleId);
                }
            }
        } else if (button.equals(annualButton)) {
            if (getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing")) {
                if (TEBApplication.getInstance().getBillingDataSource() != null) {
                    LiveData<SkuDetails> liveData = TEBApplication.getInstance().getBillingDataSource().getSkuDetails(TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getAnnualSku());
                    if (liveData != null) {
                        liveData.observe(getViewLifecycleOwner(), (SkuDetails details) -> purchaseAnnualSku(details));
                    }
                }
            } else {
                AnalyticsTracker.getInstance().trackSubscribeClick(TEBApplication.getInstance().getApplicationContext(), TEBApplication.getInstance().getPriceCalculator().createAnnualProduct
                        ("annual", TEBApplication.getInstance().getProductIdForPeriod("annual"), annualPrice));
            }
            if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
                if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
                    // Progress stays visible until finishSubscription, handleBillingError or
                    // onSubscriptionFailed(JSONObject) hides it.
                    subscriptionProgress.setVisibility(View.VISIBLE);
                    if (TEBApplication.getInstance().getBillingDataSource() != null) {
                        selectedPlan = TEBApplication.getInstance().getBillingDataSource().annualPlan;
                        TEBApplication.getInstance().getBillingDataSource().setAccountId(AppPreferences.getService().getString("email"));
                        ((BaseActivity2)getActivity()).setBillingCycle(selectedPlan);
                        TEBApplication.getInstance().getBillingDataSource().setBillingListener(this);
                        TEBApplication.getInstance().getBillingDataSource().launchBillingFlow(getActivity(), TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getAnnualSku());
                    }
                } else {
                    // The non-Google annual route passes cycle 12, which startAlipayFragment
                    // stores for later error reporting.
                    selectedPlan = "annual";
                    startAlipayFragment(annualPrice, currency, annualButton.getText().toString(), true,
                            "annual", "directly",
                            AppPreferences.getService().getString("email"), 12, articleId);
                }
            } else {
                if (getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing")) {
                    if (TEBApplication.getInstance().getBillingDataSource() != null) {
                        selectedPlan = TEBApplication.getInstance().getBillingDataSource().annualPlan;
                    }
                    startPaymentFragment(TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getAnnualSku(), articleId, "","",true, TEBApplication.SUBS_CONFIG_TYPE_ARTICLE, null);
                } else {
                    selectedPlan = "annual";
                    startAlipayFragment(annualPrice, currency, annualButton.getText().toString(), true,
                            "annual", "not_directly",
                            AppPreferences.getService().getString("email"), 12, articleId);
                }
            }
        } else if (button.equals(voucherText)) {
            // The voucher dialog is shown with the activity's support fragment manager, so the
            // attached context must be a BaseActivity; its result returns through VoucherCallback.
            VoucherCodeFragment voucherCodeFragment = VoucherCodeFragment.newInstance();
            voucherCodeFragment.setListener(this);
            voucherCodeFragment.show(((BaseActivity) context).getSupportFragmentManager(), "VoucherFragment");
        }
    }

    /**
     * Has no null check; used by the language toggle and several dialog callbacks, all of which
     * need the controller to be set.
     */
    private void refreshController() {
        this.controller.refresh();
    }

    /**
     * On the Google flavor only, the monthly button is hidden during LAUNCH_PERIOD. On the other
     * flavor, loading overlays cover both buttons and disable them until updateSubscriptionButtons
     * runs after prices arrive; during LAUNCH_PERIOD the monthly button and its overlay are hidden
     * instead. Only the non-Google branch touches the progress bars, which onCreateView finds only
     * for that flavor.
     */
    private void applyLaunchPeriodVisibility() {
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing")) {
            if (AppPreferences.getPreferences().getBoolean("LAUNCH_PERIOD", false)) {
                monthlyButton.setVisibility(View.GONE);
            }
        } else {
            if (!AppPreferences.getPreferences().getBoolean("LAUNCH_PERIOD", false)){
                monthlyProgress.setVisibility(View.VISIBLE);
                monthlyProgressBackground.setVisibility(View.VISIBLE);
                monthlyButton.setEnabled(false);
            }
            else {
                monthlyProgress.setVisibility(View.GONE);
                monthlyButton.setVisibility(View.GONE);
                monthlyProgressBackground.setVisibility(View.GONE);
            }
            annualProgress.setVisibility(View.VISIBLE);
            annualProgressBackground.setVisibility(View.VISIBLE);
            annualButton.setEnabled(false);
        }
    }

    /**
     * Hides every price-loading overlay, then enables both subscribe buttons unless
     * user_subscribed is true, so a subscriber sees prices but cannot buy again.
     */
    private void updateSubscriptionButtons() {
        monthlyProgress.setVisibility(View.GONE);
        annualProgress.setVisibility(View.GONE);
        monthlyProgressBackground.setVisibility(View.GONE);
        annualProgressBackground.setVisibility(View.GONE);

        if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
            monthlyButton.setEnabled(false);
            annualButton.setEnabled(false);
        } else {
            monthlyButton.setEnabled(true);
            annualButton.setEnabled(true);
        }
    }

    /**
     * Returns four texts: title, subtitle, login label and cancel label, in that order. Without an
     * article config all four come from resources. With one, the first three come from the config
     * for the given language value, and the cancel label is the resource text for logged-in users
     * and the config text otherwise.
     */
    private String[] getButtonLabels(final int product) {
        String[] value = new String[4];
        if (this.subscriptionConfig == null || subscriptionConfig != null && subscriptionConfig.getArticleConfig() == null) {
            value[0] = getString(R.string.article_subscription_title_not_first_launch);
            value[1] = getString(R.string.article_subscription_subtitle_not_first_launch);
            value[2] = getString(R.string.button_login_subscription);
            value[3] = getString(R.string.button_cancel);
        } else {
            value[0] = subscriptionConfig.getArticleConfig().getTitle(product);
            value[1] = subscriptionConfig.getArticleConfig().getSubtitle(product);
            value[2] = subscriptionConfig.getArticleConfig().getLoginText(product);
            if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
                value[3] = getString(R.string.button_cancel);
            } else {
                value[3] = subscriptionConfig.getArticleConfig().getCancelText(product);
            }
        }
        return value;
    }

    /**
     * Payment dialog callback. monthlyPrice or annualPrice is passed to setCacheKey and currency
     * to setProductSku on the activity. "directly" (the logged-in case) keeps the dialog open with
     * a loading state and starts the SubscriptionTask; any other value hands the chosen method to
     * a registration dialog and then dismisses the payment dialog. Any productGroup other than
     * "monthly" is treated as annual.
     */
    @Override
    public void onPaymentRequested(String paymentMethod, String productGroup, String callingFragment, String enableBackButton, int billingCycle, String articleId) {

        if (productGroup.equals("monthly"))
            ((BaseActivity2)getActivity()).setCacheKey(monthlyPrice);
        else
            ((BaseActivity2)getActivity()).setCacheKey(annualPrice);
        ((BaseActivity2)getActivity()).setProductSku(currency);

        if (callingFragment.equals("directly")) {
            alipayFragment.showLoading();
            startAlipayTask(callingFragment, enableBackButton, billingCycle);
        } else {
            if (productGroup.equals("monthly")) {
                startPaymentFragment("monthly", articleId, monthlyPrice, currency, true, TEBApplication.SUBS_CONFIG_TYPE_ARTICLE, paymentMethod);
            } else {
                startPaymentFragment("annual", articleId, annualPrice, currency, true, TEBApplication.SUBS_CONFIG_TYPE_ARTICLE, paymentMethod);
            }
            clearAlipayFragment();
        }
    }

    /**
     * Pre-fills the stored email when there is one, then starts the controller's login flow with
     * this fragment as the callback.
     */
    public void showRegistration() {
        Bundle extras = new Bundle();
        String userEmail = AppPreferences.getService().getString("email");
        if (!TextUtils.isEmpty(userEmail)) {
            extras.putString("email", userEmail);
        }
        openAuthFlow(extras);
    }

    /**
     * Server add-subscription success. For Google payments the stored billing cycle selects the
     * monthly (3) or annual (12) SKU, and the actual finish waits until its SkuDetails are
     * emitted; the observer is bound to the fragment lifecycle rather than the view's. Other
     * payments finish at once.
     */
    @Override
    public void onSubscriptionAdded(boolean isSubscribed, boolean isGooglePayment) {
        Log.e(TAG,"onFinishPurchaseGPProcess");
        Timber.i("Add Subscription info to server success :: ArticleFlow Subscription");
        if(isGooglePayment){
            if (AppPreferences.getPreferences().contains("billing_cycle_temporary") && !TextUtils.isEmpty(AppPreferences.getPreferences().getString("billing_cycle_temporary", ""))) {
                int billingCycle = Integer.parseInt(AppPreferences.getPreferences().getString("billing_cycle_temporary", ""));
                if (TEBApplication.getInstance().getBillingDataSource() != null) {
                    if (billingCycle == 3) {
                        LiveData<SkuDetails> liveData = TEBApplication.getInstance().getBillingDataSource().getSkuDetails(TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getMonthlySku());
                        if (liveData != null) {
                            liveData.observe(this, (SkuDetails details) -> submitMonthlyPurchase(details));
                        }
                    }
                    if (billingCycle == 12) {
                        LiveData<SkuDetails> liveData = TEBApplication.getInstance().getBillingDataSource().getSkuDetails(TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getAnnualSku());
                        if (liveData != null) {
                            liveData.observe(this, (SkuDetails details) -> submitAnnualPurchase(details));
                        }
                    }
                }
            }
        }else{
            finishSubscription();
        }
    }

    /**
     * A language change is left to the host, which is asked to refresh.
     */
    @Override
    public void onLanguageChanged() {
        refreshController();
    }

    /**
     * Once subscribed, the article itself is loaded through onFinish.
     */
    @Override
    public void onSubscribed() {
        onFinish();
    }

    /**
     * Reports a view of the subscription screen using the application context, so it does not
     * depend on the fragment being attached.
     */
    public void trackSubscriptionScreen() {
        AnalyticsTracker.getInstance().trackSubscriptionScreen(TEBApplication.getInstance().getApplicationContext());
    }

    @Override
    public void onClose2() {
        // Nothing to do here.
    }
    
    /**
     * Reloading the article lets the controller replace this paywall with the article content.
     */
    @Override
    public void onFinish() {
        controller.loadArticle(articleId);
    }

    /**
     * SubscriptionTask failure. The error text is "message" from the JSON, a fixed fallback when
     * the JSON is null, or the JSONException text when the key is missing. The product reported
     * under "alipay" is built from selectedPlan and the matching stored price. The payment dialog
     * then switches from loading to its failure state.
     */
    @Override
    public void onSubscriptionFailed(final Context context, final JSONObject errorFailure) {
        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).commit();
        String errorMsg;
        if (errorFailure == null) {
            errorMsg = "Failure on product pay";
        } else {
            try {
                errorMsg = errorFailure.getString("message");
            } catch (JSONException exception) {
                errorMsg = exception.getMessage();
            }
        }
        if (selectedPlan.equals("monthly")) {
            reportPayment(TEBApplication.getInstance().getPriceCalculator().createMonthlyProduct(selectedPlan, TEBApplication.getInstance().getProductIdForPeriod("monthly"), monthlyPrice), errorMsg, "alipay");
        } else {
            reportPayment(TEBApplication.getInstance().getPriceCalculator().createAnnualProduct(selectedPlan, TEBApplication.getInstance().getProductIdForPeriod("annual"), annualPrice), errorMsg, "alipay");
        }
        alipayFragment.hideLoading();
        alipayFragment.showFailure();
        alipayTask = null;
    }

    /**
     * On the Google flavor a subscriber gets both buttons disabled; otherwise each button is
     * enabled only if its SKU is configured, and with no article config both are disabled. If
     * TEBApplication has no subscription config at all, the enabled states are left as they were.
     * The other flavor's enabled states are handled by updateSubscriptionButtons.
     */
    public void updateButtonStates() {
        String x = getResources().getString(R.string.PRODUCT_FLAVORS);
        if (x.equals("google_billing")) {
            if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)){
                monthlyButton.setEnabled(false);
                annualButton.setEnabled(false);
            }  else {
                if (TEBApplication.getInstance().getSubscriptionConfig() != null) {
                    if (TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig() != null) {
                        if (TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getMonthlySku() != null) {
                            monthlyButton.setEnabled(true);
                        } else {
                            monthlyButton.setEnabled(false);
                        }
                        if (TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getAnnualSku() != null) {
                            annualButton.setEnabled(true);
                        } else {
                            annualButton.setEnabled(false);
                        }
                    } else {
                        monthlyButton.setEnabled(false);
                        annualButton.setEnabled(false);
                    }
                }
            }
        }
        // When logged out, voucher entry is INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            loginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            voucherText.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            voucherText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * visibility is a View visibility constant. Logout is shown opposite to login, and INVISIBLE
     * leaves logout unchanged.
     */
    public void setLoginVisibility(final int visibility) {
        this.loginButton.setVisibility(visibility);
        if (visibility == View.GONE) {
            this.logoutButton.setVisibility(View.VISIBLE);
        } else if (visibility == View.VISIBLE) {
            this.logoutButton.setVisibility(View.GONE);
        }
    }

    /**
     * Must be called by the host before any button or payment callback needs the controller.
     */
    public void setController(final ArticleSubscriptionController controller) {
        this.controller = controller;
    }

    /**
     * product is the language value from BaseActivity2.getLanguageIndex(). It picks config texts, and 0
     * selects the cn toggle drawable.
     */
    public void bindView(final int product) {
        // On the Google flavor only the annual price is bound, through a LiveData observed with
        // the activity as owner; prices are not stored in the price fields on this path.
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
            String annualSku = null;
            if (TEBApplication.getInstance().getSubscriptionConfig() != null && TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig() != null) {
                annualSku = TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getAnnualSku();
            }
            if (annualSku != null && TEBApplication.getInstance().getBillingDataSource() != null) {
                TEBApplication.getInstance().getBillingDataSource().getSkuPrice(annualSku).observe(getActivity(), (String newPrice) -> {
                    setAnnualPriceText(product, newPrice);
                });
            }
        } else {
            // With all three price fields non-empty, or at least non-null, they are reused
            // directly. Only when one is null and the network is up does a PricingTask fetch
            // prices for the config SKUs, or for the app's per-period product ids when there is no
            // article config. Offline with no prices, nothing starts and the loading overlays
            // stay.
            if (this.monthlyPrice != null && this.annualPrice != null && this.currency != null && !this.monthlyPrice.isEmpty() && !this.annualPrice.isEmpty() && !this.currency.isEmpty()) {
                setPrices(this.monthlyPrice, this.annualPrice, this.currency);
                updateSubscriptionButtons();
            } else if (this.monthlyPrice != null && this.annualPrice != null && this.currency != null ) {
                setPrices(this.monthlyPrice, this.annualPrice, this.currency);
                updateSubscriptionButtons();
            } else if (NetworkBootReceiver.isNetworkAvailable()) {
                priceTask = new PricingTask();
                priceTask.setListener(this);
                if(this.subscriptionConfig != null && subscriptionConfig.getArticleConfig() != null)
                    priceTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), subscriptionConfig.getArticleConfig().getMonthlySku(), subscriptionConfig.getArticleConfig().getAnnualSku());
                else
                    priceTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), TEBApplication.getInstance().getProductIdForPeriod("monthly"), TEBApplication.getInstance().getProductIdForPeriod("annual"));
            }
        }
        // For logged-in users the subtitle shows the stored nickname (when the isWechatUser
        // preference is true) or the email, followed by the config subtitle. A subscriber instead
        // gets an empty title and the active-subscription text.
        String[] labels = this.getButtonLabels(product);
        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            if (AppPreferences.getPreferences().contains("isWechatUser") && AppPreferences.getPreferences().getBoolean("isWechatUser", false)) {
                if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                    welcomeTitle.setText("");
                    if (AppPreferences.getService().contains("nickname") && AppPreferences.getService().getString("nickname") != null)
                        welcomeSubtitle.setText(getString(R.string.subscription_registered_as) + " " + AppPreferences.getService().getString("nickname") + "\n\n" + getString(R.string.subscription_user_active));
                    else
                        welcomeSubtitle.setText(getString(R.string.subscription_wechat_user_registered) + "\n\n" + getString(R.string.subscription_user_active));
                } else {
                    welcomeTitle.setText(labels[0]);
                    if (AppPreferences.getService().contains("nickname") && AppPreferences.getService().getString("nickname") != null)
                        welcomeSubtitle.setText(getString(R.string.subscription_registered_as) + " " + AppPreferences.getService().getString("nickname") + "\n\n" + labels[1]);
                    else
                        welcomeSubtitle.setText(getString(R.string.subscription_wechat_user_registered) + "\n\n" + labels[1]);
                }
            } else {
                if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                    welcomeTitle.setText("");
                    welcomeSubtitle.setText(getString(R.string.subscription_registered_as) + " " + AppPreferences.getService().getString("email") + "\n\n" + getString(R.string.subscription_user_active));
                } else {
                    welcomeTitle.setText(labels[0]);
                    welcomeSubtitle.setText(getString(R.string.subscription_registered_as) + " " + AppPreferences.getService().getString("email") + "\n\n" + labels[1]);
                }
            }
        } else {
            welcomeTitle.setText(labels[0]);
            welcomeSubtitle.setText(labels[1]);
        }
        loginButton.setText(labels[2]);
        cancelButton.setText(labels[3]);
        // The 24sp title size applies only to the resource fallback texts.
        if(subscriptionConfig == null || subscriptionConfig != null && subscriptionConfig.getArticleConfig() == null)
            welcomeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        voucherText.setText(R.string.activate_voucher_button_text);
        topbarText.setText(getString(R.string.start_trial));
        logoutButton.setText(getString(R.string.logout));

        if (product == 0) {
            languageToggle.setImageResource(R.drawable.toogle_cn_selector);
        } else {
            languageToggle.setImageResource(R.drawable.toogle_en_selector);
        }

        welcomeTitle.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        welcomeSubtitle.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        monthlyButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        annualButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        loginButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        logoutButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        cancelButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        voucherText.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());

        // Picks which plan rows show: "Quarterly" shows only the monthly row, "Yearly" only the
        // annual row, "All" both. Any other value, or an empty one, leaves the rows as the layout
        // set them.
        if(subscriptionConfig != null && (subscriptionConfig.getVisiblePlans() != null && !TextUtils.isEmpty(subscriptionConfig.getVisiblePlans()))) {
            if (subscriptionConfig.getVisiblePlans().equalsIgnoreCase("Quarterly")) {
                monthlyLayout.setVisibility(View.VISIBLE);
                annualLayout.setVisibility(View.GONE);
            } else if (subscriptionConfig.getVisiblePlans().equalsIgnoreCase("Yearly")) {
                monthlyLayout.setVisibility(View.GONE);
                annualLayout.setVisibility(View.VISIBLE);
            } else if (subscriptionConfig.getVisiblePlans().equalsIgnoreCase("All")) {
                monthlyLayout.setVisibility(View.VISIBLE);
                annualLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the prices and builds "currency price" strings; for example currency "USD" and
     * monthlyPrice "9.99" give "USD 9.99". That string fills the resource format, or replaces
     * "{price}" in the config text for the current language value.
     */
    public void setPrices(final String monthlyPrice, final String annualPrice, final String currency) {
        this.monthlyPrice = monthlyPrice;
        this.annualPrice = annualPrice;
        this.currency = currency;
        final String monthlyPriceText = this.currency + " " + this.monthlyPrice;
        final String annualPriceText = this.currency + " " + this.annualPrice;
        final String monthlyText;
        final String annualText;
        if (this.subscriptionConfig == null || subscriptionConfig != null && subscriptionConfig.getArticleConfig() == null) {
            monthlyText = getString(R.string.button_subscription_monthly, monthlyPriceText);
            annualText = getString(R.string.button_subscription_annual, annualPriceText);
        } else {
            monthlyText = subscriptionConfig.getArticleConfig().getMonthlyText(BaseActivity2.getLanguageIndex()).replace("{price}", monthlyPriceText);
            annualText = subscriptionConfig.getArticleConfig().getAnnualText(BaseActivity2.getLanguageIndex()).replace("{price}", annualPriceText);
        }

        annualButton.setText(annualText);
        monthlyButton.setText(monthlyText);
    }

    /**
     * After login the controller is told first, then onCancel either loads the article for a
     * subscriber or passes the pending retry state.
     */
    @Override
    public void onLoggedIn(boolean frequentlyLogin,boolean subscriptionLoginRegisterFlow) {
        if(this.controller != null){
            controller.onLoginDone();
        }
        onCancel();
    }

    /**
     * Called without a null check, so the controller must be set.
     */
    @Override
    public void onClose() {
        controller.onLoginDone();
    }

    /**
     * Both only report the subscribe click with the emitted SkuDetails; the billing flow itself is
     * launched in onButtonClick.
     */
    private static void purchaseAnnualSku(SkuDetails details) {
        AnalyticsTracker.getInstance().trackSubscribeClick(TEBApplication.getInstance().getApplicationContext(), details);
    }
    private static void purchaseMonthlySku(SkuDetails details) {
        AnalyticsTracker.getInstance().trackSubscribeClick(TEBApplication.getInstance().getApplicationContext(), details);
    }

    /**
     * The back arrow closes the paywall through the controller, and does nothing before
     * setController.
     */
    private void onBackClicked(View button) {
        if(this.controller != null){
            this.controller.close();
        }
    }

    /**
     * Ends a successful purchase: hides progress, unregisters from the subscription manager so
     * later results no longer reach this fragment, asks the BaseActivity2 host to show its success
     * dialog, then loads the article.
     */
    public void finishSubscription() {
        subscriptionProgress.setVisibility(View.GONE);
        TEBApplication.getInstance().getSubscriptionManager().setAddSubscriptionListener(null);
        ((BaseActivity2)getActivity()).showBillingSuccessDialog(3);
        controller.loadArticle(articleId);
    }

    /**
     * updateButtonStates runs before bindView here, the reverse of the order in onCreateView.
     */
    public void refreshView() {
        updateButtonStates();
        bindView(BaseActivity2.getLanguageIndex());
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Saved for launchAlipay, the voucher dialog and the submit methods, which cast it to an
        // activity type.
        this.context = context;
    }

    /**
     * ArticleParentFragment.reloadPending is static, so only one product load starts across instances;
     * onSkuLoaded clears it. The listener is attached here only if the data source exists right
     * after the load call returns.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Must run before onCreateView, because getButtonLabels, setPrices and bindView read
        // subscriptionConfig.
        super.onCreate(savedInstanceState);
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing")) {
            Timber.i("GoogleBilling Oncreate ArticleSubscription");
            if (TEBApplication.getInstance().getBillingDataSource() == null && !ArticleParentFragment.reloadPending) {
                ArticleParentFragment.reloadPending = true;
                Timber.i("Google Products Api Calling since inventory is null");
                ((BaseActivity2)getActivity()).initBillingDataSource();
                if (TEBApplication.getInstance().getBillingDataSource() != null) {
                    TEBApplication.getInstance().getBillingDataSource().setBillingListener(this);
                }
            }
        }
        this.subscriptionConfig = TEBApplication.getInstance().getSubscriptionConfig();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Every view must be found before applyLaunchPeriodVisibility, bindView,
        // updateButtonStates and bindClickListeners run below, since all of them use the fields
        // set here.
        final View rootView = inflater.inflate(R.layout.fragment_subscribe_article, container, false);
        this.topbarText = (CustomTextView) rootView.findViewById(R.id.subscribeAppFragment_tv_topbar);
        this.welcomeTitle = (CustomTextView) rootView.findViewById(R.id.fragmentSubscribeArticle_tv_welcome_title);
        this.welcomeSubtitle = (CustomTextView) rootView.findViewById(R.id.fragmentSubscribeArticle_tv_welcome_subtitle);
        this.voucherText = (CustomTextView) rootView.findViewById(R.id.fragmentSubscribeArticle_tv_vouchercode);
        this.monthlyButton = (CustomButton) rootView.findViewById(R.id.fragmentSubscribeArticle_b_subcription_monthly);
        this.annualButton = (CustomButton) rootView.findViewById(R.id.fragmentSubscribeArticle_b_subcription_annual);
        this.loginButton = (CustomButton) rootView.findViewById(R.id.fragmentSubscribeArticle_b_login);
        this.logoutButton = (CustomButton) rootView.findViewById(R.id.fragmentSubscribeArticle_b_logout);
        this.cancelButton = (CustomButton) rootView.findViewById(R.id.fragmentSubscribeArticle_b_cancel);
        topLayout = (RelativeLayout) rootView.findViewById(R.id.subscribeAppFragment_rl_top);

        monthlyLayout  = (RelativeLayout) rootView.findViewById(R.id.rl_subscription_monthly);
        annualLayout = (RelativeLayout) rootView.findViewById(R.id.rl_subscription_annual);

        this.backButton = (ImageView) rootView.findViewById(R.id.subscribeAppFragment_iv_back);
        this.languageToggle = (ImageView) rootView.findViewById(R.id.subscribeAppFragment_iv_language);

        subscriptionProgress = (ContentLoadingProgressBar) rootView.findViewById(R.id.fragmentSubscribeArticle_pb_subscription);
        monthlyProgressBackground = (LinearLayout) rootView.findViewById(R.id.progressbar_background);
        annualProgressBackground = (LinearLayout) rootView.findViewById(R.id.progressbar_background_annual);

        this.rootView = rootView;
        // The per-plan progress bars are looked up only for the non-Google flavor, the only flavor
        // whose code paths show or hide them.
        if (!getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing")) {
            monthlyProgress = (ContentLoadingProgressBar) rootView.findViewById(R.id.fragmentSubscribeArticle_pb_monthly);
            annualProgress = (ContentLoadingProgressBar) rootView.findViewById(R.id.fragmentSubscribeArticle_pb_annual);
        }

        // articleId and hasVideoArticle must be set before any touch or click can read them, so
        // they are read before the listeners are bound.
        if (this.getArguments() != null) {
            this.articleId = this.getArguments().getString("ARTICLE_ID");
            this.hasVideoArticle = this.getArguments().getBoolean("hasVideoArticle");
        }

        if(!TextUtils.isEmpty(AppPreferences.getService().getString("email"))){
            loginButton.setVisibility(View.GONE);
        }

        applyLaunchPeriodVisibility();
        this.bindView(BaseActivity2.getLanguageIndex());
        updateButtonStates();
        this.bindClickListeners();

        // Both the language toggle and the back arrow act through the controller instead of
        // changing this view.
        languageToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshController();
            }
        });

        backButton.setOnClickListener(v -> onBackClicked(v));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (TEBApplication.getInstance().getBillingDataSource()!=null){
            TEBApplication.getInstance().getBillingDataSource().setBillingListener(null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPurchased(Object purchaseObj) {
        Log.e(TAG + "Purchase","yes");
        onGooglePurchase(purchaseObj);
    }

    @Override
    public void onFinish2() {
        this.loginButton.setVisibility(View.GONE);
        this.logoutButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConsumeError(String plan, String errorMessage) {
        Log.e(TAG + "errorConsum","yes");
        handleBillingError(plan, errorMessage);
    }

    @Override
    public void onLanguageToggled(String state) {
        refreshController();
    }

    @Override
    public void onSubscriptionSucceeded(Context context, JSONObject response) {
        Timber.i("Alipay subscription existing", response.toString());
        alipayTask = null;
        try {
            launchAlipay(response.getString("url"));
        } catch (JSONException exception) {
            Timber.e(exception.getMessage());
        }
    }

    @Override
    public void onSkuSetDone() {
        Log.e(TAG + "IssetSkuDone","yes");
        ArticleParentFragment.reloadPending = false;
        bindView(BaseActivity2.getLanguageIndex());
        updateButtonStates();
    }

    @Override
    public void onDismiss2() {
        refreshController();
    }

    @Override
    public void onBack() {
        refreshController();
    }

    /**
     * Server add-subscription failure on the Google route. If errorFailure is null, getString
     * throws inside the try and the broad catch skips the report; showErrorDialog then shows its
     * default text. Progress is hidden whether or not the report succeeded.
     */
    @Override
    public void onSubscriptionFailed(JSONObject errorFailure) {
        Log.e(TAG,"onErrorPurchaseGPProcess");
        try {
            if (AppPreferences.getPreferences().contains("billing_cycle_temporary") && !TextUtils.isEmpty(AppPreferences.getPreferences().getString("billing_cycle_temporary", ""))) {
                int billingCycle = Integer.parseInt(AppPreferences.getPreferences().getString("billing_cycle_temporary", ""));
                if (TEBApplication.getInstance().getBillingDataSource() != null) {
                    if (billingCycle == 3) {
                        reportPayment(TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getMonthlySku(), errorFailure.getString("message"), "google-pay");
                    }
                    if (billingCycle == 12) {
                        reportPayment(TEBApplication.getInstance().getSubscriptionConfig().getArticleConfig().getAnnualSku(), errorFailure.getString("message"), "google-pay");
                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        subscriptionProgress.setVisibility(View.GONE);
        showErrorDialog(getString(R.string.de_subscription_cancel_title), errorFailure);
    }

    /**
     * Sets the same resting colors as onButtonUp but never fires a click.
     */
    public void resetButtonColor(View button) {
        if (button.equals(cancelButton)) {
            cancelButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_m));
        } else if (button.equals(loginButton)) {
            loginButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_m));
        } else if (button.equals(logoutButton)) {
            logoutButton.setBackgroundColor(TEBApplication.getInstance().getResources().getColor(R.color.grey_m));
        } else if (button.equals(monthlyButton)) {
            monthlyButton.setBackgroundColor(getResources().getColor(R.color.red_d));
        } else if (button.equals(annualButton)) {
            annualButton.setBackgroundColor(getResources().getColor(R.color.red_d));
        }
    }

    @Override
    public void onPricingLoaded(String monthlyPrice, String annualPrice, String currency) {
        if(!currency.equals("") && !TextUtils.isEmpty(currency) && getView() != null) {
            this.setPrices(monthlyPrice, annualPrice, currency);
            updateSubscriptionButtons();
        }
    }

    /**
     * The message comes from the "message" key, a default text when the JSON is null, or the
     * JSONException text. The dialog is posted 500 ms later and the attachment check is repeated
     * when it runs, because the fragment may be detached during the delay. It is shown in the
     * child fragment manager under this class's name as tag.
     */
    public void showErrorDialog(String message, JSONObject errorFailure) {
        String errorMsg;
        if (errorFailure == null) {
            errorMsg = "Failure on Subscription";
        } else {
            try {
                errorMsg = errorFailure.getString("message");
            } catch (JSONException exception) {
                errorMsg = exception.getMessage();
            }
        }
        Timber.e(errorMsg);
        if(getActivity() != null && isAdded()){
            String finalErrorMsg = errorMsg;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() != null && isAdded()){
                        final PaymentErrorDialog dialog = PaymentErrorDialog.newInstance(message, finalErrorMsg, false);
                        dialog.show(getChildFragmentManager(), "ArticleSubscriptionFragment");
                    }
                }
            }, 500);
        }

    }

    @Override
    public void onRedirect(String uri) {
        launchAlipay(uri);
    }

    @Override
    public void onCancel() {
        if(this.controller != null){
            if(AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                controller.loadArticle(articleId);
            }else{
                controller.setRetryEnabled(awaitingPurchase);
                awaitingPurchase = false;
            }
        }
    }

    @Override
    public void onPaymentCancelled() {
        controller.dismiss();
    }

    @Override
    public void onBack2() {
        if (controller != null) {
            controller.onLoginRequired();
        }
        if (AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            onFinish2();
            if (controller != null) {
                controller.setRetryEnabled(false);
            }
        }
    }

    /**
     * The listener is removed before the controller dismisses the dialog, so that late dialog
     * callbacks no longer reach this fragment.
     */
    private void clearAlipayFragment() {
        if (alipayFragment != null) {
            alipayFragment.setListener(null);
            controller.dismiss();
            alipayFragment = null;
        }
    }
    
    /**
     * The context must be a BaseActivity2, which starts its purchase handling with these
     * SkuDetails. The first stored purchase for the SKU supplies the order id for the success
     * event. finishSubscription runs whether or not a purchase was found.
     */
    private void submitMonthlyPurchase(SkuDetails details) {
        ((BaseActivity2) context).startPurchase(details);
        List<Purchase> purchase = TEBApplication.getInstance().getBillingDataSource().getPurchases(new String[]{details.getSku()}, "");
        if (purchase != null) {
            if (purchase.size() > 0) {
                AnalyticsTracker.getInstance().trackTransactionSuccess(TEBApplication.getInstance().getApplicationContext(), details, purchase.get(0).getOrderId(), "google-pay", details.getSku(), details.getPrice(), details.getPriceCurrencyCode());
            }
        }
        finishSubscription();
    }

    /**
     * Same steps as submitMonthlyPurchase, for the annual SKU.
     */
    private void submitAnnualPurchase(SkuDetails details) {
        ((BaseActivity2) context).startPurchase(details);
        List<Purchase> purchase = TEBApplication.getInstance().getBillingDataSource().getPurchases(new String[]{details.getSku()}, "");
        if (purchase != null) {
            if (purchase.size() > 0) {
                AnalyticsTracker.getInstance().trackTransactionSuccess(TEBApplication.getInstance().getApplicationContext(), details, purchase.get(0).getOrderId(), "google-pay", details.getSku(), details.getPrice(), details.getPriceCurrencyCode());
            }
        }
        finishSubscription();
    }

    /**
     * Reports a Google payment error with the SKU cast to String and the purchase token as the
     * last argument; it is static, so it uses no fragment state.
     */
    private static void reportPaymentStatus(String errorMsg, String paymentMedium, Object sku, String token) {
        AnalyticsTracker.getInstance().trackTransactionError(TEBApplication.getInstance().getApplicationContext(), "", errorMsg,
                paymentMedium, (String) sku,
                token);
    }
}
