package com.priraro.hummingbird;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import api.FavouritesManager;
import api.SubscriptionManager;
import app.analytics.AnalyticsTracker;
import app.config.SubscriptionConfig;
import app.model.Advert;
import app.model.UserActions;
import app.toc.RatingProvider;
import billing.BaizuSdk;
import billing.BillingConstants;
import billing.SubscriptionPriceCalculator;
import com.apptentive.android.sdk.Apptentive;
import com.priraro.hummingbird.play_services.GoogleUtilityReflectionImpl;
import com.priraro.hummingbird.play_services.GoogleWrapper;
import com.priraro.hummingbird.reflection.BillingDataSource;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.PreferenceEditor;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import events.EventBus;

import timber.log.Timber;
import videoplayer.ExoPlayerManager;

/**
 * The application: holds the shared stores, executors, typefaces and the state that screens,
 * tasks and services hand to each other.
 */
public class TEBApplication extends Application {

    public static final String GOOGLE_BILLING_FLAVOR = "google_billing";
    public static final String GOOGLE_PLAY_FLAVOR = GOOGLE_BILLING_FLAVOR;
    public static final String FLAVOR_GOOGLE = GOOGLE_BILLING_FLAVOR;
    public static final String ALIPAY_FLAVOR = "alipay";
    public static final String FLAVOR_CHINA = ALIPAY_FLAVOR;

    public static final String NIGHT_MODE_VALUE = "night";
    public static final String DAY_MODE_VALUE = "day";

    /** Font size options, stored under AppPreferences.fontSizeKey as an index into R.array.font_sizes. */
    public static final int FONT_SIZE_DEFAULT = 0;
    public static final int FONT_SIZE_MEDIUM = 1;
    public static final int FONT_SIZE_LARGE = 2;
    public static final int DEFAULT_FONT_SIZE = FONT_SIZE_DEFAULT;
    public static final int SMALL_FONT_SIZE = FONT_SIZE_DEFAULT;
    public static final int MEDIUM_FONT_SIZE = FONT_SIZE_MEDIUM;
    public static final int LARGE_FONT_SIZE = FONT_SIZE_LARGE;

    /** Values of the stored "SUBSCRIPTION_STATUS". */
    public static final String STATUS_PAID = "paid";
    public static final String STATUS_VOUCHER = "voucher";
    public static final String STATUS_CHURN = "churn";
    public static final String STATUS_NONE = "none";
    public static final String SUBSCRIBED_STATUS = STATUS_PAID;
    public static final String SPECIAL_SUBSCRIPTION_STATUS = STATUS_VOUCHER;
    public static final String SUBSCRIPTION_STATUS_CANCELLED = "cancelled";

    /** Advert access levels, as the advert manifest's "access" and the CMS query name them. */
    public static final String ACCESS_PAYING = "paying";
    public static final String ACCESS_ALL = "all";
    public static final String ACCESS_SUBSCRIBED = ACCESS_PAYING;
    public static final String ACCESS_UNSUBSCRIBED = ACCESS_ALL;
    public static final String SUBSCRIBER_ACCESS = ACCESS_PAYING;
    public static final String NON_SUBSCRIBER_ACCESS = ACCESS_ALL;
    public static final String DAY_MODE_ACCESS = ACCESS_PAYING;
    public static final String NIGHT_MODE_ACCESS = ACCESS_ALL;
    public static final int AD_DOWNLOADED = 1;

    /** Where a paywall was opened from; also the paywall configuration it shows. */
    public static final String PAYWALL_SOURCE_WELCOME = "welcome";
    public static final String PAYWALL_SOURCE_SETTINGS = "settings";
    public static final String PAYWALL_SOURCE_ARTICLE = "article";
    public static final String SUBS_CONFIG_TYPE_ARTICLE = PAYWALL_SOURCE_ARTICLE;
    public static final String SUBS_CONFIG_DEFAULT = PAYWALL_SOURCE_SETTINGS;
    public static final String SUBS_CONFIG_CHINA = "china";

    /** Paths of the push deep links gbr.gcm://deeplink/pushnotification/open_issue/... */
    public static final String ISSUE_DEEP_LINK_PATH = "/pushnotification/open_issue";
    public static final String ARTICLE_DEEP_LINK_PATH = "/pushnotification/open_article";

