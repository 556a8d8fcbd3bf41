/*
 * Keeps the display language in app preferences and applies it to this activity's resources, and
 * from API 26 also to the application's resources. It also sets up the WeChat API, login and
 * payment receivers, builds the billing data source for the Google billing flavor, and wipes
 * stored user data on logout. onCreate runs setupViews, then applies the stored locale, then
 * creates the handler that onPause clears. Permission results for request codes 0 and 1 arrive in
 * onRequestPermissionsResult; code 1 comes from requestStoragePermission, whose saved path becomes
 * the dialog message. The subscription dialog is kept in a field so later calls can refresh it,
 * forward intents to it, or make it cancelable.
 */
package app.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerLib;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.WebViewActivity;
import com.priraro.hummingbird.reflection.BillingDataSource;
import com.priraro.hummingbird.services.CheckAdvertsUpdatedService;
import com.priraro.hummingbird.services.UpdatingIssueService;
import com.priraro.hummingbird.utils.ListenerManager;
import com.priraro.hummingbird.utils.AppPreferences;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.analytics.Analytics;
import app.database.ContentStore;
import app.dialogs.BaseSubscriptionDialog;
import app.dialogs.GoogleBillingSuccessDialog;
import app.dialogs.SubscribeFragment;
import app.model.Article;
import app.model.UserActions;
import billing.SubscriptionPriceCalculator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Base activity handling locale, WeChat login and payment, billing and logout.
 */
public abstract class BaseActivity2 extends AppCompatActivity implements ListenerManager.Listener {
    /**
     * Holds the last dialog made by showSubscriptionDialog; updateSubscriptionDialog,
     * dismissSubscriptionDialog and forwardIntentToDialog act on it and do nothing while it is
     * null.
     */
    public SubscribeFragment subscriptionDialog;
    public String productSku;
    public String cacheKey;
    public String serverName;
    /**
     * Must be assigned before registerPaymentReceiver is called; unregisterPaymentReceiver sets it
     * to null, so each new registration needs a new receiver assigned first.
     */
    public BroadcastReceiver wechatPaymentReceiver;
    public BroadcastReceiver wechatLoginReceiver;
    private IntentFilter paymentFilter;
    private IntentFilter loginFilter;
    /**
     * Set to true only when a read-phone-state request is denied, the denial is not the first one,
     * and the rationale check returns false, which is also when the explanation dialog is shown.
     */
    protected boolean readPhonePermissionDenied = false;
    /**
     * Created in onCreate; onPause removes all of its pending callbacks and messages, so nothing
     * posted to it outlives a pause.
     */
    private Handler handler;
    private boolean permissionPending;
    /**
     * Saved by requestStoragePermission when it has to ask, then used as the message of the dialog
     * shown when the write request is denied for good.
     */
    private String pendingPath;
    private String[] productIds;
    // IWXAPI是第三方app和微信通信的openapi接口
    protected IWXAPI wxApi;

    /**
     * Reads the stored language index, where applyLocale maps 0 to English, 1 to simplified
     * Chinese and anything else to traditional Chinese; an absent key gives 1.
     */
    public static int getLanguageIndex() {
        return AppPreferences.getPreferences().getInt(AppPreferences.langKey, 1);
    }

    /**
     * Returns the stored Chinese type, or 1 when the key is absent.
     */
    public static int getRegionIndex() {
        return AppPreferences.getPreferences().getInt(AppPreferences.chineseTypeKey, 1);
    }

    private String getPendingPath() {
        return pendingPath;
    }

