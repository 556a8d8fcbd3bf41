/*
 * Shows a full-screen dialog where the user picks WeChat or Alipay to pay for a subscription.
 * Price, subscription type, purchase type, email, billing cycle and article id arrive as arguments
 * from newInstance. The pay button either starts a WeChat order itself through the subscription
 * manager, whose reply comes back in onResponse and is passed to the activity to open WeChat, or
 * passes the request to the PaymentListener. Because WeChat takes the user out of the app,
 * onSaveInstanceState and onResponse set flags in the arguments, and onResume reads and clears
 * them. After a completed payment the dialog closes and passes the login and subscription state
 * stored in preferences to the fragment on top of the back stack.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import app.article.AdTocFragment;
import app.article.ArticleFragment;
import app.article.MyArticlesFragment;
import app.article.SettingsFragment;
import app.base.BaseActivity2;
import app.analytics.AnalyticsTracker;
import api.SubscriptionManager;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * startWechatPayment registers this dialog as the subscription manager's token listener, so the
 * unified order reply is delivered to onResponse.
 */
public class ChinaPaymentDialog extends DialogFragment implements SubscriptionManager.ResponseListener {

    /**
     * Set in onAttach and later cast to both BaseActivity and BaseActivity2, so those calls only
     * work when the host activity is of both types.
     */
    private Context activityContext;
    private CustomButton payButton;
    private RelativeLayout loadingLayout;
    private RelativeLayout failedLayout;
    private ImageView backButton;
    private ImageView languageToggle;
    /**
     * Forced to "CNY" before a WeChat order is requested.
     */
    private String currency;
    private String price;
    private CustomTextView topBarText;
    private CustomTextView titleText;
    private CustomTextView subtitleText;
    private RelativeLayout wechatLayout;
    private ImageView wechatDot;
    private RelativeLayout alipayLayout;
    private ImageView alipayDot;
    private CustomTextView wechatTopText;
    private CustomTextView wechatBottomText;
    private CustomTextView alipayTopText;
    private CustomTextView alipayBottomText;
    /**
     * Holds "wechat_payment" or "alipay_payment". resetPaymentMethod sets it to Alipay when each
     * dialog is created, so Alipay is the default and the pay handler never sees null.
     */
    private String paymentMethod;
    /**
     * Replaced by whatever text the latest bindPrices call received.
     */
    private String fullTextPrice;
    private boolean calledFromArticle;
    private boolean paymentPending = false;
    /**
     * Receives payment requests, cancellations and language changes from the host. It is cleared
     * on close and before returning after a payment, so no callback reaches the host after that.
     */
    private PaymentListener listener;
    private String subscriptionType;
    private String purchaseType;
    private String userEmail;
    private int billingCycle;
    private String articleId;

    /**
     * Packs every input into the argument bundle so it survives re-creation of the fragment.
     * onCreateView reads the values back under the same keys, so the keys here and there must stay
     * in step.
     */
    public static ChinaPaymentDialog newInstance(String price, String currency,
                                                 String fullTextPrice,
                                                 boolean calledByArticleFragment, String typeOfSubscription,
                                                 String typeOfPurchase, String userEmail,
                                                 int billingCycle, String articleId) {
        ChinaPaymentDialog f = new ChinaPaymentDialog();

        Bundle args = new Bundle();
        args.putString("currency", currency);
        args.putString("price", price);
        args.putString("fullTextPrice", fullTextPrice);
        args.putBoolean("calledFromArticleFragment", calledByArticleFragment);
        args.putString("typeOfSubscription", typeOfSubscription);
        args.putString("typeOfPurchase", typeOfPurchase);
        args.putString("userEmail", userEmail);
        args.putInt("billingCycle", billingCycle);
        args.putString("articleId", articleId);
        f.setArguments(args);

        return f;
    }

