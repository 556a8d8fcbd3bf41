/*
 * Shows a full-screen dialog where a logged-in, unsubscribed user redeems a voucher code, then
 * runs a chain of asynchronous calls. A click on the voucher button validates the inputs and
 * starts a VoucherTask. On success the returned user is saved to ContentStore and a second task
 * fetches the voucher title. The SubscriptionManager then fetches tokens by email and password.
 * onTokenSaved persists them, marks the user subscribed and closes the dialog, while the error
 * callbacks dismiss the progress dialog and show a PaymentErrorDialog.
 */
package app.article;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.OperationApplicationException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.PreferenceEditor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.Analytics;
import app.base.BaseActivity2;
import app.database.ContentStore;
import app.dialogs.PaymentErrorDialog;
import app.model.User;
import app.tasks.VoucherTask;

import api.SubscriptionManager;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VoucherCodeFragment extends DialogFragment implements View.OnClickListener, VoucherTask.VoucherListener, SubscriptionManager.SubscriptionCallback {

    /**
     * Obtained in onAttach and set to null in onDetach; onUserVoucher writes the redeemed user
     * through it.
     */
    private ContentStore subscriptionStore;
    /**
     * The app-wide SubscriptionManager; this fragment registers as its listener only between
     * onVoucherCode and the token or login-error callback.
     */
    private SubscriptionManager userManager;

    /**
     * The task currently in flight, if any: first the redemption, then the title lookup. It is
     * unhooked and cleared before each later step so an old task cannot call back.
     */
    private VoucherTask subscriptionTask;
    private VoucherCallback listener;
    /**
     * Set in bindViews for logged-in WeChat users; while true, onClick keeps the derived password
     * instead of reading the hidden password field.
     */
    private boolean wechatUser;
    private Context context;

    /**
     * Filled only from the stored "email" preference in bindViews; onClick does not read it from
     * emailField.
     */
    private String email;
    private String password;
    private String voucherCode;

    private AppCompatEditText emailField;
    private AppCompatEditText passwordField;
    private AppCompatEditText voucherCodeField;
    private ProgressDialog progressDialog;
    private ImageView languageButton;
    private ImageView backButton;
    private CustomButton voucherButton;
    private CustomTextView topBarText;


    /**
     * Checks email, password and voucher code in that order and sets an error on each field that
     * fails. The returned view is the last failing field, or null when all pass. For example, with
     * an empty email and an empty code, both fields show errors but the code field is returned to
     * take focus.
     */
    private View validateInputs() {
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getActivity().getString(R.string.error_field_required));
            focusView = emailField;
        } else if (!AppUtils.isValidEmail(email)) {
            emailField.setError(getActivity().getString(R.string.error_email_invalid));
            focusView = emailField;
        }

        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getActivity().getString(R.string.error_field_required));
            focusView = passwordField;
        } else if (!AppUtils.isValidPassword(password)) {
            passwordField.setError(getActivity().getString(R.string.error_pass_invalid_length));
            focusView = passwordField;
        }

        if (TextUtils.isEmpty(voucherCode)) {
            voucherCodeField.setError(getActivity().getString(R.string.error_field_required));
            focusView = voucherCodeField;
        }

        return focusView;
    }

    private void bindViews(View view) {
        topBarText = (CustomTextView) view.findViewById(R.id.subscribeAppFragment_tv_topbar);
        backButton = (ImageView) view.findViewById(R.id.subscribeAppFragment_iv_back);
        languageButton = (ImageView) view.findViewById(R.id.subscribeAppFragment_iv_language);
        voucherButton = (CustomButton) view.findViewById(R.id.voucher_button);


        voucherCodeField = (AppCompatEditText) view.findViewById(R.id.voucher_code_edittext);
        passwordField = (AppCompatEditText) view.findViewById(R.id.voucher_code_user_password);
        emailField = (AppCompatEditText) view.findViewById(R.id.voucher_code_user_email);

        // Prefills the email from the stored service preferences so it matches the account that
        // fetchClientIdByEmail will look up later.
        if (!TextUtils.isEmpty(AppPreferences.getService().getString("email"))) {
            email = AppPreferences.getService().getString("email");
            emailField.setText(email);
        }
        // The WeChat branch applies only to users who are logged in and not yet subscribed; all
        // other users keep both fields visible and type their password.
        if (!AppPreferences.getPreferences().getBoolean("user_subscribed", false) && AppPreferences.getPreferences().getBoolean("user_logged", false)) {

            if (AppPreferences.getPreferences().contains("isWechatUser") && AppPreferences.getPreferences().getBoolean("isWechatUser", false)) {
                wechatUser = true;
                passwordField.setVisibility(View.GONE);
                emailField.setVisibility(View.GONE);
                // WeChat users have no password of their own; it is derived from their union id.
                if (AppPreferences.getService().contains("wechat_union_id")) {
                    // The derived password is only set when a union id is stored; without it,
                    // password stays null and validateInputs reports the field as required.
                    password = "YOUR_WECHAT_PASSWORD_SALT" +
                            AppPreferences.getService().getString("wechat_union_id");
                }
            }
        }
        backButton.setOnClickListener(this);
        voucherButton.setOnClickListener(this);
        languageButton.setOnClickListener(this);
        // Language index 0 shows the Chinese toggle, and any other index shows the English one.
        // updateLabels repeats this after each language switch.
        languageButton.setImageResource(BaseActivity2.getLanguageIndex() == 0
                ? R.drawable.toogle_cn_selector : R.drawable.toogle_en_selector);

    }

    /**
     * Attaches an empty argument bundle; onCreate reads it, but no keys are set here.
     */
    public static VoucherCodeFragment newInstance() {
        Bundle args = new Bundle();

        VoucherCodeFragment fragment = new VoucherCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reapplies every localized text and hint after the language toggle, since the texts set at
     * inflation do not change on their own.
     */
    private void updateLabels() {
        topBarText.setText(R.string.set_voucher_code);
        voucherButton.setText(R.string.activate_voucher_button_text);
        voucherCodeField.setHint(R.string.set_voucher_code);
        passwordField.setHint(R.string.set_password);
        emailField.setHint(R.string.hint_user_contact_emailAddress);

        voucherButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        voucherCodeField.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        languageButton.setImageResource(BaseActivity2.getLanguageIndex() == 0
                ? R.drawable.toogle_cn_selector : R.drawable.toogle_en_selector);

    }

    /**
     * The dialog is not cancelable, so the user cannot leave while a request runs. Only
     * onVoucherError, onLoginError or onTokenSaved dismiss it.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * First success step: the redemption task returned the user JSON. That user is stored, then a
     * second VoucherTask ("GetInfoVoucherCode") fetches the voucher title, which arrives in
     * onVoucherCode.
     */
    @Override
    public void onUserVoucher(JSONObject jsonObject) {
        Timber.d("VoucherCode subscription successful");
        // Unhooks the finished task before replacing it so it cannot deliver further callbacks to
        // this fragment.
        subscriptionTask.setListener(null);
        subscriptionTask = null;
        try {
            User user = User.fromJson(jsonObject);
            subscriptionStore.saveUser(TEBApplication.getInstance().getApplicationContext().getContentResolver(), user);
            // Pending ContentStore operations are applied right away so the saved user is written
            // before the next network step starts.
            subscriptionStore.applyPendingOperations(TEBApplication.getInstance().getApplicationContext().getContentResolver());
            subscriptionTask = new VoucherTask();
            subscriptionTask.setListener(this);
            subscriptionTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), "GetInfoVoucherCode", voucherCode);
        } catch (JSONException e) {
            Timber.e(e.getMessage());
        } catch (RemoteException e) {
            Timber.e(e.getMessage());
        } catch (OperationApplicationException e) {
            Timber.e(e.getMessage());
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Redemption failed: the stored subscribed flag is reset to false and the server's message is
     * shown as an error.
     */
    @Override
    public void onVoucherError(JSONObject jsonObject) {
        Timber.i("Voucher Error");
        subscriptionTask.setListener(null);
        // commit() writes synchronously, so the flag is false before the error dialog appears.
        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).commit();

        if (jsonObject != null) {
            try {
                String message = jsonObject.getString("message");
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        showErrorDialog(getString(R.string.de_subscription_error), jsonObject);
        subscriptionTask = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLoginError(String msg, boolean showDismiss, boolean appStop) {
        Timber.d("Bad response from server");

        // Login errors can arrive after the fragment is detached; returning early avoids touching
        // views or the activity then.
        if (!isAdded()) return;
        // Unregisters this fragment so later SubscriptionManager results are not sent to it.
        userManager.setSubscriptionListener(null);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        showErrorDialog(TEBApplication.getInstance().getString(R.string.de_subscription_error),
                AppUtils.jsonMessage(msg));
    }

    /**
     * Picks the text shown in the error dialog: "Subscription Failure" when the JSON is null, the
     * "message" value when present, or the JSONException's text when the key is missing. The
     * dialog is shown only while the fragment is attached.
     */
    public void showErrorDialog(String tittle, JSONObject jsonObject) {
        String message;
        try {
            if (jsonObject == null) message = "Subscription Failure";
            else message = jsonObject.getString("message");
        } catch (JSONException e) {
            message = e.getMessage();
        }

        if (getActivity() != null && isAdded()) {
            if (getActivity() != null && isAdded()) {
                DialogFragment errorDialogView = PaymentErrorDialog.newInstance(tittle, message, false);
                // Uses the fragment manager of the context cast to BaseActivity, so the host
                // activity must be a BaseActivity.
                errorDialogView.show(((BaseActivity) context).getSupportFragmentManager(), "ErrorDialog");
            }
        }
    }

    @Override
    public void onSubscriptionResult(boolean success, boolean connectionError) {

    }

    public void setListener(VoucherCallback listener) {
        this.listener = listener;
    }

    /**
     * Second success step: logs the redemption with the code and title, then asks
     * SubscriptionManager for the client id with the same email and password. The result comes
     * back through onTokenSaved or onLoginError.
     */
    @Override
    public void onVoucherCode(String voucherTitle) {
        Timber.i("Voucher Title Retrieved");
        Analytics.getInstance().logEvent("voucher-redeemed", voucherCode, voucherTitle);
        subscriptionTask = null;
        // Registered before the fetch so the token callback cannot arrive with no listener set.
        userManager.setSubscriptionListener(this);
        SubscriptionManager.fetchClientIdByEmail(email, password);
    }

    /**
     * Keeps the host context for the later casts to BaseActivity and BaseActivity2 and looks up
     * the shared store and manager before any click can start a request.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        subscriptionStore = ContentStore.getInstance();
        userManager = TEBApplication.getInstance().getSubscriptionManager();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.subscribeAppFragment_iv_back:
                this.dismiss();
                break;
            case R.id.subscribeAppFragment_iv_language:
                // The host is told first so it can switch the language before updateLabels reloads
                // the localized strings.
                if (listener != null) listener.onLanguageChanged();
                updateLabels();
                break;
            case R.id.voucher_button:
                // Reads the field values at click time; validateInputs checks these fields rather
                // than the views.
                voucherCode = voucherCodeField.getText().toString();
                if (!wechatUser) password = passwordField.getText().toString();
                View focusView = validateInputs();
                if (focusView != null) {
                    focusView.requestFocus();
                } else {
                    showProgress(TEBApplication.getInstance().getResources().getString(R.string.applying_voucher_text_message));
                    subscriptionTask = new VoucherTask();
                    subscriptionTask.setListener(this);
                    // Starts the redemption with the "VoucherCode" action; the result comes back
                    // through onUserVoucher or onVoucherError.
                    subscriptionTask.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), "VoucherCode", email, password, voucherCode, null);
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
    }

    /**
     * Builds a title-less, full-screen dialog with a white background. DialogFragment then sets
     * the view from onCreateView as its content, replacing this empty RelativeLayout.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(params);
        Dialog dialog = new Dialog(getActivity(), R.style.SubscriptionDialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voucher, container, false);
        bindViews(view);
        return view;
    }


    @Override
    public void onDetach() {
        subscriptionStore = null;
        super.onDetach();
    }

    /**
     * Final success step: stores the tokens and client credentials and tags analytics and crash
     * reports with the client id. It then marks the user subscribed both as a flag and as a status
     * string, notifies the listener and closes this dialog before the host shows its success
     * dialog.
     */
    @Override
    public void onTokenSaved(String clientId, String authToken, String refreshToken, String clientSecret) {
        Timber.d("AuthToken obtained");
        PreferenceEditor pref = AppPreferences.getService();
        pref.putString("auth_token", authToken);
        pref.putString("refresh_token", refreshToken);
        pref.putString("client_id", clientId);
        pref.putString("client_secret", clientSecret);
        Analytics.getInstance().setUserId(clientId);
        FirebaseCrashlytics.getInstance().setUserId(clientId);
        Timber.i("Auth Token Obtained and User become subscribed after adding voucher information");
        // Unregisters before any later SubscriptionManager callbacks can reach a dismissed
        // fragment.
        userManager.setSubscriptionListener(null);
        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", true).commit();
        AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.SUBSCRIBED_STATUS);
        if (listener != null) listener.onSubscribed();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        this.dismiss();
        ((BaseActivity2) context).showBillingSuccessDialog(1);
    }

    /**
     * Callbacks to the host: onSubscribed fires once the voucher subscription has been saved, and
     * onLanguageChanged fires on the language toggle, before the labels are refreshed.
     */
    public interface VoucherCallback {

        void onSubscribed();

        void onLanguageChanged();
    }
}
