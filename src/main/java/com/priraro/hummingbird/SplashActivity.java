/*
 * Runs the app's launch screen. It reads the launch intent for deep links or an Alipay return,
 * takes the user through permission and privacy steps, prepares local data and then opens the next
 * screen. On a first launch (empty article table), onResume starts a chain of Retrofit callbacks:
 * app config, then the table of contents written to ContentStore, then an ad collection URL, whose
 * handler calls navigateNext. On later launches, handleIntentData from onCreate starts the
 * permission chain and loadInitialData starts an issue update, while navigation waits for a
 * run_application broadcast caught by a one-shot receiver. The paused flag gates callback-driven
 * navigation and logo display, and navigateNext finishes the activity.
 */
package com.priraro.hummingbird;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.appsflyer.AppsFlyerLib;
import com.apptentive.android.sdk.Apptentive;
import com.priraro.hummingbird.model.json.ArticleJson;
import com.priraro.hummingbird.model.json.SectionJson;
import com.priraro.hummingbird.model.json.TocJson;
import com.priraro.hummingbird.services.CheckAdvertsUpdatedService;
import com.priraro.hummingbird.services.UpdatingIssueService;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.BitmapUtils;
import com.priraro.hummingbird.utils.AppPreferences;
import com.tencent.mm.opensdk.utils.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.base.BaseActivity2;

import java.io.File;
import java.util.List;

import app.dialogs.ConfirmCheckboxDialog;
import app.dialogs.ErrorDialog;
import app.dialogs.GoogleBillingSuccessDialog;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.Analytics;
import app.analytics.AnalyticsTracker;

import network.api.AppConfigRepository;
import network.api.ArticleRepository;
import network.api.CmsServiceProvider;

import app.model.Article;
import app.model.ArticleRelationship;
import app.model.RemoteConfig;
import app.model.UserActions;

import app.database.ContentStore;

import api.SubscriptionManager;

import app.tasks.AlipayTask;
import app.tasks.SponsorLogoTask;

import timber.log.Timber;

import billing.BaizuSdk;
import billing.BillingConstants;
import billing.SubscriptionPriceCalculator;

/**
 * The activity is the listener for four collaborators: the sponsor logo download, the purchase
 * result dialog, the Alipay sign-return task and the privacy confirm dialog. Each of their
 * callbacks re-enters the startup flow below.
 */
