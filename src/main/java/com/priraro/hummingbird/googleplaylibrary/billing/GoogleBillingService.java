/*
 * Wraps one shared IabHelper to load subscription inventory and launch subscription purchases.
 * Callers set the two product ids and an observer, call bind to create the helper, then call
 * startSetup. The setup callback queries the inventory, and the query listener stores the result
 * and notifies the observer through BillingInterface. Only after that may getProductPurchased read
 * the inventory. Purchases are matched against the developer payload stored by startSetup or
 * setDeveloperPayload, and unbind disposes the helper.
 */
package com.priraro.hummingbird.googleplaylibrary.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.priraro.hummingbird.store.AppStrings;
import com.priraro.hummingbird.store.billing.BillingService;

public class GoogleBillingService implements BillingService {

    /**
     * Product ids are held in static fields, set by setProductsIds and read by
     * getProductPurchased.
     */
    public static String SKU_MONTHLY;
    public static String SKU_ANNUAL;

    public static final int STATE_PURCHASED = 0;
    public static final int STATE_CANCELED = 1;
    public static final int STATE_REFUNDED = 2;
    public static final int STATE_EXPIRED = 3;

    public static String SUBSCRIPTION_MONTHLY = "monthly";
    public static String SUBSCRIPTION_ANNUAL = "annual";

    public static final int RC_REQUEST = 10001;

    BillingInterface observableGoogleBilling;
    private String developerPayload;

    private static GoogleBillingService instance;

    IabHelper mHelper;

    private GoogleBillingService() {

    }

    /**
     * Creates the instance lazily on the first call and returns that same instance afterwards.
     */
    public static GoogleBillingService getInstance() {
        if (instance == null)
            instance = new GoogleBillingService();
        return instance;
    }

    public void setProductsIds(String monthlyProductId, String annualProductId) {
        SKU_MONTHLY = monthlyProductId;
        SKU_ANNUAL = annualProductId;
    }

    public IabHelper getHelperGoogleBillingService() {
        return mHelper;
    }

    public void bind(Context context) {
        String base64EncodedPublicKey = context.getResources().getString(AppStrings.google_inn_app_billing_key);
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
    }

    public void unbind() {
        if (mHelper != null) {
            // Clearing the field lets a setup callback that arrives after unbind see null and stop
            // before querying.
            mHelper.dispose();
            mHelper = null;
        }
    }

    boolean isMonthlySubscription;
    boolean isAnnualSubscription;
    String currentProductPurchasing;

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void startSetup(String developerPayload) {
        this.developerPayload = developerPayload;
        // Requires bind to have run, since mHelper is dereferenced here. A failed setup returns
        // without notifying the observer.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }
                if (mHelper == null) return;

                mHelper.queryInventoryAsync(queryInventoryListener);


            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // The observer must be set before this runs, because it is called without a null
            // check.
            mInventory = inventory;

            observableGoogleBilling.IssetSkuInformationDone();
        }
    };

    Inventory mInventory;

    public Inventory getInventory() {
        return mInventory;
    }

    public Purchase getProductPurchased() {

        // Needs a finished inventory query, since getInventory returns null before then.
        Purchase purchase = getInventory().getPurchase(SKU_MONTHLY);
        Purchase purchase2 = getInventory().getPurchase(SKU_ANNUAL);

        // check if both purchases were made with the same payload

        if (purchase == null || purchase2 == null ||
                !purchase.getDeveloperPayload().equalsIgnoreCase(purchase2.getDeveloperPayload())) {
            // When only one purchase exists or the payloads differ, the monthly purchase wins if
            // it passes the payload check, then the annual one; otherwise the result is null.
            if (purchase != null && verifyDeveloperPayload(purchase)) {
                return purchase;
            } else if (purchase2 != null && verifyDeveloperPayload(purchase2)) {
                return purchase2;
            } else
                return null;
        }

        // return the newest purchase

        if (purchase.getPurchaseTime() > purchase2.getPurchaseTime()) {
            // Reached only when both purchases exist with matching payloads, and the later
            // purchase time wins. For example, monthly at 2000 and annual at 1500 returns monthly,
            // while equal times return annual.
            return purchase;
        }

        return purchase2;
    }

    // Listener that's called when we finish a purchase
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                return;
            }
            if (!verifyDeveloperPayload(info)) {   // Not purchased with us
                return;
            }
        }
    };

    public Bundle getSkuDetails(int apiVersion, String packageName, String itemType, Bundle skusBundle) {
        return null;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String itemType, String continuationToken) {
        return null;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return null;
    }


    public void launchPurchase(Activity activity, String sku, String developerPayload) {
        // Remembered so that a failed consumption can report which product was being bought.
        currentProductPurchasing = sku;
        mHelper.launchSubscriptionPurchaseFlow(activity, sku, RC_REQUEST, purchaseFinishedListener, developerPayload);
    }

    // Listener that's called when a consumption finishes
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // On success the consumed purchase goes to the observer. On failure the observer gets
            // the last launched sku and the failed purchase's sku.
            if (result.isSuccess()) {
                observableGoogleBilling.consumedPurchase(purchase);

            } else {
                observableGoogleBilling.errorConsumedPurchase(currentProductPurchasing, purchase.getSku());
            }
        }
    };

    public void setObservableGoogleBilling(Object googleBilling) {
        // The argument must implement BillingInterface, or this cast throws ClassCastException.
        observableGoogleBilling = (BillingInterface) googleBilling;
    }


    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // The check fails if either the stored payload or the purchase's payload is missing.
        // Otherwise the comparison ignores case, so abc matches ABC.
        if (this.developerPayload == null || payload == null) return false;
        return payload.equalsIgnoreCase(this.developerPayload);
    }
}