    /**
     * Takes the name of the top back-stack entry and finds the fragment whose tag equals it, so
     * fragments must be added with a tag matching their back-stack name, and the back stack must
     * have at least one entry. ArticleFragment receives the login and subscription result. The ad,
     * settings and article-list pages instead have their subscribe dialogs closed, and the ad and
     * list pages are refreshed. Any other fragment is left as it is.
     */
    private void returnToPreviousFragment(boolean userLogged, boolean userSubscribed) {
        dismiss();
        String previousFragmentName;
        previousFragmentName = getActivity()
                .getSupportFragmentManager()
                .getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1).getName();

        Fragment previousFragment = getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag(previousFragmentName);
        if (previousFragment instanceof ArticleFragment) {
            ArticleFragment articleFragment = (ArticleFragment) previousFragment;
            articleFragment.onSubscriptionResult(userLogged, userSubscribed);
        } else if (previousFragment instanceof AdTocFragment) {
            dismissChildDialogs(previousFragment);
            ((AdTocFragment) previousFragment).refreshAdPage(true);
        } else if (previousFragment instanceof SettingsFragment) {
            dismissChildDialogs(previousFragment);
        } else if (previousFragment instanceof MyArticlesFragment) {
            dismissChildDialogs(previousFragment);
            ((MyArticlesFragment) previousFragment).refreshList();
        } else if (previousFragment instanceof AdTocFragment) {
            dismissChildDialogs(previousFragment);
            ((AdTocFragment) previousFragment).refreshAdPage(true);
        }
    }

    /**
     * Closes each SubscribeFragment child that is still added. The cast relies on
     * SubscribeFragment being a DialogFragment.
     */
    private void dismissChildDialogs(Fragment fragment) {
        List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
        for (Fragment childFragment : childFragments) {
            if (childFragment instanceof SubscribeFragment && childFragment.isAdded()) {
                ((DialogFragment) childFragment).dismiss();
            }
        }
    }

    /**
     * Waits 500 ms before showing the error. The run-time check on isAdded covers the dialog being
     * removed during the delay. Without a fragment manager, the same message is shown as a toast
     * instead.
     */
    private void showWechatNotInstalledError() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activityContext != null && isAdded()) {
                    PaymentErrorDialog pDialog = PaymentErrorDialog.newInstance("Error Subscription", getString(R.string.de_wechat_app_not_installed), false);
                    FragmentManager fm = ((BaseActivity2) activityContext).getSupportFragmentManager();
                    if (fm != null && isAdded()) {
                        pDialog.show(fm, "Wechat Subscription Dialog");
                    } else {
                        AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.de_wechat_app_not_installed), false);
                    }
                }
            }
        }, 500);
    }

    /**
     * Acts only while the dialog is still attached. The listener is cleared first so closing does
     * not report a cancellation. The login and subscription flags default to false when absent
     * from preferences.
     */
    private void resumeAfterPayment() {
        if (getActivity() != null && isAdded()) {
            setListener(null);
            this.dismiss();
            returnToPreviousFragment(AppPreferences.getPreferences().getBoolean("user_logged", false),
                    AppPreferences.getPreferences().getBoolean("user_subscribed", false));
        }
    }

    /**
     * Keeps the context for the later activity casts and for the null check in the delayed error
     * runnable.
     */
    @Override
    public void onAttach(Context activityContext) {
        super.onAttach(activityContext);
        this.activityContext = activityContext;
    }

    /**
     * Builds a white full-screen dialog whose back key goes to the activity's back navigation
     * instead of cancelling the dialog. The empty RelativeLayout only serves as content until
     * DialogFragment installs the view from onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout relView = new RelativeLayout(getActivity());
        relView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity(), R.style.SubscriptionDialog) {
            @Override
            public void onBackPressed() {
                Timber.i("Dismissing ChinaPaymentDialog");
                ((BaseActivity) activityContext).handleBackNavigation();
            }
        };
        dialog.setContentView(relView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Called on every creation so a re-created dialog starts with Alipay selected.
        resetPaymentMethod();

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment, container, false);

        backButton = (ImageView)view.findViewById(R.id.fragmentPayment_iv_back);
        languageToggle = (ImageView)view.findViewById(R.id.fragmentPayment_iv_language);
        topBarText = (CustomTextView)view.findViewById(R.id.fragmentPayment_tv_topbar);
        titleText = (CustomTextView)view.findViewById(R.id.fragmentPayment_tv_title);
        subtitleText = (CustomTextView)view.findViewById(R.id.fragmentPayment_tv_subtitle);
        wechatLayout = (RelativeLayout)view.findViewById(R.id.fragmentPayment_rl_wechat);
        wechatDot = (ImageView)view.findViewById(R.id.fragmentPayment_iv_wechat);
        alipayLayout = (RelativeLayout)view.findViewById(R.id.fragmentPayment_rl_alipay);
        alipayDot = (ImageView)view.findViewById(R.id.fragmentPayment_iv_alipay);
        wechatTopText = (CustomTextView)view.findViewById(R.id.fragmentPayment_tv_wechat_top);
        wechatBottomText = (CustomTextView)view.findViewById(R.id.fragmentPayment_tv_wechat_bottom);
        alipayTopText = (CustomTextView)view.findViewById(R.id.fragmentPayment_tv_alipay_top);
        alipayBottomText = (CustomTextView)view.findViewById(R.id.fragmentPayment_tv_alipay_bottom);
        payButton = (CustomButton)view.findViewById(R.id.fragmentPayment_b_pay);
        loadingLayout = (RelativeLayout)view.findViewById(R.id.fragmentPayment_rl_loading);
        failedLayout = (RelativeLayout)view.findViewById(R.id.fragmentPayment_rl_failed);

        // Fields are filled only from a non-empty bundle. bindPrices below calls equals on
        // subscriptionType, so the dialog has to be built through newInstance.
        if (getArguments() != null && !getArguments().isEmpty()) {
            currency = getArguments().getString("currency");
            price = getArguments().getString("price");
            fullTextPrice = getArguments().getString("fullTextPrice");
            calledFromArticle = getArguments().getBoolean("calledFromArticleFragment");
            subscriptionType = getArguments().getString("typeOfSubscription");
            purchaseType = getArguments().getString("typeOfPurchase");
            userEmail = getArguments().getString("userEmail");
            billingCycle = getArguments().getInt("billingCycle");
            articleId = getArguments().getString("articleId");
        }

        bindPrices(fullTextPrice);
        setupClickListeners();

        // Back key and outside taps cannot dismiss the dialog; it closes only through the back
        // button, back navigation or a finished payment.
        setCancelable(false);
        return view;
    }

    // Runs when coming back to the dialog after it was put in the background during a WeChat payment.
    @Override
    public void onResume() {
        super.onResume();
        Bundle b = getArguments();
        // Continues only if the state was saved (the app went to the background) and a WeChat
        // order was sent. The running flag is removed once seen, so a later resume does not act on
        // it again.
        if (b != null && b.containsKey("dialogPutInBackground") && b.getBoolean("dialogPutInBackground")) {

            if(b != null && b.containsKey("wechatPaymentRunning")) {
                if(b.getBoolean("wechatPaymentRunning")) {
                    if (paymentPending) {
                        resumeAfterPayment();
                    }
                    b.remove("wechatPaymentRunning");
                }
            }
        }
        // Cleared on every resume, so the next resume only counts if the state is saved again in
        // between.
        getArguments().remove("dialogPutInBackground");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set on the arguments bundle, which stays with the fragment, so onResume can tell that
        // the dialog was sent to the background.
        getArguments().putBoolean("dialogPutInBackground", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * If "error" is false, the reply's order fields go to the activity, which opens WeChat and
     * stores them. If "error" is true, or a field is missing (JSONException), the error is
     * tracked, the spinner hidden and the failure panel shown. A null reply only logs and shows
     * the failure panel, without tracking.
     */
    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            try {
                if (!response.getBoolean("error")) {
                    Timber.i("WECHAT SDK ChinaPaymentSelectionDialog -> onUnifiedOrderRetrieved response :" + response.toString());
                    // Set before leaving the app, so onResume on return knows that a WeChat
                    // payment was started.
                    getArguments().putBoolean("wechatPaymentRunning", true);
                    ((BaseActivity)activityContext).sendWechatPayment(response.getString("app_id"),
                            response.getString("partner_id"),
                            response.getString("package"),
                            response.getString("timestamp"),
                            response.getString("prepay_id"),
                            response.getString("sign"),
                            response.getString("nonce_str"));
                    ((BaseActivity2)activityContext).saveWechatPayParams(response);
                    hideLoading();
                } else {
                    Timber.e("WECHAT SDK ChinaPaymentSelectionDialog -> onUnifiedOrderRetrieved response :" + response.getString("message"));
                    trackPaymentError("", response.getString("message"), String.valueOf(billingCycle));
                    hideLoading();
                    showFailure();
                }
            } catch (JSONException e) {
                Timber.e("WECHAT SDK ChinaPaymentSelectionDialog -> " + e.getMessage());
                trackPaymentError("", "onUnifiedOrderRetrieved false exception: " + e.getMessage(), String.valueOf(billingCycle));
                hideLoading();
                showFailure();
            }
        } else {
            Timber.e("WECHAT SDK ChinaPaymentSelectionDialog -> onUnifiedOrderRetrieved response NULL.");
            hideLoading();
            showFailure();
        }
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The panel hides itself again when tapped.
     */
    public void showFailure() {
        failedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failedLayout.setVisibility(View.GONE);
            }
        });
        failedLayout.setVisibility(View.VISIBLE);
    }

    public String getArticleId(){
        return articleId;
    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * When opened from an article and a listener exists, closing is left to the listener's
     * onPaymentCancelled. Otherwise the dialog dismisses allowing state loss, which does not throw
     * after the state was saved.
     */
    private void onCloseClicked(View view) {
        if(calledFromArticle){
            if(listener != null){
                listener.onPaymentCancelled();
            }else{
                dismissAllowingStateLoss();
            }
        }else{
            dismissAllowingStateLoss();
        }
        listener = null;
    }

    /**
     * Requires the WeChat package to be installed; otherwise it hides the spinner and shows the
     * delayed error. It stores the price and the activity's product SKU in preferences, then
     * initialises the WeChat API. It registers this dialog for the reply and requests
     * authorisation with currency CNY and the formatted price. The reply arrives in onResponse.
     */
    private void startWechatPayment() {
        if (AppUtils.isPackageInstalled("com.tencent.mm", TEBApplication.getInstance().getApplicationContext().getPackageManager())) {
            currency = "CNY";
            AppPreferences.getPreferences().edit().putString("SubscriptionPrice", price).apply();
            AppPreferences.getPreferences().edit().putString("SubscriptionCurrency", ((BaseActivity2)activityContext).getProductSku()).apply();
            ((BaseActivity2)activityContext).initWxApi();
            TEBApplication.getInstance().getSubscriptionManager().setTokenListener(this);
            TEBApplication.getInstance().getSubscriptionManager();
            SubscriptionManager.authenticateWechat("Wechat_payment_authorization", currency, AppUtils.formatPrice(true, price), AppPreferences.getService().getString("client_id"));
        } else {
            hideLoading();
            showWechatNotInstalledError();
        }
    }

    /**
     * The product id is the prefix plus the billing cycle; for example, billingCycle 12 gives
     * "com.priraro.hummingbird.wechat.12".
     */
    private void trackPaymentError(Object o, String message, String billingCycle) {
        AnalyticsTracker.getInstance().trackTransactionError(TEBApplication.getInstance().getApplicationContext(), "", message, "wechat", "com.priraro.hummingbird.wechat." + billingCycle, price);
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(this::onCloseClicked);
        // The host handles the language change first, then the dialog texts are bound again.
        languageToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onLanguageToggled(subscriptionType);
                    bindPrices(subscriptionType);
                }else{
                    AppUtils.showErrorToast();
                }
            }
        });
        // Tapping a row gives it the red dot and the other row the grey one. The choice is kept
        // only in paymentMethod.
        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alipayDot.setImageDrawable(getResources().getDrawable(R.drawable.grey_dot_stroke));
                wechatDot.setImageDrawable(getResources().getDrawable(R.drawable.red_dot));
                paymentMethod = "wechat_payment";
            }
        });
        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wechatDot.setImageDrawable(getResources().getDrawable(R.drawable.grey_dot_stroke));
                alipayDot.setImageDrawable(getResources().getDrawable(R.drawable.red_dot));
                paymentMethod = "alipay_payment";
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown first. The paths with WeChat not installed hide it again; a
                // missing listener only shows an error toast.
                showLoading();
                if(paymentMethod.equals("wechat_payment")){
                    // With purchase type "directly", the WeChat order is made here. Other purchase
                    // types check that WeChat is installed and then send the request to the
                    // listener, with no email.
                    if(purchaseType.equals("directly")){
                        startWechatPayment();
                    }else{
                        if (AppUtils.isPackageInstalled("com.tencent.mm", TEBApplication.getInstance().getApplicationContext().getPackageManager())) {
                            if(listener != null){
                                listener.onPaymentRequested("wechat_payment", subscriptionType, purchaseType, null, billingCycle, articleId);
                            }else{
                                AppUtils.showErrorToast();
                            }
                        } else {
                            hideLoading();
                            showWechatNotInstalledError();
                        }
                    }
                }else{
                    ((BaseActivity2)activityContext).setServerName(subscriptionType);
                    if(listener != null){
                        listener.onPaymentRequested("alipay_payment", subscriptionType, purchaseType, userEmail, billingCycle, articleId);
                    }else{
                        AppUtils.showErrorToast();
                    }
                }
            }
        });
    }

    public void resetPaymentMethod() {
        paymentMethod = "alipay_payment";
    }

    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    /**
     * "monthly" selects the three-months strings. Any other value, including null-free yearly
     * types, selects the yearly strings. priceText is only stored in fullTextPrice and is not
     * displayed.
     */
    public void bindPrices(String priceText) {
        if(subscriptionType.equals("monthly")){
            titleText.setText(getResources().getString(R.string.chinaPayment_blackArea_3months_title));
            subtitleText.setText(getResources().getString(R.string.chinaPayment_blackArea_3months_description));
            wechatBottomText.setText(getResources().getString(R.string.chinaPayment_wechat_3months_bottom));
            alipayBottomText.setText(getResources().getString(R.string.chinaPayment_alipay_3months_bottom));
        }else{
            titleText.setText(getResources().getString(R.string.chinaPayment_blackArea_yearly_title));
            subtitleText.setText(getResources().getString(R.string.chinaPayment_blackArea_yearly_description));
            wechatBottomText.setText(getResources().getString(R.string.chinaPayment_wechat_yearly_bottom));
            alipayBottomText.setText(getResources().getString(R.string.chinaPayment_alipay_yearly_bottom));
        }
        topBarText.setText(getResources().getString(R.string.start_trial));
        wechatTopText.setText(getResources().getString(R.string.chinaPayment_wechat_top));
        alipayTopText.setText(getResources().getString(R.string.chinaPayment_alipay_top));
        fullTextPrice = priceText;
        payButton.setText(getResources().getString(R.string.chinaPayment_confirm));
        // Language index 1 shows toogle_en_selector; any other index shows toogle_cn_selector.
        languageToggle.setImageResource(BaseActivity2.getLanguageIndex() == 1 ? R.drawable.toogle_en_selector : R.drawable.toogle_cn_selector);
    }

    /**
     * Implemented by the host to carry out payments and language changes that this dialog does not
     * handle itself.
     */
    public interface PaymentListener {
        void onPaymentRequested(String paymentMethod, String subscriptionType, String type, String userEmail, int billingCycle, String articleId);
        void onPaymentCancelled();
        void onLanguageToggled(String subscriptionType);
    }
}