public class SplashActivity extends BaseActivity2
        implements SponsorLogoTask.LogoListener,
        GoogleBillingSuccessDialog.DialogListener,
        AlipayTask.SignInListener,
        ConfirmCheckboxDialog.ConfirmListener {

    /**
     * Created only on non-first launches. It stays non-null only while registered, so onDestroy
     * and the receiver itself use the null check to avoid unregistering twice.
     */
    private BroadcastReceiver runApplicationReceiver;
    private IntentFilter receiverFilter;
    /**
     * Set in onPause and cleared in onResume. Callbacks that arrive while it is true skip
     * navigation and logo display, because the activity is not in the foreground.
     */
    private boolean paused;
    /**
     * True once an Alipay return link starts the sign-return task. navigateNext then opens
     * BaseActivity with an AlipayFlow extra instead of running the normal screen choice.
     */
    private boolean alipayFlow = false;
    /**
     * Deep link path pieces. The layout depends on the connection state set beside them: full path
     * split on "/" for state 0, and the part after the issue or article prefix for state 2.
     * loadInitialData and createNavIntent read these pieces.
     */
    private String[] deeplinkParts;
    private boolean wechatErrorShown = false;
    private GoogleBillingSuccessDialog alertDialog;
    /**
     * Records that a run_application broadcast came while paused, so that onResume can launch home
     * instead of losing the event.
     */
    private boolean pendingHomeStart = false;
    private boolean deeplinkIssueDownload = false;
    /**
     * True when the article table was empty in onCreate. It selects the network-heavy first-run
     * path and is reset in navigateNext, so that onResume stops restarting the flow.
     */
    private boolean firstLaunch;
    /**
     * Keeps showPrivacyPolicy from stacking a second dialog when onResume runs again before the
     * user answers.
     */
    private boolean privacyDialogShown = false;
    /**
     * Set by onAccept. A later showPrivacyPolicy call, with the dialog already shown, then goes
     * straight to the storage permission check.
     */
    private boolean permissionRefused = false;

    /**
     * Runs on its own thread from onCreate on non-first launches, so database work stays off the
     * main thread.
     */
    Runnable prefetchTask = new Runnable() {
        @Override
        public void run() {
            ContentStore.getInstance().resetAudioDownloadingState();
        }
    };

    /**
     * Also runs on a separate thread from onCreate. It has no ordering with prefetchTask, since
     * both are started back to back.
     */
    Runnable initTask = new Runnable() {
        @Override
        public void run() {
            ContentStore.getInstance().deleteExpiredAudio();
        }
    };

    /**
     * End of the permission chain, using request code 1. When access is granted, or a stored
     * writePermissionGranted marker lets startup go on without it, the privacy key is committed
     * synchronously before continueStartup. This means a later showPrivacyPolicy skips its dialog.
     * Otherwise the system prompt is shown, and this method returns without starting anything.
     */
    private void checkStoragePermission() {
        boolean write_granted = ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (write_granted) {
            privacyDialogShown = false;
            permissionRefused = false;
            AppPreferences.getPreferences().edit().putBoolean(AppPreferences.privacyPolicyShownKey, true).commit();
            continueStartup();
            // Once the permission is really granted, the fallback marker is no longer needed and
            // is removed.
            if (AppPreferences.getPreferences().contains("writePermissionGranted")) {
                AppPreferences.getPreferences().edit().remove("writePermissionGranted").apply();
            }
        } else {
            if (AppPreferences.getPreferences().contains("writePermissionGranted")) {
                privacyDialogShown = false;
                AppPreferences.getPreferences().edit().putBoolean(AppPreferences.privacyPolicyShownKey, true).commit();
                continueStartup();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the activity as auth listener so the subscription manager holds no reference to a
        // destroyed screen.
        TEBApplication.getInstance().getSubscriptionManager().setAuthListener(null);
        // The receiver may already have unregistered itself after its broadcast. The null check
        // prevents a second unregister, which would throw.
        if (runApplicationReceiver != null) {
            unregisterReceiver(runApplicationReceiver);
            runApplicationReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Sorts the launch URI into one of four cases and records the result in connectionState and
     * deeplinkParts. On first launch it only records, because onResume starts the permission chain
     * itself. Otherwise it starts the chain here, except for a fresh Alipay return, which
     * continues only after the confirmation dialog is dismissed.
     */
    private void handleIntentData() {
        if (getIntent() != null && getIntent().getData() != null) {
            Uri intentData = getIntent().getData();
            String deepLinkPath = null;
            // Links whose host contains the package name use state 1 for a subscription path and
            // state 0 otherwise. For state 0, a path of "/a/b" splits to ["", "a", "b"], and the
            // empty first element is why loadInitialData reads index 1 and 2.
            if (intentData.getHost() != null && intentData.getHost().contains(AppUtils.getPackageName2())) {
                if ("subscription".equalsIgnoreCase(intentData.getLastPathSegment())) {
                    TEBApplication.getInstance().setConnectionState(1);
                } else {
                    TEBApplication.getInstance().setConnectionState(0);
                    deeplinkParts = intentData.getPath().split("/");
                }

                if (!firstLaunch) {
                    checkPermissionsAndProceed();
                }
            } else if (intentData.getPath().equals(BillingConstants.ALIPAY_RETURN_PATH)) {

                // A launch from the recents list replays the old return URI. In that case the
                // sign-return request is skipped and startup goes on as normal.
                if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                        == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
                    Timber.i("Don't execute Alipay subscription confirmation");
                    checkPermissionsAndProceed();
                } else {
                    alipayFlow = true;
                    // Sends the URI query parameters to the user's sign_return_new endpoint on the
                    // app's thread pool. The answer arrives in onSignInResult.
                    new AlipayTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), this,
                            TEBApplication.getStoredUserKey() + "/alipay/sign_return_new",
                            AppUtils.getUriParameters(intentData));
                }
            } else if (intentData.getPath().contains(TEBApplication.ISSUE_DEEP_LINK_PATH)) {

                // An issue link keeps one element, the path with the issue prefix and its slash
                // removed. loadInitialData then sends it with an empty second value.
                deeplinkParts = new String[1];
                deeplinkParts[0] = intentData.getPath().replace(TEBApplication.ISSUE_DEEP_LINK_PATH + "/", "");

                TEBApplication.getInstance().setConnectionState(2);

                if (!firstLaunch) {
                    checkPermissionsAndProceed();
                }
            } else if (intentData.getPath().contains(TEBApplication.ARTICLE_DEEP_LINK_PATH)) {
                // For an article link, the remainder after the prefix is split, so "x/y" gives
                // ["x", "y"]. Index 0 and, when present, index 1 feed the issue update.
                deepLinkPath = intentData.getPath().replace(TEBApplication.ARTICLE_DEEP_LINK_PATH + "/", "");
                deeplinkParts = deepLinkPath.split("/");

                TEBApplication.getInstance().setConnectionState(2);
                if (!firstLaunch) {
                    checkPermissionsAndProceed();
                }
            } else {
                if (!firstLaunch) {
                    checkPermissionsAndProceed();
                }
            }
        } else {
            if (!firstLaunch) {
                checkPermissionsAndProceed();
            }
        }
    }

    /**
     * Starts the advert check only when a network is available. Offline, nothing is queued.
     */
    private void updateAdverts() {
        if (NetworkBootReceiver.isNetworkAvailable()) {

            CheckAdvertsUpdatedService.startCheck(TEBApplication.getInstance().getApplicationContext(), false);
        }
    }

    /**
     * Turns the sign-return JSON into a result dialog. A false "error" gives a success dialog and
     * records the purchase if a type and price were saved before the purchase. A true "error"
     * shows the server message. A JSON error or a null response shows a fixed failure text. Each
     * branch assigns alertDialog, so the show call at the end always has a dialog.
     */
    private void handleAlipayResponse(JSONObject response) {
        if (response != null) {
            try {
                if (!response.getBoolean("error")) {

                    alertDialog = GoogleBillingSuccessDialog.newInstance(null, null, 4);
                    Analytics.getInstance().setPurchaseInProgress(false);

                    if (AppPreferences.getPreferences().contains("SubscriptionType")
                            && AppPreferences.getPreferences().contains("SubscriptionPrice")) {
                        // Purchase tracking needs both the saved subscription type and price.
                        // Without them, the success dialog still appears, but nothing is tracked
                        // or stored from "data".
                        Analytics.getInstance().trackPurchase(SubscriptionPriceCalculator.getInstance().calculate(
                                getPriceInfo(AppPreferences.getPreferences().getString("SubscriptionType", "")))
                                , "alipay_billing", AppPreferences.getPreferences().getString("SubscriptionPrice", ""), "CNY");

                        if (response.has("data")) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            // Source and frequency are stored only as a pair. The state field and
                            // the transaction id are each optional, and a missing id is sent as an
                            // empty string.
                            if (jsonObject.has("source") && jsonObject.has("payment_frequency")) {
                                AppPreferences.getService().putString("user_subscription_source", jsonObject.getString("source"));
                                AppPreferences.getService().putString("user_payment_frequency", jsonObject.getString("payment_frequency"));
                            }

                            if (jsonObject.has("state"))
                                AppPreferences.getService().putString("user_subscription_type", jsonObject.getString("state"));

                            AnalyticsTracker.getInstance().trackTransactionSuccess(
                                    TEBApplication.getInstance().getApplicationContext(),
                                    "",
                                    jsonObject.has("transaction_id") ? jsonObject.getString("transaction_id") : "",
                                    "alipay",
                                    SubscriptionPriceCalculator.getInstance().calculate(getPriceInfo(AppPreferences.getPreferences().getString("SubscriptionType", ""))),
                                    AppPreferences.getPreferences().getString("SubscriptionPrice", ""),
                                    AppPreferences.getPreferences().getString("SubscriptionCurrency", ""));
                        }
                    }

                } else {
                    AnalyticsTracker.getInstance().trackTransactionError(
                            TEBApplication.getInstance().getApplicationContext(),
                            "", response.getString("message"),
                            "alipay",
                            SubscriptionPriceCalculator.getInstance().calculate(getPriceInfo(AppPreferences.getPreferences().getString("SubscriptionType", ""))),
                            AppPreferences.getPreferences().getString("SubscriptionPrice", ""));
                    alertDialog = GoogleBillingSuccessDialog.newInstance(response.getString("message"), null, 4);
                    Analytics.getInstance().trackPurchaseResult(false, "");
                }
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().trackTransactionError(
                        TEBApplication.getInstance().getApplicationContext(),
                        "", "Error with the server response. Subscription not completed." + e.getMessage(),
                        "alipay",
                        SubscriptionPriceCalculator.getInstance().calculate(getPriceInfo(AppPreferences.getPreferences().getString("SubscriptionType", ""))),
                        AppPreferences.getPreferences().getString("SubscriptionPrice", ""));

                Timber.e("sendAlipaySubscriptionConfirmation onPostExecuted: " + e.getMessage());
                Analytics.getInstance().trackPurchaseResult(false, "");
                alertDialog = GoogleBillingSuccessDialog.newInstance("Error with the server response. Subscription not completed.", null, 4);
            }
        } else {
            Analytics.getInstance().trackPurchaseResult(false, "");
            alertDialog = GoogleBillingSuccessDialog.newInstance("Error with the server response. Subscription not completed.", null, 4);
        }
        // The saved purchase details are cleared after any outcome, so the next purchase cannot
        // report this one's type, price or currency.
        if (AppPreferences.getPreferences().contains("SubscriptionType")) {
            AppPreferences.getPreferences().edit().remove("SubscriptionPrice").apply();
            AppPreferences.getPreferences().edit().remove("SubscriptionType").apply();
            AppPreferences.getPreferences().edit().remove("SubscriptionCurrency").apply();
        }

        // onDismiss, reached through this listener, continues startup after the user closes the
        // result dialog.
        alertDialog.setDialogListener(this);
        alertDialog.show(getSupportFragmentManager(), "AlipaySubscriptionConfirmationDialog");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        // A launch with no intent that is not the task root has nothing to show, so the activity
        // ends before any setup.
        if (getIntent() == null && !isTaskRoot()) {
            finish();
            return;
        }

        try{
            // Alipay flavor relaunched with empty intent data: reset the subscribed flag and stop here
            if((getResources().getString(R.string.PRODUCT_FLAVORS)
                    .equalsIgnoreCase(TEBApplication.ALIPAY_FLAVOR))
                    && TEBApplication.getInstance().isSubscribed()
                    && getIntent() != null && getIntent().getData() != null
                    && TextUtils.isEmpty(getIntent().getData().toString())){

                // Returning here skips the receiver, the intent handling and engageApptentive, so
                // this launch runs none of the later onCreate steps.
                TEBApplication.getInstance().setSubscribed(false);
                return;
            }
        }catch (Exception e){
            Log.e("splash","crash");
        }

        // The article table being empty is the test for a first launch. loadInitialData repeats
        // the same check later to choose its path.
        firstLaunch = ContentStore.getInstance()
                .isArticleTableEmpty(TEBApplication.getInstance().getApplicationContext().getContentResolver());

        if (firstLaunch) {
            if (!(getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR))) {
                // Stored synchronously with commit, so code that reads it later in startup already
                // sees it. The Google billing flavor does not store it.
                AppPreferences.getPreferences().edit().putBoolean("firstInstall", true).commit();
            }
        }

        if (!firstLaunch) {
            // One-shot listener for run_application. It unregisters itself on the first match. It
            // navigates at once when in the foreground, or else sets pendingHomeStart for
            // onResume.
            runApplicationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("run_application")) {
                        // The flag only ever moves to true here. A broadcast without the extra
                        // leaves a true value from an earlier one unchanged.
                        if (intent.getBooleanExtra("deeplinkIssueTocDownload", false)) {
                            deeplinkIssueDownload = true;
                        }

                        unregisterReceiver(runApplicationReceiver);
                        runApplicationReceiver = null;
                        if (!paused) {
                            Timber.i("=====runapplication in brodcast callback=====");
                            launchHome(deeplinkIssueDownload);
                        } else {
                            pendingHomeStart = true;
                        }
                    }
                }
            };

            receiverFilter = new IntentFilter();
            receiverFilter.addAction("run_application");
            // Not exported, so only broadcasts sent from within the app reach this receiver.
            registerReceiver(runApplicationReceiver, receiverFilter, RECEIVER_NOT_EXPORTED);

            handleIntentData();

            if ((getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.ALIPAY_FLAVOR))) {
                 try {
                    // The billing SDK is set up only below Android S (API 31). Any failure is
                    // swallowed, so setup problems never stop the splash screen.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        initBaizuSdk();
                    }
                } catch (Exception e) {

                }
            }

            new Thread(prefetchTask).start();
            new Thread(initTask).start();
        }

        engageApptentive();
    }

    /**
     * Initialises the SDK with the application context and then sets its API key from resources.
     * The key is set only after init has returned without an exception.
     */
    private void initBaizuSdk() {
        try {
            BaizuSdk baizuSdk = TEBApplication.getInstance().getBaizuSdk();
            baizuSdk.init(TEBApplication.getInstance());
            baizuSdk.setApiKey(getResources().getString(R.string.baizu_api_key));
        }catch(Exception e){
            Log.e("Splash","splashcrash");
            e.printStackTrace();
        }
    }

    /**
     * Used only by the Alipay flavor. With the stored key present, it continues at once. Otherwise
     * it shows a non-cancelable agree/disagree dialog whose message holds two clickable links.
     * After onAccept, a repeat call goes to the storage check instead of showing the dialog again.
     */
    private void showPrivacyPolicy() {
        if (AppPreferences.getPreferences().contains(AppPreferences.privacyPolicyShownKey)) {
            continueStartup();
        } else {
            if (!privacyDialogShown) {
                final ConfirmCheckboxDialog dialog = new ConfirmCheckboxDialog();
                dialog.setCancelable(false);
                dialog.setConfirmListener(this);

                Bundle args = new Bundle();
                String messageBodyTxt = getResources().getString(R.string.terms_service_popup);
                final String priv = getResources().getString(R.string.privacy_policy_text_popup);
                final String tos = getResources().getString(R.string.terms_of_use_text_popup);

                SpannableString s = new SpannableString(getResources().getString(R.string.terms_service_popup));

                ClickableSpan clickableSpanPriv = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openLegalPage(true, priv);
                    }
                };

                ClickableSpan clickableSpanTos = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openLegalPage(false, tos);
                    }
                };

                // Both link texts must occur inside the message body. indexOf returns -1 for a
                // missing one, and setSpan rejects a negative start.
                int startPrivIndex = messageBodyTxt.indexOf(priv);
                int startTosIndex = messageBodyTxt.indexOf(tos);
                int lenPriv = priv.length();
                int lenTos = tos.length();

                s.setSpan(clickableSpanPriv, startPrivIndex, startPrivIndex + lenPriv, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(clickableSpanTos, startTosIndex, startTosIndex + lenTos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                args.putCharSequence("message", s);
                // The terms-of-use text doubles as the dialog title, and the argument keys are
                // spelled the way ConfirmCheckboxDialog reads them.
                args.putString("title", tos);

                args.putString("postiveBtnText", getResources().getString(R.string.agree_popup_text));
                args.putString("negativeBtnText", getResources().getString(R.string.disagree_popup_text));

                dialog.setArguments(args);

                dialog.show(getSupportFragmentManager(), "Privacy policy");
                privacyDialogShown = true;
            } else {
                if (permissionRefused) {
                    checkStoragePermission();
                }
            }
        }
    }

    /**
     * Always passes firstLaunch. The deep link extras and the task-clearing flags are added only
     * when the connection state is not -1. With state 0 and deeplinkParts ["", "a", "b"], the
     * extras "deeplink" and "issue" are set, and the new screen replaces the whole task.
     */
    private Intent createNavIntent(boolean isIssueDownload, Class activityClass) {
        final Intent nextIntent = new Intent(this, activityClass);
        nextIntent.putExtra("firstLaunch", firstLaunch);

        if (TEBApplication.getInstance().getConnectionState() != -1) {
            if (deeplinkParts != null && deeplinkParts.length > 0) {
                nextIntent.putExtra("deeplink", deeplinkParts);
                nextIntent.putExtra("issue", isIssueDownload);
            }

            nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return nextIntent;
    }

    /**
     * Prepares data on two paths. An empty article table seeds default preferences and starts the
     * remote config fetch that ends in navigation. Otherwise it refreshes the subscription status
     * and starts an issue update, either for the deep link or for the latest content. Both paths
     * then load the sponsor logo, track the subscription screen and start AppsFlyer.
     */
    private void loadInitialData() {
        if (ContentStore.getInstance()
                .isArticleTableEmpty(TEBApplication.getInstance().getApplicationContext().getContentResolver())) {
            SharedPreferences preferences = AppPreferences.getPreferences();
            // The config URL is chosen by the BUILD_TYPE string only when none is stored. Other
            // build types commit an empty edit and leave the key unset.
            if (!preferences.contains(AppPreferences.serverUrlKey)) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                if (TEBApplication.getInstance().getResources().getString(R.string.BUILD_TYPE).equals("release"))
                    editor.putString(AppPreferences.serverUrlKey, "https://config.example/appconfig-v1.xml");
                else if (TEBApplication.getInstance().getResources().getString(R.string.BUILD_TYPE).equals("debug"))
                    editor.putString(AppPreferences.serverUrlKey, "https://config-new.example/appconfig-v1.xml");
                else if (TEBApplication.getInstance().getResources().getString(R.string.BUILD_TYPE).equals("stage")) {
                    editor.putString(AppPreferences.serverUrlKey, "https://config-stage.example/appconfig-v1.xml");
                }
                editor.commit();
            }
            if (!preferences.contains(AppPreferences.fontSizeKey)) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                editor.putInt(AppPreferences.fontSizeKey, TEBApplication.DEFAULT_FONT_SIZE);
                editor.commit();
            }


            saveDefaultPreferences(preferences, AppPreferences.getPreferences().edit());

            fetchAppConfigFromServer();
        } else {
            saveDefaultPreferences(AppPreferences.getPreferences(), AppPreferences.getPreferences().edit());

            // Only for a logged-in user who is online. It uses the stored client id and tokens and
            // passes a null callback, so this flow does not wait for the result.
            if (NetworkBootReceiver.isNetworkAvailable() && AppPreferences.getPreferences().getBoolean("user_logged", false)) {
                TEBApplication.getInstance().getSubscriptionManager();
                SubscriptionManager.fetchSubscriptionStatus(AppPreferences.getService().getString("client_id"),
                        AppPreferences.getService().getString("auth_token"),
                        AppPreferences.getService().getString("refresh_token"),
                        false, true, null);

            }

            if (deeplinkParts != null && deeplinkParts.length > 0) {

                // Indexes follow the deep link layout. State 0 starts at 1 because of the leading
                // empty element, and state 2 starts at 0. A missing second value becomes "".
                if (TEBApplication.getInstance().getConnectionState() == 0) {
                    UpdatingIssueService.startIssueUpdate(TEBApplication.getInstance(), true, deeplinkParts[1], deeplinkParts.length > 2 ? deeplinkParts[2] : "");
                } else if (TEBApplication.getInstance().getConnectionState() == 2) {
                    UpdatingIssueService.startIssueUpdate(TEBApplication.getInstance(), true, deeplinkParts[0], deeplinkParts.length > 1 ? deeplinkParts[1] : "");
                }
            } else {
                // Without a deep link, the update runs with the flag false and empty identifiers.
                UpdatingIssueService.startIssueUpdate(TEBApplication.getInstance(), false, "", "");
            }
        }

        loadSponsorImage();
        AnalyticsTracker.getInstance().trackSubscriptionScreen(TEBApplication.getInstance().getApplicationContext());
        AppsFlyerLib.getInstance().start(getApplication());
    }

    /**
     * Chooses the next screen in order. A missing tutorial key leads to language selection, with
     * user actions reset. An ONBOARDING_COMPLETE stored as false leads to the tutorial. Anything
     * else goes to the main screen. It then finishes with a fade, so back never returns to the
     * splash screen.
     */
    private void navigateNext(boolean isIssueDownload) {
        if (!alipayFlow) {
            Intent nextActivityIntent;

            if (firstLaunch && !AppPreferences.getPreferences().contains(AppPreferences.tutorialShownKey)) {
                nextActivityIntent = createNavIntent(isIssueDownload, LanguageSelectionActivity.class);
                AppPreferences.resetUserActions();
                // Only the first-launch branch also replaces the offline manager with an empty
                // one. The branch below resets the stored actions but keeps the current manager.
                TEBApplication.getInstance().setOfflineManager(UserActions.empty());

            } else if (!AppPreferences.getPreferences().contains(AppPreferences.tutorialShownKey)) {
                nextActivityIntent = createNavIntent(isIssueDownload, LanguageSelectionActivity.class);
                AppPreferences.resetUserActions();

            } else if (AppPreferences.getPreferences().contains("ONBOARDING_COMPLETE")
                    && !AppPreferences.getPreferences().getBoolean("ONBOARDING_COMPLETE", false)) {
                nextActivityIntent = createNavIntent(isIssueDownload, TutorialActivity.class);
            } else {
                nextActivityIntent = createNavIntent(isIssueDownload, BaseActivity.class);

                if (!AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                            Timber.i("=====Favourte Call Api======on Splash screen");
                            // Loading user actions from preferences runs on a plain background
                            // thread. startActivity below does not wait for it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    TEBApplication.getInstance().setOfflineManager(UserActions.fromPrefs("",""));
                                }
                            }).start();

                 }


                boolean wechatErrorShown = this.wechatErrorShown;
                if (wechatErrorShown) {

                    nextActivityIntent.putExtra("wechatErrorShown", wechatErrorShown);
                }
            }

            startActivity(nextActivityIntent);
            // Cleared here so that an onResume reached before finish completes does not start the
            // first-run flow again.
            firstLaunch = false;
        } else {
            final Intent nextIntent = new Intent(this, BaseActivity.class);
            // The Alipay return skips screen selection and reuses an existing main screen instance
            // through SINGLE_TOP and CLEAR_TOP.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nextIntent.putExtra("AlipayFlow", alipayFlow);
            startActivity(nextIntent);
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Sends an Apptentive event only when online. The Google billing flavor uses "play_store", and
     * other flavors use a name chosen by the STORE_ID string.
     */
    private void engageApptentive() {
        if (NetworkBootReceiver.isNetworkAvailable()) {
            if (getResources().getString(R.string.PRODUCT_FLAVORS)
                    .equalsIgnoreCase(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
                Apptentive.engage(TEBApplication.getInstance(), "play_store");
            } else {
                if (getString(R.string.STORE_ID).equalsIgnoreCase("tegbr")) {
                    Apptentive.engage(TEBApplication.getInstance(), "tegbr_store");
                } else {
                    Apptentive.engage(TEBApplication.getInstance(), "china_store");
                }
            }

        }
    }

    /**
     * Writes the day-mode default only when no night mode value exists, so a user choice is never
     * overwritten. It commits synchronously.
     */
    private void saveDefaultPreferences(SharedPreferences preferences, SharedPreferences.Editor editor) {
        if (!preferences.contains(AppPreferences.nightModeKey)) {
            editor.putString(AppPreferences.nightModeKey, TEBApplication.DAY_MODE_VALUE);
            editor.commit();
        }
    }

    @Override
    public void onLogoLoaded(String filepath) {

        // Ignored while paused, and also when the view or the path is missing. In those cases the
        // sponsor layout keeps its current visibility.
        if (!paused) {
            ImageView imageView = (ImageView) findViewById(R.id.sponsor_image);
            if (imageView != null && filepath != null) {
                BitmapUtils.loadImageInto(filepath, imageView);
                findViewById(R.id.sponsor_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    private void showFirstLaunchDialog(String message) {
        // First-run errors are shown only while the application reports itself resumed and this
        // activity is not finishing. Otherwise the error is dropped, and the flow stops with no
        // navigation.
        if (TEBApplication.getInstance().isResumed()) {
            DialogFragment dialog = ErrorDialog.newInstance(message);
            if (!isFinishing())
                dialog.show(getSupportFragmentManager(), "FirstLaunch");
        }
    }

    private void showNoInternetDialog() {
        DialogFragment dialog = ErrorDialog.newInstance(getResources().getString(R.string.dialog_no_internet_msg));
        dialog.show(getSupportFragmentManager(), "NoInternetConnectionDialog");
    }

    /**
     * Offline, a first launch cannot build its data, so it stops at the no-internet dialog. A
     * later launch goes ahead with stored content.
     */
    private void continueStartup() {
        if (NetworkBootReceiver.isNetworkAvailable()) {
            loadInitialData();
        } else {
            if (firstLaunch) {
                showNoInternetDialog();
            } else {
                loadInitialData();
            }
        }
    }

    @Override
    public void onDismiss(String errorMsg) {
        // Clears the listener before dismissing, then continues the permission chain. This is the
        // only way the fresh Alipay return path reaches startup.
        alertDialog.setDialogListener(null);
        alertDialog.dismiss();
        alertDialog = null;
        checkPermissionsAndProceed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        Timber.i("======onResume Splash Activity========");
        super.onResume();
        paused = false;

        // A home launch left over from a paused broadcast takes priority. Otherwise a first launch
        // starts its flow on each resume until navigateNext clears firstLaunch.
        if (pendingHomeStart) {
            Timber.i("App background to foreground : starting Home Screen Now");
            pendingHomeStart = false;
            launchHome(deeplinkIssueDownload);
        } else {
            if (firstLaunch) {
                // With firstLaunch true, this only records deep link state and does not start the
                // permission chain, so the chain is started once, just below.
                handleIntentData();

                if (getResources().getString(R.string.PRODUCT_FLAVORS)
                        .equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
                    checkPermissionsAndProceed();
                } else {
                    startSplashFlow();
                }
            }
        }
    }

    /**
     * Only the Alipay flavor passes through the privacy policy dialog. Other flavors continue
     * startup directly.
     */
    public void startSplashFlow() {
        if ((getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.ALIPAY_FLAVOR))) {
            showPrivacyPolicy();
        } else {
            continueStartup();
        }
    }

    /**
     * A null response stores an empty URL, and a parsed response stores whatever extractAdUrl
     * returns. Commit makes the value readable before navigation happens.
     */
    private void saveAdContent(JSONObject response) {
        SharedPreferences.Editor editor =
                AppPreferences.getPreferences().edit();

        if (response != null) {
            editor.putString(AppPreferences.adContentUrlKey, extractAdUrl(response));
        } else {
            editor.putString(AppPreferences.adContentUrlKey, "");
        }
        editor.commit();
    }

    /**
     * Applies a first-run table of contents. Sections are queued and applied as one batch, then
     * articles are saved. The three sync times are stored so later updates can continue from them.
     * Finally the ad collection link is fetched, and its callback ends the first-run flow.
     */
    private void applyToc(TocJson toc) {
        ContentStore store = ContentStore.getInstance();
        ContentResolver resolver = TEBApplication.getInstance().getContentResolver();

        if (toc.getSections().getNewSectionsJsonList() != null && toc.getSections().getNewSectionsJsonList().size() > 0) {
            for (SectionJson section : toc.getSections().getNewSectionsJsonList()) {
                store.insertSection(section.getOldSection());
            }
        }

        try {
            // A failed batch is only logged, and article saving goes on even when the sections
            // were not written.
            store.applyPendingOperations(resolver);
        } catch (Exception e) {
            Timber.e("Error applying batch changes into database : " + e.getMessage());
        }

        if (toc.getArticles().getNewArticleList() != null && toc.getArticles().getNewArticleList().size() > 0) {
            saveArticles(toc.getArticles().getNewArticleList());
        }

        AppPreferences.getPreferences().edit().putString("TocNewArticleSyncTime", toc.getNewArticleSyncTime())
                .apply();

        AppPreferences.getPreferences().edit().putString("TocUpdateArticleSyncTime", toc.getUpdateArticleSyncTime())
                .apply();

        AppPreferences.getPreferences().edit().putString("TocDeleteArticleSyncTime", toc.getDeleteArticleSyncTime())
                .apply();
        new CmsServiceProvider().fetchStringValue().enqueue(new AdContentCallback());
    }

    /**
     * Saves each article with ads disabled, first removing any downloaded copy that has the same
     * folder. Related articles are stored as downloaded entries only when neither table has them
     * yet. Each article's operations are applied as their own batch, and a failure there is logged
     * without stopping the loop.
     */
    private void saveArticles(List<ArticleJson> newArticleList) {
        ContentStore store = ContentStore.getInstance();
        ContentResolver resolver = TEBApplication.getInstance().getContentResolver();
        for (ArticleJson articleJson : newArticleList) {
            Article article = articleJson.getOldArticle();
            article.setAdsDisabled(true);

            if (store.hasDownloadedArticle(resolver, article.getFolder())) {
                store.deleteDownloadedArticle(article.getFolder());
            }
            store.insertArticle(article);

            if (articleJson.getRelatedArticleList() != null && articleJson.getRelatedArticleList().size() > 0) {
                for (Article r : articleJson.getOldRelatedArticles()) {
                    if (!store.hasArticle(resolver, r.getFolder())) {
                        if (!store.hasDownloadedArticle(resolver, r.getFolder())) {
                            r.setAdsDisabled(true);
                            store.insertDownloadedArticle(r);
                        }
                    }
                }
            }

            for (ArticleRelationship ar : articleJson.getArticleRelationships()) {
                store.insertRelatedArticle(ar.getArticleId(), ar.getRelatedArticleId());
            }

            try {
                store.applyPendingOperations(resolver);
            } catch (Exception e) {
                Timber.e("Error applying batch changes into database : " + e.getMessage());
            }
        }
    }

    /**
     * Reads _links, then v2_ad_collection, then href. If any level is missing, the exception is
     * printed and null is returned.
     */
    private String extractAdUrl(JSONObject response) {
        String resul = null;
        try {
            JSONObject links = response.getJSONObject("_links");
            JSONObject v4Ad = links.getJSONObject("v2_ad_collection");
            resul = v4Ad.getString("href");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resul;
    }

    /**
     * Google billing checks only storage. Other flavors ask for phone state first, unless
     * readPhonePermissionDenied is set, in which case nothing runs from here.
     */
    private void checkPermissionsAndProceed() {
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
            checkStoragePermission();
        } else {
            //Check phone permission
            if (!readPhonePermissionDenied) {
                requestPhoneStatePermission(0);
            }
        }
    }

    /**
     * Granted: the stored marker is removed and the storage step follows. Not granted but marked
     * in preferences: storage follows anyway. Otherwise the system prompt is shown with the given
     * request code, and this method stops.
     */
    private void requestPhoneStatePermission(final int requestCode) {
        boolean isPermissionGranted = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        if (isPermissionGranted) {
            if (AppPreferences.getPreferences().contains("readPhoneStatePermissionGranted")) {
                AppPreferences.getPreferences().edit().remove("readPhoneStatePermissionGranted").apply();
            }
            checkStoragePermission();
        } else {
            if (AppPreferences.getPreferences().contains("readPhoneStatePermissionGranted")) {
                checkStoragePermission();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        requestCode);
            }
        }
    }

    /**
     * Last step of the first-run chain. Parse failures are only logged, so navigation happens
     * after both success and failure, but only when not paused.
     */
    private class AdContentCallback implements Callback<String> {

        @Override
        public void onResponse(Call<String> call, Response<String> response) {

            try {
                // The body may be null, which this constructor rejects. The general catch logs
                // that case like any other parse problem.
                JSONObject jsonObject = new JSONObject(response.body());
                saveAdContent(jsonObject);

            } catch (JSONException e) {
                Timber.e("FirstLaunch -> adContentURLResponse error : " + e.getMessage());
            } catch (Exception e) {
                Timber.e("FirstLaunch -> Exception error : " + e.getMessage());
            }
            if (!paused) {
                updateAdverts();
                navigateNext(false);
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable error) {
            Timber.e("adContentURL onFailure : " + error.toString());
            if (!paused) {
                updateAdverts();
                navigateNext(false);
            }
        }
    }

    /**
     * A null body or a failure shows an error dialog and ends the first-run flow there. Only a
     * body reaches applyToc.
     */
    private class TocCallback implements Callback<TocJson> {

        @Override
        public void onResponse(Call<TocJson> call, Response<TocJson> response) {

            if (response != null) {
                Timber.i("List of Issues retrieved successfully");
                if (response.body() != null) {
                    applyToc(response.body());
                } else {
                    showFirstLaunchDialog(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure));

                }
            } else {
                showFirstLaunchDialog(TEBApplication.getInstance().getString(R.string.article_list_download_error_text));
            }
        }

        @Override
        public void onFailure(Call<TocJson> call, Throwable t) {
            showFirstLaunchDialog(TEBApplication.getInstance().getString(R.string.article_list_download_error_text));
        }
    }

    /**
     * A parsed config is saved before fetchAppConfig starts the table-of-contents request. Any
     * missing config or failure shows the config download error instead.
     */
    private class AppConfigCallback implements Callback<RemoteConfig> {

        @Override
        public void onResponse(Call<RemoteConfig> call, Response<RemoteConfig> response) {

            if (response != null) {
                RemoteConfig appConfig = response.body();
                if (appConfig != null) {
                    AppPreferences.saveConfig(appConfig);
                    fetchAppConfig();
                } else {
                    Timber.i("Config from server response is null");

                    showFirstLaunchDialog(TEBApplication.getInstance().getResources().getString(R.string.appconfig_file_download_error_text));
                }
            } else {
                showFirstLaunchDialog(TEBApplication.getInstance().getResources().getString(R.string.appconfig_file_download_error_text));
            }
        }

        @Override
        public void onFailure(Call<RemoteConfig> call, Throwable t) {
            showFirstLaunchDialog(TEBApplication.getInstance().getResources().getString(R.string.appconfig_file_download_error_text));
        }
    }

    /**
     * Starts the sponsor logo and the TOC request together. The first-run path has already called
     * loadSponsorImage in loadInitialData.
     */
    public void fetchAppConfig() {
        loadSponsorImage();
        new ArticleRepository().fetchToc().enqueue(new TocCallback());
    }

    /**
     * Posts to a Handler on the calling thread, which is the main thread from the receiver or
     * onResume. Navigation therefore runs after the current callback returns, not inside it.
     */
    public void launchHome(final boolean isIssueDownload) {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                updateAdverts();
                navigateNext(isIssueDownload);
            }
        });
    }

    public void fetchAppConfigFromServer() {
        if (NetworkBootReceiver.isNetworkAvailable()) {
            new AppConfigRepository().fetchAppConfig().enqueue(new AppConfigCallback());
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * A null URL does nothing. A cached logo is shown straight from the files directory. Otherwise
     * it is downloaded only when online, and the result comes back in onLogoLoaded.
     */
    public void loadSponsorImage() {
        String sponsorImgUrl = AppPreferences.getPreferences().getString(AppPreferences.sponsorUrlKey, null);
        if (sponsorImgUrl == null || SponsorLogoTask.hasCachedLogo(sponsorImgUrl)) {
            if (sponsorImgUrl != null) {
                // The name is taken from the last "/", slash included, so ".../img/logo.png" adds
                // "/logo.png" after the sponsor folder.
                String filePath = String.valueOf(TEBApplication.getInstance().getApplicationContext()
                        .getFilesDir())
                        + File.separator + "te" + File.separator + "sponsor" + File.separator
                        + sponsorImgUrl.substring(sponsorImgUrl.lastIndexOf("/"), sponsorImgUrl.length());
                onLogoLoaded(filePath);
            }
        } else {
            if (NetworkBootReceiver.isNetworkAvailable()) {
                new SponsorLogoTask(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sponsorImgUrl);
            }
        }
    }

    @Override
    public void onSignInResult(JSONObject response) {
        handleAlipayResponse(response);
    }

    /**
     * Refusing the privacy dialog ends the splash screen without starting the app.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onAccept() {
        // Set before the chain so that a repeated showPrivacyPolicy goes straight to the storage
        // check.
        permissionRefused = true;
        checkPermissionsAndProceed();
    }

}
