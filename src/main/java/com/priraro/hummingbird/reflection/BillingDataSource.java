package com.priraro.hummingbird.reflection;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import billing.BillingListener;
import timber.log.Timber;

/**
 * The app's one connection to Google Play Billing: the product details and the purchases the
 * store reports, and the purchase flow. A purchase is only handed on to the listener; whether the
 * user is subscribed is decided by the server once the purchase is registered there. Without a
 * store (no Play Store, or under tests) it finds no products and no purchases.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final long RECONNECT_DELAY_MAX_MILLIS = 15 * 60 * 1000L;

    private static BillingDataSource instance;

    /** The plan names the paywalls pass around (the three-month plan is called monthly). */
    public final String monthlyPlan = "monthly";
    public final String annualPlan = "annual";

    private final BillingClient billingClient;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> inAppSkus = new HashSet<>();
    private final Set<String> subscriptionSkus = new HashSet<>();
    private final Set<String> autoConsumeSkus = new HashSet<>();
    private final Map<String, MutableLiveData<SkuDetails>> skuDetails = new HashMap<>();
    private final Map<String, MutableLiveData<String>> purchaseTokens = new HashMap<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private BillingListener billingListener;
    private String accountId = "";
    private String pendingSku;
    private boolean deliverRefreshedPurchases;
    private long reconnectDelayMillis = 1000L;

    /**
     * The shared instance; a later call adds any products not yet known. autoConsumeSkus are
     * consumed once bought, the other purchases acknowledged.
     */
    public static synchronized BillingDataSource getInstance(Application application, String[] knownInAppSkus,
                                                             String[] knownSubscriptionSkus, String[] autoConsumeSkus) {
        if (instance == null) {
            instance = new BillingDataSource(application);
        }
        instance.addSkus(knownInAppSkus, knownSubscriptionSkus, autoConsumeSkus);
        return instance;
    }

    private BillingDataSource(Application application) {
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    private void addSkus(String[] knownInAppSkus, String[] knownSubscriptionSkus, String[] autoConsume) {
        if (knownInAppSkus != null) {
            inAppSkus.addAll(Arrays.asList(knownInAppSkus));
        }
        if (knownSubscriptionSkus != null) {
            subscriptionSkus.addAll(Arrays.asList(knownSubscriptionSkus));
        }
        if (autoConsume != null) {
            autoConsumeSkus.addAll(Arrays.asList(autoConsume));
        }
        if (billingClient.isReady()) {
            querySkuDetails();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Timber.d("Billing setup finished: %d %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            reconnectDelayMillis = 1000L;
            querySkuDetails();
            refreshPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                billingClient.startConnection(BillingDataSource.this);
            }
        }, reconnectDelayMillis);
        reconnectDelayMillis = Math.min(reconnectDelayMillis * 2, RECONNECT_DELAY_MAX_MILLIS);
    }

    /** The identity that purchases are made under; "" after a logout. Sent to the store hashed. */
    public void setAccountId(String accountId) {
        this.accountId = accountId == null ? "" : accountId;
    }

    public void setBillingListener(BillingListener billingListener) {
        this.billingListener = billingListener;
    }

    /** The store's details of sku; an unknown sku is taken as a subscription and asked for. */
    public LiveData<SkuDetails> getSkuDetails(String sku) {
        MutableLiveData<SkuDetails> details = skuDetails.get(sku);
        if (details == null) {
            details = new MutableLiveData<>();
            skuDetails.put(sku, details);
            if (!TextUtils.isEmpty(sku) && !inAppSkus.contains(sku) && subscriptionSkus.add(sku) && billingClient.isReady()) {
                querySkuDetails();
            }
        }
        return details;
    }

    /** The formatted price of sku, with its currency. */
    public LiveData<String> getSkuPrice(String sku) {
        return Transformations.map(getSkuDetails(sku), SkuDetails::getPrice);
    }

    /** The token of the purchase of sku, once the store reports one. */
    public LiveData<String> getPurchaseToken(String sku) {
        MutableLiveData<String> token = purchaseTokens.get(sku);
        if (token == null) {
            token = new MutableLiveData<>();
            purchaseTokens.put(sku, token);
        }
        return token;
    }

    /**
     * The purchases of any of skus that the store reported as purchased; when accountId is not
     * empty, only those made under it. Null when there are none.
     */
    public List<Purchase> getPurchases(String[] skus, String accountId) {
        List<String> wanted = Arrays.asList(skus);
        List<Purchase> found = new ArrayList<>();
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (!Collections.disjoint(purchase.getSkus(), wanted) && (TextUtils.isEmpty(accountId)
                        || (purchase.getAccountIdentifiers() != null
                        && obfuscate(accountId).equals(purchase.getAccountIdentifiers().getObfuscatedAccountId())))) {
                    found.add(purchase);
                }
            }
        }
        return found.isEmpty() ? null : found;
    }

    /**
     * Starts the store's purchase flow for sku. The result reaches the listener: onPurchased or
     * onConsumeError.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        SkuDetails details = getSkuDetails(sku).getValue();
        if (details == null) {
            notifyError(sku, "No product details for " + sku);
            return;
        }
        pendingSku = sku;
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(details);
        if (!TextUtils.isEmpty(accountId)) {
            params.setObfuscatedAccountId(obfuscate(accountId));
        }
        BillingResult result = billingClient.launchBillingFlow(activity, params.build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            notifyError(sku, result.getDebugMessage());
        }
    }

    /**
     * Reads the user's purchases from the store again (to restore a subscription) and hands each
     * purchased one to the listener.
     */
    public void queryPurchases() {
        deliverRefreshedPurchases = true;
        refreshPurchases();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                if (recordPurchase(purchase) && billingListener != null) {
                    billingListener.onPurchased(purchase);
                }
            }
        } else {
            notifyError(pendingSku, billingResult.getDebugMessage());
        }
        pendingSku = null;
    }

    private void querySkuDetails() {
        querySkuDetails(BillingClient.SkuType.INAPP, inAppSkus);
        querySkuDetails(BillingClient.SkuType.SUBS, subscriptionSkus);
    }

    private void querySkuDetails(String type, Set<String> skus) {
        if (skus.isEmpty()) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(type).setSkusList(new ArrayList<>(skus)).build();
        billingClient.querySkuDetailsAsync(params, (result, list) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                Timber.w("Product details not loaded: %s", result.getDebugMessage());
                return;
            }
            for (SkuDetails details : list) {
                ((MutableLiveData<SkuDetails>) getSkuDetails(details.getSku())).postValue(details);
            }
            if (billingListener != null) {
                billingListener.onSkuSetDone();
            }
        });
    }

    private void refreshPurchases() {
        if (!billingClient.isReady()) {
            // Without the store there are no purchases to read: a restore ends as one that found none.
            if (deliverRefreshedPurchases && billingListener != null) {
                billingListener.onSubscriptionChanged();
            }
            deliverRefreshedPurchases = false;
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, subscriptions) -> {
            if (inAppSkus.isEmpty()) {
                onPurchasesRead(result, subscriptions, new ArrayList<>());
            } else {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inAppResult, inApp) -> onPurchasesRead(result, subscriptions, inApp));
            }
        });
    }

    private void onPurchasesRead(BillingResult result, List<Purchase> subscriptions, List<Purchase> inApp) {
        boolean deliver = deliverRefreshedPurchases;
        deliverRefreshedPurchases = false;
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Timber.w("Purchases not read: %s", result.getDebugMessage());
            return;
        }
        List<Purchase> all = new ArrayList<>(subscriptions);
        if (inApp != null) {
            all.addAll(inApp);
        }
        synchronized (purchases) {
            purchases.clear();
        }
        for (Purchase purchase : all) {
            if (recordPurchase(purchase) && deliver && billingListener != null) {
                billingListener.onPurchased(purchase);
            }
        }
        if (billingListener != null) {
            billingListener.onSubscriptionChanged();
        }
    }

    /**
     * Keeps a purchased purchase and acknowledges or consumes it; false for a pending one, which
     * is not passed on.
     */
    private boolean recordPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        synchronized (purchases) {
            purchases.remove(purchase);
            purchases.add(purchase);
        }
        boolean consume = false;
        for (String sku : purchase.getSkus()) {
            ((MutableLiveData<String>) getPurchaseToken(sku)).postValue(purchase.getPurchaseToken());
            consume |= autoConsumeSkus.contains(sku);
        }
        if (consume) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    (result, token) -> Timber.d("Consumed: %d", result.getResponseCode()));
        } else if (!purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    result -> Timber.d("Acknowledged: %d", result.getResponseCode()));
        }
        return true;
    }

    private void notifyError(String sku, String message) {
        if (billingListener != null) {
            billingListener.onConsumeError(sku, message);
        }
    }

    /** The store must not receive an e-mail address in clear: it gets a SHA-256 hash instead. */
    private static String obfuscate(String id) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