    /**
     * Returns the boolean stored under dualLangKey, or false when the key is absent.
     */
    public static boolean isSubscribed() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs.getBoolean(AppPreferences.dualLangKey, false);
    }

    public static boolean isEnglish() {
        return (getLanguageIndex() == 0);
    }

    /**
     * commit writes synchronously, so the new index is stored before applyLanguageSetting or
     * setLanguage returns.
     */
    protected static void saveLanguageIndex(int languageIndex) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(AppPreferences.langKey, languageIndex);
        ed.commit();
    }

    private void setPendingPath(String pendingPath) {
        this.pendingPath = pendingPath;
    }

    // set up views
    public void setupViews() {
    }


    /**
     * Called only from the permission result for request code 0 once it is granted; it turns on
     * IMEI and Android ID collection before logging the session against the application instance.
     */
    private void initAppsFlyer() {
        // initialise AppsFlyer
        AppsFlyerLib.getInstance().setCollectIMEI(true);
        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        AppsFlyerLib.getInstance().logSession(TEBApplication.getInstance());

    }

    /**
     * Any index other than 0 or 1, including out-of-range values such as 5 or -1, falls through to
     * traditional Chinese.
     */
    private void applyLocale(int languageIndex) {
        Locale newLocale;
        if (languageIndex == 0) {
            newLocale = Locale.ENGLISH;
        } else if (languageIndex == 1) {
            newLocale = Locale.SIMPLIFIED_CHINESE;
        } else {
            newLocale = Locale.TRADITIONAL_CHINESE;
        }

        Configuration currentConfiguration = getBaseContext().getResources().getConfiguration();
        // Locale.setDefault changes the process-wide default locale used by formatters, while
        // updateConfiguration changes which resources the base context resolves.
        Locale.setDefault(newLocale);
        currentConfiguration.locale = newLocale;
        getBaseContext().getResources().updateConfiguration(currentConfiguration,
                getBaseContext().getResources().getDisplayMetrics());
        // Passes the updated configuration to this activity's onConfigurationChanged by a direct
        // call; here that only reaches super, but any subclass override runs as well.
        onConfigurationChanged(currentConfiguration);


        // 26 is the Android 8.0 API level; from there the application context's resources are
        // updated too, so strings read through TEBApplication resolve in the same locale.
        int sdkAfterOreo = 26;
        if (Build.VERSION.SDK_INT >= sdkAfterOreo) {
            Configuration currentConfigurationApp = TEBApplication.getInstance().getBaseContext().getResources().getConfiguration();
            Locale.setDefault(newLocale);
            currentConfigurationApp.locale = newLocale;
            TEBApplication.getInstance().getBaseContext().getResources().updateConfiguration(currentConfigurationApp, TEBApplication.getInstance().getBaseContext().getResources().getDisplayMetrics());
            TEBApplication.getInstance().onConfigurationChanged(currentConfigurationApp);
        }
    }

    public String[] getProductIds() {
        return productIds;
    }

    public String getProductSku() {
        return productSku;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getServerName() {
        return serverName;
    }

    // 通过WXAPIFactory工厂获取IWXAPI的实例
    public IWXAPI getWxApi() {
        // Created lazily and then reused; unregisterWxApi sets it back to null, so the next call
        // creates and registers a new instance. A failed registration is only logged and the
        // instance is still returned.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(TEBApplication.getInstance().getApplicationContext(), "YOUR_WECHAT_APP_ID", false);
            if (wxApi.registerApp("YOUR_WECHAT_APP_ID")) {
                Timber.i("Wechat SDK - Registration Success");
            } else {
                Timber.i("Wechat SDK - Registration Failed");
            }
        }
        return wxApi;
    }

    public void initWxApi() {
        // Unlike getWxApi, this creates nothing when user_subscribed is true or an instance
        // already exists, so wxApi can still be null after the call.
        if(!AppPreferences.getPreferences().getBoolean("user_subscribed", false) && wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(TEBApplication.getInstance().getApplicationContext(), "YOUR_WECHAT_APP_ID", false);
            if (wxApi.registerApp("YOUR_WECHAT_APP_ID")) {
                Timber.i("Wechat SDK - Registration Success");
            } else {
                Timber.i("Wechat SDK - Registration Failed");
            }
        }
    }

    // Open the privacy policy or the terms of use in the current language
    public void openLegalPage(boolean requestsPrivacyPolicy, String headerTitle) {
        Intent webIntent = new Intent(this, WebViewActivity.class);
        // A language index outside 0 to 2 adds no URL extra, and the web view activity is started
        // without one.
        int langIndex = getLanguageIndex();
        if (requestsPrivacyPolicy) {
            if (langIndex == 0) {
                webIntent.putExtra("URL", "https://static.readerapp.example/html/private_policy_en_GB.html");
            } else if (langIndex == 1) {
                webIntent.putExtra("URL", "https://static.readerapp.example/html/private_policy_zh_CN.html");
            } else if (langIndex == 2) {
                webIntent.putExtra("URL", "https://static.readerapp.example/html/private_policy_zh_TW.html");
            }
        } else {
            if (langIndex == 0) {
                webIntent.putExtra("URL", "https://static.readerapp.example/html/terms_of_use_en_GB.html");
            } else if (langIndex == 1) {
                webIntent.putExtra("URL", "https://static.readerapp.example/html/terms_of_use_zh_CN.html");
            } else if (langIndex == 2) {
                webIntent.putExtra("URL", "https://static.readerapp.example/html/terms_of_use_zh_TW.html");
            }
        }
        webIntent.putExtra("headerTitle", headerTitle);
        webIntent.putExtra("webViewSetting", true);
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(webIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // remove all user data after a successful log out
    public void clearUserSession() {
        // Highlights are deleted and applied first. Articles with sync state 1 then get position 0
        // and are applied in a second batch, which runs only if at least one such article exists.
        // A failure in either apply is logged and the logout goes on.
        ContentStore contentStore = ContentStore.getInstance();
        contentStore.deleteAllHighlights();
        try {
            contentStore.applyPendingOperations(TEBApplication.getInstance().getContentResolver());
        } catch (Exception e) {
            Timber.e("Error applying changes: " + e.toString());
        }
        List<Article> articles = ContentStore.getInstance().getArticlesBySyncState(TEBApplication.getInstance().getContentResolver(), 1);
        if (articles != null && articles.size() > 0) {
            for (Article article : articles) {
                article.setPosition(0);
                contentStore.updateArticle(article);
            }
            try {
                contentStore.applyPendingOperations(TEBApplication.getInstance().getContentResolver());
            } catch (Exception e) {
                Timber.e("Error applying changes: " + e.toString());
            }
        }
        // The sync time and the ad modified date are removed before the refresh services below are
        // started, so those services run without the stored values.
        if (AppPreferences.getPreferences().contains(AppPreferences.syncTimeKey)) {
            AppPreferences.getPreferences().edit().remove(AppPreferences.syncTimeKey).apply();
        }
        if (AppPreferences.getPreferences().contains("AdLastModifiedDate")) {
            AppPreferences.getPreferences().edit().remove("AdLastModifiedDate").apply();
        }
        // Both refreshes start only when a network is available; otherwise they are skipped and
        // nothing here retries them.
        if (NetworkBootReceiver.isNetworkAvailable()) {
            CheckAdvertsUpdatedService.startCheck(TEBApplication.getInstance().getApplicationContext(), false);
            UpdatingIssueService.startIssueUpdate(TEBApplication.getInstance(), false, "", "");
        }
        // The billing account id is cleared only in the Google billing flavor, and only once a
        // data source exists, for example one created by initBillingDataSource.
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR) && TEBApplication.getInstance().getBillingDataSource() != null) {
            TEBApplication.getInstance().getBillingDataSource().setAccountId("");
        }
        // reset the user in Prefs
        AppPreferences.getPreferences().edit().putBoolean("user_logged", false).commit();
        // Keys in getPreferences are committed one at a time, while getService keys go through its
        // own putString and remove. nickname is given null rather than an empty string, and
        // user_subscription_type is set to none.
        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).commit();
        AppPreferences.getService().putString("auth_token", "");
        AppPreferences.getService().putString("refresh_token", "");
        AppPreferences.getService().putString("email", "");
        AppPreferences.getService().putString("client_id", "");
        AppPreferences.getService().putString("client_secret", "");
        AppPreferences.getPreferences().edit().putString("user_product_purchased", "").commit();
        AppPreferences.getService().putString("SUBSCRIPTION_STATUS", "");
        AppPreferences.getService().putString("user_subscription_source", "");
        AppPreferences.getService().putString("user_payment_frequency", "");
        AppPreferences.getService().putString("user_subscription_type", "none");
        AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER", "");
        AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_BATCH", "");
        AppPreferences.getPreferences().edit().putString("SUBSCRIPTION_TRACKING_ID", "").commit();
        AppPreferences.getPreferences().edit().putBoolean("isWechatUser", false).commit();
        AppPreferences.getService().putString("nickname", null);
        AppPreferences.getService().remove("wechat_union_id");
        if (AppPreferences.getPreferences().contains("SEND_INFO_SUBSCRIPTION")) {
            AppPreferences.getPreferences().edit().remove("SEND_INFO_SUBSCRIPTION").apply();
        }
        if (AppPreferences.getPreferences().contains("wx_subs_conf_retry")) {
            AppPreferences.getPreferences().edit().remove("wx_subs_conf_retry").apply();
        }
        if (AppPreferences.getPreferences().contains("expiration_date")) {
            AppPreferences.getPreferences().edit().remove("expiration_date").apply();
        }
        if (AppPreferences.getPreferences().contains("imageUrlWechat")) {
            AppPreferences.getPreferences().edit().remove("imageUrlWechat").apply();
        }
        // clear Alipay related persistence
        if (AppPreferences.getPreferences().contains("AlipaySubscriptionActive")) {
            AppPreferences.getPreferences().edit().remove("AlipaySubscriptionActive").apply();
        }
        if (AppPreferences.getService().contains("alipay_user_id")) {
            AppPreferences.getService().remove("alipay_user_id");
        }
        if (AppPreferences.getPreferences().contains("alipay_signed")) {
            AppPreferences.getPreferences().edit().remove("alipay_signed").apply();
        }

        // When no offline manager exists, an empty one is installed; otherwise only its client id
        // and auth token are blanked and the same object is kept.
        if (TEBApplication.getInstance().getOfflineManager() == null) {
            TEBApplication.getInstance().setOfflineManager(UserActions.empty());
        } else {
            TEBApplication.getInstance().getOfflineManager().setClientId("");
            TEBApplication.getInstance().getOfflineManager().setAuthToken("");
        }

        if (AppPreferences.getPreferences().contains("billing_cycle_temporary")) {
            AppPreferences.getPreferences().edit().remove("billing_cycle_temporary").apply();
        }
        if (AppPreferences.getPreferences().contains("user_forced_logout")) {
            AppPreferences.getPreferences().edit().remove("user_forced_logout").apply();
        }
    }

    // register Wechat payment callback receiver
    public void registerPaymentReceiver() {
        // A new filter is built on each call; RECEIVER_NOT_EXPORTED limits delivery to broadcasts
        // from this app.
        paymentFilter = new IntentFilter();
        paymentFilter.addAction("com.priraro.hummingbird.WechatPayment");
        registerReceiver(wechatPaymentReceiver, paymentFilter, RECEIVER_NOT_EXPORTED);
    }

    // register Wechat login callback receiver
    public void registerLoginReceiver() {
        loginFilter = new IntentFilter();
        loginFilter.addAction("com.priraro.hummingbird.WechatLogged");
        registerReceiver(wechatLoginReceiver, loginFilter, RECEIVER_NOT_EXPORTED);
    }

    /**
     * Precondition: wxApi must be non-null once initWxApi returns. When user_subscribed is true,
     * initWxApi creates nothing, so getWxApi must already have set wxApi. The request asks for the
     * snsapi_userinfo scope with state none.
     */
    public void sendWechatLoginRequest() {
        initWxApi();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        wxApi.sendReq(req);
    }

    public void initBillingDataSource() {
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
            // The in-app and subscription lists stay empty, so only the logged-out list holds
            // SKUs. The subscription config's SKUs replace the two defaults only when both the
            // config and its SKU array are non-null.
            String[] inAppSkus = new String[0];
            String[] subscriptionSkus = new String[0];
            // Use the SKUs from the preferences object if present, else the hardcoded defaults
            String[] loggedOutSkus = new String[]{"com.priraro.hummingbird.cn.threemonth.002", "com.priraro.hummingbird.cn.oneyear.002"};
            if (TEBApplication.getInstance().getSubscriptionConfig() != null && TEBApplication.getInstance().getSubscriptionConfig().getSkus() != null) {
                loggedOutSkus = TEBApplication.getInstance().getSubscriptionConfig().getSkus();
            }
            // The source is stored on the application, where clearUserSession reads it back to
            // reset the account id.
            BillingDataSource ds = BillingDataSource.getInstance(this.getApplication(), inAppSkus, loggedOutSkus, subscriptionSkus);
            TEBApplication.getInstance().setBillingDataSource(ds);
        }
    }

    public void setPermissionPending(boolean permissionPending) {
        this.permissionPending = permissionPending;
    }

    public void setProductIds(String[] ids) {
        productIds = ids;
    }

    /**
     * monthly stores 3; any other period, annual or an unknown string, stores 12. A null period
     * throws NullPointerException. The value is saved as a string and removed again by
     * clearUserSession.
     */
    public void setBillingCycle(String period) {
        if (period.equals("monthly")) {
            int months = 3;
            AppPreferences.getPreferences().edit().putString("billing_cycle_temporary", String.valueOf(months)).apply();
        } else {
            int month = 12;
            AppPreferences.getPreferences().edit().putString("billing_cycle_temporary", String.valueOf(month)).apply();
        }
    }

    /**
     * Each field is committed as soon as it is read. If a later key such as sign is missing,
     * out_trade_no and prepay_id stay saved, the rest are skipped, and the JSONException is only
     * printed.
     */
    public void saveWechatPayParams(JSONObject jPayload) {
        try {
            AppPreferences.getPreferences().edit().putString("out_trade_no", jPayload.getString("out_trade_no")).commit();
            AppPreferences.getPreferences().edit().putString("prepay_id", jPayload.getString("prepay_id")).commit();
            AppPreferences.getPreferences().edit().putString("sign", jPayload.getString("sign")).commit();
            AppPreferences.getPreferences().edit().putString("nonce_str", jPayload.getString("nonce_str")).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setProductSku(String productSku2) {
        productSku = productSku2;
    }

    public void setCacheKey(String cacheKey2) {
        cacheKey = cacheKey2;
    }

    public void setServerName(String serverName2) {
        serverName = serverName2;
    }

    /**
     * When onCloseFinishActivity is true, the positive button closes the dialog and then finishes
     * the activity; otherwise it only closes the dialog.
     */
    protected void showMessageDialog(String title, String message, boolean onCloseFinishActivity) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(TEBApplication.getInstance().getString(R.string.dialog_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (onCloseFinishActivity) {
                    finish();
                }
            }
        }).create();
        alertDialog.show();
    }

    /**
     * Ignores warning updates here; a subclass has to override it to react to them.
     */
    @Override
    public void onUpdate(int warningId, String warningMessage, int messageDurationMillis) {
    }

    public void showToast(String msg) {
        // 1 is the value of Toast.LENGTH_LONG.
        int toastDuration = 1;
        Toast.makeText(this, msg, toastDuration).show();
    }

    /**
     * Each call replaces the stored dialog. The dialog is placed in currentFragment's child
     * fragment manager, so currentFragment must be attached. Its back callback does nothing.
     */
    public void showSubscriptionDialog(boolean cancelable, Fragment currentFragment) {
        subscriptionDialog = SubscribeFragment.newInstance(cancelable);
        subscriptionDialog.setParentFragment(new BaseSubscriptionDialog.NavigationListener() {
            @Override
            public void onBackRequested() {
            }
        }, currentFragment);
        subscriptionDialog.show(currentFragment.getChildFragmentManager(), "AppSubscriptionDialog");
    }

    /**
     * Shown with null first arguments and no listener; nbOfPurchase is passed on unchanged.
     */
    public void showBillingSuccessDialog(int nbOfPurchase) {
        GoogleBillingSuccessDialog st = GoogleBillingSuccessDialog.newInstance(null, null, nbOfPurchase);
        st.setDialogListener(null);
        st.show(this.getSupportFragmentManager(), "GoogleBillingSuccessDialog");
    }

    /**
     * Does not close the dialog here; it only calls setLoginDialogCancelable on the stored one.
     */
    public void dismissSubscriptionDialog() {
        if (subscriptionDialog != null) {
            subscriptionDialog.setLoginDialogCancelable();
        }
    }

    /**
     * The null check makes repeat calls do nothing. The receiver must have been registered first,
     * since unregisterReceiver throws IllegalArgumentException for one that is not registered.
     */
    public void unregisterPaymentReceiver() {
        if (wechatPaymentReceiver != null) {
            unregisterReceiver(wechatPaymentReceiver);
            wechatPaymentReceiver = null;
        }
    }

    public void unregisterLoginReceiver() {
        if (wechatLoginReceiver != null) {
            unregisterReceiver(wechatLoginReceiver);
            wechatLoginReceiver = null;
        }
    }

    // switches the stored night mode setting between night and day
    public void toggleLanguage() {
        // An absent key reads as ?, which is not the night value, so the first call ever stores
        // night mode.
        SharedPreferences prefs = AppPreferences.getPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        String currentSetting = prefs.getString(AppPreferences.nightModeKey, "?");
        if (currentSetting.equals(TEBApplication.NIGHT_MODE_VALUE)) {
            ed.putString(AppPreferences.nightModeKey, TEBApplication.DAY_MODE_VALUE);
            ed.commit();
        } else {
            ed.putString(AppPreferences.nightModeKey, TEBApplication.NIGHT_MODE_VALUE);
            ed.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only in the alipay flavor, request code 100 finishes the activity whatever the result
        // code is.
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals("alipay")) {
            if (requestCode == 100) {
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupViews runs before the stored locale is applied, and the handler exists only after
        // this method, so onPause depends on onCreate having run.
        super.onCreate(savedInstanceState);
        setupViews();
        applyLocale(getLanguageIndex());
        handler = new Handler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 is the read-phone-state request and code 1 is the storage request from
        // requestStoragePermission; any other code is ignored.
        switch (requestCode) {
            case 0:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.i("MY_PERMISSIONS_READ_PHONE_STATE is ... GRANTED !!!");
                    initAppsFlyer();
                } else {
                    // the first denial is only recorded, later ones may show the dialog
                    if (AppPreferences.getPreferences().contains("readPhoneStatePermissionGranted")) {
                        if (permissions.length > 0) {

                            if (!shouldShowRequestPermissionRationale(permissions[0])) {
                                // permanently denied, explain why the permission is needed
                                readPhonePermissionDenied = true;
                                showMessageDialog(getString(R.string.read_permission_title),
                                        TEBApplication.getInstance().getString(
                                                R.string.read_permission_message), false);
                            }
                        }
                    } else {
                        // The flag only records that a first denial has happened; the next denial
                        // then reaches the rationale check above.
                        AppPreferences.getPreferences().edit().putBoolean(
                                "readPhoneStatePermissionGranted", true).commit();
                    }
                }
                break;
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.i("MY_PERMISSIONS_WRITE_PHONE_STATE is ... GRANTED !!!");
                } else {
                    // the first denial is only recorded, later ones may show the dialog
                    if (AppPreferences.getPreferences().contains("writePermissionGranted")) {
                        if (permissions.length > 0) {

                            // The message is the path saved by requestStoragePermission, so it is
                            // null if no storage request stored one.
                            if (!shouldShowRequestPermissionRationale(permissions[0])) {
                                // permanently denied, explain why the permission is needed
                                showMessageDialog(getString(R.string.read_permission_title),
                                        getPendingPath(), false);
                            }
                        }
                    } else {
                        // Same first-denial marker as for code 0, kept under its own key so the
                        // two permissions are counted apart.
                        AppPreferences.getPreferences().edit().putBoolean(
                                "writePermissionGranted", true).commit();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Picks the next language from the current one. From English (0) it returns to the stored
     * Chinese type: 1 if that key holds 1 or is absent, otherwise 2. From Chinese, the cn flavor
     * flips between 1 and 2 and other flavors go to English. For example, with langKey unset,
     * getLanguageIndex reads 1, so the cn flavor result is 2.
     */
    public void applyLanguageSetting(boolean cnFlavor) {
        int currentLanguage = getLanguageIndex();
        int selectedIndex = 1;
        if (currentLanguage == 0) {
            if (AppPreferences.getPreferences().contains(AppPreferences.chineseTypeKey)) {
                if (AppPreferences.getPreferences().getInt(AppPreferences.chineseTypeKey, -1) == 1) {
                    selectedIndex = 1;
                } else {
                    selectedIndex = 2;
                }
            }
        } else {
            if (cnFlavor) {
                if (currentLanguage != 1) {
                    selectedIndex = 1;
                } else {
                    selectedIndex = 2;
                }
            } else {
                selectedIndex = 0;
            }
        }
        applyLocale(selectedIndex);
        saveLanguageIndex(selectedIndex);
    }

    /**
     * There is no range check: an index such as 3 is applied as traditional Chinese but saved as
     * 3, so getLanguageIndex later returns 3.
     */
    public void setLanguage(int index) {
        applyLocale(index);
        saveLanguageIndex(index);
    }

    public void updateSubscriptionDialog() {
        // isAdded skips a dialog that was created but is not, or is no longer, attached.
        if (subscriptionDialog != null && subscriptionDialog.isAdded()) {
            subscriptionDialog.refreshSubscriptionInfo();
        }
    }

    /**
     * Returns true at once when the permission is already granted. Otherwise it saves path, asks
     * with request code 1 and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    public boolean requestStoragePermission(String path) {
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionGranted = PackageManager.PERMISSION_GRANTED;
        boolean isPermissionGranted = permissionCheck == permissionGranted;
        if (isPermissionGranted) {
            // permission already granted
            return true;
        } else {
            // not granted
            setPendingPath(path);
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            return false;
        }
    }

    /**
     * Unregisters the instance and drops it, so the next getWxApi or initWxApi call creates and
     * registers a new one.
     */
    public void unregisterWxApi() {
        if (wxApi != null) {
            wxApi.unregisterApp();
            wxApi = null;
        }
    }

    /**
     * Only logs the checkout to analytics with the SKU, its price and its currency code; this
     * method makes no billing call.
     */
    public void startPurchase(SkuDetails skuRowData) {
        Analytics.getInstance().trackCheckout(skuRowData.getSku(), TEBApplication.GOOGLE_BILLING_FLAVOR, skuRowData.getPrice(), skuRowData.getPriceCurrencyCode());
    }

    /**
     * Hands the intent to the stored dialog's onNewIntent; the intent is dropped when no dialog
     * exists.
     */
    public void forwardIntentToDialog(Intent data) {
        if (subscriptionDialog != null) {
            subscriptionDialog.onNewIntent(data);
        }
    }

    public Object getPriceInfo(String period) {

        SubscriptionPriceCalculator sub = SubscriptionPriceCalculator.getInstance();
        // monthly selects the monthly product id and any other period the annual one;
        // buildPriceInfo also gets the current time in milliseconds and two empty strings.
        Object priceObject = sub.buildPriceInfo(period.equals("monthly") ? TEBApplication.getInstance().getProductIdForPeriod("monthly") : TEBApplication.getInstance().getProductIdForPeriod("annual"),
                Calendar.getInstance().getTimeInMillis(), "", "");
        return priceObject;
    }

}