    private static TEBApplication instance;

    private final ExecutorService threadPool = Executors.newFixedThreadPool(4);
    private final ExecutorService networkExecutor = Executors.newCachedThreadPool();
    private final Map<String, AsyncTask> runningTasks = new HashMap<>();
    private final Map<String, AsyncTask> pendingTasks = new HashMap<>();
    private final Set<String> enabledFlags = new HashSet<>();
    private JSONObject remoteConfig;
    private int connectionState = -1;
    private String pendingDeepLink = "";
    private int resumedActivities;
    private Typeface econSansRegular;
    private UserActions offlineManager = UserActions.empty();
    private final Map<Advert, Boolean> cachedItems = new ConcurrentHashMap<>();
    private SubscriptionManager subscriptionManager;
    private FavouritesManager favouritesManager;
    private final EventBus eventBus = new EventBus();
    private SubscriptionConfig subscriptionConfig;
    private BillingDataSource billingDataSource;
    private BaizuSdk baizuSdk;
    private ExoPlayerManager exoPlayerManager;

    public static TEBApplication getInstance() {
        return instance;
    }

    /**
     * The base URL of the account and content API, as the app config's api_url gave it.
     */
    public static String getStoredUserKey() {
        return AppPreferences.getPreferences().getString(AppPreferences.apiUrlKey, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPreferences.service = new PreferenceEditor(this, "USER_STORE");
        AnalyticsTracker.getInstance().initializeTracking(this);
        Apptentive.register(this, getString(R.string.apptentive_key), getString(R.string.apptentive_signature));
        Apptentive.setRatingProvider(new RatingProvider());
        // Firebase (Crashlytics, which sign-in uses in every flavour), and the push token
        // registration of the Google flavour.
        GoogleWrapper google = GoogleUtilityReflectionImpl.getInstance();
        google.intializeFireBase(this);
        if (GOOGLE_BILLING_FLAVOR.equals(getString(R.string.PRODUCT_FLAVORS))) {
            google.getFirebaseToken(this);
        }
        if (!"release".equals(getString(R.string.BUILD_TYPE))) {
            Timber.plant(new Timber.DebugTree());
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { resumedActivities++; }
            @Override public void onActivityPaused(Activity activity) { resumedActivities--; }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** The signed-in user's tokens and the likes and bookmarks not yet sent to the server. */
    public UserActions getOfflineManager() {
        return offlineManager;
    }

    public void setOfflineManager(UserActions offlineManager) {
        this.offlineManager = offlineManager;
    }

    /** Sign-in, account and subscription calls; its listeners are shared by all screens. */
    public SubscriptionManager getSubscriptionManager() {
        if (subscriptionManager == null) {
            subscriptionManager = new SubscriptionManager();
        }
        return subscriptionManager;
    }

    /** Likes, bookmarks and their sync with the server. */
    public FavouritesManager getFavouritesManager() {
        if (favouritesManager == null) {
            favouritesManager = new FavouritesManager();
        }
        return favouritesManager;
    }

    /** The application's event bus; the main screen subscribes to it. */
    public EventBus getEventBus() {
        return eventBus;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public ExecutorService getNetworkExecutor() {
        return networkExecutor;
    }

    /**
     * The device's Android id, which analytics send with each event.
     */
    public String getDeviceId(Context context, boolean forPageView) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public String getNetworkCountry() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getNetworkCountryIso();
        return country == null ? "" : country;
    }

    public String getTdChannelId() {
        return getString(R.string.STORE_ID);
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /** True while one of the app's activities is in the foreground. */
    public boolean isResumed() {
        return resumedActivities > 0;
    }

    public JSONObject getRemoteConfig() {
        return remoteConfig;
    }

    public void setRemoteConfig(JSONObject remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    /** -1 none, 0 a host link, 1 a subscription link, 2 a push link. */
    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public String getPendingDeepLink() {
        return pendingDeepLink;
    }

    public void setPendingDeepLink(String pendingDeepLink) {
        this.pendingDeepLink = pendingDeepLink;
    }

    /** Last-Modified dates of advert manifests whose download is still going on. */
    public Set<String> getEnabledFlags() {
        return enabledFlags;
    }

    public void addEnabledFlag(String flag) {
        enabledFlags.add(flag);
    }

    public void removeEnabledFlag(String flag) {
        enabledFlags.remove(flag);
    }

    /** Audio downloads, by article folder. */
    public AsyncTask getRunningTask(String key) {
        return runningTasks.get(key);
    }

    public void putRunningTask(String key, AsyncTask task) {
        runningTasks.put(key, task);
    }

    public void removeRunningTask(String key) {
        runningTasks.remove(key);
    }

    /** Image downloads, by URL or file name. */
    public AsyncTask getPendingTask(String key) {
        return pendingTasks.get(key);
    }

    public void putPendingTask(String key, AsyncTask task) {
        pendingTasks.put(key, task);
    }

    public void removePendingTask(String key) {
        pendingTasks.remove(key);
    }

    /** Adverts being rewritten by an advert update; the advert queries leave them out meanwhile. */
    public Map<Advert, Boolean> getCachedItems() {
        return cachedItems;
    }

    public void cacheItem(Advert advert) {
        cachedItems.put(advert, Boolean.TRUE);
    }

    public void removeCachedItem(Advert advert) {
        cachedItems.remove(advert);
    }

    public Typeface getEconSansRegular() {
        if (econSansRegular == null) {
            econSansRegular = Typeface.createFromAsset(getAssets(), "fonts/EconSansRegOS.otf");
        }
        return econSansRegular;
    }

    public Typeface getEconSansRegularSecondary() {
        return getEconSansRegular();
    }

    public Typeface getEconSansBold() {
        return Typeface.create(getEconSansRegular(), Typeface.BOLD);
    }

    public Typeface getMilo() {
        return Typeface.SERIF;
    }

    public Typeface getMiloBold() {
        return Typeface.create(Typeface.SERIF, Typeface.BOLD);
    }

    /** The paywall configuration last read from the server (NetworkSyncTask); null until then. */
    public SubscriptionConfig getSubscriptionConfig() {
        return subscriptionConfig;
    }

    public void setSubscriptionConfig(SubscriptionConfig subscriptionConfig) {
        this.subscriptionConfig = subscriptionConfig;
    }

    /** Google Play Billing; set by BaseActivity2.initBillingDataSource in the Google Play flavor only. */
    public BillingDataSource getBillingDataSource() {
        return billingDataSource;
    }

    public void setBillingDataSource(BillingDataSource billingDataSource) {
        this.billingDataSource = billingDataSource;
    }

    /** Builds the product descriptions that the analytics of Alipay payments send. */
    public SubscriptionPriceCalculator getPriceCalculator() {
        return SubscriptionPriceCalculator.getInstance();
    }

    /**
     * The store product of a plan period ("monthly", the three-month plan, or else the annual one):
     * the welcome paywall's, or the default product while no configuration names one.
     */
    public String getProductIdForPeriod(String period) {
        boolean monthly = "monthly".equals(period);
        SubscriptionConfig.Paywall plans = subscriptionConfig == null ? null : subscriptionConfig.getPrimaryPlans();
        String sku = plans == null ? null : (monthly ? plans.getMonthlySku() : plans.getAnnualSku());
        if (TextUtils.isEmpty(sku)) {
            sku = monthly ? BillingConstants.DEFAULT_MONTHLY_SKU : BillingConstants.DEFAULT_ANNUAL_SKU;
        }
        return sku;
    }

    public BaizuSdk getBaizuSdk() {
        if (baizuSdk == null) {
            baizuSdk = new BaizuSdk();
        }
        return baizuSdk;
    }

    /** The subscription gate: the "user_subscribed" preference, which the server's answers set. */
    public boolean isSubscribed() {
        return AppPreferences.getPreferences().getBoolean("user_subscribed", false);
    }

    public void setSubscribed(boolean subscribed) {
        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", subscribed).apply();
    }

    /** The player an inline video view hands to the fullscreen activity, or null. */
    public ExoPlayerManager getExoPlayerManager() {
        return exoPlayerManager;
    }

    public void setExoPlayerManager(ExoPlayerManager exoPlayerManager) {
        this.exoPlayerManager = exoPlayerManager;
    }
}
